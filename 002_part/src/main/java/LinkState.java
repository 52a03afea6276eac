import javax.microedition.lcdui.Font;

// A font of the UI package with its colour and extra line spacing
public final class LinkState
{
    public Font font;
    public int color;
    public int lineSpacing;
}
