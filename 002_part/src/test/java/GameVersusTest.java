import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 4: the player and the computer take turns, a piece each, on one field. */
public class GameVersusTest {

    @Test
    public void theTurnPassesOnceThePieceIsDownAndTwoRowsPushARowOver() {
        Game m = new Game(0);
        m.chosenMode = 4;
        Game.startMatch(m);
        Unit you = m.players[0];
        Unit cpu = m.players[1];
        Game p = you.owner;
        assertTrue(p.grid == cpu.owner.grid);
        assertEquals(5, cpu.owner.status);   // the computer waits
        p.grid.rows[38].mask = p.grid.rows[39].mask = 0x1FF;
        p.grid.top = 38;
        p.queue[0].type = 0;
        Game.tick(1, m);
        Game.rotate(p);   // an upright I into the column left open
        for (int i = 0; i < 5; i++) Game.applyMove(1, p);
        Game.applyMove(2, p);
        Game.afterDrop(you);
        you.flags = new boolean[19];
        Game.tick(1, m);
        int hole = p.grid.pendingRow;
        assertTrue(hole >= 0 && p.clearedLines == 2);
        Game.tick(300, m);
        assertEquals(-1, p.grid.pendingRow);
        assertEquals(0x3FF & ~(1 << hole), p.grid.rows[39].mask);
        assertEquals(7, p.grid.rows[39].cells[hole == 0 ? 1 : 0]);
        assertEquals(1 << 9, p.grid.rows[38].mask);
        assertEquals(1, m.stage);   // the computer's turn: its piece is the opponent's piece
        assertEquals(5, p.status);
        assertTrue(cpu.owner.opponentPiece == cpu.owner.currentPiece && cpu.flags[1] && cpu.flags[2]);
        cpu.owner.status = 1;   // its piece is down
        Game.tick(1, m);
        assertEquals(0, m.stage);
        assertEquals(2, p.status);
        assertEquals(5, cpu.owner.status);
    }

    @Test
    public void theComputerPlaysItsTurnAndASideWhosePieceCannotEnterLoses() throws Exception {
        Object screen = Blocks.toGame(4);
        Blocks.press('5');
        MicroEmuHarness.await("the computer's turn", () -> (Integer) Blocks.of(Blocks.game(), "stage") == 1);
        Object board = Blocks.of(screen, "opponentBoard");
        MicroEmuHarness.await("its piece", () -> (Boolean) Blocks.of(board, "visible"));
        MicroEmuHarness.await("the player's turn", () -> (Integer) Blocks.of(Blocks.game(), "stage") == 0
                && (Integer) Blocks.of(Blocks.player(0), "status") == 2);
        synchronized (Blocks.get("lock")) {
            Object[] rows = (Object[]) Blocks.of(Blocks.of(Blocks.player(0), "grid"), "rows");
            for (int r = 19; r < 40; r++) MicroEmuHarness.set(Blocks.m, rows[r], "mask", 0x1FF);
        }
        MicroEmuHarness.await("the end", () -> (Byte) Blocks.of(screen, "phase") == 6);
        assertEquals(1, Blocks.of(Blocks.player(0), "outcome"));
        assertEquals(2, Blocks.of(Blocks.player(1), "stage"));
        MicroEmuHarness.await("the mode's page", () -> Blocks.screen().equals("3/5"));
        int[] records = (int[]) Blocks.of(Blocks.game(), "records");
        assertEquals(0, records[6]);
        assertEquals(1, records[7]);
    }
}
