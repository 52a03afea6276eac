import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SoundSettingTest {

    static int saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("-9", false);
        byte[] settings = rs.getRecord(1);
        rs.closeRecordStore();
        return settings[0];
    }

    @Test
    public void thePromptTheToggleRowAndTheSoftKeysSetSoundAndItIsKeptAcrossRestarts() throws Exception {
        Puzzle.toMainMenu(false);
        assertEquals(0, saved());
        Puzzle.key(-2);
        Puzzle.key(-5);
        Puzzle.awaitLevel(3);
        Puzzle.key(-2);
        Puzzle.key(-5);
        Puzzle.awaitLevel(16);
        Puzzle.key(-5);
        MicroEmuHarness.await("sound on saved", () -> saved() == 1);
        Puzzle.key(-7);
        MicroEmuHarness.await("sound off saved", () -> saved() == 0);
        Puzzle.key(-6);
        MicroEmuHarness.await("sound on saved", () -> saved() == 1);
        Puzzle.quit();

        Puzzle.launch();
        Puzzle.awaitLevel(37);
        assertEquals(true, Puzzle.own("soundEnabled"));
    }
}
