// Empties the bar it is attached to over its time
public final class Countdown implements Updatable
{
    public int time;
    public int left;
    public short full;
    public Actor bar;

    public Countdown(int time)
    {
        this.time = time;
        this.left = time;
    }

    public void advance(int now, int delta)
    {
        if (this.bar != null && this.left > 0)
        {
            this.left = this.left > delta ? this.left - delta : 0;
            Game.setSize((short) (this.full * this.left / this.time), this.bar.height, this.bar);
        }
    }
}
