import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound controller: one player per sound slot, played from the game thread
 * while sound is on. The on/off state is the owner's persisted
 * {@link GameEngine#soundEnabled}.
 */
public final class MenuController {

    private GameEngine owner;
    private Player[] players;
    private Player current;
    private boolean enabled;
    private volatile int pending = -1;

    public MenuController(GameEngine owner, int slots) {
        this.owner = owner;
        players = new Player[slots];
    }

    /** Plays sound n, if sound is on, on the next frame. */
    public void select(int n) {
        pending = n;
    }

    public void setEnabled(boolean on) {
        owner.soundEnabled = on;
    }

    public void pause() {
        stop();
    }

    /** Called once a frame: keeps the setting saved and starts a requested sound. */
    public void run() {
        if (enabled != owner.soundEnabled) {
            enabled = owner.soundEnabled;
            owner.syncSettings(true);
            if (!enabled)
                stop();
        }
        int n = pending;
        pending = -1;
        if (n < 0 || !enabled)
            return;
        stop();
        try {
            if (players[n] == null) {
                InputStream in = getClass().getResourceAsStream("/snd" + n + ".mid");
                players[n] = Manager.createPlayer(in, "audio/midi");
                players[n].realize();
            }
            current = players[n];
            current.start();
        } catch (Throwable t) {
            players[n] = null;
        }
    }

    public void onExit() {
        stop();
        for (int i = 0; i < players.length; ++i) {
            try {
                if (players[i] != null)
                    players[i].close();
            } catch (Throwable t) {
            }
            players[i] = null;
        }
    }

    /** The MIDlet is hidden, shown or hands over to the platform: silence. */
    public void onInterrupt() {
        pending = -1;
        stop();
    }

    private void stop() {
        try {
            if (current != null)
                current.stop();
        } catch (Throwable t) {
        }
        current = null;
    }
}
