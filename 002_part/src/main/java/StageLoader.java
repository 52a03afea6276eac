// The music player: mode 0 plays the menu music, 2 the intro; initial is the silent track
public final class StageLoader
{
    public Object initial;
    public byte mode = -1;
}
