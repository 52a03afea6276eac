import javax.microedition.rms.RecordStore;

// Reads a record of a record store; loaded tells whether it was there
public final class PackageReader extends Canvas2
{
    public boolean loaded;

    public PackageReader(ByteBuffer storeName, byte record, int offset)
    {
        super(null);
        this.cursor = offset;
        try
        {
            RecordStore store = RecordStore.openRecordStore(Game.asString(storeName), false);
            this.buffer = store.getRecord(record + 1);
            store.closeRecordStore();
            this.loaded = this.buffer != null;
        }
        catch (Exception missing)
        {
        }
    }
}
