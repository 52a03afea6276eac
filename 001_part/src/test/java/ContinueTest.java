import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ContinueTest {

    @Test
    public void aGameLeftFromThePauseMenuIsCarriedOnAfterARestartInItsMode() throws Exception {
        Puzzle.install();
        Puzzle.toMainMenu(false);
        Puzzle.fullMode();
        Puzzle.toRound(0);
        Puzzle.key(-7);
        MicroEmuHarness.await("paused", () -> Puzzle.num("currentLevel") == 5);
        Puzzle.key(-6);
        MicroEmuHarness.await("exit", () -> (Boolean) Puzzle.own("destroyed"));
        RecordStore rs = RecordStore.openRecordStore("1", false);
        assertEquals(1, rs.getRecord(1)[8]);
        rs.closeRecordStore();

        Puzzle.toMainMenu(false);
        Puzzle.fullMode();
        assertEquals(20, Puzzle.round("gamesLeft"));
        Puzzle.key(-5);
        Puzzle.awaitLevel(7);
        Puzzle.key(-7);
        Puzzle.awaitLevel(19);
        Puzzle.key(-5);
        MicroEmuHarness.await("round", () -> Puzzle.num("screenState") == 5);
        assertEquals(3, Puzzle.num("pieceCount"));
        assertEquals("Thing", Puzzle.own("category"));
    }
}
