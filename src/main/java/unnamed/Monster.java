/*
 * Holds one enemy's stats, sprite and screen position, and runs its battle animation as a state
 * machine. update advances the current state and returns 1 when an action ends. paint draws the
 * sprite with a four-step frame cycle plus any damage number or skill effect. State 5 picks a
 * random party member, 6 chooses between a bob (1) and an attack (3), and 2 shows incoming damage,
 * then subtracts it. Rewards and the drop are recorded on death. Shared battle data is reached
 * through the GameManager passed in and BattleScene's static fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Core.GameManager;

public final class Monster
{
  public boolean alive;
  public byte slot;
  public short health;
  public short attack;
  public short defense;
  public String label;
  public short skillId;
  public short expReward;
  public short goldReward;
  public byte dropItem;
  public byte spawnable;
  public Image sprite;
  public byte width;
  public byte height;
  private GameManager canvas;
  public static final short[] offsetsX = { 240, 204, 240 };
  public static final short[] offsetsY = { 30, 62, 94 };
  public short posX;
  public short posY;
  private byte offsetX;
  /**
   * Horizontal offsets used one per update in state 1; after the last one the sprite returns to
   * offset 0.
   */
  private static byte[] bobOffsets = { -16, -13, -16, -13, -13, -13 };

  private byte bobIndex;
  public byte state;
  public byte nextState;
  private byte attackPhase;
  /**
   * Picks the sprite-sheet row, 0 or 1, read at source y height * value. Each row is held for two
   * paints.
   */
  private static byte[] frameCycle = { 0, 0, 1, 1 };

  private byte frameIndex;
  public byte targetSlot;
  public int damage;
  private byte effectTier;
  private short effectY;
  private short effectX;
  private boolean effectActive;
  public boolean effectVisible;
  private byte tickCounter;
  private int[] digits;

  /**
   * Only the canvas, tick counter and state 0 are set here. alive stays false until assigned, so
   * paint draws nothing before that.
   */
  public Monster(GameManager paramGameManager)
  {
    this.canvas = paramGameManager;
    this.tickCounter = 0;
    this.state = 0;
  }

  public final void paint(Graphics paramGraphics)
  {
    try
    {
      if (!this.alive)
        return;

      // Draws one height-tall row of the sheet, shifted horizontally by offsetX for bobbing,
      // shaking and attacking.
      Tools.drawClippedImage(paramGraphics, this.posX + 
        this.offsetX, this.posY, this.width, 
        this.height, 0, this.height * frameCycle[this.frameIndex], this.sprite);

      switch (this.state)
      {
      case 2:
        if (this.effectActive)
          Tools.drawScore(paramGraphics, this.effectX, this.effectY, this.effectTier, this.digits, BattleScene.numberSheet1, true);
        break;
      }

      if (this.effectVisible)
        BattleScene.activeSkill.draw(paramGraphics, this.posX, this.posY, this.width, this.height);

      if (!this.alive)
        return;

      // 循环播放帧动画
      if (this.frameIndex >= frameCycle.length - 1)
        this.frameIndex = 0;
      else
        this.frameIndex = (byte)(this.frameIndex + 1);
    }
    catch (Exception localException)
    {
      System.out.println("绘制怪物失败" + localException.toString());
    }
  }

  /**
   * Returns 1 on the update in which a bob, a damage sequence or an attack ends, and 0 otherwise.
   * States not listed in the switch do nothing here, and exceptions are printed.
   */
  public final int update()
  {
    int i = 0;
    try
    {
      switch (this.state)
      {
      case 1:
        this.frameIndex = 0;
        // After the sixth offset the monster goes back to state 0 with nextState 1, so a bob takes
        // seven updates.
        if (this.bobIndex < bobOffsets.length - 1)
        {
          this.bobIndex = (byte)(this.bobIndex + 1);
          this.offsetX = bobOffsets[this.bobIndex];
        }
        else
        {
          this.bobIndex = 0;
          this.offsetX = 0;
          this.nextState = 1;
          this.state = 0;
          i = 1;
        }
        break;
      case 2:
        this.frameIndex = 0;
        if (!this.effectActive)
        {
          // For ten updates after being hit the sprite shakes between offsets 0 and 3. On the
          // eleventh the damage number is set up.
          this.tickCounter = (byte)(this.tickCounter + 1);
          if (this.tickCounter > 10)
          {
            this.tickCounter = 0;
            this.effectActive = true;
            this.digits = null;
            // effectTier is the digit count, capped at 5, and effectX moves left as the number
            // widens. For example, damage 250 gives tier 3 and x = posX + 7.
            if (this.damage >= 10000)
            {
              this.effectTier = 5;
              this.effectX = (short)(this.posX - 16);
            }
            else if (this.damage >= 1000)
            {
              this.effectTier = 4;
              this.effectX = (short)(this.posX - 10);
            }
            else if (this.damage >= 100)
            {
              this.effectTier = 3;
              this.effectX = (short)(this.posX + 7);
            }
            else if (this.damage >= 10)
            {
              this.effectTier = 2;
              this.effectX = (short)(this.posX + 10);
            }
            else if (this.damage >= 1)
            {
              this.effectTier = 1;
              this.effectX = (short)(this.posX + 14);
            }

            this.digits = Tools.splitDigits(this.damage);
            this.effectY = (short)(this.posY + this.height - 10);
          }

          if (this.tickCounter % 2 == 0)
            this.offsetX = 3;
          else {
            this.offsetX = 0;
          }
        }
        else {
          // The number starts height - 10 below posY and rises 4 pixels per update. Damage is
          // subtracted only once it reaches posY; for example, height 40 takes 8 moves.
          if (this.effectY > this.posY)
          {
            this.effectY = (short)(this.effectY - 4);
          }
          else
          {
            this.effectActive = false;
            this.health = (short)(this.health - this.damage);
            // On death the monster keeps state 2 with alive false. Its rewards are added and its
            // drop is stored under its slot.
            if (this.health <= 0)
            {
              this.alive = false;
              this.canvas.battle.expGained += this.expReward;
              this.canvas.battle.goldGained += this.goldReward;
              this.canvas.battle.dropIds[this.slot] = this.dropItem;
            }
            else
            {
              this.state = 0;
            }
            i = 1;
          }

          break;
        }

        break;
      case 3:
        this.frameIndex = 0;
        this.offsetX = -16;
        // 首次进入时选定攻击效果并锁定目标
        if (!this.canvas.battle.party[this.targetSlot].underAttack)
        {
          BattleScene.activeSkill = null;
          BattleScene.activeSkill = this.canvas.skills[this.skillId];
          this.canvas.battle.party[this.targetSlot].underAttack = true;
          break;
        }
        if (1 == BattleScene.activeSkill.update())
        {
          i = 1;
          this.canvas.battle.party[this.targetSlot].underAttack = false;
          this.offsetX = 0;
          this.nextState = this.state;
          this.attackPhase = 0;
          this.state = 0;
        }
        break;
      case 5:
        // 随机选取攻击目标
        this.canvas.battle.refreshParty();
        // The target is drawn through Tools.randomInt from the slots just gathered by
        // refreshParty.
        this.targetSlot = this.canvas.battle.partyOrder[Tools.randomInt(this.canvas.battle.partyAliveCount)];
        // Set to -1 so that state 1's first update shows bobOffsets[0].
        this.bobIndex = -1;
        this.state = 6;
        break;
      case 6:
        if (this.skillId == -1)
        {
          this.state = 1;
        }
        else
        {
          // With no skillId, the enemy only bobs. Otherwise j <= 3 leads to the attack state 3
          // and anything else leads to state 1.
          int j = Tools.randomInt(10);
          if (j > 3)
          {
            this.state = 1;
          }
          else
          {
            this.state = 3;
          }
        }
        break;
      }
    }
    catch (Exception localException)
    {
      System.out.println("更新怪物失败" + localException.toString());
    }
    return i;
  }

  /**
   * Only the sprite is cleared; stats and state are kept.
   */
  public final void releaseSprite()
  {
    this.sprite = null;
  }
}
