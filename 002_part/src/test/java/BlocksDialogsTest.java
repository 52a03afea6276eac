import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlocksDialogsTest {

    // a multi-line text is as high as its lines
    static void sized(Object element) throws Exception {
        assertEquals((short) ((Short) Blocks.of(element, "lineCount") * 19), Blocks.of(element, "height"));
    }

    @Test
    public void helpIsAMessageBoxAndExitAsksThenQuits() throws Exception {
        Blocks.toMenu();
        Blocks.keys("6", -2, -2, -5);
        sized(Blocks.object(20));
        assertTrue((Short) Blocks.of(Blocks.object(20), "lineCount") > 1);
        assertEquals("First score goal: 500", Blocks.text(Blocks.object(2)));
        assertEquals("Lines to a new level: 10", Blocks.text(Blocks.object(3)));
        Blocks.keys("20", -5);

        Blocks.keys("4", -1, -5);
        assertEquals("Exit", Blocks.text(Blocks.object(5)));
        sized(Blocks.object(10));
        // a title too wide for its label is cut to fit and ends with "."
        Object dialog = Blocks.building();
        synchronized (Blocks.get("lock")) {
            MicroEmuHarness.set(Blocks.m, dialog, "titleText", Blocks.m.getClass().getClassLoader().loadClass("Game")
                    .getMethod("toText", String.class).invoke(null, "A name much too long to stand in the title"));
            MicroEmuHarness.call(dialog, "layoutChildren");
        }
        String cut = Blocks.text(Blocks.object(5));
        assertTrue(cut, cut.startsWith("A name") && cut.endsWith("."));
        assertTrue(((short[]) Blocks.of(Blocks.object(5), "lineWidths"))[0] <= 192);

        // no (right soft key): back to the menu; yes (FIRE): the MIDlet ends
        Blocks.keys("20", -7);
        Blocks.keys("4", -1, -5);
        Blocks.press(-5);
        MicroEmuHarness.await("the end", () -> (Boolean) Blocks.of(Blocks.m, "destroyed"));
    }
}
