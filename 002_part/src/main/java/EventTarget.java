// Something the app's clock ticks for a while (a text reveal): clock counts its steps
public abstract class EventTarget implements Updatable
{
    public ScrollGroup clock;
}
