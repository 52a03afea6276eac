import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BlocksModesTest {

    @Test
    public void aModesPageShowsItsOwnRecordsAndGetReadyCountsDownToTheGame() throws Exception {
        Blocks.toMenu();
        ((int[]) Blocks.of(Blocks.game(), "records"))[3] = 7;
        Blocks.keys("21", -5);
        Blocks.keys("3", -2, -2, -2, -5);
        assertEquals("Two players", Blocks.text(Blocks.object(5)));
        // the duel's three lines show, the first with record 3, the second with none yet; the other modes' do not
        Object[] cells = (Object[]) Blocks.of(Blocks.building(), "cells");
        for (int i = 0; i < 13; i++) assertEquals("cell " + i, i < 3, Blocks.of(cells[i], "visible"));
        assertEquals("7", Blocks.text(value(cells[0])));
        assertEquals("-", Blocks.text(value(cells[1])));

        // Play (right soft key): get ready for the duel; its bar empties in 2 s, at 4.5 s it gives command 32
        Blocks.keys("5", -7);
        assertEquals("Duel", Blocks.text(Blocks.object(11)));
        // the bar right below the name (y 140, 22 high)
        assertEquals((short) 162, Blocks.of(Blocks.object(10), "originY"));
        Thread.sleep(2500);
        assertEquals((short) 0, Blocks.of(Blocks.object(12), "width"));
        MicroEmuHarness.await("4.5 s", () -> (Integer) Blocks.of(Blocks.building(), "level") <= 0);
    }

    // in the line's row of values (child 1), the text of the first value
    static Object value(Object cell) throws Exception {
        Object row = ((Object[]) Blocks.of(cell, "children"))[1];
        return ((Object[]) Blocks.of(((Object[]) Blocks.of(row, "children"))[0], "children"))[0];
    }
}
