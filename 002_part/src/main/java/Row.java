// A row of the field: bit c of mask is set when column c holds a cell, cells[c] its colour (0..7)
public final class Row
{
    public int mask;
    public byte[] cells = new byte[10];
}
