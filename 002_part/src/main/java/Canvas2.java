// A canvas of the UI package: a table of objects read from its bytes (buffer; cursor is the read position)
public class Canvas2
{
    public byte[] buffer;
    public int cursor;
    public int[] offsets;
    public Object[] objects;
    public int next;

    public Canvas2(byte[] data)
    {
        this.buffer = data;
        if (data != null)
        {
            int count = Game.readShort(this);
            this.offsets = new int[count];
            this.objects = new Object[count];
            for (int i = 0; i < count; ++i)
            {
                this.offsets[i] = Game.readValue(this);
            }
        }
    }
}
