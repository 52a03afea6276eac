import com.sun.net.httpserver.HttpServer;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the falling-blocks MIDlet on the 240x320 device against the stand-in server, and reads its state. */
final class Blocks {
    static HttpServer server;
    static MIDlet m;

    /** The app properties of the suite's JAD, with the stand-in's port and the given trial length. */
    static MIDlet launch(String trialMs) throws Exception {
        properties(trialMs);
        return m = MicroEmuHarness.launch("Tetris");
    }

    static void properties(String trialMs) throws Exception {
        server = StandInServer.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        MicroEmuHarness.boot("--device", "d240x320/device.xml");
        MicroEmuHarness.setAppProperty("Subscription_ServerUrl", url + "/subscription");
        MicroEmuHarness.setAppProperty("Subscription_SellableEntityId", "blocks-1");
        MicroEmuHarness.setAppProperty("CarrierDeviceId", "device-1");
        MicroEmuHarness.setAppProperty("Settings-1", "The subscription server cannot be reached.");
        MicroEmuHarness.setAppProperty("Settings-2", url + "/subscription/cancel");
        MicroEmuHarness.setAppProperty("Settings-4", "Your free trial has ended.");
        MicroEmuHarness.setAppProperty("Settings-5", "2592000000");
        MicroEmuHarness.setAppProperty("Settings-7", trialMs);
    }

    /** Past the trial: the check's answer is on the screen. */
    static MIDlet toTrialOverMessage() throws Exception {
        launch("0");
        MicroEmuHarness.await("the message", () -> "Your free trial has ended.".equals(get("message")));
        return m;
    }

    static Object get(String name) throws Exception {
        return MicroEmuHarness.get(m, "Game", name);
    }

    static Object current() {
        return Display.getDisplay(m).getCurrent();
    }

    /** The screen the app shows (a Building) and the state it is in, as "canvas id/state". */
    static String screen() throws Exception {
        Object session = get("runtime");
        Object b = session == null ? null : MicroEmuHarness.get(m, MicroEmuHarness.get(m, session, "app"), "activeBuilding");
        return b == null ? "none" : MicroEmuHarness.get(m, b, "ownerId") + "/" + MicroEmuHarness.get(m, b, "state");
    }

    /** Opens the game of the mode as the get-ready screen does (its command 70) and waits until it plays; the screen. */
    static Object toGame(int mode) throws Exception {
        launch("604800000");
        MicroEmuHarness.await("the splash", () -> screen().equals("1/5"));
        return newGame(mode);
    }

    /** A new game of the mode, from the screen shown now. */
    static Object newGame(int mode) throws Exception {
        synchronized (get("lock")) {
            MicroEmuHarness.set(m, get(app(), "game"), "scenario", mode);
            MicroEmuHarness.call(get(app(), "game"), "baseCommand", 70, get(app(), "activeBuilding"));
        }
        MicroEmuHarness.await("the game", () -> screen().equals("28/5") && (Byte) get(get(app(), "activeBuilding"), "phase") == 3);
        return get(app(), "activeBuilding");
    }

    static Object app() throws Exception {
        return get(get("runtime"), "app");
    }

    static Object get(Object o, String name) throws Exception {
        return MicroEmuHarness.get(m, o, name);
    }

    /** The player of the match (its Game). */
    static Object player() throws Exception {
        return get(((Object[]) get(get(app(), "game"), "players"))[0], "owner");
    }

    /** A key, then time for the game to take it. */
    static void key(int code) throws Exception {
        MicroEmuHarness.key(m, code);
        Thread.sleep(60);
    }
}
