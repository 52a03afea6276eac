import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

    public Sprite(Image image1)
    {
        image = image1;
    }

    public final void setFrameData(short frameData[])
    {
        offsetX = frameData[0];
        offsetY = frameData[1];
        regionX = frameData[2];
        regionY = frameData[3];
        width = frameData[4];
        height = frameData[5];
        boundsLeft = frameData[6];
        boundsTop = frameData[7];
        boundsRight = frameData[8];
        boundsBottom = frameData[9];
    }

    // anchor doubles as the drawRegion transform; bits 2 and 1 mirror the offsets
    public final void drawFrame(Graphics g, int x, int y, int anchor)
    {
        int i = x + ((anchor & 2) == 0 ? offsetX : -(offsetX + width));
        int j = y + ((anchor & 1) == 0 ? offsetY : -(offsetY + height));
        short w = width;
        short h = height;
        if(w > 0 && h > 0)
            g.drawRegion(image, regionX, regionY, w, h, anchor, i, j, 20);
    }
    
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short boundsLeft;
    public short boundsTop;
    public short boundsRight;
    public short boundsBottom;
    public short regionX;
    public short regionY;
    private Image image;
}
