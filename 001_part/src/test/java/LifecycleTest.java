import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifecycleTest {

    @Test
    public void pausingTheMidletInterruptsAndShowingItAgainCarriesOn() throws Exception {
        Puzzle.toMainMenu(true);
        MIDletBridge.getMIDletAccess(Puzzle.m).pauseApp();
        MicroEmuHarness.await("suspended", () -> (Integer) Puzzle.own("lastState") == 1);
        MIDletBridge.getMIDletAccess(Puzzle.m).startApp();
        MicroEmuHarness.await("shown again", () -> (Integer) Puzzle.own("lastState") == 2);
        Puzzle.key(-2);
        assertEquals(2, Puzzle.num("currentTile"));
    }
}
