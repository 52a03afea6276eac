import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class BlocksOptionsTest {

    static Object player(String name) throws Exception {
        return Blocks.of(Blocks.of(Blocks.app(), "stageLoader"), name);
    }

    @Test
    public void theChoicesSetMusicSoundHintsAndVibrationStartAndStopThePlayersAndAreSaved() throws Exception {
        Blocks.toMenu();
        Blocks.keys("2", -2, -5);
        // Settings-3 is not 1: no entry 11
        assertEquals(false, Blocks.of(Blocks.object(11), "visible"));

        Blocks.press(-2, -4, -5);
        assertEquals(false, Blocks.of(Blocks.game(), "musicEnabled"));
        assertNull(player("tune"));
        Blocks.press(-3, -5);
        assertEquals(true, Blocks.of(Blocks.game(), "musicEnabled"));
        assertEquals(Player.STARTED, ((Player) player("tune")).getState());

        Blocks.press(-2, -4, -5);
        assertEquals(false, Blocks.of(Blocks.game(), "soundEnabled"));
        assertNull(player("sound"));
        Blocks.press(-3, -5);
        Thread.sleep(800);
        assertNotNull(player("sound"));

        // going to "once" shows every mode's hint again
        ((boolean[]) Blocks.of(Blocks.game(), "hintsShown"))[4] = true;
        Blocks.press(-2, -4, -4, -5);
        assertEquals((byte) 2, Blocks.of(Blocks.game(), "hintMode"));
        assertEquals(false, ((boolean[]) Blocks.of(Blocks.game(), "hintsShown"))[4]);

        Blocks.press(-2, -4, -5);
        assertEquals(false, Blocks.of(Blocks.game(), "vibrationEnabled"));
        MicroEmuHarness.await("the save", () -> !(Boolean) Blocks.of(Blocks.app(), "needsRefresh"));
        // saved: the option bytes follow the version byte and the tag (2 + 6 bytes)
        byte[] saved = RecordStore.openRecordStore("blocks0", false).getRecord(1);
        assertArrayEquals(new byte[] {1, 1, 2, 0}, new byte[] {saved[9], saved[10], saved[11], saved[12]});
    }

    @Test
    public void entry11ShowsWhenSettings3Is1() throws Exception {
        Blocks.properties("604800000");
        MicroEmuHarness.setAppProperty("Settings-3", "1");
        Blocks.m = MicroEmuHarness.launch("Tetris");
        MicroEmuHarness.await("the splash", () -> Blocks.screen().equals("1/5"));
        synchronized (Blocks.get("lock")) {
            MicroEmuHarness.call(Blocks.building(), "handleCommand", 42);
        }
        Blocks.keys("2");
        assertEquals(true, Blocks.of(Blocks.object(11), "visible"));
    }
}
