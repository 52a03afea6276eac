import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GamePauseTest {

    @Test
    public void theMenuKeyPausesToTheMainMenuWhoseContinueGoesBackToTheSameGame() throws Exception {
        Blocks.toGame(1);
        Object p = Blocks.player();
        Blocks.press('5');
        MicroEmuHarness.await("a score", () -> (Integer) Blocks.of(p, "score") > 0);
        Object held = Blocks.of(p, "currentPiece");
        Blocks.press(-6);
        MicroEmuHarness.await("the main menu", () -> Blocks.screen().equals("20/5"));
        assertEquals(7, Blocks.of(Blocks.of(Blocks.building(), "canvas"), "count"));
        int elapsed = (Integer) Blocks.of(p, "elapsed");
        Thread.sleep(300);
        assertEquals(elapsed, Blocks.of(p, "elapsed"));

        for (int i = 0; i < 5; i++) Blocks.press(-2);
        Blocks.press(-5);   // Continue
        MicroEmuHarness.await("the game again", () -> Blocks.screen().equals("28/5"));
        Object screen = Blocks.building();
        assertNull(Blocks.of(screen, "startTimer"));   // no new start
        MicroEmuHarness.await("playing", () -> (Byte) Blocks.of(screen, "phase") == 3);
        assertTrue(Blocks.player() == p);
        assertTrue((Integer) Blocks.of(p, "elapsed") > elapsed);
        assertTrue(held == Blocks.of(p, "currentPiece") || (Boolean) Blocks.of(held, "locked"));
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
