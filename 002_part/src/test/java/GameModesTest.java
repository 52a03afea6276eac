import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Modes 0, 1 and 2: score targets, a time limit with its warnings, levels every 10 rows. */
public class GameModesTest {

    static String text(Object screen, String label) throws Exception {
        return Blocks.text(Blocks.of(screen, label));
    }

    /** Rows 36..39 full but for the columns an I enters flat on (3..6); the next piece is an I. */
    static void wellForAnI() throws Exception {
        Object p = Blocks.player();
        synchronized (Blocks.get("lock")) {
            Object[] rows = (Object[]) Blocks.of(Blocks.of(p, "grid"), "rows");
            MicroEmuHarness.set(Blocks.m, rows[39], "mask", 0x387);
            MicroEmuHarness.set(Blocks.m, Blocks.of(p, "grid"), "top", 39);
            MicroEmuHarness.set(Blocks.m, ((Object[]) Blocks.of(p, "queue"))[0], "type", 0);
            MicroEmuHarness.set(Blocks.m, p, "status", 1);
        }
        Thread.sleep(100);
    }

    @Test
    public void mode0RewardsTheScoreTargets500Then1000() throws Exception {
        Object screen = Blocks.toGame(0);
        assertEquals("500", text(screen, "targetLabel"));
        MicroEmuHarness.set(Blocks.m, Blocks.player(), "score", 450);
        wellForAnI();
        Blocks.press('5');
        MicroEmuHarness.await("the next target", () -> text(screen, "targetLabel").equals("1000"));
        Object reward = ((Object[]) Blocks.of(Blocks.of(screen, "rewardBoard"), "children"))[0];
        MicroEmuHarness.await("the reward", () -> (Boolean) Blocks.of(reward, "visible"));
    }

    @Test
    public void mode1EndsWhenItsTwoMinutesAreUpAndWarnsBefore() throws Exception {
        Object screen = Blocks.toGame(1);
        assertEquals("2:00", text(screen, "milestoneLabel"));
        assertEquals(90999, Blocks.of(screen, "nextTimeWarning"));
        MicroEmuHarness.set(Blocks.m, Blocks.player(), "elapsed", 118500);
        MicroEmuHarness.await("the 10 s warning", () -> !(Boolean) Blocks.of(Blocks.of(screen, "milestoneLabel"), "visible"));
        MicroEmuHarness.await("the time up", () -> (Integer) Blocks.of(Blocks.player(), "outcome") == 4);
        MicroEmuHarness.await("the result", () -> (Boolean) Blocks.of(Blocks.of(screen, "resultElement"), "visible"));
        MicroEmuHarness.await("the clock at 0", () -> text(screen, "milestoneLabel").equals("0:00"));
    }

    @Test
    public void mode2GoesUpALevelEvery10Rows() throws Exception {
        Object screen = Blocks.toGame(2);
        assertEquals("1", text(screen, "levelLabel"));
        assertTrue(Blocks.of(screen, "milestoneLabel") != null && Blocks.of(screen, "targetLabel") == null);
        MicroEmuHarness.set(Blocks.m, Blocks.player(), "lines", 9);
        wellForAnI();
        Blocks.press('5');
        MicroEmuHarness.await("level 2", () -> text(screen, "levelLabel").equals("2"));
        assertEquals(20, Blocks.of(screen, "nextLevel"));
        assertEquals(2, Blocks.of(Blocks.player(), "level"));
    }
}
