// The running session: the app widget, when it started, whether it is under way
public final class Stage2
{
    public GameApp app;
    public int startTime;
    public boolean ready;
}
