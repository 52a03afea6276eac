import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    static void awaitPaused(boolean paused) throws Exception {
        MicroEmuHarness.await("paused " + paused, () -> (Boolean) Puzzle.get("isPaused") == paused);
    }

    @Test
    public void theRoundPausesByKeyAndWhenHiddenResumesAndCanBeGivenUp() throws Exception {
        Puzzle.install();
        Puzzle.toMainMenu(false);
        Puzzle.fullMode();
        Puzzle.toRound(1);
        Puzzle.key(-7);
        awaitPaused(true);
        assertEquals(5, Puzzle.num("currentLevel"));
        Puzzle.key(-5);
        awaitPaused(false);
        assertEquals("Solve", Puzzle.get("statusLeftText"));
        assertEquals("Pause", Puzzle.get("statusRightText"));
        Puzzle.key(-8);
        awaitPaused(true);
        Puzzle.key(-5);
        awaitPaused(false);

        MIDletBridge.getMIDletAccess(Puzzle.m).pauseApp();
        awaitPaused(true);
        MIDletBridge.getMIDletAccess(Puzzle.m).startApp();
        MicroEmuHarness.await("shown again", () -> (Integer) Puzzle.own("lastState") == 2);
        Puzzle.key(-2);
        Puzzle.key(-2);
        Puzzle.key(-5);
        MicroEmuHarness.await("give up?", () -> Puzzle.num("currentLevel") == 8);
        Puzzle.key(-7);
        MicroEmuHarness.await("summary", () -> Puzzle.num("screenState") == 6);
        assertEquals(-1, Puzzle.round("winner"));
        Thread.sleep(600);
        Puzzle.key(-5);
        Puzzle.awaitLevel(4);
        assertEquals(false, Puzzle.get("isPaused"));
        assertEquals(19, Puzzle.round("gamesLeft"));
    }
}
