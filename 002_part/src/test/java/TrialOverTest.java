import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialOverTest {

    @Test
    public void notSubscribedAfterTheTrialTheMessageShowsAndTheGameDoesNotStart() throws Exception {
        Blocks.toTrialOverMessage();
        assertTrue(Blocks.current() == Blocks.get("subscriptionCanvas"));
        Thread.sleep(500);
        assertNull(MicroEmuHarness.get(Blocks.m, Blocks.m, "gameThread"));
        assertNull(Blocks.get("canvas"));
    }

    @Test
    public void anUnreachableServerIsAskedFiveTimesMoreThenItsMessageShowsAndTheGameDoesNotStart() throws Exception {
        Blocks.properties("604800000");
        Blocks.server.stop(0);
        MicroEmuHarness.setAppProperty("Subscription_ServerUrl", "http://127.0.0.1:" + Blocks.server.getAddress().getPort() + "/subscription");
        Blocks.m = MicroEmuHarness.launch("Tetris");
        MicroEmuHarness.await("the message", () -> "The subscription server cannot be reached.".equals(Blocks.get("message")));
        assertEquals(0, Blocks.get("retries"));
        assertNull(MicroEmuHarness.get(Blocks.m, Blocks.m, "gameThread"));
    }
}
