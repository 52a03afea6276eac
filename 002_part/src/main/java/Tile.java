public final class Tile
{
}
