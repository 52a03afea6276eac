/*
 * Holds one frame's size, image, pixels and mask, with a next link for chaining frames; the
 * constructor stores its argument as kind and clears mask for every kind except 0 and 3.
 */
import javax.microedition.lcdui.Image;

public final class Frame
{
    public Frame next;
    public short width;
    public short height;
    public byte[] mask;
    public byte kind;
    public Image image;
    public short[] pixels;

    public Frame(int i)
    {
        this.kind = (byte) i;

        switch (i)
        {
        case 0:
            break;

        case 1:
            this.mask = null;
            break;

        case 2:
            this.mask = null;
            break;

        default:
            this.mask = null;
            break;

        case 3:
            break;
        }
    }
}
