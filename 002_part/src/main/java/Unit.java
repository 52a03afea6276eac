// A player's place in the match: the flags the rules raise for the screen each tick (cleared by the screen),
// index 1 when the keys play it, mirrored when its left and right controls change places,
// the match (target) and the player (owner)
public final class Unit
{
    public boolean[] flags = new boolean[19];
    public int index;
    public boolean mirrored;
    public int controlScheme;
    public Game target;
    public Game owner;
}
