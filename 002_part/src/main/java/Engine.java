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
            actor = actor.anchor;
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
        for (Actor child = widget.firstChild; child != null; child = child.parent)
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
}
