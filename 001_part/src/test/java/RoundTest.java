import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class RoundTest {

    @Before
    public void install() throws Exception {
        Puzzle.install();
    }

    @Test
    public void aRoundIsPlayedWithTheKeysToASolvedPuzzleAndTheSummaryLeadsToTheNextOne() throws Exception {
        Puzzle.toMainMenu(false);
        Puzzle.fullMode();
        Puzzle.toRound(1);
        assertEquals("Thing", Puzzle.own("category"));
        Puzzle.key(-5);
        MicroEmuHarness.await("the wheel stops", () -> Puzzle.round("phase") == 2);
        Puzzle.type('T');
        assertEquals(2 * Puzzle.round("value"), ((int[]) Puzzle.own("money"))[0]);
        Puzzle.solve();
        assertEquals(0, Puzzle.round("winner"));
        MicroEmuHarness.await("summary", () -> Puzzle.num("screenState") == 6);
        Thread.sleep(600);
        Puzzle.key(-5);
        Puzzle.awaitLevel(4);
        assertEquals("19 puzzles are left in this set.", Puzzle.get("fallbackText"));
        RecordStore rs = RecordStore.openRecordStore("1", false);
        assertEquals(1, Puzzle.call("readInt", rs.getRecord(1), 18));
        rs.closeRecordStore();
        Puzzle.key(-5);
        MicroEmuHarness.await("round 2", () -> Puzzle.num("screenState") == 5);
        assertEquals("Phrase", Puzzle.own("category"));
    }

    @Test
    public void aLetterCalledTwiceOrNotInThePuzzleAndAWrongSolutionPassTheTurn() throws Exception {
        Puzzle.toMainMenu(false);
        Puzzle.fullMode();
        Puzzle.toRound(0);
        Puzzle.call("callLetter", 'T' - 'A');
        assertEquals(0, Puzzle.round("turn"));
        assertEquals(-1, Puzzle.call("callLetter", 'T' - 'A'));
        assertEquals(1, Puzzle.round("turn"));
        MicroEmuHarness.set(Puzzle.m, Puzzle.canvas(), "turn", 0);
        assertEquals(0, Puzzle.call("callLetter", 'Z' - 'A'));
        assertEquals(1, Puzzle.round("turn"));
        MicroEmuHarness.set(Puzzle.m, Puzzle.canvas(), "turn", 0);
        MicroEmuHarness.set(Puzzle.m, Puzzle.canvas(), "phaseTime", 0);
        Puzzle.key(-6);
        assertEquals(3, Puzzle.round("phase"));
        boolean[] before = ((boolean[]) Puzzle.own("shown")).clone();
        assertTrue((Boolean) Puzzle.call("solveLetter", 0));
        assertFalse((Boolean) Puzzle.call("solveLetter", 'Z' - 'A'));
        assertEquals(1, Puzzle.round("turn"));
        assertTrue(java.util.Arrays.equals(before, (boolean[]) Puzzle.own("shown")));
    }
}
