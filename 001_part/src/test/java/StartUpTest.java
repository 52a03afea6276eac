import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void loadsShowsTheIntroAsksForSoundChecksTheLicenceAndOpensTheMainMenu() throws Exception {
        Puzzle.launch();
        MicroEmuHarness.await("loading dots", () -> Puzzle.num("screenState") == 1 && Puzzle.num("introTimer") > 0);
        MicroEmuHarness.await("intro", () -> Puzzle.num("screenState") == 2);
        long introStart = System.currentTimeMillis();
        Puzzle.awaitLevel(37);
        assertTrue(System.currentTimeMillis() - introStart > 1500);
        assertEquals("Yes", Puzzle.get("statusLeftText"));

        Puzzle.key(-6);
        Puzzle.awaitLevel(0);
        // the licence stand-in refused (FAILURE:EXPIRED:), so the game runs in restricted mode
        assertEquals((byte) 5, MicroEmuHarness.get(Puzzle.m, Puzzle.get("platform"), "state"));
        assertEquals(true, Puzzle.get("hasSaveFile"));
        assertEquals(true, Puzzle.own("soundEnabled"));
        assertEquals("Exit", Puzzle.get("statusLeftText"));
        assertEquals("Select", Puzzle.get("statusRightText"));
    }
}
