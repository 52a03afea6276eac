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
}
