// A falling piece: its type (0..6), origin column (level) and row (anchor), rotation (frame);
// flipped once it is locked, visible once it has entered the field
public final class Piece
{
    public int type;
    public int level;
    public int anchor;
    public int frame;
    public boolean visible;
    public boolean flipped;
}
