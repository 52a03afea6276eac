import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 3: the duel against the computer on a field of its own, for three minutes. */
public class GameDuelTest {

    static boolean visible(Object screen, int object) throws Exception {
        return (Boolean) Blocks.of(((Object[]) Blocks.of(Blocks.of(screen, "uiBuilder"), "objects"))[object], "visible");
    }

    @Test
    public void theComputerPutsAnIUprightInTheWellOfFourRows() throws Exception {
        Blocks.toGame(3);
        Object cpu = Blocks.player(1);
        synchronized (Blocks.get("lock")) {
            Object[] rows = (Object[]) Blocks.of(Blocks.of(cpu, "grid"), "rows");
            for (int r = 0; r < 40; r++) MicroEmuHarness.set(Blocks.m, rows[r], "mask", r < 36 ? 0 : 0x1FF);
            MicroEmuHarness.set(Blocks.m, Blocks.of(cpu, "grid"), "top", 36);
            MicroEmuHarness.set(Blocks.m, ((Object[]) Blocks.of(cpu, "queue"))[0], "type", 0);
            MicroEmuHarness.set(Blocks.m, cpu, "status", 1);
        }
        MicroEmuHarness.await("the four rows", () -> (Integer) Blocks.of(cpu, "lines") == 4);
    }

    @Test
    public void atTheTimeLimitTheHigherScoreWinsAndTheWinIsKept() throws Exception {
        Object screen = Blocks.toGame(3);
        MicroEmuHarness.await("3 minutes", () -> "3:00".equals(Blocks.text(Blocks.of(screen, "milestoneLabel"))));
        assertEquals(120999, Blocks.of(screen, "nextTimeWarning"));
        assertTrue(visible(screen, 118) && visible(screen, 119));   // both sides lit while they play
        synchronized (Blocks.get("lock")) {
            MicroEmuHarness.set(Blocks.m, Blocks.player(0), "score", 9000);
            MicroEmuHarness.set(Blocks.m, Blocks.player(0), "elapsed", 179500);
        }
        MicroEmuHarness.await("the time-up", () -> "TIME UP".equals(Blocks.text(Blocks.of(screen, "resultElement"))));
        assertEquals(3, Blocks.of(Blocks.player(1), "outcome"));   // lost on points
        assertEquals(2, Blocks.of(Blocks.player(0), "stage"));
        MicroEmuHarness.await("the end", () -> (Byte) Blocks.of(screen, "phase") == 6);
        assertEquals("GAME OVER", Blocks.text(Blocks.of(screen, "resultElement")));
        assertTrue(visible(screen, 118) && !visible(screen, 119));
        Object veil = Blocks.of(screen, "overlay");   // over the computer's field
        assertTrue((Boolean) Blocks.of(veil, "visible") && (Short) Blocks.of(veil, "originX") < 60);
        MicroEmuHarness.await("the mode's page", () -> Blocks.screen().equals("3/5"));
        int[] records = (int[]) Blocks.of(Blocks.game(), "records");
        assertEquals(1, records[3]);
        assertEquals(0, records[4]);
        assertEquals(9000, records[5]);
    }
}
