import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CancelSubscriptionTest {

    @Test
    public void unsubscribeOpensTheCancelPageAndDoesNotStartTheGame() throws Exception {
        Blocks.toTrialOverMessage();
        MicroEmuHarness.button(Blocks.m, "SOFT1");
        MicroEmuHarness.await("the cancel page", () -> !MicroEmuHarness.platformRequests.isEmpty());
        assertEquals("http://127.0.0.1:" + Blocks.server.getAddress().getPort() + "/subscription/cancel",
                MicroEmuHarness.platformRequests.get(0));
        Thread.sleep(300);
        assertNull(MicroEmuHarness.get(Blocks.m, Blocks.m, "gameThread"));
    }
}
