/*
 * Follows the story paths from the title through the emulator: a new game with its opening movie,
 * continuing from a save, the world map and movie links. Each test builds its own start, either
 * toTitle with a title entry or newGame, and stop runs after each one. Through data, a test
 * reaches GameData's static byte arrays to preset records and flags that steer the scripts, then
 * checks the values those scripts write.
 */
package Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Jobs 3, 4, 14 and 15: new game, continue, the world map and the story movies. */
public class StoryTest {
    private final Emulator emu = new Emulator();

    @After
    public void stop() {
        emu.stop();
    }

    /**
     * Returns the live static array, so writes through it change game state directly.
     */
    private byte[] data(String name) {
        return (byte[]) emu.statics("unnamed.GameData", name);
    }


    @Test
    public void newGameLoadsTheTablesPlaysTheOpeningMovieAndOpensTheFirstScene() throws Exception {
        emu.toTitle(true);
        // records[0] is set nonzero first, so the test can see the new game clear it.
        data("records")[0] = 5;
        // money of a game played before
        Class.forName("unnamed.Equipment", true, emu.game.getClass().getClassLoader()).getField("gold").setInt(null, 100);
        emu.titleEntry(0);
        emu.await(() -> emu.page().equals("MovieScreen"));
        assertEquals("movie_1.txt", emu.get("movie.resourceName"));
        assertEquals(3, ((Object[]) emu.get("heroes")).length);
        assertEquals(7, ((Object[]) emu.get("items")).length);
        assertEquals(6, ((Object[]) emu.get("skills")).length);
        assertEquals("青锋", emu.get("heroes[0].name"));
        assertEquals(0, data("records")[0]);
        assertEquals(0, emu.statics("unnamed.Equipment", "gold"));
        Set<Integer> places = new HashSet<Integer>();
        // Each FIRE moves the movie on, and frameX is collected only while a frame shows; on a 320
        // wide screen an 80 wide role at 120 is centred (120 + 40 = 160), and 224 + 80 = 304
        // mirrors the 16 px margin on the left.
        while (!emu.page().equals("Scene")) {
            if ((Boolean) emu.get("movie.hasFrame")) {
                places.add(emu.num("movie.frameX"));
            }
            emu.key(Emulator.FIRE);
        }
        // left, right and midst for the 80 px wide roles
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(16, 224, 120)), places);
        emu.await(() -> emu.inScene(1));
        emu.assertAt(1, 12, 12, 1, 2, 4);
    }

    @Test
    public void continueWithoutASaveSaysSoAndWithOneRestoresTheSavedGame() throws Exception {
        emu.toTitle(true);
        // Entry 1 is continue; with no save it raises showInvalid, and LEFT dismisses it.
        emu.titleEntry(1);
        assertTrue((Boolean) emu.get("menuScreen.showInvalid"));
        emu.key(Emulator.LEFT);
        assertFalse((Boolean) emu.get("menuScreen.showInvalid"));
        emu.key(Emulator.UP);
        emu.key(Emulator.FIRE);
        // UP moves to entry 0 to start a new game, and FIRE is pressed until the opening is over
        // and records[0] is 1.
        emu.keyUntil(Emulator.FIRE, () -> emu.inScene(1) && emu.get("dialog") == null && data("records")[0] == 1);
        // Up 2 from (12, 12) ends at (12, 10), the place the restored game must return to.
        emu.walk(Emulator.UP, 2);
        emu.set(emu.get("heroes[0]"), "gold", 123);
        emu.set(emu.get("heroes[0]"), "hp", (short) 50);
        emu.set(emu.get("items[0]"), "count", (byte) 9);
        data("records")[2] = 7;
        data("flags")[1] = 1;
        // save from the character menu: system menu (the last entry), then its first entry
        emu.key(Emulator.SOFT_LEFT);
        emu.await(() -> !(Boolean) emu.get("menu.inputLocked"));
        emu.keys(Emulator.UP, Emulator.FIRE, Emulator.FIRE);
        emu.await(() -> (Boolean) emu.get("menu.dialogConfirmed"));
        // The values are overwritten after saving, so the values checked later can only come from
        // the save.
        emu.set(emu.get("heroes[0]"), "gold", 0);
        emu.set(emu.get("heroes[0]"), "hp", (short) 1);
        data("records")[2] = 0;
        data("flags")[1] = 0;
        // back to the title (system entry 3), then continue
        emu.keys(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        emu.await(() -> emu.page().equals("MenuScreen") && emu.num("menuScreen.state") == 1);
        // DOWN selects continue, which now finds the save.
        emu.keys(Emulator.DOWN, Emulator.FIRE);
        emu.await(() -> emu.inScene(1));
        emu.assertAt(1, 12, 10, 0, 2, 2);
        assertEquals(123, ((Number) emu.statics("unnamed.Equipment", "gold")).intValue());
        assertEquals(50, emu.num("heroes[0].hp"));
        assertEquals(9, emu.num("items[0].count"));
        assertEquals(7, data("records")[2]);
        assertEquals(1, data("flags")[1]);
    }

    @Test
    public void theWorldMapOpensAtTheLinksPlaceWrapsRefusesClosedPlacesAndEntersAScene() {
        emu.newGame();
        emu.step(Emulator.RIGHT);
        emu.walk(Emulator.DOWN, 5);
        // From (12, 12), one step right and five down reach (13, 17); DOWN is pressed until the
        // world map is up.
        emu.keyUntil(Emulator.DOWN, () -> emu.page().equals("WorldScene") && emu.num("worldScreen.state") == 1);
        assertEquals(0, emu.num("worldScreen.selectedIndex"));
        assertEquals("/mid/world.mid", emu.get("soundPlayer.resourcePath"));
        // Three RIGHTs leave the selection at 0, so that direction is refused from here.
        emu.keys(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(0, emu.num("worldScreen.selectedIndex"));
        Emulator.sleep(1000);
        int scrolled = emu.num("worldScreen.textX");
        emu.key(Emulator.LEFT);
        // LEFT from 0 goes to 2, and the label restarts further right than where it had scrolled
        // to.
        assertEquals(2, emu.num("worldScreen.selectedIndex"));
        assertTrue(emu.num("worldScreen.textX") > scrolled);
        // left on the place, its label scrolls off the screen and comes back from the right
        emu.await(() -> emu.num("worldScreen.textX") < 0);
        emu.await(() -> emu.num("worldScreen.textX") > 200);
        // FIRE on this place only shows a message, and LEFT dismisses it without moving the
        // selection.
        emu.key(Emulator.FIRE);
        assertTrue((Boolean) emu.get("worldScreen.messageShown"));
        emu.key(Emulator.LEFT);
        assertFalse((Boolean) emu.get("worldScreen.messageShown"));
        assertEquals(2, emu.num("worldScreen.selectedIndex"));
        // With flags[1] at 1, LEFT and FIRE now enter scene 2 at the forest's link entry.
        data("flags")[1] = 1;
        emu.keys(Emulator.LEFT, Emulator.FIRE);
        emu.await(() -> emu.inScene(2));
        emu.assertAt(2, 2, 15, 3, 0, 7);
    }

    @Test
    public void movieLinksPlayMoviesThatChainToAnotherMovieTheWorldAndTheTitle() {
        emu.newGame();
        // stand beside the forest's movie link
        emu.enter(2, 29, 5, 19, 0, 3);
        emu.set(emu.get("scene"), "inFight", false);
        emu.step(Emulator.RIGHT);
        emu.await(() -> emu.page().equals("MovieScreen"));
        assertEquals("movie_2.txt", emu.get("movie.resourceName"));
        // The forest's movie chains into movie_3 and sets records[0] to 2 on the way; the movie
        // after that ends on the world map.
        emu.keyUntil(Emulator.FIRE, () -> "movie_3.txt".equals(emu.get("movie.resourceName"))
                && emu.page().equals("MovieScreen"));
        assertEquals(2, data("records")[0]);
        emu.keyUntil(Emulator.FIRE, () -> emu.page().equals("WorldScene") && emu.num("worldScreen.state") == 1);

        // the village's world movie plays while record 4 is 1, and ends at the title
        data("records")[4] = 1;
        emu.key(Emulator.FIRE);
        emu.await(() -> emu.page().equals("MovieScreen"));
        assertEquals("movie_4.txt", emu.get("movie.resourceName"));
        // The movie ends at the title and moves records[4] from 1 to 2.
        emu.keyUntil(Emulator.FIRE, () -> emu.page().equals("MenuScreen"));
        assertEquals(2, data("records")[4]);
    }
}
