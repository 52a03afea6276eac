import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Modes 0, 1 and 2: score targets, a time limit with its warnings, levels every 10 rows. */
public class GameModesTest {

    static String text(Object screen, String label) throws Exception {
        return text(Blocks.get(screen, label));
    }

    static String text(Object element) throws Exception {
        Object bytes = Blocks.get(Blocks.get(element, "label"), "bytes");
        return new String((byte[]) bytes, "ISO-8859-1").replace("\0", "");
    }

    /** Rows 36..39 full but for the columns an I enters flat on (3..6); the next piece is an I. */
    static void wellForAnI() throws Exception {
        Object p = Blocks.player();
        synchronized (Blocks.get("lock")) {
            Object[] rows = (Object[]) Blocks.get(Blocks.get(p, "grid"), "rows");
            MicroEmuHarness.set(Blocks.m, rows[39], "mask", 0x387);
            MicroEmuHarness.set(Blocks.m, Blocks.get(p, "grid"), "top", 39);
            MicroEmuHarness.set(Blocks.m, ((Object[]) Blocks.get(p, "queue"))[0], "type", 0);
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
        Blocks.key('5');
        MicroEmuHarness.await("the next target", () -> text(screen, "targetLabel").equals("1000"));
        Object reward = ((Object[]) Blocks.get(Blocks.get(screen, "rewardBoard"), "children"))[0];
        MicroEmuHarness.await("the reward", () -> (Boolean) Blocks.get(reward, "visible"));
    }

    @Test
    public void mode1EndsWhenItsTwoMinutesAreUpAndWarnsBefore() throws Exception {
        Object screen = Blocks.toGame(1);
        assertEquals("2:00", text(screen, "milestoneLabel"));
        assertEquals(90999, Blocks.get(screen, "nextTimeWarning"));
        MicroEmuHarness.set(Blocks.m, Blocks.player(), "elapsed", 118500);
        MicroEmuHarness.await("the 10 s warning", () -> !(Boolean) Blocks.get(Blocks.get(screen, "milestoneLabel"), "visible"));
        MicroEmuHarness.await("the time up", () -> (Integer) Blocks.get(Blocks.player(), "outcome") == 4);
        MicroEmuHarness.await("the result", () -> (Boolean) Blocks.get(Blocks.get(screen, "resultElement"), "visible"));
        MicroEmuHarness.await("the clock at 0", () -> text(screen, "milestoneLabel").equals("0:00"));
    }

    @Test
    public void mode2GoesUpALevelEvery10Rows() throws Exception {
        Object screen = Blocks.toGame(2);
        assertEquals("1", text(screen, "levelLabel"));
        assertTrue(Blocks.get(screen, "milestoneLabel") != null && Blocks.get(screen, "targetLabel") == null);
        MicroEmuHarness.set(Blocks.m, Blocks.player(), "lines", 9);
        wellForAnI();
        Blocks.key('5');
        MicroEmuHarness.await("level 2", () -> text(screen, "levelLabel").equals("2"));
        assertEquals(20, Blocks.get(screen, "nextLevel"));
        assertEquals(2, Blocks.get(Blocks.player(), "level"));
    }
}
