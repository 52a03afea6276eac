/**
 * Holds four int values and four tiles with a size count.
 */
public final class ValueStack
{
    public int[] values;
    public Tile[] items = new Tile[4];
    public int size;

    public ValueStack()
    {
        this.values = new int[4];
    }
}
