// Drawing state: offset of the current widget and clip on the screen, the dirty area
public class Graphics2
{
    public short offsetX;
    public short offsetY;
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    public boolean unclipped;
    public int dirtyCount;
    public int[] rects = new int[4];
}
