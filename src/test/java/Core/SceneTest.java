/*
 * Drives a new game through the emulator to check scene play: walking and the camera, map edges, a
 * chest, NPC and balk dialogs, a branching script, the shop and the map links between scene 1 and
 * scene 2. Each test starts from the new game made in start, and stop runs after it, so no game
 * state carries over between tests. State is read and written through the emulator's path strings
 * and through the static arrays of unnamed.GameData, such as records, slots and flags. Moves are
 * key presses, so the counts passed to walk and step encode routes on the maps and must change if
 * the maps do.
 */
package Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 8 to 13: walking the scenes, chests, NPCs, balks, dialog scripts, the shop and map links. */
public class SceneTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own emulator.
     */
    private final Emulator emu = new Emulator();

    @Before
    public void start() {
        // Each route below is counted from the start tile of this new game, (12, 12) in scene 1.
        emu.newGame();
    }

    @After
    public void stop() {
        // @After runs even when a test fails, so the emulator is shut down either way.
        emu.stop();
    }

    private int record(int i) {
        // Reads entry i through the emulator's path syntax and widens it through Number, so the
        // caller gets an int.
        return ((Number) emu.statics("unnamed.GameData", "records[" + i + "]")).intValue();
    }

    /**
     * Writes into the live array, so the game sees the value on its next read; the cast keeps only
     * the low byte, so values above 127 wrap.
     */
    private void setRecord(int i, int value) {
        ((byte[]) emu.statics("unnamed.GameData", "records"))[i] = (byte) value;
    }


    /** Confirms every line and choice (the first option) until the dialog ends. */
    private void finishDialog() {
        // The end is found by the dialog field returning to null rather than by a key count, so
        // scripts of any length work.
        emu.keyUntil(Emulator.FIRE, () -> emu.get("dialog") == null);
    }

    @Test
    public void theHeroWalksTileByTileTheCameraFollowsWallsStopAndTheUpperLayerCovers() {
        // Fixes the start before moving: one step up takes the hero from (12, 12) to (12, 11), and
        // the last argument drops from 4 to 3.
        emu.assertAt(1, 12, 12, 1, 2, 4);
        assertEquals(2, emu.num("scene.layerCount"));
        assertEquals("/mid/town.mid", emu.get("soundPlayer.resourcePath"));
        emu.step(Emulator.UP);
        emu.assertAt(1, 12, 11, 0, 2, 3);
        // One step right then takes the hero to (13, 11), and the fifth argument rises from 2 to
        // 3.
        emu.step(Emulator.RIGHT);
        emu.assertAt(1, 13, 11, 3, 3, 3);
        emu.walk(Emulator.UP, 10);
        emu.assertAt(1, 13, 1, 0, 3, 0);
        // Row 1 is the top row the hero can reach here, so a further step up must leave tileY at
        // 1.
        emu.step(Emulator.UP);
        assertEquals(1, emu.num("player.tileY"));

        // the forest has three layers: its tree tops hide the hero
        emu.walk(Emulator.RIGHT, 11);
        emu.walk(Emulator.DOWN, 7);
        // DOWN is pressed until the scene number becomes 2, so the test does not depend on the
        // exact distance to the link.
        emu.keyUntil(Emulator.DOWN, () -> emu.inScene(2));
        assertEquals(3, emu.num("scene.layerCount"));
        // Forces inFight off on the scene object, so the following steps are taken as plain
        // walking.
        emu.set(emu.get("scene"), "inFight", false);
        // Counts pixels of the checked colour over the whole 320 by 240 screen; before the hero
        // walks under the tree tops, some must be visible.
        assertTrue(emu.count(0, 0, 320, 240, 0x3060e0, false) > 0);
        emu.walk(Emulator.RIGHT, 15);
        assertEquals(17, emu.num("player.tileX"));
        // Waits for the walk to be drawn; zero matches means the upper layer now covers those
        // pixels.
        Emulator.sleep(300);
        assertEquals(0, emu.count(0, 0, 320, 240, 0x3060e0, false));
    }

    @Test
    public void onTheFirstAndLastRowsOfAMapWithBalksTheHeroStopsAtTheEdge() {
        // the village's column 12 open to both edges
        emu.enter(1, 12, 0, 2, 0, 0);
        ((byte[][]) emu.get("player.mapGrid"))[0][12] = 1;
        // The grid is indexed [row][column], so [0][12] is the hero's own tile; setting it to 1
        // makes the top row walkable, yet a step up from row 0 must leave the hero on row 0.
        emu.step(Emulator.UP);
        emu.assertAt(1, 12, 0, 0, 2, 0);
        emu.enter(1, 12, 20, 2, 6, 1);
        ((byte[][]) emu.get("player.mapGrid"))[20][12] = 1;
        // Row 20 is the bottom row in the same way: pressing DOWN leaves the hero at (12, 20).
        emu.step(Emulator.DOWN);
        emu.assertAt(1, 12, 20, 1, 2, 6);
    }

    @Test
    public void aChestShowsItsItemAndIsOpenedForGoodByAKey() {
        emu.walk(Emulator.UP, 2);
        emu.walk(Emulator.LEFT, 7);
        assertEquals(0, emu.num("items[2].count"));
        // From (12, 12), up 2 and left 7 leave the hero at (5, 10); the next step left reaches the
        // chest, so the hero does not move.
        emu.step(Emulator.LEFT);
        assertTrue((Boolean) emu.get("scene.interacting"));
        assertEquals("大还丹", emu.get("scene.interactor.name"));
        // Confirming takes the item: items[2] goes from 0 to 1 and slot 0 is set to 1.
        emu.key(Emulator.FIRE);
        assertFalse((Boolean) emu.get("scene.interacting"));
        assertEquals(1, emu.num("items[2].count"));
        assertEquals(1, ((Number) emu.statics("unnamed.GameData", "slots[0]")).intValue());
        // The opened chest starts no new interaction but still blocks the way, since tileX stays
        // 5.
        emu.step(Emulator.LEFT);
        assertFalse((Boolean) emu.get("scene.interacting"));
        assertEquals(5, emu.num("player.tileX"));
    }

    @Test
    public void anNpcTurnsToTalkAndBackAndABalkTalksOnlyWhileItsRecordIsInRange() {
        emu.walk(Emulator.UP, 3);
        emu.walk(Emulator.RIGHT, 5);
        emu.step(Emulator.DOWN);
        emu.step(Emulator.LEFT);
        assertEquals("elder.txt", emu.get("dialog.dialogName"));
        // The NPC faces 3 while talking and 1 again once the dialog ends, so it turned toward the
        // hero and back.
        assertEquals(3, emu.num("scene.npcs[1].facing"));
        finishDialog();
        assertEquals(1, emu.num("scene.npcs[1].facing"));

        emu.step(Emulator.UP);
        emu.walk(Emulator.LEFT, 5);
        emu.walk(Emulator.UP, 5);
        assertEquals(4, emu.num("player.tileY"));
        // With records[0] at 10 the balk stays silent and the step up moves the hero from row 4 to
        // row 3.
        setRecord(0, 10);
        emu.step(Emulator.UP);
        assertNull(emu.get("dialog"));
        assertEquals(3, emu.num("player.tileY"));
        emu.step(Emulator.DOWN);
        // Back on row 4 with records[0] at 1, the same step makes the balk talk instead of letting
        // the hero pass.
        setRecord(0, 1);
        emu.step(Emulator.UP);
        assertEquals("sign.txt", emu.get("dialog.dialogName"));
        // its first choice skips to the forest
        emu.keyUntil(Emulator.FIRE, () -> emu.inScene(2));
        emu.assertAt(2, 2, 15, 3, 0, 7);
    }

    @Test
    public void theEldersScriptBranchesOnRecordsAndChangesItemsPartyWorldAndRest() {
        // Lowers hero 0's hp to 10, so the rest step of the script can be seen restoring it to
        // maxHp.
        emu.set(emu.get("heroes[0]"), "hp", (short) 10);
        emu.step(Emulator.UP);
        emu.walk(Emulator.RIGHT, 4);
        emu.step(Emulator.UP);
        int scrolled = 0;
        boolean dark = false;
        // Polls instead of calling finishDialog, because scrollTop and blackScreen must be sampled
        // while the script runs; FIRE is pressed only when a line is done or a choice is open.
        while (emu.get("dialog") != null) {
            Object dialog = emu.get("dialog");
            scrolled = Math.max(scrolled, ((Number) Emulator.get(dialog, "scrollTop")).intValue());
            dark |= (Boolean) emu.get("scene.blackScreen");
            if ((Boolean) Emulator.get(dialog, "lineDone") || (Boolean) Emulator.get(dialog, "choosing")) {
                emu.key(Emulator.FIRE);
            }
            // Waits 30 ms between polls so the dialog can advance between samples.
            Emulator.sleep(30);
        }
        assertEquals(1, scrolled);
        assertTrue(dark);
        assertFalse((Boolean) emu.get("scene.blackScreen"));
        // The script's effects: records 1 and 3 set, items[3] used up, items[0] at 5, hero 2 in
        // the party making three, and flags[1] set.
        assertEquals(1, record(1));
        assertEquals(1, record(3));
        assertEquals(0, emu.num("items[3].count"));
        assertEquals(5, emu.num("items[0].count"));
        assertEquals(1, emu.num("heroes[2].inParty"));
        assertEquals(3, ((Number) emu.statics("unnamed.GameData", "partyCount")).intValue());
        assertEquals(1, ((Number) emu.statics("unnamed.GameData", "flags[1]")).intValue());
        assertEquals(emu.num("heroes[0].maxHp"), emu.num("heroes[0].hp"));

        // talked to again, the first branch no longer runs
        emu.step(Emulator.UP);
        finishDialog();
        assertEquals(5, emu.num("items[0].count"));
    }

    @Test
    public void theShopBuysWithMoneyUpToNinetyNineSellsAtHalfPriceScrollsAndReturnsToTheDialog() {
        emu.walk(Emulator.UP, 6);
        emu.walk(Emulator.LEFT, 2);
        emu.step(Emulator.UP);
        // The shop object is kept once it appears, so its fields can be read after later key
        // presses.
        emu.keyUntil(Emulator.FIRE, () -> emu.get("dialog.shop") != null);
        Object shop = emu.get("dialog.shop");
        emu.key(Emulator.FIRE);
        assertEquals(6, ((Number) Emulator.get(shop, "goodsCount")).intValue());
        emu.key(Emulator.FIRE);
        assertEquals("金钱不足", messageOf(shop));
        emu.key(Emulator.FIRE);
        // 1000 gold removes the money problem, and 99 of items[0] hits the count limit instead.
        emu.set(emu.get("heroes[0]"), "gold", 1000);
        emu.set(emu.get("items[0]"), "count", (byte) 99);
        emu.key(Emulator.FIRE);
        assertEquals("数目已满", messageOf(shop));
        emu.key(Emulator.FIRE);
        // Buying the second good takes gold from 1000 to 970, so it costs 30.
        emu.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals(970, ((Number) emu.statics("unnamed.Equipment", "gold")).intValue());
        assertEquals(3, emu.num("items[1].count"));
        // From the second row, four DOWNs reach the sixth good, which lies past the five rows
        // shown, so the list scrolls by one.
        emu.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals(1, ((Number) Emulator.get(shop, "scrollOffset")).intValue());

        emu.keys(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN);
        assertEquals(2, ((Number) Emulator.get(shop, "goodsCount")).intValue());
        emu.keys(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        // Selling raises gold from 970 to 1015, a gain of 45; once a kind sells out it leaves the
        // list and the cursor falls back to 0.
        assertEquals(1015, ((Number) emu.statics("unnamed.Equipment", "gold")).intValue());
        assertEquals(1, ((Number) Emulator.get(shop, "goodsCount")).intValue());
        assertEquals(0, ((Number) Emulator.get(shop, "itemCursor")).intValue());

        // six kinds to sell: the last, on the last row of the scrolled window, sells out
        for (int i : new int[] {1, 2, 4, 5, 6}) {
            emu.set(emu.get("items[" + i + "]"), "count", (byte) 1);
        }
        emu.keys(Emulator.SOFT_RIGHT, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
                Emulator.DOWN, Emulator.FIRE);
        // the five left fill the window and the highlighted last row, 甘草, is the one sold next
        assertEquals(0, ((Number) Emulator.get(shop, "scrollOffset")).intValue());
        assertEquals(4, ((Number) Emulator.get(shop, "itemCursor")).intValue());
        // Selling the highlighted last row leaves items[5] at 0, while items[4] keeps its 1.
        emu.key(Emulator.FIRE);
        assertEquals(0, emu.num("items[5].count"));
        assertEquals(1, emu.num("items[4].count"));
        // Two SOFT_RIGHTs leave the shop and then the dialog; await waits until the dialog is
        // gone.
        emu.keys(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        emu.await(() -> emu.get("dialog") == null);
    }

    private String messageOf(Object shop) {
        // Fails the test unless a message is up, then picks its text from messages by
        // messageIndex.
        assertTrue((Boolean) Emulator.get(shop, "messageShown"));
        return ((String[]) Emulator.get(shop, "messages"))[((Number) Emulator.get(shop, "messageIndex")).intValue()];
    }

    @Test
    public void mapLinksOpenTheLinkedSceneAtTheirEntryBothWays() {
        emu.walk(Emulator.UP, 3);
        emu.walk(Emulator.RIGHT, 11);
        // From (12, 12), up 3 and right 11 put the hero at (23, 9); pressing RIGHT until scene 2
        // crosses the link.
        emu.keyUntil(Emulator.RIGHT, () -> emu.inScene(2));
        emu.assertAt(2, 2, 15, 3, 0, 7);
        assertEquals("/mid/field.mid", emu.get("soundPlayer.resourcePath"));
        emu.set(emu.get("scene"), "inFight", false);
        // on the way, a child whose dialog gives an item and hides him
        emu.walk(Emulator.UP, 2);
        emu.walk(Emulator.RIGHT, 17);
        emu.step(Emulator.RIGHT);
        assertEquals("child.txt", emu.get("dialog.dialogName"));
        finishDialog();
        // After the child's dialog, slotStates[6] is 1 and items[4] is 2, and a step right now
        // reaches x 20, so the child no longer blocks the way.
        assertEquals(1, ((Number) emu.statics("unnamed.GameData", "slotStates[6]")).intValue());
        assertEquals(2, emu.num("items[4].count"));
        emu.step(Emulator.RIGHT);
        assertEquals(20, emu.num("player.tileX"));
        emu.walk(Emulator.LEFT, 18);
        emu.walk(Emulator.DOWN, 2);
        // Left 18 from x 20 and down 2 from y 13 bring the hero back to the entry tile (2, 15);
        // LEFT then crosses the link and lands on (23, 9), the tile the hero left from.
        emu.keyUntil(Emulator.LEFT, () -> emu.inScene(1));
        emu.assertAt(1, 23, 9, 2, 5, 1);
    }
}
