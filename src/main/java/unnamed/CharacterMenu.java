/*
 * Runs the in-game party menu as a state machine driven from outside: handleKey changes state from
 * key codes, update advances timed work (the staged portrait load, message expiry, the deferred
 * save and the load of a saved game), and paint draws whatever the current state shows on a 320 by
 * 240 area. menuState picks the screen (-1 loading, 99 the main list, 0 member status, 1
 * equipment, 2 items, 3 skills, 4 system). subMenuOpen lays a party member picker over the screen;
 * on confirm it moves to pendingState and on cancel to previousState. Hero, item and skill data is
 * read through the shared game object, with GameData.partyIndexes mapping the picker's charIndex
 * to a hero. The public exitRequested and helpRequested flags are raised here for the owner to
 * read.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CharacterMenu
{

    /**
     * Sets every field to its starting value and then calls reset. reset reads game, so game must
     * be assigned before that call. reset leaves the menu in the loading state with input locked
     * until update has run four times.
     */
    public CharacterMenu(Core.GameManager gameManager)
    {
        menuState = MENU_MAIN;
        mainCursor = 0;
        subState = 0;
        subMenuOpen = false;
        systemSubState = 0;
        systemCursor = 0;
        // Maps each row of the system list to the action run by handleKey's confirm switch. With
        // the identity order 0 to 4, row i runs action i, and the array length sets both the
        // number of rows drawn and where the cursor wraps.
        systemMenuIndices = new byte[] {
            0, 1, 2, 3, 4
        };
        systemMenuLabels = (new String[] {
            "\u4FDD\u5B58\u8FDB\u5EA6", "\u8BFB\u53D6\u8FDB\u5EA6", "\u58F0\u97F3\u8BBE\u7F6E", "\u56DE\u4E3B\u83DC\u5355", "\u5E2E\u52A9\u8BF4\u660E"
        });
        messageShown = false;
        messageTimer = 0;
        (new String[1])[0] = "\u52a0\u8f7d\u4e2d";
        mainMenuLabels = (new String[] {
            "\u89D2\u8272\u72B6\u6001", "\u6B66\u5177\u88C5\u5907", "\u4F7F\u7528\u7269\u54C1", "\u4F7F\u7528\u9B54\u6CD5", "\u7CFB\u7EDF\u83DC\u5355"
        });
        equipSlotLabels = (new String[] {
            "\u6B66\u5668", "\u94E0\u7532", "\u978B\u5B50", "\u9970\u54C1", "\u6CA1\u6709"
        });
        // Row-to-state map for the main list. The chosen value becomes pendingState, so row 2
        // leads to menuState 2, the item screen. Each screen's state number is the same as its row
        // here.
        mainMenuIndices = new byte[] {
            0, 1, 2, 3, 4
        };
        // Colours shared by every panel: entries 0 to 2 draw the three nested border rectangles
        // from outside in, 3 fills the inside, and 4 fills the highlight bar behind the selected
        // row.
        palette = (new int[] {
            0x744C4C, 0x4C3844, 0xD8A074, 0xE0E0B4, 0xC98D51
        });
        headImage = null;
        loadStep = 0;
        // Top-left corner of the 50 by 12 loading bar drawn in state -1.
        boxX = 135;
        boxY = 130;
        // panelX and panelWidth fix the party picker's horizontal place. Its height and vertical
        // place are set later in reset from the party size.
        panelX = 128;
        panelWidth = 64;
        game = gameManager;
        reset();
    }

    /**
     * Draws one frame for the current state. When the party picker is open it is drawn alone and
     * the method returns early, so the screen beneath it is not painted in that frame. Any
     * exception, such as an index outside an array, is caught and printed, so a bad frame does not
     * propagate out of paint.
     */
    public final void paint(Graphics g)
    {
        try
        {
            // Resetting the clip to the full 320 by 240 area keeps a clip left by earlier drawing
            // from cutting off the panels below.
            g.setClip(0, 0, 320, 240);
            // Party member selection overlay
            if(subMenuOpen)
            {
                try
                {
                    g.setColor(palette[0]);
                    g.drawRect(panelX, panelY, panelWidth, panelHeight);
                    g.setColor(palette[1]);
                    g.drawRect(panelX + 1, panelY + 1, panelWidth - 2, panelHeight - 2);
                    g.setColor(palette[2]);
                    g.drawRect(panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 4);
                    g.setColor(palette[3]);
                    g.fillRect(panelX + 3, panelY + 3, panelWidth - 5, panelHeight - 5);
                    g.setColor(palette[4]);
                    // Rows are 22 pixels apart and the bar is 19 high, starting at textY. With
                    // three members panelY is 84 and textY 88, so member 2's bar starts at 132.
                    g.fillRect(panelX + 4, textY + charIndex * 22, panelWidth - 8, 19);
                    g.setColor(0);
                    // Names are listed in party order. GameData.partyIndexes turns a row number
                    // into an index in game.heroes, the same mapping every other screen applies to
                    // charIndex.
                    for(int i = 0; i < GameData.partyCount; i++)
                        g.drawString(game.heroes[GameData.partyIndexes[i]].name, textX + 1, textY + 1 + i * 22, 20);

                    Tools.drawAnimatedIcon(g, textX - 14, textY + charIndex * 22, 0);
                }
                catch(Exception exception)
                {
                    System.out.println((new StringBuffer()).append("\u7ED8\u5236\u9009\u62E9\u4EBA\u7269\u5931\u8D25").append(exception.toString()).toString());
                }
                Font.getDefaultFont();
                return;
            }
            switch(menuState)
            {
            // The red fill grows 10 pixels per load step, less 2. loadStep 3 gives 28 of the 49
            // inner pixels. At step 0 the width is -2, and MIDP fillRect draws nothing for a width
            // of zero or less.
            case -1: 
                g.setColor(0);
                g.drawRect(boxX, boxY, 50, 12);
                g.setColor(0x363636);
                g.fillRect(boxX + 1, boxY + 1, 49, 11);
                g.setColor(0xff0000);
                g.fillRect(boxX + 1, boxY + 1, loadStep * 10 - 2, 11);
                break;

            // Status page of the member picked in the party picker. Every value comes from the
            // hero at partyIndexes[charIndex], except gold, which is one shared field for the
            // whole party.
            case 0: // '\0'
                g.setColor(palette[0]);
                g.drawRect(0, 0, 320, 240);
                g.setColor(palette[1]);
                g.drawRect(1, 1, 318, 238);
                g.setColor(palette[2]);
                g.drawRect(2, 2, 316, 236);
                g.setColor(palette[3]);
                g.fillRect(3, 3, 315, 235);
                g.setColor(0);
                g.drawString(game.heroes[GameData.partyIndexes[charIndex]].className, 16, 4, 20);
                g.drawString(game.heroes[GameData.partyIndexes[charIndex]].name, 64, 16, 20);
                g.drawString("\u7B49\u7EA7", 96, 16, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].level), 144, 16, 20);
                g.drawString("\u751F\u547D\u503C", 64, 32, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].hp), 112, 32, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].maxHp), 144, 32, 20);
                g.drawString("\u6CD5\u529B\u503C", 64, 48, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].mp), 112, 48, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].maxMp), 144, 48, 20);
                g.drawString("\u7269\u653B", 16, 80, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].attack), 48, 80, 20);
                g.drawString("\u7269\u9632", 96, 80, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].defense), 144, 80, 20);
                g.drawString("\u9B54\u653B", 16, 96, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].magicAttack), 48, 96, 20);
                g.drawString("\u9B54\u9632", 96, 96, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].magicDefense), 144, 96, 20);
                g.drawString("\u901F\u5EA6", 16, 112, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].speed), 48, 112, 20);
                g.drawString("\u4F53\u529B", 96, 112, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].vitality), 144, 112, 20);
                g.drawString("\u529B\u91CF", 16, 128, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].strength), 48, 128, 20);
                g.drawString("\u9B54\u529B", 96, 128, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].magic), 144, 128, 20);
                g.drawString("\u7ECF\u9A8C", 48, 144, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].exp), 128, 144, 20);
                g.drawString("\u4E0B\u4E00\u7EA7\u7ECF\u9A8C", 48, 164, 20);
                g.drawString(String.valueOf(game.heroes[GameData.partyIndexes[charIndex]].nextExp), 128, 164, 20);
                g.drawString("\u91D1\u94B1", 16, 184, 20);
                g.drawString(String.valueOf(Equipment.gold), 64, 184, 20);
                // The sixth argument steps by 40 per hero index, so the hero at index 2 passes 80,
                // alongside 40 and 44. headImage is set only by loading step 2 in update and is
                // cleared by releaseImage.
                Tools.drawClippedImage(g, 12, 22, 40, 44, GameData.partyIndexes[charIndex] * 40, 0, headImage);
                break;

            case 1: // '\001'
                // Equipment screen. subState 0 is the four-slot list for the member; subState 1 is
                // the list of items offered for the chosen slot.
                switch(subState)
                {
                case 0: // '\0'
                    g.setColor(palette[0]);
                    g.drawRect(96, 65, 128, 110);
                    g.setColor(palette[1]);
                    g.drawRect(97, 66, 126, 108);
                    g.setColor(palette[2]);
                    g.drawRect(98, 67, 124, 106);
                    g.setColor(palette[3]);
                    g.fillRect(99, 68, 123, 105);
                    g.setColor(palette[4]);
                    // 65 + subCursor * 22 + 8 equals 73 + subCursor * 22, so the bar lines up with
                    // the slot text rows that start at y 73.
                    g.fillRect(100, 65 + subCursor * 22 + 8, 120, 22);
                    g.setColor(0);
                    // The loop stops one short of the label array, so only the first four labels
                    // are drawn here as the four slot rows.
                    for(int i = 0; i < equipSlotLabels.length - 1; i++)
                        g.drawString(equipSlotLabels[i], 112, 73 + i * 22, 20);

                    g.drawString(game.heroes[GameData.partyIndexes[charIndex]].weaponName, 160, 73, 20);
                    g.drawString(game.heroes[GameData.partyIndexes[charIndex]].armorName, 160, 95, 20);
                    g.drawString(game.heroes[GameData.partyIndexes[charIndex]].shoeName, 160, 117, 20);
                    g.drawString(game.heroes[GameData.partyIndexes[charIndex]].accessoryName, 160, 139, 20);
                    Tools.drawAnimatedIcon(g, 96, 73 + subCursor * 22, 0);
                    break;

                // Item list for the chosen slot. When equipCursor is -1 it sits on the header row,
                // whose label is drawn centred at y 48 with anchor 17 (HCENTER plus TOP). The bar
                // formula 72 + equipCursor * 22 puts the bar at y 50 for that row. This list does
                // not scroll, so all game.savedCount entries are drawn.
                case 1: // '\001'
                    g.setColor(palette[0]);
                    g.drawRect(96, 48, 128, 144);
                    g.drawRect(0, 207, 320, 32);
                    g.setColor(palette[1]);
                    g.drawRect(97, 49, 126, 142);
                    g.drawRect(1, 208, 318, 30);
                    g.setColor(palette[2]);
                    g.drawRect(98, 50, 124, 140);
                    g.drawRect(2, 209, 316, 28);
                    g.setColor(palette[3]);
                    g.fillRect(99, 51, 123, 139);
                    g.fillRect(3, 210, 315, 27);
                    g.setColor(palette[4]);
                    g.fillRect(100, 72 + equipCursor * 22, 120, 22);
                    g.setColor(0);
                    for(int i = 0; i < game.savedCount; i++)
                    {
                        g.drawString(items[game.savedIndexes[i]].name, 116, 70 + i * 22, 20);
                        g.drawString(String.valueOf(items[game.savedIndexes[i]].count), 192, 70 + i * 22, 20);
                    }

                    g.drawString("\u5378\u8F7D", 160, 48, 17);
                    // No description is shown while the cursor is on the header row, because -1
                    // does not index savedIndexes.
                    if(equipCursor != -1)
                        g.drawString(items[game.savedIndexes[equipCursor]].description, 8, 215, 20);
                    Tools.drawAnimatedIcon(g, 104, 70 + equipCursor * 22, 0);
                    break;
                }
                break;

            // Item screen, an eight-row window over the owned items. itemScrollOffset is the first
            // visible entry and itemScrollRow the highlighted row, so the selected entry is their
            // sum. With 12 items, offset 4 and row 3 select entry 7.
            case 2: // '\002'
                g.setColor(palette[0]);
                g.drawRect(96, 48, 128, 144);
                g.drawRect(0, 207, 320, 32);
                g.setColor(palette[1]);
                g.drawRect(97, 49, 126, 142);
                g.drawRect(1, 208, 318, 30);
                g.setColor(palette[2]);
                g.drawRect(98, 50, 124, 140);
                g.drawRect(2, 209, 316, 28);
                g.setColor(palette[3]);
                g.fillRect(99, 51, 123, 139);
                g.fillRect(3, 210, 315, 27);
                g.setColor(palette[4]);
                g.fillRect(100, 52 + itemScrollRow * 22, 120, 22);
                g.setColor(0);
                // With more than eight owned items, only an eight-row window starting at
                // itemScrollOffset is drawn.
                if(game.savedCount > 8)
                {
                    for(int i = 0; i < 8; i++)
                    {
                        g.drawString(items[game.savedIndexes[itemScrollOffset + i]].name, 116, 52 + i * 22, 20);
                        g.drawString(String.valueOf(items[game.savedIndexes[itemScrollOffset + i]].count), 192, 52 + i * 22, 20);
                    }

                } else
                {
                    for(int i = 0; i < game.savedCount; i++)
                    {
                        g.drawString(items[game.savedIndexes[itemScrollOffset + i]].name, 116, 52 + i * 22, 20);
                        g.drawString(String.valueOf(items[game.savedIndexes[itemScrollOffset + i]].count), 192, 52 + i * 22, 20);
                    }

                }
                // The description is drawn only when there is at least one item, since with none
                // the selected index names no entry.
                if(game.savedCount > 0)
                    g.drawString(items[game.savedIndexes[itemScrollRow + itemScrollOffset]].description, 8, 215, 20);
                Tools.drawAnimatedIcon(g, 104, 52 + itemScrollRow * 22, 0);
                break;

            // Skill screen for the member picked in the party picker. It uses the same eight-row
            // window as the item screen, with skillScrollOffset and skillScrollRow over the hero's
            // skillIds. Nothing is drawn inside the box when the hero has no skills.
            case 3: // '\003'
                g.setColor(palette[0]);
                g.drawRect(96, 48, 128, 144);
                g.drawRect(0, 207, 320, 32);
                g.setColor(palette[1]);
                g.drawRect(97, 49, 126, 142);
                g.drawRect(1, 208, 318, 30);
                g.setColor(palette[2]);
                g.drawRect(98, 50, 124, 140);
                g.drawRect(2, 209, 316, 28);
                g.setColor(palette[3]);
                g.fillRect(99, 51, 123, 139);
                g.fillRect(3, 210, 315, 27);
                if(game.heroes[GameData.partyIndexes[charIndex]].skillCount > 0)
                {
                    g.setColor(palette[4]);
                    g.fillRect(100, 52 + skillScrollRow * 22, 120, 22);
                    g.setColor(0);
                    if(game.heroes[GameData.partyIndexes[charIndex]].skillCount > 8)
                    {
                        for(int i = 0; i < 8; i++)
                        {
                            g.drawString(game.skills[game.heroes[GameData.partyIndexes[charIndex]].skillIds[skillScrollOffset + i]].name, 116, 52 + i * 22, 20);
                            g.drawString(String.valueOf(game.skills[game.heroes[GameData.partyIndexes[charIndex]].skillIds[skillScrollOffset + i]].mpCost), 196, 52 + i * 22, 20);
                        }

                    } else
                    {
                        for(int i = 0; i < game.heroes[GameData.partyIndexes[charIndex]].skillCount; i++)
                        {
                            g.drawString(game.skills[game.heroes[GameData.partyIndexes[charIndex]].skillIds[i]].name, 116, 52 + i * 22, 20);
                            g.drawString(String.valueOf(game.skills[game.heroes[GameData.partyIndexes[charIndex]].skillIds[i]].mpCost), 196, 52 + i * 22, 20);
                        }

                    }
                    // The description follows the highlighted skill: entry skillScrollRow +
                    // skillScrollOffset of skillIds, looked up in game.skills.
                    g.drawString(game.skills[game.heroes[GameData.partyIndexes[charIndex]].skillIds[skillScrollRow + skillScrollOffset]].description, 8, 215, 20);
                    Tools.drawAnimatedIcon(g, 104, 52 + skillScrollRow * 22, 0);
                }
                break;

            case 4: // '\004'
                // System screen. systemSubState 0 draws the five-row action list, and 1 hands all
                // drawing to the settings screen in Tools.
                switch(systemSubState)
                {
                case 0: // '\0'
                    g.setColor(palette[0]);
                    g.drawRect(110, 55, 100, 130);
                    g.setColor(palette[1]);
                    g.drawRect(111, 56, 98, 128);
                    g.setColor(palette[2]);
                    g.drawRect(112, 57, 96, 126);
                    g.setColor(palette[3]);
                    g.fillRect(113, 58, 95, 125);
                    g.setColor(palette[4]);
                    g.fillRect(114, 63 + systemCursor * 22, 92, 22);
                    g.setColor(0);
                    for(int i = 0; i < systemMenuIndices.length; i++)
                        g.drawString(systemMenuLabels[i], 118, 63 + i * 22, 20);

                    Tools.drawAnimatedIcon(g, 102, 63 + systemCursor * 22, 0);
                    break;

                case 1: // '\001'
                    Tools.drawSettingsScreen(g);
                    break;
                }
                // These three labels follow the save and load flags handled in update and
                // handleKey. They are drawn at 0, 0 after the list so they sit on top of it.
                if(game.dirty)
                    Tools.drawLabel(g, "\u8FDB\u5EA6\u4FDD\u5B58\u4E2D", 0, 0);
                if(dialogConfirmed)
                    Tools.drawLabel(g, "\u4FDD\u5B58\u6210\u529F", 0, 0);
                if(game.returnAfterMenu)
                    Tools.drawLabel(g, "\u8FDB\u5EA6\u8BFB\u53D6\u4E2D", 0, 0);
                break;

            // Main list: row i shows mainMenuLabels[i], and the highlight and cursor icon track
            // mainCursor.
            case 99: // 'c'
                g.setColor(palette[0]);
                g.drawRect(110, 50, 100, 140);
                g.setColor(palette[1]);
                g.drawRect(111, 51, 98, 138);
                g.setColor(palette[2]);
                g.drawRect(112, 52, 96, 136);
                g.setColor(palette[3]);
                g.fillRect(113, 53, 95, 135);
                g.setColor(palette[4]);
                g.fillRect(114, 54 + mainCursor * 22, 92, 22);
                g.setColor(0);
                for(int i = 0; i < mainMenuIndices.length; i++)
                    g.drawString(mainMenuLabels[i], 119, 55 + i * 22, 20);

                Tools.drawAnimatedIcon(g, 104, 54 + mainCursor * 22, 0);
                break;
            }
            // Timed messages are drawn over any screen except the party picker, which returned
            // earlier. Type 3 has no case, so it falls to default and draws nothing.
            if(!messageShown)
                return;
            switch(messageType)
            {
            case 0: // '\0'
                Tools.drawLabel(g, "\u91CD\u8981\u9053\u5177\uFF0C\u65E0\u6CD5\u4F7F\u7528", 0, 0);
                break;

            case 1: // '\001'
                Tools.drawLabel(g, "\u65E0\u6CD5\u8BB0\u5F55", 0, 0);
                break;

            case 2: // '\002'
                Tools.drawLabel(g, "\u65E0\u6548\u5B58\u6863", 0, 0);
                break;

            case 4: // '\004'
                Tools.drawLabel(g, "\u975E\u6218\u6597\u4E2D\u65E0\u6CD5\u4F7F\u7528", 0, 0);
                break;
            default:
                break;
            }
            return;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("\u7ED8\u5236\u89D2\u8272\u83DC\u5355\u5931\u8D25").append(exception.toString()).toString());
        }
    }

    /**
     * Puts the menu into its entry state: input locked, loading state with loadStep 0, no picker
     * or message, and both public flags false. It also rebuilds the party list and resets the data
     * of every hero in game.heroes, not just party members. An exception is caught and printed,
     * and the steps after it are then not run.
     */
    private void reset()
    {
        try
        {
            exitRequested = false;
            inputLocked = true;
            subMenuOpen = false;
            messageShown = false;
            helpRequested = false;
            menuState = MENU_LOADING;
            loadStep = 0;
            mainCursor = 0;
            game.buildPartyList();
            // Size the party selection panel to the number of members
            switch(GameData.partyCount)
            {
            case 3: // '\003'
                panelHeight = 72;
                panelY = (short)((240 - panelHeight) / 2);
                break;

            case 2: // '\002'
                panelHeight = 48;
                panelY = (short)((240 - panelHeight) / 2);
                break;

            case 1: // '\001'
                panelHeight = 27;
                panelY = (short)((240 - panelHeight) / 2);
                break;
            }
            // The text origin is derived only after panelY is known, so it must be recomputed
            // whenever the panel moves.
            textX = (short)(panelX + 8);
            textY = (short)(panelY + 4);
            game.buildPartyList();
            for(int i = 0; i < game.heroes.length; i++)
                game.heroes[i].resetData();

        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("\u52A0\u8F7D\u89D2\u8272\u83DC\u5355\u8D44\u6E90\u5931\u8D25").append(exception.toString()).toString());
        }
    }

    /**
     * Drops the portrait and asks for collection. Only the loading sequence started by reset loads
     * it, and reset is called only from the constructor, so after this call headImage stays null
     * for this instance.
     */
    public final void releaseImage()
    {
        headImage = null;
        System.gc();
    }

    /**
     * Advances one tick of timed work: the staged load, message expiry, the pending save and the
     * load of a saved game, in that order within one call. Any exception is caught and printed.
     */
    public final void update()
    {
        try
        {
            switch(menuState)
            {
            case -1: 
                // Loading spans four calls. loadStep 0 and 1 do nothing and 2 loads the portrait.
                // On the call where loadStep is 3, the main list is shown and input unlocked, so
                // input stays locked until the image load has been attempted.
                if(3 == loadStep)
                {
                    menuState = MENU_MAIN;
                    inputLocked = false;
                }
                switch(loadStep)
                {
                case 0: 
                    break;

                case 1: 
                    break;

                case 2: 
                    headImage = Tools.loadImage("/image/head.png");
                    break;
                }
                loadStep++;
                break;
            }
            // A message shown with messageTimer 0 stays visible while the timer counts up to 10
            // over ten calls and is cleared on the eleventh. Any key press also clears it in
            // handleKey.
            if(messageShown)
            {
                if(messageTimer < 10)
                {
                    messageTimer++;
                } else
                {
                    messageTimer = 0;
                    messageShown = false;
                }
            }
            // The save is deferred to update so that paint can show the in-progress label for at
            // least one frame first. The system menu sets game.dirty and locks input, the next
            // update only marks the label as shown, the one after saves, then dialogConfirmed
            // holds the result label until a confirm key clears it.
            if(game.dirty)
            {
                if(saveLabelShown)
                {
                    game.saveGame();
                    game.dirty = false;
                    dialogConfirmed = true;
                    inputLocked = false;
                }
                saveLabelShown = !saveLabelShown;
            }
            // Set by the load action in the system menu. loadGame runs here, then input unlocks
            // and exitRequested is raised. The flag itself is not cleared in this method.
            if(game.returnAfterMenu)
            {
                game.loadGame();
                inputLocked = false;
                exitRequested = true;
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("\u66F4\u65B0\u89D2\u8272\u83DC\u5355\u5931\u8D25").append(exception.toString()).toString());
        }
    }

    /**
     * Applies one key code to the current state, with priority from the top. While inputLocked is
     * set, only the first block runs. A pending save-result label listens only for confirm keys.
     * The party picker takes every key while open, and an open message is dismissed by any key
     * before the screen's own handling. On every screen, -1, 50 and 116 move up; -2, 56 and 98
     * move down; -6, -5, 53 and 103 confirm; and -7 goes back. 50, 56 and 53 are the MIDP codes
     * for number keys 2, 8 and 5.
     */
    public final void handleKey(int key)
    {
        // This block runs before the input lock check, so keys -7 and -6 reach
        // game.keyReleased(109) even during loading, saving or loading a game.
        switch(key)
        {
        case -7: 
        case -6: 
            game.keyReleased(109);
            break;
        }
        if(inputLocked)
            return;
        if(dialogConfirmed)
        {
            switch(key)
            {
            case -6: 
            case -5: 
            case 53: // '5'
            case 103: // 'g'
                dialogConfirmed = false;
                game.keyReleased(109);
                break;
            }
            return;
        }
        if(subMenuOpen)
        {
            switch(key)
            {
            // Moves wrap around: with three members, up from 0 goes to 2 and down from 2 goes to
            // 0.
            case -1:
            case 50: // '2'
            case 116:
                if(--charIndex < 0)
                {
                    charIndex = (byte)(GameData.partyCount - 1);
                    break;
                }
                break;

            case -2:
            case 56: // '8'
            case 98:
                if(++charIndex >= GameData.partyCount)
                {
                    charIndex = 0;
                    break;
                }
                break;

            // Cancel returns to the screen recorded in previousState, which is the main list for a
            // picker opened from there.
            case -7: 
                subMenuOpen = false;
                game.keyReleased(109);
                menuState = previousState;
                break;

            case -6: 
            case -5: 
            case 53: // '5'
            case 103: // 'g'
                // Confirm switches to pendingState and prepares it. Equipment starts on the first
                // slot, items apply the selected item to the chosen hero, and skills start at the
                // top.
                subMenuOpen = false;
                menuState = pendingState;
                switch(menuState)
                {
                case 1: // '\001'
                    subCursor = 0;
                    equipCursor = 0;
                    break;

                case 2: // '\002'
                    // findSlot receives the chosen hero. The owned list is fetched again before
                    // the cursor check below, which compares the cursor against game.savedCount.
                    items[game.savedIndexes[itemScrollRow + itemScrollOffset]].findSlot(game.heroes[GameData.partyIndexes[charIndex]]);
                    items = game.listOwnedItems();
                    // When the last entry runs out, the cursor steps back to the new last entry.
                    if(itemScrollRow + itemScrollOffset >= game.savedCount)
                    {
                        // With 9 items at offset 1 and row 7, using up the last one leaves 8. Then
                        // 8 >= 8, so the offset drops to 0 and row 7 lands on the new last entry.
                        if(itemScrollOffset > 0)
                            itemScrollOffset--;
                        else
                        if(itemScrollRow > 0)
                            itemScrollRow--;
                    }
                    // The item screen stays open after use. menuState returns to previousState,
                    // which the item screen set to 2 before opening the picker.
                    subMenuOpen = false;
                    menuState = previousState;
                    break;

                case 3: // '\003'
                    skillScrollRow = skillScrollOffset = 0;
                    break;
                }
                game.keyReleased(109);
                break;
            }
            return;
        }
        // The key only dismisses the message and does nothing else.
        if(messageShown)
        {
            messageShown = false;
            messageTimer = 0;
            return;
        }
        switch(menuState)
        {
        // On the status page only the back key acts: it reopens the party picker. pendingState is
        // still 0, so choosing a member shows that member's status, while cancel goes to
        // previousState.
        case 0: // '\0'
            if(-7 == key)
            {
                game.keyReleased(109);
                subMenuOpen = true;
            }
            break;

        case 1: // '\001'
            switch(subState)
            {
            case 0: // '\0'
                switch(key)
                {
                case -1:
                case 50: // '2'
                case 116:
                    // The four slot rows wrap: up from 0 goes to 3 and down from 3 goes to 0.
                    if(--subCursor < 0)
                    {
                        subCursor = 3;
                        break;
                    }
                    break;

                case -2:
                case 56: // '8'
                case 98:
                    if(++subCursor > 3)
                    {
                        subCursor = 0;
                        break;
                    }
                    break;

                // Back from the slot list reopens the party picker rather than returning to the
                // main list.
                case -7: 
                    subMenuOpen = true;
                    game.keyReleased(109);
                    break;

                case -6: 
                case -5: 
                case 53: // '5'
                case 103: // 'g'
                    // subCursor picks the list: 0 is weapons, 1 is armors, 2 is shoes, and 3 is
                    // ornaments. The kind-filtered lists depend on the selected member.
                    // The cursor starts on the unequip row.
                    items = null;
                    switch(subCursor)
                    {
                    case 0: // '\0'
                        items = game.listOwnedWeaponsOfKind(game.heroes[GameData.partyIndexes[charIndex]].heroClass);
                        break;

                    case 1: // '\001'
                        items = game.listOwnedArmorsOfKind(game.heroes[GameData.partyIndexes[charIndex]].heroClass);
                        break;

                    case 2: // '\002'
                        items = game.listOwnedShoesOfKind(game.heroes[GameData.partyIndexes[charIndex]].heroClass);
                        break;

                    case 3: // '\003'
                        items = game.listOwnedOrnaments();
                        break;
                    }
                    subState = 1;
                    equipCursor = -1;
                    break;
                }
                game.keyReleased(109);
                break;

            case 1: // '\001'
                switch(key)
                {
                case -6: 
                case -5: 
                case 53: // '5'
                case 103: // 'g'
                    // Cursor on the "unequip" row
                    if(equipCursor == -1)
                    {
                        // Unequipping uses the hero's slot field as an index into the current
                        // items array and passes the slot number 0 to 3 that matches subCursor. A
                        // slot value of -1 skips the call.
                        switch(subCursor)
                        {
                        case 0: // '\0'
                            if(game.heroes[GameData.partyIndexes[charIndex]].weaponSlot != -1)
                                items[game.heroes[GameData.partyIndexes[charIndex]].weaponSlot].unequip(game.heroes[GameData.partyIndexes[charIndex]], 0);
                            break;

                        case 1: // '\001'
                            if(game.heroes[GameData.partyIndexes[charIndex]].armorSlot != -1)
                                items[game.heroes[GameData.partyIndexes[charIndex]].armorSlot].unequip(game.heroes[GameData.partyIndexes[charIndex]], 1);
                            break;

                        case 2: // '\002'
                            if(game.heroes[GameData.partyIndexes[charIndex]].shoeSlot != -1)
                                items[game.heroes[GameData.partyIndexes[charIndex]].shoeSlot].unequip(game.heroes[GameData.partyIndexes[charIndex]], 2);
                            break;

                        case 3: // '\003'
                            if(game.heroes[GameData.partyIndexes[charIndex]].accessorySlot != -1)
                                items[game.heroes[GameData.partyIndexes[charIndex]].accessorySlot].unequip(game.heroes[GameData.partyIndexes[charIndex]], 3);
                            break;
                        }
                        // resetData runs after each change of gear, and the screen returns to the
                        // slot list, so each confirm leaves subState 1.
                        game.heroes[GameData.partyIndexes[charIndex]].resetData();
                        subState = 0;
                    } else
                    {
                        System.out.println((new StringBuffer()).append("\u88C5\u5907\u5904\u7406").append(equipCursor).toString());
                        // Every slot case makes the same call: the item at
                        // savedIndexes[equipCursor] is handed the hero through findSlot.
                        switch(subCursor)
                        {
                        case 0: // '\0'
                            items[game.savedIndexes[equipCursor]].findSlot(game.heroes[GameData.partyIndexes[charIndex]]);
                            break;

                        case 1: // '\001'
                            items[game.savedIndexes[equipCursor]].findSlot(game.heroes[GameData.partyIndexes[charIndex]]);
                            break;

                        case 2: // '\002'
                            items[game.savedIndexes[equipCursor]].findSlot(game.heroes[GameData.partyIndexes[charIndex]]);
                            break;

                        case 3: // '\003'
                            items[game.savedIndexes[equipCursor]].findSlot(game.heroes[GameData.partyIndexes[charIndex]]);
                            break;
                        }
                        game.heroes[GameData.partyIndexes[charIndex]].resetData();
                        subState = 0;
                    }
                    game.keyReleased(109);
                    break;

                case -7: 
                    game.keyReleased(109);
                    subState = 0;
                    break;

                case -1:
                case 50: // '2'
                case 116:
                    // equipCursor runs from -1, the header row, to savedCount - 1 and wraps at
                    // both ends. With three entries, up from -1 gives 2 and down from 2 gives -1.
                    if(--equipCursor < -1)
                    {
                        equipCursor = (byte)(game.savedCount - 1);
                        break;
                    }
                    break;

                case -2:
                case 56: // '8'
                case 98:
                    if(++equipCursor >= game.savedCount)
                    {
                        equipCursor = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            break;

        case 2: // '\002'
            switch(key)
            {
            case -6: 
            case -5: 
            case 53: // '5'
            case 103: // 'g'
                // Confirm does nothing on an empty list. An item whose slot is 4 only shows the
                // message. Any other item opens the picker to choose the hero it is applied to,
                // and this screen is recorded as the one to return to.
                if(game.savedCount <= 0)
                    break;
                if(items[game.savedIndexes[itemScrollRow + itemScrollOffset]].slot == 4)
                {
                    messageShown = true;
                    messageType = MESSAGE_STORY_ITEM;
                    messageTimer = 0;
                } else
                {
                    previousState = menuState;
                    subMenuOpen = true;
                    charIndex = 0;
                }
                game.keyReleased(109);
                break;

            case -7: 
                game.keyReleased(109);
                menuState = MENU_MAIN;
                break;

            case -1:
            case 50: // '2'
            case 116:
                // In a long list, up moves the row first, then the window, and at the very top
                // jumps to the end: with 12 items it lands on row 7 with offset 4, entry 11. A
                // short list only wraps the row.
                if(game.savedCount > 8)
                {
                    if(itemScrollRow > 0)
                        itemScrollRow--;
                    else
                    if(itemScrollOffset > 0)
                        itemScrollOffset--;
                    else
                    {
                        itemScrollRow = 7;
                        itemScrollOffset = (byte)(game.savedCount - 8);
                    }
                } else
                if(--itemScrollRow < 0)
                    itemScrollRow = (byte)(game.savedCount - 1);
                break;

            case -2:
            case 56: // '8'
            case 98:
                // Down mirrors up: the row moves to 7, then the window advances until offset
                // reaches savedCount - 8, then both return to 0.
                if(game.savedCount > 8)
                {
                    if(itemScrollRow < 7)
                        itemScrollRow++;
                    else
                    if(itemScrollOffset < game.savedCount - 8)
                        itemScrollOffset++;
                    else
                        itemScrollOffset = itemScrollRow = 0;
                } else
                if(++itemScrollRow > game.savedCount - 1)
                    itemScrollRow = 0;
                break;
            }
            break;

        case 3: // '\003'
            switch(key)
            {
            case -1:
            case 50: // '2'
            case 116:
                // Skills scroll the same way as items, using the hero's skillCount in place of
                // game.savedCount.
                if(game.heroes[GameData.partyIndexes[charIndex]].skillCount > 8)
                {
                    if(skillScrollRow > 0)
                        skillScrollRow--;
                    else
                    if(skillScrollOffset > 0)
                        skillScrollOffset--;
                    else
                    {
                        skillScrollRow = 7;
                        skillScrollOffset = (byte)(game.heroes[GameData.partyIndexes[charIndex]].skillCount - 8);
                    }
                } else
                if(--skillScrollRow < 0)
                    skillScrollRow = (byte)(game.heroes[GameData.partyIndexes[charIndex]].skillCount - 1);
                break;

            case -2:
            case 56: // '8'
            case 98:
                if(game.heroes[GameData.partyIndexes[charIndex]].skillCount > 8)
                {
                    if(skillScrollRow < 7)
                        skillScrollRow++;
                    else
                    if(skillScrollOffset < game.heroes[GameData.partyIndexes[charIndex]].skillCount - 8)
                        skillScrollOffset++;
                    else
                        skillScrollRow = skillScrollOffset = 0;
                } else
                if(++skillScrollRow > game.heroes[GameData.partyIndexes[charIndex]].skillCount - 1)
                    skillScrollRow = 0;
                break;

            case -6: 
            case -5: 
            case 53: // '5'
            case 103: // 'g'
                // Confirm on a non-empty skill list only shows message type 4; no skill is run
                // from this menu.
                if(game.heroes[GameData.partyIndexes[charIndex]].skillCount <= 0)
                    break;
                messageShown = true;
                messageType = MESSAGE_NO_USE;
                game.keyReleased(109);
                break;

            // Back reopens the party picker. pendingState is 3, so a new choice returns to this
            // screen for that member with the scroll reset.
            case -7: 
                game.keyReleased(109);
                subMenuOpen = true;
                break;
            }
            break;

        case 4: // '\004'
            switch(systemSubState)
            {
            case 0: // '\0'
                switch(key)
                {
                case -1:
                case 50: // '2'
                case 116:
                    if(--systemCursor < 0)
                    {
                        systemCursor = (byte)(systemMenuIndices.length - 1);
                        break;
                    }
                    break;

                case -2:
                case 56: // '8'
                case 98:
                    if(++systemCursor >= systemMenuIndices.length)
                    {
                        systemCursor = 0;
                        break;
                    }
                    break;

                case -7: 
                    game.keyReleased(109);
                    menuState = MENU_MAIN;
                    break;

                case -6: 
                case -5: 
                case 53: // '5'
                case 103: // 'g'
                    switch(systemMenuIndices[systemCursor])
                    {
                    case 0: // '\0'
                        // The save is not run here: setting game.dirty and locking input hands it
                        // to update, whose comment traces the steps.
                        game.dirty = true;
                        inputLocked = true;
                        break;

                    case 1: // '\001'
                        RecordStore recordStore = null;
                        try
                        {
                            // The store is opened with create set to true, so a missing store is
                            // created empty and then counts as no save. A record count above zero
                            // is the only test of a save.
                            recordStore = RecordStore.openRecordStore(game.saveName, true);
                            if(recordStore.getNumRecords() > 0)
                            {
                                // Input stays locked until update has run loadGame for this flag.
                                game.returnAfterMenu = true;
                                inputLocked = true;
                                game.overlay = new Core.LoadingScreen();
                            } else
                            {
                                messageShown = true;
                                messageType = MESSAGE_NO_SAVE;
                            }
                        }
                        catch(Exception ignored) { }
                        finally
                        {
                            try
                            {
                                if(recordStore != null)
                                    recordStore.closeRecordStore();
                            }
                            catch(Exception ignored) { }
                        }
                        break;

                    case 2: // '\002'
                        Tools.musicOnSaved = Tools.musicOn;
                        // From here keys go to game.tools.handleKey until it returns true.
                        systemSubState = 1;
                        break;

                    case 3: // '\003'
                        // Only raises the public flag; nothing in this class acts on it.
                        helpRequested = true;
                        break;

                    case 4: // '\004'
                        // Mutes and releases the sound player, then creates the help screen from
                        // "help/help.txt" only when game.helpScreen is null; an existing one is
                        // left in place.
                        game.soundPlayer.setMuted(true);
                        game.soundPlayer.release();
                        if(game.helpScreen == null)
                        {
                            game.helpScreen = new HelpScreen(game, "help/help.txt");
                            HelpScreen.loaded = true;
                        }
                        break;
                    }
                    game.keyReleased(109);
                    break;
                }
                break;

            case 1: // '\001'
                // In the settings screen every key goes to game.tools.handleKey with the current
                // scene's music path, and a true result returns to the system list.
                if(game.tools.handleKey(key, game.scene.musicPath))
                    systemSubState = 0;
                break;
            }
            break;

        case 99: // 'c'
            switch(key)
            {
            case -1:
            case 50: // '2'
            case 116:
                // Five rows: up from 0 wraps to 4 and down from 4 wraps to 0.
                if(--mainCursor < 0)
                    mainCursor = (byte)(mainMenuIndices.length - 1);
                break;

            case -2:
            case 56: // '8'
            case 98:
                if(++mainCursor >= mainMenuIndices.length)
                    mainCursor = 0;
                break;

            // Back from the main list raises exitRequested.
            case -7: 
                game.keyReleased(109);
                exitRequested = true;
                break;

            case -6: 
            case -5: 
            case 53: // '5'
            case 103: // 'g'
                // Rows 0, 1 and 3 open the party picker first; row 2 goes straight to items and
                // row 4 straight to the system screen.
                switch(mainMenuIndices[mainCursor])
                {
                case 0: // '\0'
                    subMenuOpen = true;
                    break;

                case 1: // '\001'
                    int i = 0;
                    while(i < GameData.partyCount)
                        game.heroes[GameData.partyIndexes[i++]].resetData();
                    subMenuOpen = true;
                    break;

                case 2: // '\002'
                    pendingState = 2;
                    previousState = MENU_MAIN;
                    items = game.listOwnedItems();
                    itemScrollOffset = itemScrollRow = 0;
                    menuState = pendingState;
                    break;

                case 3: // '\003'
                    pendingState = 3;
                    previousState = 99;
                    skillScrollRow = 0;
                    subMenuOpen = true;
                    break;

                case 4: // '\004'
                    previousState = menuState;
                    menuState = 4;
                    systemCursor = 0;
                    break;
                }
                // After the switch, pendingState becomes the row's own state number and
                // previousState the state now current, replacing what rows 2 and 3 set above. For
                // rows 0, 1 and 3 previousState is therefore 99, so picker cancel returns to the
                // main list. Rows 2 and 4 record their own screen.
                charIndex = 0;
                pendingState = mainMenuIndices[mainCursor];
                previousState = menuState;
                break;
            }
            // Every key that reaches the main list ends with game.keyReleased(109), including
            // cursor moves.
            game.keyReleased(109);
            break;
        }
    }

    /**
     * Current list for the item and equipment screens, replaced by each game.listOwned call.
     * Entries are read through game.savedIndexes up to game.savedCount, and the unequip path also
     * indexes it by a hero's slot field.
     */
    private ItemSlot items[];
    private final byte MESSAGE_STORY_ITEM = 0;
    private final byte MESSAGE_NO_SAVE = 2;
    private final byte MESSAGE_NO_USE = 4;
    /**
     * menuState is -1 while loading and 99 for the main list; values 0 to 4 are the screens
     * matching the main list rows.
     */
    private final byte MENU_LOADING = -1;
    private final byte MENU_MAIN = 99;
    /**
     * Public flags raised here for the owner to read; only reset sets them back to false.
     */
    public boolean exitRequested;
    /**
     * When set, handleKey ignores every key except the first soft-key block. It is set during
     * loading, saving and loading a game, and cleared by update.
     */
    private boolean inputLocked;
    /**
     * True while the save-result label is up; only the confirm keys clear it.
     */
    private boolean dialogConfirmed;
    /**
     * Toggles on each update while a save is pending, so the save runs on the second update after
     * game.dirty is set.
     */
    private boolean saveLabelShown;
    private byte menuState;
    /**
     * Where cancel in the party picker returns to; pendingState is where confirm goes.
     */
    private byte previousState;
    private byte pendingState;
    private byte mainCursor;
    private byte subState;
    private byte subCursor;
    /**
     * Selected row of the slot-item list, where -1 is the header row.
     */
    private byte equipCursor;
    private boolean subMenuOpen;
    private byte itemScrollRow;
    private byte itemScrollOffset;
    private byte skillScrollRow;
    private byte skillScrollOffset;
    private boolean messageShown;
    /**
     * Chooses the label paint draws for a message; values 0, 1, 2 and 4 have labels.
     */
    private byte messageType;
    private byte messageTimer;
    private byte systemSubState;
    private byte systemCursor;
    public boolean helpRequested;
    private String systemMenuLabels[];
    private byte systemMenuIndices[];
    private String mainMenuLabels[];
    private String equipSlotLabels[];
    private byte mainMenuIndices[];
    private int palette[];
    private Image headImage;
    /**
     * Counts update calls in the loading state and also sets the loading bar's fill width.
     */
    private byte loadStep;
    private short boxX;
    private short boxY;
    private short panelX;
    /**
     * Set in reset from the party size. The picker's text origin, textX and textY, is derived from
     * panelX and panelY at the same time.
     */
    private short panelY;
    private short panelWidth;
    private short panelHeight;
    private short textX;
    private short textY;
    private Core.GameManager game;
    /**
     * Selected party row. It is an index into GameData.partyIndexes, not into game.heroes, and it
     * is set to 0 whenever a main list row is confirmed.
     */
    private byte charIndex;

}
