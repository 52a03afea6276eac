// Byte string held in an array
  
public final class ByteBuffer
{
    /**
     * Filled only through Game.setBytes; Element treats a zero first byte as empty text.
     */
    public byte bytes[];   
   
    /**
     * Empty string: the source is a one-byte array holding 0, and the copied range has length 0.
     */
    public ByteBuffer()
    {
        Game.setBytes(new byte[] {
            0
        }, 0, 0, this);
    }

    public ByteBuffer(ByteBuffer bytebuf)
    {
        // The range length comes from Game.textLength of the source array, not from the array's
        // size.
        Game.setBytes(bytebuf.bytes, 0, Game.textLength(bytebuf.bytes), this);
    }

    public ByteBuffer(ByteBuffer bytebuf, int offset, int size)
    {
        Game.setBytes(bytebuf.bytes, offset, size, this);
    }

    public ByteBuffer(byte b)
    {
        byte bytes[] = new byte[16];
        int size = Game.formatByte(bytes, b);
        // The value formatByte returns is used as the start offset, and 16 minus it as the length,
        // so the copied range always ends at the end of the 16-byte scratch array.
        Game.setBytes(bytes, size, 16 - size, this);
    }

    public ByteBuffer(short s)
    {
        byte bytes[] = new byte[16];
        int size = Game.formatShort(bytes, s);
        Game.setBytes(bytes, size, 16 - size, this);
    }

    public ByteBuffer(int i)
    {
        byte bytes[] = new byte[16];
        int size = Game.formatInt(bytes, i);
        Game.setBytes(bytes, size, 16 - size, this);
    }

    public ByteBuffer(byte bytes[])
    {
        Game.setBytes(bytes, 0, Game.textLength(bytes), this);
    }

    public final boolean equals(Object obj)
    {
        // Only another ByteBuffer can compare equal, and the content comparison is left to
        // Game.textEquals.
        boolean equal = false;
        if(obj instanceof ByteBuffer)
            equal = Game.textEquals((ByteBuffer)obj, this);
        return equal;
    }
}
