import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class ExitTest {

    @Before
    public void install() throws Exception {
        Puzzle.install();
    }

    @Test
    public void inRestrictedModeLeavingOffersThePurchaseWhichOpensThePageAndQuits() throws Exception {
        Puzzle.toMainMenu(false);
        Puzzle.key(-6);
        Puzzle.awaitLevel(39);
        Puzzle.key(-6);
        MicroEmuHarness.await("exit", () -> (Boolean) Puzzle.own("destroyed"));
        assertEquals("http://127.0.0.1:" + Puzzle.server.getAddress().getPort()
                + "/purchase?x=1&instanceIdentifier=null&ownerIdentifier=device-1", MicroEmuHarness.platformRequests.get(0));
    }

    @Test
    public void inFullModeTheExitKeyQuitsAtOnce() throws Exception {
        Puzzle.toMainMenu(false);
        Puzzle.set("hasSaveFile", false);
        Puzzle.key(-8);
        MicroEmuHarness.await("exit", () -> (Boolean) Puzzle.own("destroyed"));
        assertEquals(0, Puzzle.num("currentLevel"));
    }
}
