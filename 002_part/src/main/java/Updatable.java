// Anything the app's clock ticks: advance(time, elapsed since the last tick)
public interface Updatable
{
    public void advance(int time, int delta);
}
