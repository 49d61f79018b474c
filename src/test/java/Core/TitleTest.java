/*
 * Checks start-up and the title menu through the emulator: the logos, the sound question, the
 * entries and their wrap, the sound setting stored in the setting record store, help and about
 * pages, exit, and pause. Six of the seven tests reach the title through toTitle, whose argument
 * answers the sound question. musicOn reads the static flag in Tools, while menuMusicPlays looks
 * at the sound player, so a test can tell the stored setting apart from actual playback.
 */
package Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Jobs 1, 2, 5, 6, 7 and 24: the start, the title menu and what it offers. */
public class TitleTest {
    private final Emulator emu = new Emulator();

    @After
    public void stop() {
        emu.stop();
    }

    private static byte[] setting() throws Exception {
        // Passing false opens the store without creating it, so the call throws if the setting was
        // never saved; finally closes the store even when reading record 1 fails.
        RecordStore store = RecordStore.openRecordStore("setting", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private boolean musicOn() {
        return (Boolean) emu.statics("unnamed.Tools", "musicOn");
    }

    /** The menu track is loaded into a player (the emulator makes one even without a sound line). */
    private boolean menuMusicPlays() {
        return "/mid/menu.mid".equals(emu.get("soundPlayer.resourcePath")) && emu.get("soundPlayer.player") != null;
    }

    @Test
    public void startShowsThreeLogosThenAsksAboutSoundAndOpensTheTitle() throws Exception {
        assertEquals("LogoScreen", emu.page());
        assertEquals(3, emu.num("logoScreen.loadedCount"));
        emu.await(() -> emu.num("logoScreen.logoIndex") == 1);
        emu.await(() -> emu.num("logoScreen.state") == 1);
        Emulator.sleep(300);
        // After the logos, some pixels of colour 0 must show in the 120 by 30 box at (100, 110).
        assertTrue(emu.count(100, 110, 120, 30, 0, true) > 0);
        // SOFT_LEFT answers yes, which stores 1 in the setting record and turns music on.
        emu.key(Emulator.SOFT_LEFT);
        emu.await(() -> emu.page().equals("MenuScreen"));
        assertEquals(1, setting()[0]);
        assertTrue(musicOn());
    }

    @Test
    public void rightSoftKeyAnswersNo() throws Exception {
        emu.toTitle(false);
        assertEquals(0, setting()[0]);
        assertFalse(musicOn());
        assertFalse(menuMusicPlays());
    }

    @Test
    public void titleLoadsMenuScriptShowsCoverThenEntriesThatWrap() {
        emu.toTitle(true);
        for (String image : new String[] {"bgImage", "cloudImage", "mountainImage", "monsterImage", "shopImage"}) {
            assertNotNull(image, emu.get("menuScreen." + image));
        }
        // Waits for the cover's colour at (5, 5) before any key is pressed.
        emu.await(() -> emu.pixel(5, 5) == 0x304860);
        emu.await(this::menuMusicPlays);
        emu.key(Emulator.RIGHT);
        assertEquals(1, emu.num("menuScreen.state"));
        // UP from entry 0 wraps to 5, the last entry, and two DOWNs wrap through 0 to 1.
        emu.key(Emulator.UP);
        assertEquals(5, emu.num("menuScreen.selectedIndex"));
        emu.key(Emulator.DOWN);
        emu.key(Emulator.DOWN);
        assertEquals(1, emu.num("menuScreen.selectedIndex"));
    }

    @Test
    public void soundSettingTogglesSavesAndCancelRestores() throws Exception {
        emu.toTitle(true);
        emu.titleEntry(2);
        assertEquals(2, emu.num("menuScreen.state"));
        // In state 2, LEFT turns music off at once, and FIRE saves 0 and returns to state 1.
        emu.key(Emulator.LEFT);
        assertFalse(musicOn());
        emu.key(Emulator.FIRE);
        assertEquals(1, emu.num("menuScreen.state"));
        assertEquals(0, setting()[0]);
        assertFalse(menuMusicPlays());

        emu.key(Emulator.FIRE);
        emu.key(Emulator.RIGHT);
        assertTrue(musicOn());
        // SOFT_RIGHT cancels, so music returns to off and nothing is saved.
        emu.key(Emulator.SOFT_RIGHT);
        assertFalse(musicOn());
        assertEquals(1, emu.num("menuScreen.state"));

        emu.key(Emulator.FIRE);
        emu.key(Emulator.RIGHT);
        // Saving music on writes 1 and loads the menu track again.
        emu.key(Emulator.FIRE);
        assertEquals(1, setting()[0]);
        assertTrue(menuMusicPlays());
    }

    @Test
    public void helpPagesStopAtBothEndsAndAboutOpensThenTheTitleMusicResumes() {
        emu.toTitle(true);
        emu.titleEntry(3);
        emu.await(() -> emu.get("helpScreen") != null);
        assertEquals("游戏帮助", emu.get("helpScreen.title"));
        assertEquals(2, emu.num("helpScreen.pageCount"));
        // Starting on page 1, UP is refused, the first DOWN reaches 2 and the second is refused;
        // two UPs then stop at 1.
        emu.keys(Emulator.UP, Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, emu.num("helpScreen.currentPage"));
        emu.keys(Emulator.UP, Emulator.UP);
        assertEquals(1, emu.num("helpScreen.currentPage"));
        emu.key(Emulator.SOFT_RIGHT);
        emu.await(() -> emu.get("helpScreen") == null && menuMusicPlays());

        // DOWN moves from help to entry 4, the about page.
        emu.key(Emulator.DOWN);
        emu.key(Emulator.FIRE);
        emu.await(() -> emu.get("helpScreen") != null);
        assertEquals("关于游戏", emu.get("helpScreen.title"));
        assertEquals(1, emu.num("helpScreen.pageCount"));
    }

    @Test
    public void exitStopsTheLoopAndTellsTheEmulator() {
        emu.toTitle(true);
        // Entry 5 exits; the emulator's current MIDlet turns back into the launcher, and the game
        // loop is left not running and with no thread.
        emu.titleEntry(5);
        emu.await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertFalse((Boolean) emu.get("running"));
        assertNull(emu.get("gameThread"));
    }

    @Test
    public void pauseShowsTheResumeScreenAndAKeyResumesTheMusic() throws Exception {
        emu.toTitle(true);
        emu.await(this::menuMusicPlays);
        // Pausing drops the player, and after 300 ms the game is in state 3 with the pause colour
        // at (5, 5); after startApp, a key moves it to state 4 and the menu music is loaded again.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(emu.get("soundPlayer.player"));
        Emulator.sleep(300);
        assertEquals(3, emu.num("state"));
        assertEquals(0x003371, emu.pixel(5, 5));
        MIDletBridge.getMIDletAccess().startApp();
        emu.key(Emulator.FIRE);
        assertEquals(4, emu.num("state"));
        assertTrue(menuMusicPlays());
    }
}
