import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode 5: stages that start from set fields, each with the pieces it gives. */
public class GameChallengeTest {

    static String text(Object screen, String element) throws Exception {
        return Blocks.text(Blocks.of(screen, element));
    }

    /** At a stage's start: its first piece an O, then FIRE begins it. */
    static void beginWithAnO(Object screen) throws Exception {
        MicroEmuHarness.set(Blocks.m, ((Object[]) Blocks.of(Blocks.player(), "queue"))[0], "type", 1);
        Blocks.press(-5);
        MicroEmuHarness.await("the stage", () -> (Byte) Blocks.of(screen, "phase") == 3);
    }

    static int mask(int row) throws Exception {
        return (Integer) Blocks.of(((Object[]) Blocks.of(Blocks.of(Blocks.player(), "grid"), "rows"))[row], "mask");
    }

    @Test
    public void aClearedStageLeadsToTheNextAndAFailedOneStartsAgain() throws Exception {
        Object screen = Blocks.toGame(5);
        assertEquals("STAGE 1 OF 6", text(screen, "resultElement"));
        assertEquals(0x3CF, mask(39));
        assertEquals("5", text(screen, "levelLabel"));
        beginWithAnO(screen);
        Blocks.press('5');   // the O fills the gap: no grey block is left
        MicroEmuHarness.await("the next stage", () -> (Byte) Blocks.of(screen, "phase") == 7);
        assertEquals(1, Blocks.of(Blocks.game(), "stage"));
        assertEquals("STAGE 2 OF 6", text(screen, "resultElement"));
        assertEquals(0x3C7, mask(38));
        int score = (Integer) Blocks.of(Blocks.player(), "score");

        beginWithAnO(screen);
        MicroEmuHarness.set(Blocks.m, Blocks.player(), "budget", 0);   // its last piece
        Blocks.press(-3, -3, -3, '5');
        MicroEmuHarness.await("the stage failed", () -> (Integer) Blocks.of(Blocks.player(), "status") == 6);
        Blocks.keys("20", -6);   // left before the stage is put back, then continued
        synchronized (Blocks.get("lock")) {
            MicroEmuHarness.call(Blocks.game(), "baseCommand", 45, Blocks.building());
        }
        MicroEmuHarness.await("the stage again", () -> Blocks.screen().equals("28/5") && (Byte) Blocks.of(Blocks.building(), "phase") == 7);
        assertEquals(3, Blocks.of(Blocks.player(), "outcome"));
        assertEquals(1, Blocks.of(Blocks.game(), "stage"));
        assertEquals(0x3C7, mask(38));
        assertEquals(0, mask(37));
        assertEquals(score, Blocks.of(Blocks.player(), "score"));
        assertEquals("0:00", text(Blocks.building(), "milestoneLabel"));
        assertEquals("6", text(Blocks.building(), "levelLabel"));
    }

    @Test
    public void theChallengeIsOverOnceItsLastStageIsCleared() throws Exception {
        Object screen = Blocks.toGame(5);
        MicroEmuHarness.set(Blocks.m, Blocks.game(), "stage", 5);
        beginWithAnO(screen);
        Blocks.press('5');
        MicroEmuHarness.await("the end", () -> (Byte) Blocks.of(screen, "phase") == 6);
        assertEquals(5, Blocks.of(Blocks.player(), "outcome"));
        MicroEmuHarness.await("the mode's page", () -> Blocks.screen().equals("3/5"));
        int[] records = (int[]) Blocks.of(Blocks.game(), "records");
        assertEquals(6, records[9]);
        assertEquals(Blocks.of(Blocks.player(), "score"), records[10]);
    }
}
