// A timeline: position runs on in ms while it is on the app's timer list and not locked
public final class ScrollGroup implements Updatable
{
    public int position;
    public boolean locked;

    public void onScroll(int time, int delta)
    {
        if (!this.locked)
        {
            this.position += delta;
        }
    }
}
