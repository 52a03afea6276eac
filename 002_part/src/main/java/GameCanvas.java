import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's screen: posts keys and pointer presses to the MIDlet's queue, paints the dirty area of the back buffer
public final class GameCanvas extends Canvas
{
    public int lastTime;
    public MidpGraphics screen;

    public GameCanvas()
    {
        setFullScreenMode(true);
        this.screen = (MidpGraphics) Game.screen;
    }

    protected void keyPressed(int keyCode)
    {
        Game.postEvent(keyCode, 1, Game.midlet);
    }

    protected void keyReleased(int keyCode)
    {
        Game.postEvent(keyCode, 0, Game.midlet);
    }

    protected void pointerPressed(int x, int y)
    {
        Game.postEvent(x << 16 | y & 0xFFFF, 8, Game.midlet);
    }

    // hidden, the MIDlet pauses (event 2); shown again, the game thread starts it again (event 4)
    protected void hideNotify()
    {
        Game.midlet.hidden = true;
        Game.midlet.pauseApp();
    }

    protected void showNotify()
    {
        Game.midlet.needsRestart = true;
    }

    protected void paint(Graphics g)
    {
        MidpGraphics screen = this.screen;
        synchronized (Game.lock)
        {
            if (screen.dirtyCount > 0)
            {
                int[] r = screen.rects;
                screen.offsetX = 0;
                screen.offsetY = 0;
                Engine.setClip((short) r[0], (short) r[1], (short) r[2], (short) r[3], screen);
                screen.graphics.setClip(r[0], r[1], r[2], r[3]);
                screen.graphics.setColor(0);
                screen.graphics.fillRect(r[0], r[1], r[2], r[3]);
                Game.engine.scene.layout(screen);
                screen.dirtyCount = 0;
            }
        }
        g.drawImage(screen.frame.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
