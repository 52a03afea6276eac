import java.util.Vector;

// The running engine: its MIDlet, the root scene and the canvases waiting to be loaded
public final class Engine
{
    public Tetris midlet;
    public Scene scene;
    public Vector loadQueue = new Vector();

    public static boolean isWithin(Actor actor, Actor container)
    {
        while (actor != null && actor != container)
        {
            actor = actor.parent;
        }
        return actor != null;
    }

    // step the focus by delta over the children that can take it
    public static void moveFocus(int delta, boolean byUser, Widget widget)
    {
        int index = widget.focusIndex;
        for (int i = 0; i < widget.count; ++i)
        {
            index += delta;
            if (index < 0 || index >= widget.count)
            {
                if (!widget.wrap)
                {
                    return;
                }
                index = index < 0 ? widget.count - 1 : 0;
            }
            Actor child = widget.children[index];
            if (child.visible && (!(child instanceof Widget) || ((Widget) child).focusable))
            {
                Game.setFocus(index, byUser, widget);
                return;
            }
        }
    }

    public static void paintChildren(Graphics2 graphics2, Widget widget)
    {
        for (Actor child = widget.firstChild; child != null; child = child.nextSibling)
        {
            if (child.visible)
            {
                child.layout(graphics2);
            }
        }
    }

    // the clip in the coordinates of the widget being painted
    public static short clipX(Graphics2 graphics2)
    {
        return (short) (graphics2.clipX - graphics2.offsetX);
    }

    public static short clipY(Graphics2 graphics2)
    {
        return (short) (graphics2.clipY - graphics2.offsetY);
    }

    public static void setClip(short x, short y, short w, short h, Graphics2 graphics2)
    {
        graphics2.clipX = (short) (x + graphics2.offsetX);
        graphics2.clipY = (short) (y + graphics2.offsetY);
        graphics2.clipWidth = w;
        graphics2.clipHeight = h;
    }

    // ---- the particles of the effects layer (Stage) and the text reveal (Projectile) ----

    // how far gravity (scale: 16.16 px/s/s) has pulled a particle after t ms, in 16.16 px
    public static int progress(int t, Stage s)
    {
        return (int) ((long) s.scale * t * t / 2000000);
    }

    // the particle's place t ms after its launch; d is the pull of gravity
    public static void moveSprite(int d, int t, Particle p)
    {
        Game.setPosition((short) (p.x0 + (int) ((long) p.vx * t / 1000 >> 16)),
                (short) (p.y0 + (int) (((long) p.vy * t / 1000 + d) >> 16)), p);
    }

    // the debris of cleared rows is over
    public static void finishDebris(Stage s)
    {
        for (int i = 0; i < s.debrisCount; ++i)
        {
            Game.setVisible(false, s.debris[i]);
        }
        s.debrisCount = 0;
    }

    // the dust of a landing is over
    public static void finishDust(Stage s)
    {
        for (int i = 0; i < s.dustCount; ++i)
        {
            Game.setVisible(false, s.dust[i]);
        }
        s.dustCount = 0;
    }

    // a counter of steps, from position
    public static ScrollGroup createTimer(short position, short unused)
    {
        ScrollGroup t = new ScrollGroup();
        t.position = position;
        t.locked = true;
        return t;
    }

    // the clock ticks the target from now on; t counts its steps
    public static void attachTimer(ScrollGroup t, EventTarget e)
    {
        e.clock = t;
        Game.activate(e);
    }

    // one more character of the text shows; the ones after it are scrambled
    public static void step(int delta, Projectile p)
    {
        int shown = ++p.clock.position;
        byte[] text = p.origin.bytes;
        int n = Game.textLength(text);
        byte[] out = new byte[n + 1];
        for (int i = 0; i < n; ++i)
        {
            out[i] = i < shown || text[i] == ' ' ? text[i] : (byte) Game.random((short) 'A', (short) 'Z');
        }
        p.target.bytes = out;
        Game.setText(p.target, p.source);
    }

    // frame kind of a renderer canvas (object kind + 1)
    public static Frame loadFrame(Canvas2 c, byte kind)
    {
        return kind + 1 < c.objects.length ? (Frame) Game.getResource(kind + 1, c) : null;
    }

    // part of a cell frame: 0 its inside, 1..4 its top, right, bottom and left edge, 5 and 6 two corners
    public static void drawFramePart(int part, Graphics2 g, short x, short y, short w, short h, boolean a, boolean b,
            Frame f)
    {
        short r = (short) (f.width - 1);
        short d = (short) (f.height - 1);
        short one = 1;
        short zero = 0;
        switch (part)
        {
        case 0:
            Game.drawImage(f, (short) (x + 1), (short) (y + 1), one, one, (short) (w - 2), (short) (h - 2), g);
            break;
        case 1:
            Game.drawImage(f, x, y, zero, zero, w, one, g);
            break;
        case 2:
            Game.drawImage(f, (short) (x + w - 1), y, r, zero, one, h, g);
            break;
        case 3:
            Game.drawImage(f, x, (short) (y + h - 1), zero, d, w, one, g);
            break;
        case 4:
            Game.drawImage(f, x, y, zero, zero, one, h, g);
            break;
        case 5:
            Game.drawImage(f, x, y, zero, zero, one, one, g);
            break;
        default:
            Game.drawImage(f, (short) (x + w - 1), (short) (y + h - 1), r, d, one, one, g);
            break;
        }
    }
}
