// Anything the app's clock ticks: onScroll(time, elapsed since the last tick)
public interface Updatable
{
    public void onScroll(int time, int delta);
}
