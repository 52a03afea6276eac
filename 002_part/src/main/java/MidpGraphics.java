import javax.microedition.lcdui.Graphics;

// Graphics2 over the back buffer
public final class MidpGraphics extends Graphics2
{
    public Graphics graphics;
    public Frame frame;
}
