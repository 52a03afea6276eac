// A timeline: position runs on in ms (times speed) while it is on the app's timer list and not locked
public final class ScrollGroup implements Updatable
{
    public int position;
    public boolean locked;
    // 16.16: 65536 runs forward at the clock's pace, a negative speed backwards
    public int speed = 65536;

    public void advance(int time, int delta)
    {
        if (!this.locked)
        {
            this.position += (int) ((long) delta * this.speed >> 16);
        }
    }
}
