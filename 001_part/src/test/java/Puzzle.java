import com.sun.net.httpserver.HttpServer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;

/** Starts the word-puzzle MIDlet on the 240x320 device against the stand-in server, and reads its state. */
final class Puzzle {
    static HttpServer server;
    static MIDlet m;

    static MIDlet launch() throws Exception {
        boot();
        quit();
        return m = MicroEmuHarness.launch("WheelOfFortuneMIDlet");
    }

    static void boot() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
            MicroEmuHarness.boot("--device", "d240x320/device.xml");
            MicroEmuHarness.setAppProperty("sony.motricity.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/licence");
            MicroEmuHarness.setAppProperty("Purchase-Game-WAP-URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/purchase?x=1");
            MicroEmuHarness.setAppProperty("CarrierDeviceId", "device-1");
            // the game server's fixed host reaches the stand-in as an HTTP proxy
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        }
    }

    static void quit() throws Exception {
        if (m != null && MIDletBridge.getMIDletContext(m) != null)
            MicroEmuHarness.destroy(m);
        m = null;
    }

    /** A new install: no record stores. */
    static void install() throws Exception {
        boot();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
            RecordStore.deleteRecordStore(stores[i]);
    }

    /** Starts it and answers the sound prompt (fire = yes, clear key = no), up to the main menu. */
    static MIDlet toMainMenu(boolean sound) throws Exception {
        launch();
        awaitLevel(37);
        key(sound ? -5 : -8);
        awaitLevel(0);
        return m;
    }

    /** Behind the licence check: full mode, as after a valid licence. */
    static void fullMode() throws Exception {
        set("hasSaveFile", false);
        MicroEmuHarness.call(canvas(), "updateSaveFlags");
    }

    /** From the main menu of a new install: the new contestant, then a game of the play menu's row (0 three
     *  contestants at easy, 1 solo) up to the first turn of its round. */
    static void toRound(int row) throws Exception {
        key(-5);
        awaitLevel(25);
        key(-6);
        awaitLevel(1);
        if (row == 1)
            key(-2);
        key(-5);
        if (row == 0) {
            awaitLevel(2);
            key(-5);
        }
        if (!(Boolean) get("hasSaveFile")) {
            awaitLevel(19);
            key(-5);
        }
        MicroEmuHarness.await("intro", () -> num("screenState") == 4);
        MicroEmuHarness.await("round", () -> num("screenState") == 5);
    }

    static Object call(String method, Object... args) throws Exception {
        return MicroEmuHarness.call(canvas(), method, args);
    }

    static int round(String name) throws Exception {
        return ((Number) own(name)).intValue();
    }

    /** Picks a letter with the number keys as on a keypad and presses fire. */
    static void type(char c) throws Exception {
        int key = c < 'P' ? '2' + (c - 'A') / 3 : c < 'T' ? '7' : c < 'W' ? '8' : '9';
        do
            key(key);
        while (round("letter") != c - 'A');
        key(-5);
    }

    /** Solves the puzzle with the left soft key and the letters of its hidden places. */
    static void solve() throws Exception {
        key(-6);
        char[] phrase = (char[]) own("phrase");
        for (int i = 0; i < phrase.length; i++)
            if (!((boolean[]) own("shown"))[i])
                type(phrase[i]);
    }

    static Object canvas() throws Exception {
        return MicroEmuHarness.get(m, m, "canvas");
    }

    static Object get(String name) throws Exception {
        return MicroEmuHarness.get(m, "LockScreen", name);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        MicroEmuHarness.set(m, "LockScreen", name, value);
    }

    /** A field of the canvas itself (saveData, soundEnabled, ...). */
    static Object own(String name) throws Exception {
        return MicroEmuHarness.get(m, canvas(), name);
    }

    static void awaitLevel(final int level) throws Exception {
        MicroEmuHarness.await("level " + level, () -> num("screenState") == 3 && num("currentLevel") == level);
    }

    /** A key press and release, then two frames for the game thread to take it. */
    static void key(int code) throws Exception {
        MicroEmuHarness.key(m, code);
        Thread.sleep(80);
    }
}
