import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class RestrictedTest {

    @Test
    public void withoutAValidLicenceTheGamePlaysButKeepsNoProgress() throws Exception {
        Puzzle.install();
        Puzzle.toMainMenu(false);
        Puzzle.toRound(1);
        Puzzle.solve();
        MicroEmuHarness.await("summary", () -> Puzzle.num("screenState") == 6);
        Thread.sleep(600);
        Puzzle.key(-5);
        Puzzle.awaitLevel(4);
        // the contestant saved after a puzzle played keeps no progress either
        Puzzle.key(-6);
        Puzzle.awaitLevel(0);
        Puzzle.key(-2);
        Puzzle.key(-5);
        Puzzle.awaitLevel(3);
        Puzzle.key(-5);
        Puzzle.awaitLevel(6);
        Puzzle.key(-4);
        Puzzle.key(-6);
        Puzzle.awaitLevel(3);
        Puzzle.key(-6);
        Puzzle.awaitLevel(0);
        Puzzle.key(-5);
        Puzzle.awaitLevel(1);
        Puzzle.key(-2);
        Puzzle.key(-5);
        MicroEmuHarness.await("round 2", () -> Puzzle.num("screenState") == 5);
        Puzzle.key(-7);
        MicroEmuHarness.await("paused", () -> Puzzle.num("currentLevel") == 5);
        Puzzle.key(-6);
        MicroEmuHarness.await("exit", () -> (Boolean) Puzzle.own("destroyed"));
        RecordStore rs = RecordStore.openRecordStore("1", false);
        byte[] save = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(0, save[8]);
        assertEquals(0, Puzzle.call("readInt", save, 18));
        Puzzle.toMainMenu(false);
        assertEquals(20, Puzzle.round("gamesLeft"));
    }
}
