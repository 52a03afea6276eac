// An entry of the UI package's name list: id is the number of the resource /ui/<id>
public final class ResourceEntry
{
    public int id;
}
