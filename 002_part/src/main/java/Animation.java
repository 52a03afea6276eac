// Animation track: values[0..3] the current values, values[4..7] the base they add to when additive != 0
public final class Animation
{
    public int[] values = new int[8];
    public int additive;
}
