/**
 * Runs a timed text effect on an element. The constructor copies the element's label, records its
 * style, x and width, computes a reach, switches to another font and attaches a timer. Each
 * advance counts the timer down and calls Engine.step once every 50 accumulated units. On expiry
 * it restores the font, x position and original text, widens the element to fit, and marks itself
 * done.
 */
public final class Projectile extends EventTarget
{
    public Element source;
    public LinkState textStyle;
    public boolean done;
    public short reach;
    public ByteBuffer target;
    public short startX;
    public ByteBuffer origin;
    public short limit;
    public int timer;
    public int ticks;

    public final void advance(int time, int delta)
    {
        if (!this.done)
        {
            this.timer -= delta;

            if (this.timer <= 0)
            {
                Game.setFont(this.textStyle, this.source);
                Game.setPosition(this.startX, this.source.originY, this.source);
                Game.setText(this.origin, this.source);
                short width = (short) Game.measureText(this.source.label, this.source.textStyle);

                // The width can only grow here, so it ends at least as wide as the measured text.
                if (this.limit < width)
                {
                    this.limit = width;
                }

                Game.setSize(this.limit, this.source.height, this.source);
                this.done = true;
                this.target = null;
            }
            else
            {
                this.ticks += delta;

                // advance once per 50 time units
                if (this.ticks >= 50)
                {
                    Engine.step(delta, this);
                    // Subtracting 50 keeps the remainder: ticks 40 plus delta 30 gives one step
                    // and leaves 20.
                    this.ticks -= 50;
                }
            }
        }
    }

    public Projectile(Element element, LinkState state, int i)
    {
        this.timer = i;
        this.origin = new ByteBuffer(element.label);
        this.target = new ByteBuffer(this.origin);
        this.source = element;
        this.textStyle = this.source.textStyle;
        this.startX = this.source.originX;
        this.limit = this.source.width;
        // Reach is the text width plus 27, capped at the element width minus 9; width 100 and text
        // 70 give 91.
        int maxReach = this.limit - 9;
        int reach = Game.measureText(this.origin, this.textStyle) + 27;

        if (reach > maxReach)
        {
            reach = maxReach;
        }

        this.reach = (short) reach;
        Game.setFont(state, this.source);
        Engine.attachTimer(Engine.createTimer((short) 0, (short) 32), this);
    }
}
