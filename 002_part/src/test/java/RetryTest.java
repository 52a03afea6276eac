import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import org.junit.Test;

public class RetryTest {

    @Test
    public void retryChecksAgainAndOnceSubscribedTheGameStarts() throws Exception {
        Blocks.toTrialOverMessage();
        // from here the subscription server answers subscribed (only this test sets that)
        Blocks.server.createContext("/paid", (HttpExchange e) -> StandInServer.reply(e, 200, "1"));
        MicroEmuHarness.setAppProperty("Subscription_ServerUrl",
                "http://127.0.0.1:" + Blocks.server.getAddress().getPort() + "/paid");
        MicroEmuHarness.button(Blocks.m, "SOFT2");
        MicroEmuHarness.await("the game", () -> Blocks.current() == Blocks.get("canvas") && Blocks.get("canvas") != null);
        assertTrue((Long) Blocks.get("expiry") > 0);
        MicroEmuHarness.await("the splash", () -> Blocks.screen().equals("1/5"));
    }
}
