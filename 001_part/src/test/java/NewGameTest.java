import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class NewGameTest {

    static byte[] saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("1", false);
        byte[] save = rs.getRecord(1);
        rs.closeRecordStore();
        return save;
    }

    @Test
    public void aNewInstallStartsANewSaveWhoseSetCanBeReplayedWhenItIsUsedUp() throws Exception {
        Puzzle.install();
        Puzzle.toMainMenu(false);
        Puzzle.fullMode();
        assertEquals(-1, saved()[1]);
        assertEquals(1, saved()[9]);
        assertEquals(20, Puzzle.call("readInt", saved(), 10));
        Puzzle.key(-5);
        Puzzle.awaitLevel(25);
        Puzzle.key(-6);
        Puzzle.awaitLevel(1);
        assertTrue(saved()[1] >= 0);

        MicroEmuHarness.set(Puzzle.m, Puzzle.canvas(), "gamesLeft", 0);
        Puzzle.key(-2);
        Puzzle.key(-5);
        Puzzle.awaitLevel(21);
        Puzzle.key(-7);
        MicroEmuHarness.await("intro", () -> Puzzle.num("screenState") == 4);
        assertEquals(20, Puzzle.call("readInt", saved(), 10));
        assertEquals(20, Puzzle.round("gamesLeft"));
    }
}
