/*
 * Runs one turn-based battle: update advances a phase machine once per frame, keyPressed moves
 * menu cursors and queues actions, and render draws what the current phase calls for. Loading is
 * spread over several frames by loadStep, which builds the Fighter party from GameData and the
 * Monster enemies from Scene.enemies. Living members pick actions one after another in the menu
 * phases, then phase 8 plays the queued actions in partyOrder, each waiting for the Fighter's and
 * then the target Monster's update to return 1, and phase 9 lets each living enemy strike back the
 * same way. Victory and defeat are raised mostly by refreshEnemies and refreshParty and acted on
 * at the top of update, and a striped wipe opens the scene and later covers it again before
 * finished is set. actionPending and turnPending are static, so every instance shares them, and
 * resetState clears them in each constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// BattleScene：回合制战斗场景、UI和音效控制。
public final class BattleScene {
    // 为 true 时忽略按键（入场过渡结束前）。
    private boolean inactive;
    /**
     * Set by update once the closing wipe has slid back over the whole screen, on both the victory
     * path and the defeat path.
     */
    public boolean finished;
    // 敌方正在行动。
    private static boolean turnPending;
    // 我方正在行动。
    private static boolean actionPending;
    /**
     * Set to 1 for a fixed encounter and to Tools.randomInt(3) + 1 otherwise, and it sizes
     * enemies, enemyIds, aliveEnemyIds and dropIds together at load step 3.
     */
    private byte enemyCount;
    /**
     * Bound handed to Tools.randomInt when a random enemy id is drawn; the fixed-encounter
     * constructor sets it to 1, and that path never draws an id.
     */
    private byte enemyIdRange;
    /**
     * Scene.enemies index picked for each random enemy slot; the same index can be picked for
     * several slots.
     */
    private byte[] enemyIds;
    public Monster[] enemies;
    /**
     * Slot indexes of living enemies packed to the front by refreshEnemies; only the first
     * aliveEnemyCount entries are current and the tail keeps older values.
     */
    private byte[] aliveEnemyIds;
    private byte aliveEnemyCount;
    private String imagePath;
    /**
     * Index into Scene.enemies of the single enemy of a fixed encounter.
     */
    private byte encounterId;
    // 阶段：0 加载，1 指令菜单，2 选择目标，3 道具，4 技能，6 胜利，7 失败，8 我方行动，9 敌方行动，10 选择道具对象。
    private byte phase;
    private Image backgroundImage;
    private Core.GameManager canvas;
    /**
     * Never cleared once set, so update forces phase 6 again on every frame after the win.
     */
    private boolean battleWon;
    /**
     * Consumed by update, which clears it and switches to phase 7; phase 9 also reads it so a lost
     * round does not hand state 7 to a member.
     */
    private boolean battleLost;
    /**
     * Shared by two phases: in phase 2 it is the highlighted row of the enemy list, in phase 9 it
     * counts through aliveEnemyIds to pick the enemy whose attack is playing; both uses index
     * aliveEnemyIds.
     */
    private byte targetIndex;
    private Image fightSheet;
    /**
     * Loaded at load step 0 and cleared by dispose; being public and static, it is the same image
     * for every scene.
     */
    public static Image numberSheet1;
    private static Image numberSheet2;
    /**
     * The bottom panel starts at y 148, so 148 + 92 reaches the bottom of the 240-pixel screen.
     */
    private final short screenWidth = 320;
    private final short panelHeight = 92;
    /**
     * Counts loading frames: steps 0 to 4 each load one part, step 5 starts the opening wipe, and
     * render fills loadStep * 10 - 2 pixels of the bar, e.g. 28 pixels at step 3.
     */
    private byte loadStep;
    /**
     * Top-left corner of the 50 by 12 progress bar frame drawn in phase 0.
     */
    private short barX;
    private short barY;
    /**
     * Panel palette: entries 0, 1 and 2 draw the three nested frame lines, 3 fills the inside and
     * 4 fills the highlighted row.
     */
    private int[] colors;
    /**
     * Only its length is read, giving the four command rows and the wrap bound for menuIndex.
     */
    private final byte[] menuOptions;
    private byte menuIndex;
    /**
     * Top-left of the 100 by 80 list box of phases 2 and 10; rows start 10 pixels inside at textX
     * and textY and are 22 pixels tall, so three rows fit in it.
     */
    private final short panelX;
    private final short panelY;
    private final short textX;
    private final short textY;
    /**
     * Kept in a field, not a local, so an enemy hit that sets no new value reuses the number left
     * by the previous hit.
     */
    private int damage;
    public static Skill activeSkill;
    /**
     * GameData.partyIndexes taken at load step 2; entry i is the hero index given to party[i].
     */
    private byte[] playerIds;
    private byte partySize;
    /**
     * One Fighter per party slot in GameData order; party[i].slot is i, and fallen members stay in
     * the array.
     */
    public Fighter[] party;
    /**
     * Indexes into party of members whose hero.hp is above 0, rebuilt by refreshParty; only the
     * first partyAliveCount entries are current.
     */
    public byte[] partyOrder;
    public byte partyAliveCount;
    /**
     * Position in partyOrder of the member choosing in phases 1 to 4 and 10, or acting in phase 8.
     */
    private byte partyIndex;
    /**
     * The selected item is canvas.savedIndexes[itemScroll + itemCursor]: itemCursor is the visible
     * row, 0 to 5, and itemScroll is the first listed entry.
     */
    private byte itemScroll;
    private byte itemCursor;
    public byte actionType;
    /**
     * Same scheme as the item list: the selected skill is hero.skillIds[skillScroll +
     * skillCursor].
     */
    private byte skillCursor;
    private byte skillScroll;
    /**
     * Background offset; while bouncing is set, update negates both each frame, so the picture
     * jumps between two mirrored offsets, e.g. x 3 then -3 then 3.
     */
    public byte bounceX;
    public byte bounceY;
    public boolean bouncing;
    /**
     * Shows the MP warning label; update clears it after 10 frames, and the next key press clears
     * it at once and is otherwise ignored.
     */
    private boolean notEnoughMp;
    public boolean showItemEffect;
    public boolean showSkillEffect;
    /**
     * Screen position shared by the item effect frame and the skill effect number in render.
     */
    public short effectX;
    public short effectY;
    public short effectDelay;
    public byte effectCount;
    /**
     * Digit data handed with effectCount to Tools.drawScore, drawn from numberSheet2 while
     * showSkillEffect is set.
     */
    public int[] effectFrames;
    public int effectTimer;
    public Image itemEffectImage;
    public byte itemEffectFrame;
    /**
     * Shown in result steps 1 and 2; every living member receives the whole expGained, not a share
     * of it.
     */
    public short expGained;
    public short goldGained;
    /**
     * Item index dropped by each enemy slot, with -1 for no drop; read when result step 2 is
     * confirmed.
     */
    public byte[] dropIds;
    /**
     * Holds loot names in result step 3 and level-up lines in step 4; it starts with 4 entries and
     * is replaced by a partyAliveCount * 2 array for the level-up list.
     */
    private String[] messages;
    private byte messageCount;
    /**
     * Victory screen step, moved on by one per confirm key: 0 banner label, 1 expGained label, 2
     * goldGained label, 3 loot box, 4 level-up messages one at a time.
     */
    private byte resultPhase;
    private byte messageIndex;
    public boolean hasFixedEnemies;
    /**
     * Wipe strips: 8 rows 32 pixels apart, left strips at y 32 * i and right strips wipeY lower,
     * each 16 tall and 320 wide. At 0 both sets together cover the screen, and moving 16 pixels a
     * frame they need 20 frames to reach plus or minus 320.
     */
    private short leftWipeX;
    private short wipeOffset;
    private short rightWipeX;
    private short wipeY;
    /**
     * 8 strips at 32-pixel spacing reach y 256, past the 240-pixel screen, so the strips cover the
     * full height.
     */
    private byte wipeSlots;
    private boolean wipingOut;
    private boolean wipingIn;
    /**
     * While true, update shows the fleeResult label for 10 frames and then acts on it: 0 starts
     * the closing wipe, 1 ends the current member's turn as if its action were done.
     */
    public boolean fleeing;
    public byte fleeResult;
    private int loadingTextX;
    private int loadingTextY;
    /**
     * Frame counter shared by the MP warning and the fleeing label.
     */
    private byte tickCounter;
    /**
     * Recipients of an item in phase 10: userIds holds party slots (not partyOrder positions) of
     * members with hero.inParty == 1, userCount of them are valid, and userCursor is the
     * highlighted row.
     */
    private byte userCursor;
    private byte userCount;
    private byte[] userIds;

    // 随机遇敌：敌人从给定范围内随机生成。
    public BattleScene(Core.GameManager canvas, int enemyIdRange, byte[] enemyIds, String imageName) {
        barX = 135;
        barY = 130;
        colors = new int[]{7621708, 4995140, 14196852, 14737588, 13208913};
        menuOptions = new byte[]{0, 1, 2, 3};
        panelX = 110;
        panelY = 80;
        textX = (short) (panelX + 10);
        textY = (short) (panelY + 10);
        messages = new String[4];
        wipeSlots = 8;
        // Places the loading text so its right edge meets the 320-pixel screen edge, given the TOP
        // | LEFT anchor 20 that render uses.
        loadingTextX = 320 - Core.BaseScreen.measureWidth("\u52a0\u8f7d\u4e2d\u2026\u2026");
        loadingTextY = 208;
        userIds = new byte[3];
        this.canvas = canvas;
        this.enemyIdRange = (byte) enemyIdRange;
        this.imagePath = "/image/" + imageName;
        // activeSkill is static, so each new scene replaces the shared instance.
        activeSkill = new Skill(this.canvas);
        // False selects the random path at load step 3, where enemyCount and enemy ids are drawn
        // at random.
        hasFixedEnemies = false;
        // Clears the static turn flags that an earlier scene may have left set and keeps key
        // presses ignored until the opening wipe has finished.
        resetState();
    }

    // 固定遭遇：使用指定的敌人。
    public BattleScene(Core.GameManager canvas, int encounterId, byte[] enemyIds, String imageName, boolean fixedGroup) {
        barX = 135;
        barY = 130;
        colors = new int[]{7621708, 4995140, 14196852, 14737588, 13208913};
        menuOptions = new byte[]{0, 1, 2, 3};
        panelX = 110;
        panelY = 80;
        textX = (short) (panelX + 10);
        textY = (short) (panelY + 10);
        messages = new String[4];
        wipeSlots = 8;
        loadingTextX = 320 - Core.BaseScreen.measureWidth("\u52a0\u8f7d\u4e2d\u2026\u2026");
        loadingTextY = 208;
        userIds = new byte[3];
        this.canvas = canvas;
        // Fixed encounters never draw a random id; load step 3 copies the enemy from Scene.enemies
        // at encounterId instead.
        this.enemyIdRange = 1;
        this.encounterId = (byte) encounterId;
        this.imagePath = "/image/" + imageName;
        activeSkill = new Skill(this.canvas);
        // True makes load step 3 build one enemy, and lets dispose release canvas.dialog when the
        // battle ended in returnToMain.
        this.hasFixedEnemies = true;
        resetState();
    }

    // 绘制战斗画面。
    public final void render(Graphics g) {
        // An exception while drawing is caught and logged, so a bad frame does not propagate out
        // of render.
        try {
            g.setClip(0, 0, 320, 240);
            if (phase == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                g.setColor(16777215);
                g.drawRect(barX, barY, 50, 12);
                g.setColor(9604750);
                g.fillRect(barX + 1, barY + 1, 49, 11);
                g.setColor(16711680);
                // The fill grows with loadStep: at step 0 its width is -2 and MIDP fills nothing,
                // at step 5 it covers 48 of the 49 inner pixels.
                g.fillRect(barX + 1, barY + 1, loadStep * 10 - 2, 11);
                g.setColor(16777215);
                g.drawString("\u52a0\u8f7d\u4e2d\u2026\u2026", loadingTextX, loadingTextY, 20);
            } else {
                // Drawing the background at the bounce offset lets the shake in update move the
                // whole scene picture.
                g.drawImage(backgroundImage, 0 + bounceX, 0 + bounceY, 20);
                g.setColor(colors[0]);
                // Three nested frame lines and a fill form the bottom panel from y 148 to the
                // screen bottom.
                g.drawRect(0, 148, screenWidth, panelHeight);
                g.setColor(colors[1]);
                g.drawRect(1, 149, screenWidth - 2, panelHeight - 2);
                g.setColor(colors[2]);
                g.drawRect(2, 150, screenWidth - 4, panelHeight - 4);
                g.setColor(colors[3]);
                g.fillRect(3, 151, screenWidth - 5, panelHeight - 5);
                g.setColor(colors[2]);
                // The double line at x 35 and 36 divides the command icons on the left from the
                // rest of the panel.
                g.drawLine(36, 149, 36, 148 + panelHeight);
                g.setColor(colors[1]);
                g.drawLine(35, 149, 35, 148 + panelHeight);
                // Each command icon is a 32 by 16 cell picked from fightSheet with a vertical
                // offset of i << 4; the selected one is drawn again with a horizontal offset of
                // 32, e.g. menuIndex 2 lands at screen y 196.
                for (int i = 0; i < menuOptions.length; i++) {
                    Tools.drawClippedImage(g, 2, 156 + i * 20, 32, 16, 0, i << 4, fightSheet);
                }
                Tools.drawClippedImage(g, 2, 156 + menuIndex * 20, 32, 16, 32, menuIndex << 4, fightSheet);
                // party and enemies stay null until load steps 2 and 3 build them, so these guards
                // skip drawing until then.
                if (party != null) {
                    for (int i = 0; i < party.length; i++) {
                        party[i].draw(g);
                    }
                }
                if (enemies != null) {
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].paint(g);
                    }
                }
            }
            // Overlays for the current phase come after the background and sprites so they sit on
            // top of them.
            switch (phase) {
                case 2:
                    g.setColor(colors[0]);
                    g.drawRect(panelX, panelY, 100, 80);
                    g.setColor(colors[1]);
                    g.drawRect(panelX + 1, panelY + 1, 98, 78);
                    g.setColor(colors[2]);
                    g.drawRect(panelX + 2, panelY + 2, 96, 76);
                    g.setColor(colors[3]);
                    g.fillRect(panelX + 3, panelY + 3, 95, 75);
                    g.setColor(colors[4]);
                    // The highlight bar sits behind the row at targetIndex; with targetIndex 1 it
                    // starts at textY + 22.
                    g.fillRect(textX - 4, textY + targetIndex * 22, 88, 22);
                    g.setColor(0);
                    // Rows follow aliveEnemyIds, so row numbers match targetIndex and fallen
                    // enemies are not listed.
                    for (int i = 0; i < aliveEnemyCount; i++) {
                        g.drawString(enemies[aliveEnemyIds[i]].label, textX, textY + i * 22, 20);
                    }
                    break;
                case 3:
                    g.setColor(colors[0]);
                    g.drawRect(96, 48, 128, 144);
                    g.drawRect(0, 208, 320, 32);
                    g.setColor(colors[1]);
                    g.drawRect(97, 49, 126, 142);
                    g.drawRect(1, 209, 318, 30);
                    g.setColor(colors[2]);
                    g.drawRect(98, 50, 124, 140);
                    g.drawRect(2, 210, 316, 28);
                    g.setColor(colors[3]);
                    g.fillRect(99, 51, 123, 139);
                    g.fillRect(3, 211, 315, 27);
                    // With no usable items the box is drawn empty and no cursor or description is
                    // shown.
                    if (canvas.savedCount > 0) {
                        g.setColor(colors[4]);
                        g.fillRect(104, 56 + itemCursor * 22, 112, 22);
                        g.setColor(0);
                        // More than six entries show a six-row window starting at itemScroll; e.g.
                        // with 9 items, itemScroll 3 and itemCursor 5 the highlighted item is
                        // entry 8, the last one.
                        if (canvas.savedCount > 6) {
                            for (int i = 0; i < 6; i++) {
                                g.drawString(canvas.items[canvas.savedIndexes[itemScroll + i]].name, 104, 56 + i * 22, 20);
                                g.drawString(String.valueOf(canvas.items[canvas.savedIndexes[itemScroll + i]].count), 200, 56 + i * 22, 20);
                            }
                        } else {
                            for (int i = 0; i < canvas.savedCount; i++) {
                                g.drawString(canvas.items[canvas.savedIndexes[itemScroll + i]].name, 104, 56 + i * 22, 20);
                                g.drawString(String.valueOf(canvas.items[canvas.savedIndexes[itemScroll + i]].count), 200, 56 + i * 22, 20);
                            }
                        }
                        // The bottom strip from y 208 shows the description of the item under the
                        // cursor.
                        g.drawString(canvas.items[canvas.savedIndexes[itemScroll + itemCursor]].description, 8, 216, 20);
                    }
                    break;
                case 4:
                    g.setColor(colors[0]);
                    g.drawRect(96, 48, 128, 144);
                    g.drawRect(0, 208, 320, 32);
                    g.setColor(colors[1]);
                    g.drawRect(97, 49, 126, 142);
                    g.drawRect(1, 209, 318, 30);
                    g.setColor(colors[2]);
                    g.drawRect(98, 50, 124, 140);
                    g.drawRect(2, 210, 316, 28);
                    g.setColor(colors[3]);
                    g.fillRect(99, 51, 123, 139);
                    g.fillRect(3, 211, 315, 27);
                    // Uses the same layout as the item box, listing each skill name with its
                    // mpCost for the member at partyIndex.
                    if (party[partyOrder[partyIndex]].hero.skillCount > 0) {
                        g.setColor(colors[4]);
                        g.fillRect(104, 56 + skillCursor * 22, 112, 22);
                        g.setColor(0);
                        if (party[partyOrder[partyIndex]].hero.skillCount > 6) {
                            for (int i = 0; i < 6; i++) {
                                g.drawString(canvas.skills[party[partyOrder[partyIndex]].hero.skillIds[skillScroll + i]].name, 104, 56 + i * 22, 20);
                                g.drawString(String.valueOf(canvas.skills[party[partyOrder[partyIndex]].hero.skillIds[skillScroll + i]].mpCost), 200,
                                        56 + i * 22, 20);
                            }
                        } else {
                            // This path starts at entry 0 rather than skillScroll; the key
                            // handling only moves skillScroll when there are more than six skills.
                            for (int i = 0; i < party[partyOrder[partyIndex]].hero.skillCount; i++) {
                                g.drawString(canvas.skills[party[partyOrder[partyIndex]].hero.skillIds[i]].name, 104, 56 + i * 22, 20);
                                g.drawString(String.valueOf(canvas.skills[party[partyOrder[partyIndex]].hero.skillIds[i]].mpCost), 200,
                                        56 + i * 22, 20);
                            }
                        }
                        g.drawString(canvas.skills[party[partyOrder[partyIndex]].hero.skillIds[skillScroll + skillCursor]].description, 8, 216, 20);
                    }
                    break;
                case 6:
                    // Steps 0 to 2 and 4 show a single label, while step 3 draws the loot box with
                    // one centred line per entry.
                    switch (resultPhase) {
                        case 0:
                            Tools.drawLabel(g, "\u6218\u6597\u80dc\u5229", 0, 0);
                            break;
                        case 1:
                            Tools.drawLabel(g, "\u7ecf\u9a8c\u503c:  " + expGained, 0, 0);
                            break;
                        case 2:
                            Tools.drawLabel(g, "\u91d1\u94b1:  " + goldGained, 0, 0);
                            break;
                        case 3:
                            g.setColor(colors[0]);
                            g.drawRect(96, 48, 128, 144);
                            g.setColor(colors[1]);
                            g.drawRect(97, 49, 126, 142);
                            g.setColor(colors[2]);
                            g.drawRect(98, 50, 124, 140);
                            g.setColor(colors[3]);
                            g.fillRect(99, 51, 123, 139);
                            g.setColor(0);
                            g.drawString("\u6218\u5229\u54c1", 160, 58, 17);
                            // Anchor 17 is TOP | HCENTER, so each loot name is centred on x 160
                            // below the heading.
                            for (int i = 0; i < messageCount; i++) {
                                g.drawString(messages[i], 160, 78 + i * 22, 17);
                            }
                            break;
                        case 4:
                            Tools.drawLabel(g, messages[messageIndex], 0, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    Tools.drawLabel(g, "\u6218\u6597\u5931\u8d25", 0, 0);
                    break;
                case 10:
                    g.setColor(colors[0]);
                    g.drawRect(panelX, panelY, 100, 80);
                    g.setColor(colors[1]);
                    g.drawRect(panelX + 1, panelY + 1, 98, 78);
                    g.setColor(colors[2]);
                    g.drawRect(panelX + 2, panelY + 2, 96, 76);
                    g.setColor(colors[3]);
                    g.fillRect(panelX + 3, panelY + 3, 95, 75);
                    g.setColor(colors[4]);
                    // Same list box as target selection, listing the names of the members in
                    // userIds.
                    g.fillRect(textX - 4, textY + userCursor * 22, 88, 22);
                    g.setColor(0);
                    for (int i = 0; i < userCount; i++) {
                        g.drawString(party[userIds[i]].hero.name, textX, textY + i * 22, 20);
                    }
                    break;
                default:
                    break;
            }
            // Drawn after the phase overlay, so the MP warning covers whatever list is open.
            if (notEnoughMp) {
                Tools.drawLabel(g, "MP\u4e0d\u8db3,\u65e0\u6cd5\u4f7f\u7528", 0, 0);
            }
            if (fleeing) {
                switch (fleeResult) {
                    case 0:
                        Tools.drawLabel(g, "\u9003\u8dd1\u6210\u529f", 0, 0);
                        break;
                    case 1:
                        Tools.drawLabel(g, "\u9003\u8dd1\u5931\u8d25", 0, 0);
                        break;
                    default:
                        break;
                }
            }
            if (showItemEffect) {
                // Each effect frame is 32 pixels wide in itemEffectImage, so frame 3 is read from
                // x 96.
                Tools.drawClippedImage(g, effectX, effectY, 32, 32, itemEffectFrame << 5, 0, itemEffectImage);
            }
            if (showSkillEffect) {
                Tools.drawScore(g, effectX, effectY, effectCount, effectFrames, numberSheet2, false);
            }
            // 入场/退场的黑色条纹过渡。
            if (wipingOut || wipingIn) {
                g.setColor(0);
                // Left strips start at y 32 * i and right strips at wipeY + 32 * i, so with wipeY
                // 16 the two sets interleave and leave no gap while both sit at 0.
                for (int i = 0; i < wipeSlots; i++) {
                    g.fillRect(leftWipeX, 0 + (i << 5), 320, 16);
                    g.fillRect(rightWipeX, wipeY + (i << 5), 320, 16);
                }
            }
        } catch (Exception e) {
            // A logged drawing failure leaves the rest of that frame undrawn.
            System.out.println("绘制战斗失败" + e.toString());
        }
    }

    // 每帧更新战斗状态。
    public final void update() {
        try {
            // Checked before anything else, so a win raised anywhere, even by refreshEnemies in a
            // key handler, switches to the victory screen on the next frame.
            if (battleWon) {
                phase = 6;
            } else if (battleLost) {
                battleLost = false;
                phase = 7;
            }
            if (bouncing) {
                bounceX = (byte) -bounceX;
                bounceY = (byte) -bounceY;
            }
            // The && makes tickCounter advance only while the warning is shown; 10 frames later
            // the warning is cleared.
            if (notEnoughMp && ++tickCounter >= 10) {
                tickCounter = 0;
                notEnoughMp = false;
            }
            // The fleeing block returns before the wipes and phases are handled, so the battle
            // pauses while the label is up.
            if (fleeing) {
                if (++tickCounter >= 10) {
                    tickCounter = 0;
                    fleeing = false;
                    switch (fleeResult) {
                        case 0:
                            // Result 0 starts the closing wipe without any victory screen or
                            // rewards.
                            wipingIn = true;
                            return;
                        case 1:
                            // Result 1 ends this member's turn with state 0 and then advances
                            // exactly as after a finished action in phase 8.
                            party[partyOrder[partyIndex]].state = 0;
                            if (partyIndex < partyAliveCount - 1) {
                                partyIndex++;
                                if (!enemies[party[partyOrder[partyIndex]].target].alive) {
                                    refreshEnemies();
                                    party[partyOrder[partyIndex]].target = aliveEnemyIds[0];
                                }
                                party[partyOrder[partyIndex]].state = party[partyOrder[partyIndex]].nextAction;
                                phase = party[partyOrder[partyIndex]].nextPhase;
                                actionPending = true;
                                return;
                            }
                            refreshParty();
                            refreshEnemies();
                            // All members have acted: hand over to the enemy round in phase 9, or
                            // win when no enemy remains.
                            if (aliveEnemyCount > 0) {
                                party[partyOrder[partyIndex]].target = aliveEnemyIds[0];
                                targetIndex = 0;
                                partyIndex = 0;
                                actionPending = false;
                                turnPending = true;
                                enemies[aliveEnemyIds[targetIndex]].state = 5;
                                phase = 9;
                                return;
                            }
                            battleWon = true;
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            // Opening wipe: both strip sets slide apart 16 pixels per frame, and keys stay ignored
            // until both are fully off screen.
            if (wipingOut) {
                if (rightWipeX < 320) {
                    rightWipeX += 16;
                }
                if (leftWipeX > -320) {
                    leftWipeX -= 16;
                }
                if (leftWipeX <= -320 && rightWipeX >= 320) {
                    wipingOut = false;
                    inactive = false;
                }
                return;
            }
            // Closing wipe: the strips slide back together and, once they meet, finished is set; a
            // defeat also raises returnToMain and skips the revival below.
            if (wipingIn) {
                if (leftWipeX < 0) {
                    leftWipeX += 16;
                }
                if (rightWipeX > 0) {
                    rightWipeX -= 16;
                }
                if (leftWipeX >= 0 && rightWipeX <= 0) {
                    finished = true;
                    if (7 == phase) {
                        canvas.returnToMain = true;
                        return;
                    }
                    // 战斗结束后倒下的队员以 1 点生命复活。
                    for (int i = 0; i < canvas.heroes.length; i++) {
                        if (canvas.heroes[i].inParty == 1 && canvas.heroes[i].hp <= 0) {
                            canvas.heroes[i].hp = 1;
                        }
                    }
                }
                return;
            }
            switch (phase) {
                case 0:
                    // Step 5 is checked before the loading branches, so the frame that starts the
                    // wipe still runs the loadStep increment and sleep below.
                    if (5 == loadStep) {
                        wipingOut = true;
                        phase = 1;
                        menuIndex = 0;
                    }
                    // Step 0 loads the menu icons and the two number sheets shared by every scene.
                    if (0 == loadStep) {
                        fightSheet = Tools.loadImage("/image/fight_s.png");
                        numberSheet1 = Tools.loadImage("/image/number_1.png");
                        numberSheet2 = Tools.loadImage("/image/number_2.png");
                    } else if (1 == loadStep) {
                        backgroundImage = Tools.loadImage(imagePath);
                    } else if (2 == loadStep) {
                        // Must run before GameData.partyIndexes and partyCount are read below. The
                        // party array is sized from partyCount.
                        canvas.buildPartyList();
                        System.out.println("\u5f53\u524d\u53c2\u6218\u4eba\u6570: " + GameData.partyCount);
                        playerIds = GameData.partyIndexes;
                        partySize = GameData.partyCount;
                        party = new Fighter[partySize];
                        for (int i = 0; i < partySize; i++) {
                            party[i] = new Fighter(canvas);
                            party[i].heroId = playerIds[i];
                            party[i].slot = (byte) i;
                            party[i].hero = canvas.heroes[party[i].heroId];
                        }
                        partyOrder = new byte[partySize];
                        refreshParty();
                        // State 7 marks the member whose turn it is in the command menu; the first
                        // living member starts the first round.
                        party[partyOrder[0]].state = 7;
                    } else if (3 == loadStep) {
                        // A fixed encounter always has one enemy, taken from Scene.enemies at
                        // encounterId and placed at (204, 58) rather than at a slot position.
                        if (hasFixedEnemies) {
                            enemyCount = 1;
                            enemyIds = new byte[1];
                            aliveEnemyIds = new byte[1];
                            dropIds = new byte[1];
                            enemies = new Monster[enemyCount];
                            enemies[0] = new Monster(canvas);
                            enemies[0].alive = true;
                            enemies[0].slot = 0;
                            enemies[0].health = Scene.enemies[encounterId].health;
                            enemies[0].attack = Scene.enemies[encounterId].attack;
                            enemies[0].defense = Scene.enemies[encounterId].defense;
                            enemies[0].skillId = Scene.enemies[encounterId].skillId;
                            enemies[0].label = Scene.enemies[encounterId].label;
                            enemies[0].expReward = Scene.enemies[encounterId].expReward;
                            enemies[0].goldReward = Scene.enemies[encounterId].goldReward;
                            enemies[0].dropItem = Scene.enemies[encounterId].dropItem;
                            enemies[0].width = Scene.enemies[encounterId].width;
                            enemies[0].height = Scene.enemies[encounterId].height;
                            enemies[0].sprite = Scene.enemies[encounterId].sprite;
                            enemies[0].posX = 204;
                            enemies[0].posY = 58;
                        } else {
                            // Random encounters have Tools.randomInt(3) + 1 enemies, each placed at
                            // its slot's position from Monster.offsetsX and Monster.offsetsY.
                            enemyCount = (byte) (Tools.randomInt(3) + 1);
                            System.out.println("\u654c\u4eba\u6570\u76ee\uff1a " + enemyCount);
                            enemyIds = new byte[enemyCount];
                            aliveEnemyIds = new byte[enemyCount];
                            dropIds = new byte[enemyCount];
                            enemies = new Monster[enemyCount];
                            for (int i = 0; i < enemyCount; i++) {
                                enemies[i] = new Monster(canvas);
                                do {
                                    // Draws are repeated until the Scene.enemies entry has a
                                    // non-zero spawnable, and the same id may be picked for
                                    // several slots.
                                    enemyIds[i] = (byte) Tools.randomInt(enemyIdRange);
                                    System.out.println("\u654c\u4ebaId\uff1a " + enemyIds[i]);
                                } while (Scene.enemies[enemyIds[i]].spawnable == 0);
                                enemies[i].alive = true;
                                enemies[i].slot = (byte) i;
                                enemies[i].health = Scene.enemies[enemyIds[i]].health;
                                enemies[i].attack = Scene.enemies[enemyIds[i]].attack;
                                enemies[i].defense = Scene.enemies[enemyIds[i]].defense;
                                enemies[i].skillId = Scene.enemies[enemyIds[i]].skillId;
                                enemies[i].label = Scene.enemies[enemyIds[i]].label;
                                enemies[i].expReward = Scene.enemies[enemyIds[i]].expReward;
                                enemies[i].goldReward = Scene.enemies[enemyIds[i]].goldReward;
                                enemies[i].dropItem = Scene.enemies[enemyIds[i]].dropItem;
                                enemies[i].sprite = Scene.enemies[enemyIds[i]].sprite;
                                enemies[i].width = Scene.enemies[enemyIds[i]].width;
                                enemies[i].height = Scene.enemies[enemyIds[i]].height;
                                // Random enemies take their screen position from their slot, so
                                // slot 1 always uses the second offset pair.
                                enemies[i].posX = Monster.offsetsX[enemies[i].slot];
                                enemies[i].posY = Monster.offsetsY[enemies[i].slot];
                            }
                        }
                    } else if (4 == loadStep) {
                        // Music starts on the last loading step, just before step 5 opens the
                        // scene.
                        Tools.playMusic(true, canvas, "/mid/fight.mid");
                    }
                    loadStep++;
                    // Each loading step costs one update plus a 100 ms sleep, so loading spans
                    // about six frames.
                    Thread.sleep(100L);
                    return;
                case 1:
                    // The command menu only reacts to keys, so update has nothing to do here.
                    return;
                case 8:
                    // actionPending means the current member's own action is playing; its update
                    // returns 1 when that action is done.
                    if (actionPending) {
                        if (party[partyOrder[partyIndex]].update() == 1) {
                            switch (party[partyOrder[partyIndex]].currentAction) {
                                case 1:
                                    // Basic hit: attack minus the target's defense, floored at 1,
                                    // e.g. attack 20 against defense 8 gives 12, attack 5 against
                                    // defense 9 gives -4 and then 1. The enemy is set to state 2
                                    // and turnPending waits for its update below.
                                    damage = party[partyOrder[partyIndex]].hero.attack - enemies[party[partyOrder[partyIndex]].target].defense;
                                    enemies[party[partyOrder[partyIndex]].target].damage = damage;
                                    if (enemies[party[partyOrder[partyIndex]].target].damage < 1) {
                                        enemies[party[partyOrder[partyIndex]].target].damage = 1;
                                    }
                                    enemies[party[partyOrder[partyIndex]].target].state = 2;
                                    actionPending = false;
                                    turnPending = true;
                                    return;
                                case 3:
                                    // Skill hit: magicAttack plus the skill's power minus the
                                    // target's defense, floored at 1, e.g. 15 + 10 - 12 gives 13.
                                    damage = party[partyOrder[partyIndex]].hero.magicAttack + canvas.skills[party[partyOrder[partyIndex]].skillId].power
                                            - enemies[party[partyOrder[partyIndex]].target].defense;
                                    enemies[party[partyOrder[partyIndex]].target].damage = damage;
                                    if (enemies[party[partyOrder[partyIndex]].target].damage < 1) {
                                        enemies[party[partyOrder[partyIndex]].target].damage = 1;
                                    }
                                    enemies[party[partyOrder[partyIndex]].target].state = 2;
                                    actionPending = false;
                                    turnPending = true;
                                    return;
                                // An item action hits no enemy, so the turn passes straight on
                                // without waiting for an enemy update.
                                case 4:
                                    // If the next member's chosen target has died meanwhile, it is
                                    // pointed at the first living enemy; with none left the battle
                                    // is won.
                                    if (partyIndex < partyAliveCount - 1) {
                                        partyIndex++;
                                        if (!enemies[party[partyOrder[partyIndex]].target].alive) {
                                            refreshEnemies();
                                            if (aliveEnemyCount <= 0) {
                                                battleWon = true;
                                                return;
                                            }
                                            party[partyOrder[partyIndex]].target = aliveEnemyIds[0];
                                        }
                                        System.out.println("\u5f53\u524d\u653b\u51fb\u654c\u4eba\uff1a " + party[partyOrder[partyIndex]].target);
                                        party[partyOrder[partyIndex]].state = party[partyOrder[partyIndex]].nextAction;
                                        phase = party[partyOrder[partyIndex]].nextPhase;
                                        actionPending = true;
                                        return;
                                    }
                                    // All members have acted: both alive lists are rebuilt and, if
                                    // an enemy remains, phase 9 starts with the first living enemy
                                    // in state 5 and partyIndex reset for the next round.
                                    refreshParty();
                                    refreshEnemies();
                                    if (aliveEnemyCount > 0) {
                                        party[partyOrder[partyIndex]].target = aliveEnemyIds[0];
                                        targetIndex = 0;
                                        partyIndex = 0;
                                        actionPending = false;
                                        turnPending = true;
                                        enemies[aliveEnemyIds[targetIndex]].state = 5;
                                        phase = 9;
                                        return;
                                    }
                                    battleWon = true;
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                    // turnPending in this phase waits for the struck enemy's update to return 1
                    // before the next member acts.
                    if (turnPending && enemies[party[partyOrder[partyIndex]].target].update() == 1) {
                        turnPending = false;
                        if (partyIndex < partyAliveCount - 1) {
                            partyIndex++;
                            if (!enemies[party[partyOrder[partyIndex]].target].alive) {
                                refreshEnemies();
                                if (aliveEnemyCount <= 0) {
                                    battleWon = true;
                                    return;
                                }
                                party[partyOrder[partyIndex]].target = aliveEnemyIds[0];
                            }
                            System.out.println("\u5f53\u524d\u653b\u51fb\u654c\u4eba\uff1a " + party[partyOrder[partyIndex]].target);
                            party[partyOrder[partyIndex]].state = party[partyOrder[partyIndex]].nextAction;
                            phase = party[partyOrder[partyIndex]].nextPhase;
                            actionPending = true;
                            return;
                        }
                        refreshParty();
                        refreshEnemies();
                        if (aliveEnemyCount > 0) {
                            party[partyOrder[partyIndex]].target = aliveEnemyIds[0];
                            targetIndex = 0;
                            partyIndex = 0;
                            actionPending = false;
                            turnPending = true;
                            enemies[aliveEnemyIds[targetIndex]].state = 5;
                            phase = 9;
                            return;
                        }
                        battleWon = true;
                        return;
                    }
                    return;
                case 9:
                    if (turnPending) {
                        // turnPending means the enemy's attack is playing; when it returns 1 the
                        // damage is worked out from that enemy's nextState.
                        if (enemies[aliveEnemyIds[targetIndex]].update() == 1) {
                            switch (enemies[aliveEnemyIds[targetIndex]].nextState) {
                                case 1:
                                    // actionType 1 deals attack minus the hero's defense. Type 3
                                    // deals attack plus the shared activeSkill.power minus the
                                    // hero's magicDefense. Any other actionType leaves damage at
                                    // the value from the previous hit. The result is floored at 1
                                    // below.
                                    damage = enemies[aliveEnemyIds[targetIndex]].attack - party[enemies[aliveEnemyIds[targetIndex]].targetSlot].hero.defense;
                                    break;
                                case 3:
                                    // For example attack 14 plus power 6 minus magicDefense 5
                                    // gives 15.
                                    damage = enemies[aliveEnemyIds[targetIndex]].attack + activeSkill.power - party[enemies[aliveEnemyIds[targetIndex]].targetSlot].hero.magicDefense;
                                    break;
                                default:
                                    break;
                            }
                            // Floors every enemy hit at 1, e.g. attack 4 against defense 7 gives
                            // -3 and then 1.
                            if (damage <= 0) {
                                damage = 1;
                            }
                            // The member at targetSlot is given the damage and state 2, and
                            // actionPending then waits for that member's update.
                            party[enemies[aliveEnemyIds[targetIndex]].targetSlot].damageTaken = damage;
                            party[enemies[aliveEnemyIds[targetIndex]].targetSlot].state = 2;
                            turnPending = false;
                            actionPending = true;
                            return;
                        }
                        return;
                    }
                    if (actionPending && party[enemies[aliveEnemyIds[targetIndex]].targetSlot].update() == 1) {
                        actionPending = false;
                        if (targetIndex < aliveEnemyCount - 1) {
                            targetIndex++;
                            // If the member this next enemy targets is in state 6, the party list
                            // is rebuilt and the enemy is pointed at the first living member, or
                            // the battle is lost when none remain; the break then ends this
                            // update.
                            if (party[enemies[aliveEnemyIds[targetIndex]].targetSlot].state == 6) {
                                refreshParty();
                                if (partyAliveCount <= 0) {
                                    battleLost = true;
                                    break;
                                }
                                enemies[aliveEnemyIds[targetIndex]].targetSlot = partyOrder[0];
                            }
                            // Each later enemy also starts in state 5, so it picks its own
                            // target, as the first one did when phase 9 was entered.
                            enemies[aliveEnemyIds[targetIndex]].state = 5;
                            turnPending = true;
                            return;
                        }
                        // Every living enemy has acted: the round ends and the first living member
                        // is given state 7 to choose again in the command menu.
                        refreshParty();
                        targetIndex = 0;
                        partyIndex = 0;
                        if (!battleLost) {
                            party[partyOrder[partyIndex]].state = 7;
                        }
                        actionPending = false;
                        turnPending = false;
                        phase = 1;
                        menuIndex = 0;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            // A logged update failure skips the rest of that frame; the next frame tries again.
            System.out.println("\u66f4\u65b0\u6218\u6597\u5931\u8d25" + e.toString());
        }
    }

    /**
     * Both strip sets at 0 cover the screen, so when load step 5 sets wipingOut the scene opens
     * out from full cover; wipeY 16 places the right strips between the left ones.
     */
    private void resetState() {
        wipingOut = false;
        wipingIn = false;
        actionPending = false;
        turnPending = false;
        leftWipeX = 0;
        wipeOffset = 0;
        rightWipeX = 0;
        wipeY = 16;
        inactive = true;
    }

    // 释放场景资源。
    public final void dispose() {
        // Requires enemies and party to exist, so this is only valid after load step 3 has run.
        // The dialog is closed before canvas is cleared, and only for a fixed encounter that
        // ended the game.
        canvas.soundPlayer.halt();
        // Each enemy's sprite is released before its slot is cleared.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].releaseSprite();
            enemies[i] = null;
        }
        enemies = null;
        aliveEnemyIds = null;
        enemyIds = null;
        backgroundImage = null;
        if (hasFixedEnemies && canvas.returnToMain) {
            canvas.dialog.release();
            canvas.dialog = null;
            hasFixedEnemies = false;
        }
        canvas = null;
        fightSheet = null;
        // These sheets are static, so clearing them here clears them for every scene as well.
        numberSheet1 = null;
        numberSheet2 = null;
        playerIds = null;
        for (int i = 0; i < party.length; i++) {
            party[i].dispose();
            party[i] = null;
        }
        party = null;
        partyOrder = null;
        System.out.println("\u573a\u666f\u9875\u9762\u7684\u8d44\u6e90\u91ca\u653e");
        // Asks the VM to collect the images just released.
        System.gc();
    }

    // 处理按键。
    public final void keyPressed(int keyCode) {
        // Key codes -7 and -6 reach canvas.keyReleased(109) before any check, even while keys are
        // otherwise ignored.
        switch (keyCode) {
            case -7:
            case -6:
                canvas.keyReleased(109);
                break;
            default:
                break;
        }
        if (inactive) {
            return;
        }
        // Any key dismisses the MP warning and does nothing else.
        if (notEnoughMp) {
            tickCounter = 0;
            notEnoughMp = false;
            return;
        }
        // break menu leaves the outer switch and a plain break leaves the key switch and reaches
        // the return after it; both end the call.
        menu:
        switch (phase) {
            case 1:
                switch (keyCode) {
                    case -7:
                        canvas.keyReleased(109);
                        break;
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        // menuIndex decides the command: 0 opens target selection, 1 the item
                        // list, 2 the skill list, and 3 queues action 10 with no target at once;
                        // each sets menuPhase 1 so cancelling later returns here.
                        switch (menuIndex) {
                            case 0:
                                refreshEnemies();
                                targetIndex = 0;
                                phase = 2;
                                party[partyOrder[partyIndex]].menuPhase = 1;
                                break;
                            case 1:
                                // The item list is filled by canvas.listMaterialItems, which the
                                // item box then reads through canvas.savedCount and savedIndexes.
                                canvas.listMaterialItems(5, true);
                                itemCursor = 0;
                                itemScroll = 0;
                                phase = 3;
                                party[partyOrder[partyIndex]].menuPhase = 1;
                                break;
                            case 2:
                                skillCursor = 0;
                                skillScroll = 0;
                                phase = 4;
                                party[partyOrder[partyIndex]].menuPhase = 1;
                                break;
                            case 3:
                                party[partyOrder[partyIndex]].menuPhase = 1;
                                party[partyOrder[partyIndex]].nextPhase = 8;
                                party[partyOrder[partyIndex]].nextAction = 10;
                                party[partyOrder[partyIndex]].state = 0;
                                // Choosing ends this member's turn in the menu with state 0, and
                                // the next position in partyOrder gets state 7. After the last
                                // one, partyIndex returns to 0 and the first member starts its
                                // queued nextAction in its nextPhase, 8, with actionPending set.
                                if (partyIndex < partyAliveCount - 1) {
                                    partyIndex++;
                                    party[partyOrder[partyIndex]].state = 7;
                                    phase = 1;
                                    menuIndex = 0;
                                    break;
                                }
                                partyIndex = 0;
                                party[partyOrder[partyIndex]].state = party[partyOrder[partyIndex]].nextAction;
                                phase = party[partyOrder[partyIndex]].nextPhase;
                                refreshParty();
                                actionPending = true;
                                break;
                            default:
                                break;
                        }
                        canvas.keyReleased(109);
                        break menu;
                    case -2:
                    case 56:
                    case 98:
                        // The cursor wraps: moving down from row 3 goes to row 0, and moving up
                        // from row 0 goes to row 3.
                        if (++menuIndex > menuOptions.length - 1) {
                            menuIndex = 0;
                            break menu;
                        }
                        break;
                    case -1:
                    case 50:
                    case 116:
                        if (--menuIndex < 0) {
                            menuIndex = (byte) (menuOptions.length - 1);
                            break menu;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (keyCode) {
                    case -7:
                        // Cancelling returns to the phase stored in menuPhase: 1 when an attack
                        // led here, 4 when a skill did.
                        phase = party[partyOrder[partyIndex]].menuPhase;
                        canvas.keyReleased(109);
                        break;
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        // menuIndex still tells which command led here: 0 queues a basic hit,
                        // action 1, and 2 queues a skill hit, action 3, using the skillId stored
                        // in phase 4.
                        switch (menuIndex) {
                            case 0:
                                party[partyOrder[partyIndex]].target = aliveEnemyIds[targetIndex];
                                party[partyOrder[partyIndex]].nextAction = 1;
                                party[partyOrder[partyIndex]].state = 0;
                                party[partyOrder[partyIndex]].nextPhase = 8;
                                if (partyIndex < partyAliveCount - 1) {
                                    partyIndex++;
                                    party[partyOrder[partyIndex]].state = 7;
                                    phase = 1;
                                    menuIndex = 0;
                                    break;
                                }
                                partyIndex = 0;
                                party[partyOrder[partyIndex]].state = party[partyOrder[partyIndex]].nextAction;
                                phase = party[partyOrder[partyIndex]].nextPhase;
                                actionPending = true;
                                break;
                            case 2:
                                party[partyOrder[partyIndex]].target = aliveEnemyIds[targetIndex];
                                party[partyOrder[partyIndex]].nextAction = 3;
                                party[partyOrder[partyIndex]].state = 0;
                                party[partyOrder[partyIndex]].nextPhase = 8;
                                if (partyIndex < partyAliveCount - 1) {
                                    partyIndex++;
                                    party[partyOrder[partyIndex]].state = 7;
                                    phase = 1;
                                    menuIndex = 0;
                                    break;
                                }
                                partyIndex = 0;
                                party[partyOrder[partyIndex]].state = party[partyOrder[partyIndex]].nextAction;
                                phase = party[partyOrder[partyIndex]].nextPhase;
                                actionPending = true;
                                break;
                            default:
                                break;
                        }
                        canvas.keyReleased(109);
                        break menu;
                    case -2:
                    case 56:
                    case 98:
                        // Wraps over the living enemies only, e.g. with two alive, moving down
                        // from row 1 goes back to row 0.
                        if (++targetIndex > aliveEnemyCount - 1) {
                            targetIndex = 0;
                            break menu;
                        }
                        break;
                    case -1:
                    case 50:
                    case 116:
                        if (--targetIndex < 0) {
                            targetIndex = (byte) (aliveEnemyCount - 1);
                            break menu;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (keyCode) {
                    case -7:
                        phase = 1;
                        canvas.keyReleased(109);
                        break;
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        {
                            // With no usable item the confirm key does nothing.
                            if (canvas.savedCount <= 0) {
                                return;
                            }
                            // 整理可以使用道具的角色。
                            try {
                                userCount = 0;
                                userCursor = 0;
                                // userIds records party slots directly, so itemTarget later points
                                // into party, not into partyOrder.
                                for (int i = 0; i < party.length; i++) {
                                    if (party[i].hero.inParty == 1) {
                                        userIds[userCount++] = (byte) i;
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("\u6574\u7406\u4f7f\u7528\u9053\u5177\u7684\u89d2\u8272\u5931\u8d25" + e.toString());
                            }
                            // The member remembers the kind of the highlighted item; the item is
                            // only used up once a recipient is confirmed in phase 10.
                            party[partyOrder[partyIndex]].itemId = canvas.items[canvas.savedIndexes[itemCursor + itemScroll]].kind;
                            phase = 10;
                            party[partyOrder[partyIndex]].menuPhase = 3;
                            canvas.keyReleased(109);
                            break menu;
                        }
                    case -2:
                    case 56:
                    case 98:
                        // With more than six items, moving down steps the row to 5, then scrolls,
                        // then wraps to the top: with 9 items the cursor goes to row 5, itemScroll
                        // goes to 3, and the next step resets both to 0.
                        if (canvas.savedCount > 6) {
                            if (itemCursor < 5) {
                                itemCursor++;
                                break menu;
                            }
                            if (itemScroll < canvas.savedCount - 6) {
                                itemScroll++;
                                break menu;
                            }
                            itemCursor = 0;
                            itemScroll = 0;
                            break menu;
                        }
                        if (++itemCursor > canvas.savedCount - 1) {
                            itemCursor = 0;
                            break menu;
                        }
                        break;
                    case -1:
                    case 50:
                    case 116:
                        // Moving up from the top row of a scrolled list scrolls back one item.
                        // From the very top it wraps to the last item: row 5 with itemScroll
                        // itemCount - 6.
                        if (canvas.savedCount > 6) {
                            if (itemCursor > 0) {
                                itemCursor--;
                                break menu;
                            }
                            if (itemScroll > 0) {
                                itemScroll--;
                                break menu;
                            }
                            itemCursor = 5;
                            itemScroll = (byte) (canvas.savedCount - 6);
                            break menu;
                        }
                        // With six items or fewer the cursor alone wraps, e.g. with 4 items moving
                        // up from row 0 goes to row 3.
                        if (--itemCursor < 0) {
                            itemCursor = (byte) (canvas.savedCount - 1);
                            break menu;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (keyCode) {
                    case -7:
                        phase = 1;
                        canvas.keyReleased(109);
                        break;
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        // A member with no skills cannot confirm anything.
                        if (party[partyOrder[partyIndex]].hero.skillCount <= 0) {
                            return;
                        }
                        // Too little MP shows the warning and leaves the skill list open.
                        if (party[partyOrder[partyIndex]].hero.mp < canvas.skills[party[partyOrder[partyIndex]].hero.skillIds[skillCursor + skillScroll]].mpCost) {
                            notEnoughMp = true;
                            return;
                        }
                        // Only skills of type 0 move on to target selection; for any other type
                        // the key is released and the list stays open.
                        switch (canvas.skills[party[partyOrder[partyIndex]].hero.skillIds[skillCursor + skillScroll]].type) {
                            case 0:
                                refreshEnemies();
                                targetIndex = 0;
                                party[partyOrder[partyIndex]].skillId = canvas.skills[party[partyOrder[partyIndex]].hero.skillIds[skillCursor + skillScroll]].kind;
                                phase = 2;
                                party[partyOrder[partyIndex]].menuPhase = 4;
                                break;
                            default:
                                break;
                        }
                        canvas.keyReleased(109);
                        break menu;
                    case -2:
                    case 56:
                    case 98:
                        // Same scrolling scheme as the item list, bounded by the member's
                        // skillCount.
                        if (party[partyOrder[partyIndex]].hero.skillCount > 6) {
                            if (skillCursor < 5) {
                                skillCursor++;
                                break menu;
                            }
                            if (skillScroll < party[partyOrder[partyIndex]].hero.skillCount - 6) {
                                skillScroll++;
                                break menu;
                            }
                            skillCursor = 0;
                            skillScroll = 0;
                            break menu;
                        }
                        if (++skillCursor > party[partyOrder[partyIndex]].hero.skillCount - 1) {
                            skillCursor = 0;
                            break menu;
                        }
                        break;
                    case -1:
                    case 50:
                    case 116:
                        if (party[partyOrder[partyIndex]].hero.skillCount > 6) {
                            if (skillCursor > 0) {
                                skillCursor--;
                                break menu;
                            }
                            if (skillScroll > 0) {
                                skillScroll--;
                                break menu;
                            }
                            skillCursor = 5;
                            skillScroll = (byte) (party[partyOrder[partyIndex]].hero.skillCount - 6);
                            break menu;
                        }
                        if (--skillCursor < 0) {
                            skillCursor = (byte) (party[partyOrder[partyIndex]].hero.skillCount - 1);
                            break menu;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                // On the result screen -7 confirms too, unlike the command menus where it does
                // not.
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        switch (resultPhase) {
                            case 0:
                                resultPhase = 1;
                                break;
                            case 1:
                                resultPhase = 2;
                                refreshParty();
                                // Each living member gains the full expGained, e.g. 30 exp with
                                // two living members adds 30 to each.
                                for (int i = 0; i < partyAliveCount; i++) {
                                    party[partyOrder[i]].hero.exp += expGained;
                                }
                                break;
                            case 2:
                                // Each dropIds entry other than -1 raises that item's count by 1
                                // and adds its name to the loot list, so an enemy slot gives at
                                // most one item.
                                Equipment.gold += goldGained;
                                messageCount = 0;
                                for (int i = 0; i < dropIds.length; i++) {
                                    if (dropIds[i] != -1) {
                                        canvas.items[dropIds[i]].count++;
                                        messages[messageCount++] = canvas.items[dropIds[i]].name;
                                    }
                                }
                                refreshParty();
                                resultPhase = 3;
                                break;
                            case 3:
                                // The loot list is kept aside so it can be put back if nobody
                                // levels up.
                                String[] loot = messages;
                                byte lootCount = messageCount;
                                messageCount = 0;
                                messageIndex = 0;
                                resultPhase = 4;
                                messages = null;
                                // Two lines per living member leaves room for a level-up line and
                                // a skill line each, e.g. 6 entries for 3 members.
                                messages = new String[partyAliveCount << 1];
                                for (int i = 0; i < partyAliveCount; i++) {
                                    // This is an if, not a loop, so a member gains at most one
                                    // level per battle even if exp passes several thresholds.
                                    // nextExp comes from GameData.experienceThresholds at the new level.
                                    if (party[partyOrder[i]].hero.exp >= party[partyOrder[i]].hero.nextExp) {
                                        party[partyOrder[i]].hero.level++;
                                        party[partyOrder[i]].hero.nextExp = GameData.experienceThresholds[party[partyOrder[i]].hero.level];
                                        messages[messageCount++] = party[partyOrder[i]].hero.name + "\u5347\u7ea7\u4e86";
                                        // heroId picks the growth array; a heroId other than 0, 1
                                        // or 2 still gains the level and message but no stats or
                                        // skill.
                                        switch (party[partyOrder[i]].heroId) {
                                            case 0:
                                                // Each base stat grows by its own entry of this
                                                // hero's growth array, in the order max HP, max MP,
                                                // strength, vitality, magic and spirit. resetData and
                                                // restore run only after all base stats have changed.
                                                party[partyOrder[i]].hero.maxHp += GameData.firstHeroGrowth[0];
                                                party[partyOrder[i]].hero.maxMp += GameData.firstHeroGrowth[1];
                                                party[partyOrder[i]].hero.strength += GameData.firstHeroGrowth[2];
                                                party[partyOrder[i]].hero.vitality += GameData.firstHeroGrowth[3];
                                                party[partyOrder[i]].hero.magic += GameData.firstHeroGrowth[4];
                                                party[partyOrder[i]].hero.spirit += GameData.firstHeroGrowth[5];
                                                party[partyOrder[i]].hero.resetData();
                                                party[partyOrder[i]].hero.restore();
                                                // skillUnlocks is read at the new level, and the
                                                // skill learned is the next entry of skillIds once
                                                // skillCount has grown.
                                                if (GameData.skillUnlocks[party[partyOrder[i]].hero.level] != 0) {
                                                    party[partyOrder[i]].hero.skillCount++;
                                                    messages[messageCount++] = party[partyOrder[i]].hero.name
                                                            + "\u4e60\u5f97"
                                                            + canvas.skills[party[partyOrder[i]].hero.skillIds[party[partyOrder[i]].hero.skillCount
                                                            - 1]].name;
                                                }
                                                break;
                                            case 1:
                                                party[partyOrder[i]].hero.maxHp += GameData.secondHeroGrowth[0];
                                                party[partyOrder[i]].hero.maxMp += GameData.secondHeroGrowth[1];
                                                party[partyOrder[i]].hero.strength += GameData.secondHeroGrowth[2];
                                                party[partyOrder[i]].hero.vitality += GameData.secondHeroGrowth[3];
                                                party[partyOrder[i]].hero.magic += GameData.secondHeroGrowth[4];
                                                party[partyOrder[i]].hero.spirit += GameData.secondHeroGrowth[5];
                                                party[partyOrder[i]].hero.resetData();
                                                party[partyOrder[i]].hero.restore();
                                                if (GameData.skillUnlocks[party[partyOrder[i]].hero.level] != 0) {
                                                    party[partyOrder[i]].hero.skillCount++;
                                                    messages[messageCount++] = party[partyOrder[i]].hero.name
                                                            + "\u4e60\u5f97"
                                                            + canvas.skills[party[partyOrder[i]].hero.skillIds[party[partyOrder[i]].hero.skillCount
                                                            - 1]].name;
                                                }
                                                break;
                                            case 2:
                                                party[partyOrder[i]].hero.maxHp += GameData.thirdHeroGrowth[0];
                                                party[partyOrder[i]].hero.maxMp += GameData.thirdHeroGrowth[1];
                                                party[partyOrder[i]].hero.strength += GameData.thirdHeroGrowth[2];
                                                party[partyOrder[i]].hero.vitality += GameData.thirdHeroGrowth[3];
                                                party[partyOrder[i]].hero.magic += GameData.thirdHeroGrowth[4];
                                                party[partyOrder[i]].hero.spirit += GameData.thirdHeroGrowth[5];
                                                party[partyOrder[i]].hero.resetData();
                                                party[partyOrder[i]].hero.restore();
                                                // The third hero also needs a level of 19 or below
                                                // to learn a skill.
                                                if (GameData.skillUnlocks[party[partyOrder[i]].hero.level] != 0 && party[partyOrder[i]].hero.level <= 19) {
                                                    party[partyOrder[i]].hero.skillCount++;
                                                    messages[messageCount++] = party[partyOrder[i]].hero.name
                                                            + "\u4e60\u5f97"
                                                            + canvas.skills[party[partyOrder[i]].hero.skillIds[party[partyOrder[i]].hero.skillCount
                                                            - 1]].name;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // With no level-ups, the close starts at once and resultPhase is
                                // set back to 3 with the loot list put back, so it stays on screen
                                // during the wipe.
                                if (messageCount == 0) {
                                    wipingIn = true;
                                    resultPhase = 3;
                                    messages = loot;
                                    messageCount = lootCount;
                                }
                                break;
                            case 4:
                                // After the last message the closing wipe starts and messageIndex
                                // steps back so render still reads a valid entry, e.g. with 2
                                // messages a press at index 1 goes to 2, starts the wipe and
                                // returns to 1.
                                if (++messageIndex >= messageCount) {
                                    wipingIn = true;
                                    messageIndex--;
                                }
                                break;
                            default:
                                break;
                        }
                        canvas.keyReleased(109);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        canvas.keyReleased(109);
                        // Confirming the defeat screen starts the close. update then sets returnToMain
                        // instead of finishing normally.
                        wipingIn = true;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (keyCode) {
                    case -7:
                        // Cancelling returns to the item list, since phase 3 stored 3 in
                        // menuPhase.
                        phase = party[partyOrder[partyIndex]].menuPhase;
                        canvas.keyReleased(109);
                        break;
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        // Only menuIndex 1, the item command, is acted on here.
                        switch (menuIndex) {
                            case 1:
                                // The item count drops now, when the recipient is confirmed,
                                // before the item action plays in phase 8.
                                canvas.items[canvas.savedIndexes[itemCursor + itemScroll]].count--;
                                party[partyOrder[partyIndex]].itemTarget = userIds[userCursor];
                                party[partyOrder[partyIndex]].nextAction = 4;
                                party[partyOrder[partyIndex]].state = 0;
                                party[partyOrder[partyIndex]].nextPhase = 8;
                                if (partyIndex < partyAliveCount - 1) {
                                    partyIndex++;
                                    party[partyOrder[partyIndex]].state = 7;
                                    phase = 1;
                                    menuIndex = 0;
                                    break;
                                }
                                partyIndex = 0;
                                party[partyOrder[partyIndex]].state = party[partyOrder[partyIndex]].nextAction;
                                phase = party[partyOrder[partyIndex]].nextPhase;
                                actionPending = true;
                                break;
                            default:
                                break;
                        }
                        canvas.keyReleased(109);
                        break menu;
                    case -2:
                    case 56:
                    case 98:
                        // Wraps over the listed recipients, e.g. with 3 of them moving down from
                        // row 2 goes back to row 0.
                        if (++userCursor > userCount - 1) {
                            userCursor = 0;
                            break menu;
                        }
                        break;
                    case -1:
                    case 50:
                    case 116:
                        if (--userCursor < 0) {
                            userCursor = (byte) (userCount - 1);
                            break menu;
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    // 整理仍存活的敌人。
    private void refreshEnemies() {
        // Packs living slots in slot order, e.g. with slots 0 and 2 alive aliveEnemyIds starts 0,
        // 2 and aliveEnemyCount is 2. An empty result sets battleWon, which update turns into the
        // victory screen on the next frame. Exceptions, such as enemies still being null before
        // load step 3, are logged rather than thrown.
        try {
            aliveEnemyCount = 0;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].alive) {
                    aliveEnemyIds[aliveEnemyCount++] = (byte) i;
                }
            }
            if (aliveEnemyCount == 0) {
                battleWon = true;
            }
        } catch (Exception e) {
            System.out.println("\u6574\u7406\u654c\u4eba\u5931\u8d25" + e.toString());
        }
    }

    // 整理仍存活的我方角色。
    public final void refreshParty() {
        // Packs the party slots whose hero.hp is above 0, e.g. with slot 1 at 0 hp in a party of
        // three partyOrder starts 0, 2 and partyAliveCount is 2. Only hp is tested, not the
        // Fighter state, and an empty result sets battleLost for update to handle.
        try {
            partyAliveCount = 0;
            for (int i = 0; i < party.length; i++) {
                if (party[i].hero.hp > 0) {
                    partyOrder[partyAliveCount++] = (byte) i;
                }
            }
            if (partyAliveCount == 0) {
                battleLost = true;
            }
        } catch (Exception e) {
            System.out.println("\u6574\u7406\u89d2\u8272\u5931\u8d25" + e.toString());
        }
    }
}
