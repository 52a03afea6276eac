import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class GameScreenTest {

    @Test
    public void keysMoveTurnDropAndHoldThePieceOnceAndTheFieldShowsIt() throws Exception {
        Blocks.toGame(0);
        Object p = Blocks.player();
        Object piece = Blocks.of(p, "currentPiece");
        int column = (Integer) Blocks.of(piece, "column");
        Blocks.press(-3);
        assertEquals(column - 1, Blocks.of(piece, "column"));
        Blocks.press('6');
        assertEquals(column, Blocks.of(piece, "column"));
        Blocks.press(-1);
        assertEquals(1, Blocks.of(piece, "rotation"));

        Blocks.press(-7);   // hold: the next piece comes; a second hold waits for the piece after it
        Object held = Blocks.of(p, "heldPiece");
        assertTrue(held == piece);
        Object second = Blocks.of(p, "currentPiece");
        Blocks.press(-7);
        assertTrue(Blocks.of(p, "heldPiece") == piece && Blocks.of(p, "currentPiece") == second);

        int[] before = bottomRow();
        Blocks.press('5');   // down to the floor, locked
        MicroEmuHarness.await("the lock", () -> (Boolean) Blocks.of(second, "locked"));
        Object[] rows = (Object[]) Blocks.of(Blocks.of(p, "grid"), "rows");
        assertNotEquals(0, Blocks.of(rows[39], "mask"));
        Thread.sleep(400);
        int[] after = bottomRow();
        int changed = 0;
        for (int c = 0; c < 10; c++) changed += before[c] != after[c] ? 1 : 0;
        assertTrue(changed >= 2);

        Blocks.press(-7);   // a new piece may be held: the held one comes back
        assertTrue(Blocks.of(p, "currentPiece") == piece);
    }

    /** The middle of each cell of the field's bottom row on the screen. */
    static int[] bottomRow() throws Exception {
        BufferedImage shot = MicroEmuHarness.screen(Blocks.m);
        int[] cells = new int[10];
        for (int c = 0; c < 10; c++) cells[c] = shot.getRGB(65 + c * 11 + 5, 68 + 19 * 11 + 5);
        return cells;
    }
}
