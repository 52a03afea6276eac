// A player's field: 40 rows (0 at the top, 20..39 shown) of 10 cells; top is the highest row that holds a cell;
// clearedRows the rows the last lock filled ((first row << 4) | bit per row); pendingRow a row to push in (-1: none)
public final class Grid
{
    public Row[] rows = new Row[40];
    public int top = 40;
    public int clearedRows;
    public int pendingRow = -1;

    public Grid()
    {
        for (int i = 0; i < 40; ++i)
        {
            this.rows[i] = new Row();
        }
    }
}
