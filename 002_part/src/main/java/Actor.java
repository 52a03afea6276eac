// Base of every object on the screen: its parent widget, and the next sibling under that parent
public class Actor implements Updatable
{
    public short originX;
    public short originY;
    public short width;
    public short height;
    public boolean visible = true;
    public boolean suspended;
    public Widget parent;
    public Actor nextSibling;

    public void layout(Graphics2 graphics2)
    {
    }

    public void advance(int time, int delta)
    {
    }

    // events bubble from the target up through its parents until one handles them
    public boolean checkHit(Actor source, int event, int arg)
    {
        return false;
    }

    public boolean checkOverlap(Actor source, int event, int arg)
    {
        return false;
    }

    public Actor self()
    {
        return this;
    }

    public void setActive(boolean active)
    {
    }

    // size or text changed
    public void invalidate()
    {
        Game.invalidate(this);
    }

    // colour, text or visibility changed
    public void updateRenderProps()
    {
        Game.invalidate(this);
    }

    // an animation track writes (to) or reads (!to) the property id
    public void onEvent(int id, boolean to, Animation track)
    {
    }
}
