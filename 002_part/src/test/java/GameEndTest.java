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
        MicroEmuHarness.await("the mode's page", () -> Blocks.screen().equals("3/5"));
        assertTrue(System.currentTimeMillis() - shown > 2500);
        assertNull(Blocks.get("controller"));   // no game to go back to
        assertEquals(1234, ((int[]) Blocks.get(Blocks.get(Blocks.app(), "game"), "records"))[0]);
        Object[] cells = (Object[]) Blocks.get(Blocks.get(Blocks.app(), "activeBuilding"), "cells");
        Object value = Blocks.get(((Object[]) Blocks.get(((Object[]) Blocks.get(cells[10], "children"))[1], "children"))[0], "children");
        assertEquals("1234", GameModesTest.text(((Object[]) value)[0]));

        Blocks.launch("604800000");   // the next start reads it back
        MicroEmuHarness.await("the splash", () -> Blocks.screen().equals("1/5"));
        assertEquals(1234, ((int[]) Blocks.get(Blocks.get(Blocks.app(), "game"), "records"))[0]);
    }
}
