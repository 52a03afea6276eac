import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the falling-blocks game (Game's statics on a match of mode 0), without the screen. */
public class GameRulesTest {
    final Game m = Game.startMatch(new Game(0));
    final Unit u = m.players[0];
    final Game p = u.owner;

    /** The piece of the type enters (the next tick brings it) and the tick's flags are cleared. */
    Piece enter(int type) {
        p.queue[0].type = type;
        p.status = 1;
        tick(1);
        return p.currentPiece;
    }

    void tick(int ms) {
        Game.tick(ms, m);
        u.flags = new boolean[19];
    }

    void fill(int row, int mask) {
        p.grid.rows[row].mask = mask;
        p.grid.top = Math.min(p.grid.top, row);
    }

    @Test
    public void wallsAndFloorStopThePiece() {
        Piece o = enter(1);
        assertEquals(4, o.column);
        fill(39, 3);
        for (int i = 0; i < 12; i++) Game.applyMove(0, p);
        assertEquals(0, o.column + Game.cellColumn(0, o));
        assertEquals(37, p.ghost.row);   // the ghost lands on the cells in the corner
        for (int i = 0; i < 12; i++) Game.applyMove(1, p);
        assertEquals(9, o.column + Game.cellColumn(1, o));
        assertEquals(38, p.ghost.row);
        Game.applyMove(3, p);
        assertEquals(39, o.row + Game.cellRow(3, o));
        tick(600);   // 0.5 s on the floor locks it
        assertEquals(3 << 8 | 3, p.grid.rows[39].mask);
        assertTrue(o.locked);
    }

    @Test
    public void aRotationThatFitsNowhereIsRefused() {
        Piece i = enter(0);
        Game.rotate(p);
        assertEquals(1, i.rotation);
        for (int k = 0; k < 3; k++) Game.rotate(p);
        Game.applyMove(3, p);   // flat on the floor: upright it would go through it
        Game.rotate(p);
        assertEquals(0, i.rotation);
        for (int r = 37; r < 40; r++) fill(r, 0x3FF);
        Piece j = enter(0);
        Game.applyMove(3, p);   // flat on cells: upright it would go into them, and so it would a column aside
        assertEquals(35, j.row);
        Game.rotate(p);
        assertEquals(0, j.rotation);
        assertEquals(4, j.column);
    }

    @Test
    public void oneToFourFullRowsAreClearedAndScored() {
        int[] points = { 0, 100, 300, 500, 800 };
        for (int n = 1; n <= 4; n++) {
            Game g = Game.startMatch(new Game(0));
            Unit v = g.players[0];
            Game q = v.owner;
            for (int r = 40 - n; r < 40; r++) q.grid.rows[r].mask = 0x1FF;   // full but for column 9
            q.grid.top = 40 - n;
            q.queue[0].type = 0;
            q.status = 1;
            Game.tick(1, g);
            Game.rotate(q);   // upright I
            for (int i = 0; i < 5; i++) Game.applyMove(1, q);
            Game.applyMove(2, q);
            int dropped = q.score;
            Game.afterDrop(v);
            Game.tick(1, g);   // the screen has not shown the drop yet
            assertEquals(0, q.clearedLines);
            v.flags = new boolean[19];
            Game.tick(1, g);
            assertEquals(n, q.clearedLines);
            assertTrue(v.flags[3] && v.flags[12] && v.flags[15]);
            for (int r = 36; r < 40; r++) assertEquals(r >= 40 - n, Game.isRowCleared(q.grid.clearedRows, r));
            assertEquals(0x3FF, q.grid.rows[39].mask);   // the rows stay until they have been shown
            Game.tick(300, g);
            assertEquals(n, q.lines);
            assertEquals(dropped + points[n], q.score);
            for (int r = 36; r < 40; r++) assertEquals(r >= 36 + n ? 1 << 9 : 0, q.grid.rows[r].mask);
            assertTrue(v.flags[0] && v.flags[1]);
        }
    }

    @Test
    public void theGameIsOverWhenAPieceCannotEnter() {
        fill(20, 0x3FF);
        fill(19, 0x3FF);
        p.status = 1;
        Game.tick(1, m);
        assertTrue(u.flags[17]);
        assertEquals(6, p.status);
        assertEquals(1, p.outcome);
    }
}
