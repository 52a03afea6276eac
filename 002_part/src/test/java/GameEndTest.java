import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameEndTest {

    @Test
    public void aToppedOutGameShowsItsResultThenTheModesPageWithItsScoreKeptAsTheRecord() throws Exception {
        Object screen = Blocks.toGame(0);
        Object p = Blocks.player();
        synchronized (Blocks.get("lock")) {
            Object[] rows = (Object[]) Blocks.of(Blocks.of(p, "grid"), "rows");
            for (int r = 19; r < 40; r++) MicroEmuHarness.set(Blocks.m, rows[r], "mask", r < 21 ? 0x3EF : 0x1FF);
            MicroEmuHarness.set(Blocks.m, p, "score", 1234);
            MicroEmuHarness.set(Blocks.m, p, "status", 1);   // the next piece cannot enter
        }
        MicroEmuHarness.await("the end", () -> (Integer) Blocks.of(p, "outcome") == 1);
        MicroEmuHarness.await("the result", () -> (Boolean) Blocks.of(Blocks.of(screen, "resultElement"), "visible"));
        assertTrue((Boolean) Blocks.of(Blocks.of(screen, "overlay"), "visible"));
        assertEquals((byte) 6, Blocks.of(screen, "phase"));
        long shown = System.currentTimeMillis();
        MicroEmuHarness.await("the mode's page", () -> Blocks.screen().equals("3/5"));
        assertTrue(System.currentTimeMillis() - shown > 2500);
        assertNull(Blocks.get("controller"));   // no game to go back to
        assertEquals(1234, ((int[]) Blocks.of(Blocks.game(), "records"))[0]);
        Object[] cells = (Object[]) Blocks.of(Blocks.building(), "cells");
        Object value = Blocks.of(((Object[]) Blocks.of(((Object[]) Blocks.of(cells[10], "children"))[1], "children"))[0], "children");
        assertEquals("1234", Blocks.text(((Object[]) value)[0]));

        Blocks.launch("604800000");   // the next start reads it back
        MicroEmuHarness.await("the splash", () -> Blocks.screen().equals("1/5"));
        assertEquals(1234, ((int[]) Blocks.of(Blocks.game(), "records"))[0]);
    }
}
