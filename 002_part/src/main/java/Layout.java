// The values a records cell shows (-1: no record yet)
public final class Layout
{
    public int itemCount;
    public int[] itemIds;
}
