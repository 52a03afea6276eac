import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

    public Sprite(Image image1)
    {
        image = image1;
    }

    public final void setFrameData(short as[])
    {
        offsetX = as[0];
        offsetY = as[1];
        regionX = as[2];
        regionY = as[3];
        width = as[4];
        height = as[5];
        boundsLeft = as[6];
        boundsTop = as[7];
        boundsRight = as[8];
        boundsBottom = as[9];
    }

    // anchor doubles as the drawRegion transform; bits 2 and 1 mirror the offsets
    public final void drawFrame(Graphics g, int x, int y, int anchor)
    {
        int i = x + ((anchor & 2) == 0 ? offsetX : -(offsetX + width));
        int j = y + ((anchor & 1) == 0 ? offsetY : -(offsetY + height));
        short w = width;
        short h = height;
        int ps = regionX;
        int pt = regionY;
        if(w > 0 && h > 0)
            g.drawRegion(image, ps, pt, w, h, anchor, i, j, 20);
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
