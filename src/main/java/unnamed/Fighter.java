/*
 * Each update() call advances the member's current state one step, and draw() reads the same
 * state, offsetX and number fields to choose a frame and position. Spells share
 * BattleScene.activeSkill with enemies. Item use and fleeing write to the battle scene's effect
 * and flee fields. finish() ends every action by clearing state, step and offsetX.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A party member in battle, the counterpart of Monster. States: 0 idle, 1 attack, 2 hit, 3 spell,
 * 4 item, 6 fallen, 7 choosing a command, 10 flee. update() returns 1 on the update that ends an
 * action, and currentAction then tells which action it was.
 */
public final class Fighter
{
  /** Members stand on the left, facing the enemies at Monster.offsetsX. */
  public static final short[] offsetsX = { 48, 84, 48 };
  /**
   * Indexed by slot, like offsetsX, so slot and itemTarget must be 0 to 2.
   */
  public static final short[] offsetsY = { 30, 62, 94 };
  /** The attack step toward the enemies, mirroring the enemy's bob. */
  private static byte[] stepOffsets = { 16, 13, 16, 13, 13, 13 };

  public Equipment hero;
  public byte heroId;
  public byte slot;
  public byte state;
  public byte currentAction;
  public byte nextAction;
  public byte nextPhase;
  public byte menuPhase;
  public byte target;
  public byte itemId;
  public byte itemTarget;
  public byte skillId;
  /**
   * Read when state 2 starts, but taken from hp only after the rising number reaches the slot's
   * top.
   */
  public int damageTaken;
  /** Set by an enemy while its spell plays on this member. */
  public boolean underAttack;
  private Core.GameManager canvas;
  private Image sprite;
  private byte offsetX;
  /**
   * Counts updates within the current action; finish() sets it back to 0 so the next action starts
   * at its first step.
   */
  private byte step;
  private boolean numberShown;
  private short numberY;
  private byte numberCount;
  private int[] digits;

  public Fighter(Core.GameManager canvas)
  {
    this.canvas = canvas;
  }

  /** The sprite holds four 32x32 frames side by side: standing, acting, hit and fallen. */
  public final void draw(Graphics g)
  {
    try
    {
      if (this.sprite == null)
        this.sprite = Tools.loadImage("/image/" + this.hero.portraitName);
      int frame = 0;
      // hp is tested first, so a fallen member shows frame 3 whatever its state.
      if (this.hero.hp <= 0)
        frame = 3;
      else if (this.state == 2)
        frame = 2;
      else if (this.state == 1 || this.state == 3 || this.state == 4)
        frame = 1;
      int x = offsetsX[this.slot] + this.offsetX;
      int y = offsetsY[this.slot];
      // frame << 5 is frame * 32; for example, the hit frame 2 reads from source x 64.
      Tools.drawClippedImage(g, x, y, 32, 32, frame << 5, 0, this.sprite);
      if (this.state == 7)
        Tools.drawAnimatedIcon(g, x - 16, y + 8, 0);
      if (this.underAttack)
        BattleScene.activeSkill.draw(g, x, y, 32, 32);
      if (this.numberShown)
        Tools.drawScore(g, x + 4, this.numberY, this.numberCount, this.digits, BattleScene.numberSheet1, true);
    }
    catch (Exception e)
    {
      System.out.println("绘制角色失败" + e.toString());
    }
  }

  public final int update()
  {
    int done = 0;
    try
    {
      BattleScene battle = this.canvas.battle;
      switch (this.state)
      {
      // Six updates set offsetX from stepOffsets, and the seventh calls finish(), which puts the
      // member back at offset 0.
      case 1:
        // 普通攻击：向敌人踏出几步再收回
        if (this.step < stepOffsets.length)
          this.offsetX = stepOffsets[this.step++];
        else
          done = finish(1);
        break;
      case 2:
        // 受击：先抖动，伤害数字上浮，然后扣血；生命为0时倒下
        if (!this.numberShown)
        {
          // Even steps shift the sprite 3 px left and odd steps return it. The number appears once
          // step passes 6, which takes seven updates.
          this.offsetX = (byte)(this.step % 2 == 0 ? -3 : 0);
          if (++this.step > 6)
          {
            this.digits = Tools.splitDigits(this.damageTaken);
            this.numberCount = (byte)String.valueOf(this.damageTaken).length();
            this.numberY = (short)(offsetsY[this.slot] + 22);
            this.numberShown = true;
          }
        }
        else if (this.numberY > offsetsY[this.slot])
        {
          // The number starts 22 px below the slot's top and rises 4 px per update: 22, 18, 14,
          // 10, 6, 2, -2, then the hit ends.
          this.numberY = (short)(this.numberY - 4);
        }
        else
        {
          this.numberShown = false;
          this.hero.hp = (short)(this.hero.hp - this.damageTaken);
          done = finish(2);
          // This runs after finish() has set state 0, so a fallen member is left in state 6.
          if (this.hero.hp <= 0)
          {
            this.hero.hp = 0;
            this.state = 6;
          }
        }
        break;
      case 3:
        // 魔法：付出法力，在目标敌人身上播放技能动画
        if (this.step == 0)
        {
          BattleScene.activeSkill = this.canvas.skills[this.skillId];
          // MP is paid once, at step 0; later updates only play the skill.
          this.hero.mp = (short)(this.hero.mp - BattleScene.activeSkill.mpCost);
          battle.enemies[this.target].effectVisible = true;
          // Holds the member 16 px forward for the whole spell, until finish() resets it.
          this.offsetX = 16;
          this.step = 1;
        }
        else if (BattleScene.activeSkill.update() == 1)
        {
          battle.enemies[this.target].effectVisible = false;
          done = finish(3);
        }
        break;
      case 4:
        // 道具：效果动画（四帧）之后回复生命和法力，显示回复量
        if (this.step == 0)
        {
          battle.itemEffectImage = Tools.loadImage("/image/effect.png");
          battle.itemEffectFrame = 0;
          battle.effectX = offsetsX[this.itemTarget];
          battle.effectY = offsetsY[this.itemTarget];
          battle.showItemEffect = true;
          this.step = 1;
        }
        else if (battle.showItemEffect)
        {
          // The frame counts 1 to 4, so the effect lasts four updates after the setup update.
          if (++battle.itemEffectFrame >= 4)
          {
            battle.showItemEffect = false;
            battle.itemEffectImage = null;
            Fighter user = battle.party[this.itemTarget];
            // The amount shown is the real gain after capping; for example, hp 90 of 100 healed by
            // 30 shows 10.
            int before = user.hero.hp + user.hero.mp;
            user.hero.hp = (short)Math.min(user.hero.hp + this.canvas.items[this.itemId].hpRestore, user.hero.maxHp);
            user.hero.mp = (short)Math.min(user.hero.mp + this.canvas.items[this.itemId].mpRestore, user.hero.maxMp);
            // An item that brings hp above 0 revives a fallen member.
            if (user.state == 6 && user.hero.hp > 0)
              user.state = 0;
            int restored = user.hero.hp + user.hero.mp - before;
            battle.effectFrames = Tools.splitDigits(restored);
            battle.effectCount = (byte)String.valueOf(restored).length();
            battle.effectTimer = 0;
            // effectTimer counts 1 to 7 while the number rises 2 px each time, and the eighth
            // update ends the action.
            battle.effectDelay = 8;
            battle.showSkillEffect = true;
          }
        }
        else if (++battle.effectTimer < battle.effectDelay)
        {
          battle.effectY = (short)(battle.effectY - 2);
        }
        else
        {
          battle.showSkillEffect = false;
          done = finish(4);
        }
        break;
      case 10:
        // 逃跑：一半机会成功，结果由战斗场景显示
        battle.fleeResult = (byte)Tools.randomInt(2);
        battle.fleeing = true;
        done = finish(10);
        break;
      }
    }
    catch (Exception e)
    {
      System.out.println("更新角色失败" + e.toString());
    }
    return done;
  }

  private int finish(int action)
  {
    // After update() returns 1, currentAction tells which action just ended.
    this.currentAction = (byte)action;
    this.state = 0;
    this.offsetX = 0;
    this.step = 0;
    return 1;
  }

  public final void dispose()
  {
    // The next draw() loads the sprite again.
    this.sprite = null;
  }
}
