import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class BlocksHiddenTest {

    static int left() throws Exception {
        return (Integer) Blocks.of(Blocks.building(), "level");
    }

    @Test
    public void hiddenTheGamePausesAndItsTimeStandsShownItGoesOn() throws Exception {
        Blocks.toMenu();
        synchronized (Blocks.get("lock")) {
            MicroEmuHarness.call(Blocks.building(), "handleCommand", 50);
        }
        Blocks.keys("3");
        Blocks.keys("5", -7);

        Display.getDisplay(Blocks.m).setCurrent(new Form("A call"));
        MicroEmuHarness.await("the pause", () -> (Boolean) Blocks.of(Blocks.m, "paused"));
        int before = left();
        Thread.sleep(1000);
        assertEquals(before, left());
        assertTrue((Boolean) Blocks.of(Blocks.get("rootScene"), "suspended"));

        Display.getDisplay(Blocks.m).setCurrent((javax.microedition.lcdui.Displayable) Blocks.get("canvas"));
        MicroEmuHarness.await("the game again", () -> !(Boolean) Blocks.of(Blocks.m, "paused"));
        assertTrue(before - left() < 300);
        MicroEmuHarness.await("its time going on", () -> left() < before - 300);
    }
}
