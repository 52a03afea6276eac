import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BlocksMenuTest {

    @Test
    public void keysMoveTheFocusAroundTheMenuAndFireTheSoftKeyAndThePointerOpenTheScreensItsEntriesName() throws Exception {
        Blocks.toMenu();
        Object list = Blocks.of(Blocks.building(), "canvas");
        // no game to go back to: "Continue" is left out, "Exit" takes its place
        assertEquals(6, Blocks.of(list, "count"));
        Blocks.press(-2);
        assertEquals(1, Blocks.of(list, "focusIndex"));
        Blocks.press(-1, -1);
        assertEquals(5, Blocks.of(list, "focusIndex"));
        assertEquals((byte) 46, Blocks.of(Blocks.object(6), "mode"));
        Blocks.keys("21", -1, -5);
        Blocks.keys("20", -6);
        // a touch on "About", the fourth entry (24 px each from y 100)
        MicroEmuHarness.display(Blocks.m).pointerPressed(100, 184);
        Blocks.keys("18");
        assertEquals("Version 1.0.47", Blocks.text(Blocks.object(2)));
        Blocks.keys("20", -5);
    }
}
