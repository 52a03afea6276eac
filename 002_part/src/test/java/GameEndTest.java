import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameEndTest {

    @Test
    public void aToppedOutGameShowsItsResultThenTheMenuAndItsScoreIsKeptAsTheRecord() throws Exception {
        Object screen = Blocks.toGame(0);
        Object p = Blocks.player();
        synchronized (Blocks.get("lock")) {
            Object[] rows = (Object[]) Blocks.get(Blocks.get(p, "grid"), "rows");
            for (int r = 19; r < 40; r++) MicroEmuHarness.set(Blocks.m, rows[r], "mask", r < 21 ? 0x3EF : 0x1FF);
            MicroEmuHarness.set(Blocks.m, p, "score", 1234);
            MicroEmuHarness.set(Blocks.m, p, "status", 1);   // the next piece cannot enter
        }
        MicroEmuHarness.await("the end", () -> (Integer) Blocks.get(p, "outcome") == 1);
        MicroEmuHarness.await("the result", () -> (Boolean) Blocks.get(Blocks.get(screen, "resultElement"), "visible"));
        assertTrue((Boolean) Blocks.get(Blocks.get(screen, "overlay"), "visible"));
        assertEquals((byte) 6, Blocks.get(screen, "phase"));
        long shown = System.currentTimeMillis();
        MicroEmuHarness.await("the main menu", () -> Blocks.screen().equals("20/5"));
        assertTrue(System.currentTimeMillis() - shown > 2500);
        assertEquals(6, Blocks.get(Blocks.get(Blocks.get(Blocks.app(), "activeBuilding"), "canvas"), "count"));   // no Continue
        assertEquals(1234, ((int[]) Blocks.get(Blocks.get(Blocks.app(), "game"), "records"))[0]);

        Blocks.launch("604800000");   // the next start reads it back
        MicroEmuHarness.await("the splash", () -> Blocks.screen().equals("1/5"));
        assertEquals(1234, ((int[]) Blocks.get(Blocks.get(Blocks.app(), "game"), "records"))[0]);
    }
}
