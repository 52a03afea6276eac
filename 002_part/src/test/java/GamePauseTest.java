import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GamePauseTest {

    @Test
    public void theMenuKeyPausesToTheMainMenuWhoseContinueGoesBackToTheSameGame() throws Exception {
        Blocks.toGame(1);
        Object p = Blocks.player();
        Blocks.key('5');
        MicroEmuHarness.await("a score", () -> (Integer) Blocks.get(p, "score") > 0);
        Object held = Blocks.get(p, "currentPiece");
        Blocks.key(-6);
        MicroEmuHarness.await("the main menu", () -> Blocks.screen().equals("20/5"));
        assertEquals(7, Blocks.get(Blocks.get(Blocks.get(Blocks.app(), "activeBuilding"), "canvas"), "count"));
        int elapsed = (Integer) Blocks.get(p, "elapsed");
        Thread.sleep(300);
        assertEquals(elapsed, Blocks.get(p, "elapsed"));

        for (int i = 0; i < 5; i++) Blocks.key(-2);
        Blocks.key(-5);   // Continue
        MicroEmuHarness.await("the game again", () -> Blocks.screen().equals("28/5"));
        Object screen = Blocks.get(Blocks.app(), "activeBuilding");
        assertNull(Blocks.get(screen, "startTimer"));   // no new start
        MicroEmuHarness.await("playing", () -> (Byte) Blocks.get(screen, "phase") == 3);
        assertTrue(Blocks.player() == p);
        assertTrue((Integer) Blocks.get(p, "elapsed") > elapsed);
        assertTrue(held == Blocks.get(p, "currentPiece") || (Boolean) Blocks.get(held, "flipped"));
    }

    @Test
    public void touchingTheMenuButtonPausesToo() throws Exception {
        Blocks.toGame(0);
        MicroEmuHarness.display(Blocks.m).pointerPressed(20, 310);
        MicroEmuHarness.display(Blocks.m).pointerReleased(20, 310);
        MicroEmuHarness.await("the main menu", () -> Blocks.screen().equals("20/5"));
    }

    @Test
    public void aGameHiddenAndShownAgainWaitsOnThePauseMenu() throws Exception {
        Blocks.toGame(0);
        Object canvas = Blocks.get("canvas");
        MicroEmuHarness.call(canvas, "hideNotify");
        MicroEmuHarness.call(canvas, "showNotify");
        MicroEmuHarness.await("the main menu", () -> Blocks.screen().equals("20/5"));
        assertTrue(Blocks.get("controller") != null);
    }
}
