/**
 * Paints a frame loaded from a Canvas2 source as up to seven pieces, chosen by the flags bits. The
 * constructor reads resource 0 as an Integer, makes the actor a square of that size and loads
 * frame 0. layout intersects the actor's box with the current clip and draws nothing when the two
 * do not overlap.
 */
public final class FramePainter extends Actor
{
    public byte flags;
    public Canvas2 source;
    public Frame frame;

    public FramePainter(Canvas2 canvas2)
    {
        this.source = canvas2;
        Integer integer = (Integer) Game.getResource(0, canvas2);
        short size = (short) integer.intValue();
        Game.setSize(size, size, this);
        this.frame = Engine.loadFrame(this.source, (byte) 0);
    }

    public final void layout(Graphics2 graphics2)
    {
        short x = this.originX;
        short y = this.originY;
        int w = this.width;
        int h = this.height;
        int left = x;
        int top = y;
        short clipX = Engine.clipX(graphics2);
        short clipY = Engine.clipY(graphics2);
        int clipRight = clipX + graphics2.clipWidth;
        int right = x + w;
        int clipBottom = clipY + graphics2.clipHeight;
        int bottom = y + h;

        // Intersect the actor box with the clip; for x 10 and width 50 against a clip from 20 to
        // 120, left becomes 20 and right stays 60, so the visible width is 40.
        if (clipX > x)
        {
            left = clipX;
        }

        if (clipY > y)
        {
            top = clipY;
        }

        if (clipRight < right)
        {
            right = clipRight;
        }

        if (clipBottom < bottom)
        {
            bottom = clipBottom;
        }

        short visibleW = (short)(right - left);
        short visibleH = (short)(bottom - top);

        if (visibleW <= 0 || visibleH <= 0)
        {
            return;
        }

        // The overlap only decides whether to draw at all; each piece is still given the full
        // actor box.
        Frame f = this.frame;
        byte mask = this.flags;
        short frameX = this.originX;
        short frameY = this.originY;
        short frameW = this.width;
        short frameH = this.height;
        int parts = 1;

        // each set bit of parts selects one of the seven pieces to draw
        if ((mask & 1) == 0)
        {
            parts |= 17;
        }

        if ((mask & 2) == 0)
        {
            parts |= 8;
        }

        if ((mask & 4) == 0)
        {
            parts |= 4;
        }

        if ((mask & 8) == 0)
        {
            parts |= 2;
        }

        // Pieces 5 and 6 are added when exactly one of flag bits 0 and 3, or exactly one of bits 1
        // and 2, is set; flags 1 gives pieces 0, 1, 2, 3 and 5.
        int pairA = mask & 9;
        int pairB = mask & 6;

        if (pairA != 0 && pairA != 9)
        {
            parts |= 32;
        }

        if (pairB != 0 && pairB != 6)
        {
            parts |= 64;
        }

        for (int part = 0; part < 7; ++part)
        {
            if ((parts & 1 << part) != 0)
            {
                Engine.drawFramePart(part, graphics2, frameX, frameY, frameW, frameH, false, false, f);
            }
        }
    }
}
