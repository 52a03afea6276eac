import javax.microedition.media.Player;

// The music player: mode is the tune of the screen (0 the menus, 2 the intro, -1 none), tune its player;
// initial is the sound the options play as a sample, sound the player of a sound
public final class StageLoader
{
    public Object initial = "/ui/sound";
    public byte mode = -1;
    public Player tune;
    public Player sound;
}
