import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class StartInTrialTest {

    @Test
    public void notSubscribedInTheTrialTheGameStartsThroughTheSplashToTheMainMenu() throws Exception {
        Blocks.launch("604800000");
        MicroEmuHarness.await("the splash", () -> Blocks.screen().equals("1/5"));
        assertEquals(true, Blocks.get("subscriptionChecked"));
        assertTrue(Blocks.current() == Blocks.get("canvas"));

        // a key skips the splash only once 7.2 s of it have passed
        Object splash = MicroEmuHarness.get(Blocks.m, MicroEmuHarness.get(Blocks.m, Blocks.get("runtime"), "app"), "activeBuilding");
        Object timeline = MicroEmuHarness.get(Blocks.m, splash, "workTimer");
        MicroEmuHarness.key(Blocks.m, -5);
        Thread.sleep(100);
        assertEquals("1/5", Blocks.screen());
        MicroEmuHarness.await("7.2 s of splash", () -> (Integer) MicroEmuHarness.get(Blocks.m, timeline, "position") >= 7200);
        MicroEmuHarness.key(Blocks.m, -5);
        MicroEmuHarness.await("the main menu", () -> Blocks.screen().equals("20/5"));
        Thread.sleep(100);

        // the first entry shows the focus mark, the second does not
        BufferedImage shot = MicroEmuHarness.screen(Blocks.m);
        assertEquals(0xffc020 & 0xe0e0e0, shot.getRGB(65, 111) & 0xe0e0e0);
        assertEquals(shot.getRGB(65, 120), shot.getRGB(65, 135));
    }
}
