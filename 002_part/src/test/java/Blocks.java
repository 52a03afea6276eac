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
        MicroEmuHarness.setAppProperty("Settings-3", "0");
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

    /** Past the splash (its timeline set to where a key skips it) to the main menu. */
    static MIDlet toMenu() throws Exception {
        launch("604800000");
        MicroEmuHarness.await("the splash", () -> screen().equals("1/5"));
        MicroEmuHarness.set(m, of(building(), "workTimer"), "position", 7200);
        keys("20", -5);
        return m;
    }

    /** Keys pressed and let go, each with time for the game thread to handle it. */
    static void press(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            MicroEmuHarness.key(m, k);
            Thread.sleep(150);
        }
    }

    /** Keys, then the screen (canvas id) they lead to. */
    static void keys(String canvasId, int... keyCodes) throws Exception {
        press(keyCodes);
        MicroEmuHarness.await("screen " + canvasId, () -> screen().equals(canvasId + "/5"));
    }

    static Object of(Object o, String name) throws Exception {
        return MicroEmuHarness.get(m, o, name);
    }

    static Object app() throws Exception {
        return of(get("runtime"), "app");
    }

    static Object game() throws Exception {
        return of(app(), "game");
    }

    static Object building() throws Exception {
        return of(app(), "activeBuilding");
    }

    /** Object i of the active screen's canvas. */
    static Object object(int i) throws Exception {
        return ((Object[]) of(of(building(), "uiBuilder"), "objects"))[i];
    }

    /** The text an Element shows. */
    static String text(Object element) throws Exception {
        ClassLoader l = m.getClass().getClassLoader();
        return (String) l.loadClass("Game").getMethod("asString", l.loadClass("ByteBuffer")).invoke(null, of(element, "label"));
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

    /** A new game of the mode, from the screen shown now, once it plays (mode 5: waits at its first stage's start). */
    static Object newGame(int mode) throws Exception {
        synchronized (get("lock")) {
            MicroEmuHarness.set(m, game(), "chosenMode", mode);
            MicroEmuHarness.call(game(), "baseCommand", 70, building());
        }
        MicroEmuHarness.await("the game", () -> screen().equals("28/5") && (Byte) of(building(), "phase") == (mode == 5 ? 7 : 3));
        return building();
    }

    /** Player k of the match (its Game). */
    static Object player(int k) throws Exception {
        return of(((Object[]) of(game(), "players"))[k], "owner");
    }

    /** The player of the match (its Game). */
    static Object player() throws Exception {
        return player(0);
    }
}
