/*
 * Checks the character menu that the left soft key opens in a scene, driving it by keys through
 * Emulator. open() presses the key until the menu exists and waits until it takes keys. Each test
 * then moves through entries with key sequences and reads menu, hero and stock fields by path.
 * Screen checks count pixels that differ from the panel colour FILL to tell drawn text from an
 * empty panel. Some tests skip the keys and call game methods such as the list methods, findSlot,
 * unequip, resetData, saveGame and loadGame by reflection, then check stock counts, saved records
 * and derived stats.
 */
package Core;

import static Core.Emulator.DOWN;
import static Core.Emulator.FIRE;
import static Core.Emulator.SOFT_LEFT;
import static Core.Emulator.SOFT_RIGHT;
import static Core.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs 19 to 23: the character menu a scene opens with the left soft key, and the rules under it. */
public class MenuTest {
    /**
     * FILL is the panel colour, so a count with other = true above 0 means something was drawn on
     * it; LABEL is the colour polled to spot the saving label.
     */
    private static final int FILL = 0xE0E0B4, LABEL = 0x4C3844;
    private final Emulator emu = new Emulator();

    @After
    public void stop() {
        emu.stop();
    }

    /** Opens the menu in the scene and waits until it takes keys. */
    private void open() {
        emu.keyUntil(SOFT_LEFT, () -> emu.get("menu") != null);
        emu.await(() -> emu.num("menu.menuState") == 99);
    }

    private int menu(String field) {
        return emu.num("menu." + field);
    }

    private boolean flag(String path) {
        return (Boolean) emu.get(path);
    }

    private Object hero(int i) {
        return emu.get("heroes[" + i + "]");
    }

    /**
     * Sets the count of each of the first counts.length entries of the table, as a byte because
     * count is a byte field.
     */
    private void setCounts(String table, int... counts) {
        for (int i = 0; i < counts.length; i++) {
            emu.set(emu.get(table + "[" + i + "]"), "count", (byte) counts[i]);
        }
    }

    /** The table kinds the last list call kept. */
    private byte[] listed() {
        // savedIndexes can hold more than the last list kept; copying to savedCount trims it.
        return Arrays.copyOf((byte[]) emu.get("savedIndexes"), emu.num("savedCount"));
    }

    private boolean descriptionShown() {
        // The sleep lets a frame paint before the description row is counted.
        Emulator.sleep(200);
        return emu.count(8, 215, 200, 14, FILL, true) > 0;
    }

    @Test
    public void leftSoftOpensFiveEntriesAndAStatusPageForEachMember() {
        emu.newGame();
        open();
        // UP from the first entry wraps to the last one, index 4, so the menu has five entries;
        // DOWN wraps back and FIRE opens the status page.
        emu.key(UP);
        assertEquals(4, menu("mainCursor"));
        emu.keys(DOWN, FIRE);
        for (int member = 0; member < 2; member++) {
            // FIRE picks the member and shows the status page (menuState 0); SOFT_RIGHT goes back
            // and DOWN moves to the next member.
            emu.key(FIRE);
            assertEquals(0, menu("menuState"));
            assertEquals(member, menu("charIndex"));
            Emulator.sleep(200);
            // the money row and then the portrait are drawn last
            assertTrue(emu.count(64, 184, 40, 14, FILL, true) > 0);
            assertEquals(0xC08060, emu.pixel(30, 40));
            emu.keys(SOFT_RIGHT, DOWN);
        }
    }

    @Test
    public void equipListShowsTheClassesOwnedItemsAfterTheUnequipRowAndMovesCounts() {
        emu.newGame();
        open();
        // DOWN, FIRE, FIRE and FIRE open the equip entry, pick 青锋 and open his weapon slot.
        emu.keys(DOWN, FIRE, FIRE, FIRE);
        // the unequip row, then the one sword in stock: 青钢剑, as the worn 铁剑 is not
        assertEquals(-1, menu("equipCursor"));
        assertArrayEquals(new byte[] {3}, listed());
        emu.keys(DOWN, FIRE);
        assertEquals("青钢剑", emu.get("heroes[0].weaponName"));
        // Base attack 14 plus the sword's 14; the worn sword goes back into stock and the chosen
        // one leaves it.
        assertEquals(14 + 14, emu.num("heroes[0].attack"));
        assertEquals(1, emu.num("weapons[0].count"));
        assertEquals(0, emu.num("weapons[3].count"));
        // Reopening the slot and taking the unequip row gives the slot -1, resets the name and
        // attack, and returns the sword to stock.
        emu.keys(FIRE, FIRE);
        assertEquals(-1, emu.num("heroes[0].weaponSlot"));
        assertEquals("没有", emu.get("heroes[0].weaponName"));
        assertEquals(14, emu.num("heroes[0].attack"));
        assertEquals(1, emu.num("weapons[3].count"));
    }

    @Test
    public void itemRestoresUpToMaxAndCountDropsButAStoryItemIsRefused() {
        emu.newGame();
        // Below the maximums, so the items' gains are capped: hp 100 rises to 120, and mp 5 rises
        // to 30.
        emu.set(hero(0), "hp", (short) 100);
        emu.set(hero(1), "mp", (short) 5);
        open();
        emu.keys(DOWN, DOWN, FIRE, FIRE, FIRE);
        assertEquals(120, emu.num("heroes[0].hp"));
        assertEquals(2, emu.num("items[0].count"));
        emu.keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals(30, emu.num("heroes[1].mp"));
        assertEquals(1, emu.num("items[1].count"));
        // Item 3 is a story item: it is refused with message type 0 and its count stays at 1.
        emu.keys(DOWN, FIRE);
        assertTrue(flag("menu.messageShown"));
        assertEquals(0, menu("messageType"));
        assertEquals(1, emu.num("items[3].count"));
    }

    @Test
    public void itemCursorStaysOnOwnedEntriesAndLongListsScroll() throws Exception {
        emu.newGame();
        // Only items 1 and 2 are in stock.
        setCounts("items", 0, 1, 1, 0, 0);
        open();
        emu.keys(DOWN, DOWN, FIRE, DOWN, FIRE, FIRE);
        // 大还丹 ran out: the cursor steps back onto 清心丸 instead of a free 小还丹 past the list
        assertEquals(0, menu("itemScrollRow"));
        emu.keys(FIRE, FIRE);
        assertEquals(0, emu.num("items[0].count"));
        assertEquals(0, emu.num("items[1].count"));
        // Both items are used up, so no description is drawn.
        assertFalse(descriptionShown());

        // ten kinds of item, more than the eight rows shown
        Class<?> type = Class.forName("unnamed.UsableItem", true, emu.game.getClass().getClassLoader());
        Object[] items = (Object[]) java.lang.reflect.Array.newInstance(type, 10);
        for (int i = 0; i < items.length; i++) {
            items[i] = type.newInstance();
            emu.set(items[i], "kind", (byte) i);
            emu.set(items[i], "count", (byte) 1);
            emu.set(items[i], "slot", (byte) 5);
            emu.set(items[i], "name", "item" + i);
            emu.set(items[i], "description", "item" + i);
        }
        emu.set(emu.game, "items", items);
        emu.keys(SOFT_RIGHT, FIRE);
        // Ten items at scroll offset 2 with the cursor on row 7 put the cursor on the last item: 2
        // + 7 = 9.
        emu.keyUntil(DOWN, () -> menu("itemScrollOffset") == 2);
        assertEquals(7, menu("itemScrollRow"));
    }

    @Test
    public void magicListShowsEachMembersLearnedSkillsAndRefusesOutsideBattle() {
        emu.newGame();
        // as after the level-up that teaches 青锋 his second skill
        emu.set(hero(0), "skillCount", (byte) 2);
        open();
        // DOWN three times and FIRE open the magic entry, FIRE picks 青锋, and DOWN moves to his
        // second skill, row 1.
        emu.keys(DOWN, DOWN, DOWN, FIRE, FIRE, DOWN);
        assertEquals(3, menu("menuState"));
        assertEquals(1, menu("skillScrollRow"));
        assertTrue(descriptionShown());
        // Outside battle a skill is refused with message type 4; the wait keeps the next keys from
        // landing on the message.
        emu.key(FIRE);
        assertTrue(flag("menu.messageShown"));
        assertEquals(4, menu("messageType"));
        emu.await(() -> !flag("menu.messageShown"));
        // 落雁 has learned one skill: her list starts on it
        emu.keys(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(1, menu("charIndex"));
        assertEquals(0, menu("skillScrollRow"));
    }

    @Test
    public void systemSavesLoadsRestartsMusicShowsHelpAndGoesBackToTitle() throws Exception {
        emu.newGame();
        open();
        // UP wraps to the last entry, and its second row answers with message type 2.
        emu.keys(UP, FIRE, DOWN, FIRE);
        assertTrue(flag("menu.messageShown"));
        assertEquals(2, menu("messageType"));
        emu.await(() -> !flag("menu.messageShown"));
        emu.key(UP);
        boolean[] saving = {false};
        // The saving label shows only while the save runs, so a thread polls its pixel until the
        // dialog is confirmed; join bounds the wait at 5 seconds.
        Thread watch = new Thread(() -> {
            while (!flag("menu.dialogConfirmed")) {
                saving[0] |= emu.pixel(106, 130) == LABEL;
            }
        });
        watch.start();
        emu.key(FIRE);
        watch.join(5000);
        assertTrue("进度保存中 was shown", saving[0]);
        // With false, openRecordStore fails if no store exists, so this checks that the save
        // created one with a single record.
        RecordStore store = RecordStore.openRecordStore("RPGGAME", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        emu.key(FIRE);
        // Emptying the stock after the save and then loading shows that the load brings the saved
        // count of 3 back.
        emu.set(emu.get("items[0]"), "count", (byte) 0);
        emu.keys(DOWN, FIRE);
        emu.await(() -> emu.get("menu") == null && emu.page().equals("Scene"));
        assertEquals(3, emu.num("items[0].count"));

        open();
        emu.keys(UP, FIRE, DOWN, DOWN, FIRE);
        // off is confirmed; reopened, a cancel keeps it off
        emu.keys(Emulator.RIGHT, FIRE, FIRE, Emulator.RIGHT, SOFT_RIGHT);
        assertEquals(false, emu.statics("unnamed.Tools", "musicOn"));
        emu.keys(FIRE, Emulator.RIGHT);
        // Releasing the player makes the next FIRE, which turns the music on, build a new player
        // for the town music.
        emu.call(emu.get("soundPlayer"), "release");
        emu.key(FIRE);
        assertEquals("/mid/town.mid", emu.get("soundPlayer.resourcePath"));
        assertNotNull(emu.get("soundPlayer.player"));
        // Two DOWN presses and FIRE open the help screen; SOFT_RIGHT closes it and leaves the menu
        // open.
        emu.keys(DOWN, DOWN, FIRE);
        assertEquals("游戏帮助", emu.get("helpScreen.title"));
        emu.key(SOFT_RIGHT);
        emu.await(() -> emu.get("helpScreen") == null);
        assertNotNull(emu.get("menu"));
        // The top system row goes back to the title's entry list (state 1) and removes the menu.
        emu.keys(UP, FIRE);
        emu.await(() -> emu.page().equals("MenuScreen") && emu.num("menuScreen.state") == 1);
        assertNull(emu.get("menu"));
    }

    @Test
    public void eachClassListsItsOwnGearAndEachSlotFeedsItsStat() {
        emu.newGame();
        // One of each item is in stock, so every list depends only on the class.
        setCounts("weapons", 1, 1, 1, 1);
        setCounts("armors", 1, 1, 1);
        setCounts("shoes", 1, 1, 1);
        String[] lists = {"listOwnedWeaponsOfKind", "listOwnedArmorsOfKind", "listOwnedShoesOfKind"};
        // byClass[class][slot] holds the kinds expected, e.g. class 0 lists weapons 0 and 3.
        byte[][][] byClass = {{{0, 3}, {0}, {1}}, {{1}, {1}, {0}}, {{2}, {2}, {2}}};
        for (byte heroClass = 0; heroClass < 3; heroClass++) {
            for (int slot = 0; slot < 3; slot++) {
                emu.call(emu.game, lists[slot], heroClass);
                assertArrayEquals(lists[slot] + " " + heroClass, byClass[heroClass][slot], listed());
            }
        }
        // Ornaments are listed without a class.
        setCounts("ornaments", 0, 1);
        emu.call(emu.game, "listOwnedOrnaments");
        assertArrayEquals(new byte[] {1}, listed());

        // 落雁: strength 11, vitality 6, magic 6, spirit 6, wearing 短弓 (5) and 草鞋 (2)
        Object archer = hero(1);
        // Equips armor 1 and ornament 1 and returns the weapon to stock (weapons[1] rises to 2);
        // resetData then recomputes the stats.
        emu.call(emu.get("armors[1]"), "findSlot", archer);
        emu.call(emu.get("ornaments[1]"), "findSlot", archer);
        emu.call(emu.get("weapons[1]"), "unequip", archer, 0);
        emu.call(archer, "resetData");
        assertEquals(0, emu.num("armors[1].count"));
        assertEquals(0, emu.num("ornaments[1].count"));
        assertEquals(2, emu.num("weapons[1].count"));
        // With no weapon, attack is strength 11; defense is vitality 6 plus the armor's 8; magic
        // attack is magic 6 plus the ornament's 8; magic defense is spirit 6 plus the shoes' 2.
        assertEquals(11, emu.num("heroes[1].attack"));
        assertEquals(6 + 8, emu.num("heroes[1].defense"));
        assertEquals(6 + 8, emu.num("heroes[1].magicAttack"));
        assertEquals(6 + 2, emu.num("heroes[1].magicDefense"));
        assertEquals("没有 皮甲 草鞋 护身符", emu.get("heroes[1].weaponName") + " " + emu.get("heroes[1].armorName") + " "
                + emu.get("heroes[1].shoeName") + " " + emu.get("heroes[1].accessoryName"));
    }

    @Test
    public void saveAndLoadKeepEachWornSlotAndTheStatsItGives() {
        emu.newGame();
        Object archer = hero(1);
        // shoes 草鞋 (0) and ornament 护身符 (1) tell the two slots apart
        emu.call(emu.get("ornaments[1]"), "findSlot", archer);
        emu.call(archer, "resetData");
        // The save records both worn slots; unequipping both afterwards returns them to stock, so
        // the load must take them out of stock again and restore the stats.
        emu.call(emu.game, "saveGame");
        emu.call(emu.get("ornaments[1]"), "unequip", archer, 3);
        emu.call(emu.get("shoes[0]"), "unequip", archer, 2);
        emu.call(emu.game, "loadGame");
        assertEquals(0, emu.num("heroes[1].shoeSlot"));
        assertEquals(1, emu.num("heroes[1].accessorySlot"));
        assertEquals(0, emu.num("ornaments[1].count"));
        assertEquals(0, emu.num("shoes[0].count"));
        assertEquals(6 + 8, emu.num("heroes[1].magicAttack"));
        assertEquals(6 + 2, emu.num("heroes[1].magicDefense"));
        // The load keeps 落雁's maximum HP at 100.
        assertEquals(100, emu.num("heroes[1].maxHp"));
    }
}
