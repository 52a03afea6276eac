// A falling piece: its type (0..6), origin column and row, rotation;
// locked once it is set in the field, visible once it has entered the field
public final class Piece
{
    public int type;
    public int column;
    public int row;
    public int rotation;
    public boolean visible;
    public boolean locked;
}
