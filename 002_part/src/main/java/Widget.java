/**
 * A container actor whose behaviour is chosen by its type byte. Type 0 keeps a focused child, type
 * 1 handles highlight keys and may stand in for a target, type 2 only navigates, and other types
 * fall back to Actor. layout paints the children through a translated, optionally clipped
 * Graphics2 and undoes both afterwards. checkOverlap routes events to handleKey or
 * handleNavigation, and most events they do not handle go on to Actor.checkOverlap. readFrom loads
 * the fields and the children from a Canvas2 stream in a fixed order.
 */
public class Widget extends Actor
{
    public Actor firstChild;
    public Actor lastChild;
    public int focusIndex;
    public int selectedIndex;
    public boolean focusable;
    public boolean wrap;
    public boolean reversed;
    public int count;
    public byte type;
    public Actor[] children;
    public Widget left;
    public Widget next;
    public Widget previous;
    public byte eventType;
    public byte layer;
    public byte mode;
    public boolean clipping;
    public short originX2;
    public short originY2;
    public Actor target;
    public int extent;
    public boolean selected;

    /**
     * Type 0 recurses into the focused child until it reaches one with no focus, giving the
     * deepest focused actor; type 1 stands in for its target only while selected.
     */
    public final Actor self()
    {
        switch (this.type)
        {
        case 0:
            return this.focusIndex == -1 ? this : this.children[this.focusIndex].self();

        case 1:
            return (this.selected && this.target != null) ? this.target : this;
        }

        return super.self();
    }

    public boolean checkOverlap(Actor actor, int type, int flags)
    {
        switch (this.type)
        {
        case 0:
            // Event -124 focuses the first child that contains the actor; setting i to count ends
            // the loop, and the event still goes on to handleNavigation.
            if (-124 == type)
            {
                int i = 0;

                // focus the first child that contains the actor
                while (i < this.count)
                {
                    if (Engine.isWithin(actor, Game.childAt(i, this)))
                    {
                        Game.setFocus(i, false, this);
                        i = this.count;
                    }
                    ++i;
                }
            }

            return this.handleNavigation(actor, type, flags);

        case 1:
            return this.handleKey(actor, type, flags);

        case 2:
            return this.handleNavigation(actor, type, flags);
        }

        return super.checkOverlap(actor, type, flags);
    }

    public final void setActive(boolean b)
    {
        this.propagateActive(b);
    }

    public void layout(Graphics2 graphics2)
    {
        // The offset maps content coordinates to the screen: originX 30 and originX2 10 shift the
        // children by 20, and the same amount is taken back at the end.
        short offsetX = (short)(this.originX - this.originX2);
        short offsetY = (short)(this.originY - this.originY2);
        graphics2.offsetX += offsetX;
        graphics2.offsetY += offsetY;

        if (this.clipping)
        {
            short clipX = Engine.clipX(graphics2);
            short clipY = Engine.clipY(graphics2);
            short clipW = graphics2.clipWidth;
            short clipH = graphics2.clipHeight;
            // The content box starts at originX2 and originY2 because the offset is already
            // applied.
            short x = this.originX2;
            short y = this.originY2;
            int w = this.width;
            int clipRight = clipX + clipW;
            int right = x + w;
            int clipBottom = clipY + clipH;
            int bottom = y + this.height;

            if (clipX > x)
            {
                x = clipX;
            }

            if (clipY > y)
            {
                y = clipY;
            }

            if (clipRight < right)
            {
                right = clipRight;
            }

            if (clipBottom < bottom)
            {
                bottom = clipBottom;
            }

            short visibleW = (short)(right - x);
            short visibleH = (short)(bottom - y);

            // paint the children clipped to the visible part, then restore the clip
            if (visibleW > 0 && visibleH > 0)
            {
                Engine.setClip(x, y, visibleW, visibleH, graphics2);
                Engine.paintChildren(graphics2, this);
                // Restore the saved clip so that whatever is painted afterwards is not confined to
                // this widget.
                Engine.setClip(clipX, clipY, clipW, clipH, graphics2);
            }
        }
        else
        {
            Engine.paintChildren(graphics2, this);
        }

        graphics2.offsetX = (short)((short) - offsetX + graphics2.offsetX);
        graphics2.offsetY = (short)((short) - offsetY + graphics2.offsetY);
    }

    public final boolean handleKey(Actor actor, int event, int arg)
    {
        // Events -121 to -119 with arg 5 are consumed here: -121 clears the highlight, while -120
        // and -119 set it.
        if (event >= -121 && event <= -119 && arg == 5)
        {
            Game.setHighlighted(event != -121, this);
            return true;
        }

        return super.checkOverlap(actor, event, arg);
    }

    public final boolean handleNavigation(Actor target, int keyType, int data)
    {
        // -114 cancels and consumes the event; -128 shows or hides the left and next widgets
        // depending on data, and returns false so the event is not consumed.
        if (-114 == keyType)
        {
            Game.cancel(this);
            return true;
        }
        else if (-128 == keyType)
        {
            if (this.left != null)
            {
                Game.setVisible(data != 0, this.left);
                Game.setVisible(data != 0, this.next);
            }

            return false;
        }
        else if (-125 == keyType)
        {
            // -125 with data 0 or 2 over the left or next widget sends message -111 to itself,
            // then still falls through to Actor.
            boolean isLeft = this.left != null && Engine.isWithin(target, this.left);
            boolean isNext = this.next != null && Engine.isWithin(target, this.next);

            if (data == 0 || 2 == data)
            {
                if (isLeft || isNext)
                {
                    Game.sendMessage(this, -111, 1, this);
                }
            }
        }
        else if (-121 == keyType || -120 == keyType || -119 == keyType)
        {
            int delta;

            // reversed widgets step with directions 1/2, the others with 3/4
            if (this.reversed)
            {
                if (data == 1)
                {
                    delta = -1;
                }
                else if (data == 2)
                {
                    delta = 1;
                }
                else
                {
                    delta = 0;
                }
            }
            else
            {
                if (data == 3)
                {
                    delta = -1;
                }
                else if (data == 4)
                {
                    delta = 1;
                }
                else
                {
                    delta = 0;
                }
            }

            // A nonzero step is always consumed; with no children nothing else happens.
            if (delta != 0)
            {
                if (this.count <= 0)
                {
                    return true;
                }
                else if (this.left != null)
                {
                    // A step of 1 highlights left and a step of -1 highlights next; for -121 the
                    // highlight is cleared instead.
                    Game.setHighlighted(-121 != keyType, (delta == 1 ? this.left : this.next));
                }
                else if (-121 == keyType)
                {
                    Game.sendMessage(this, -111, 1, this);
                }

                // Only -119 moves the focus by the step.
                if (keyType == -119)
                {
                    if (this.type != 2)
                    {
                        Engine.moveFocus(delta, true, this);
                    }
                    else
                    {
                        Engine.moveFocus(delta, true, this);
                    }
                }

                return true;
            }

            // With no step, the children are searched for one whose eventType equals data; when
            // wrap is set the child must also be selected. A match is focused and highlighted, and
            // the event is consumed.
            boolean flag = false;

            if (this.type != 2)
            {
                int index = 0;

                while (index < this.count)
                {
                    // Children are cast to Widget here, so a type 0 widget that reaches this
                    // search needs Widget children.
                    Widget child = (Widget) this.children[index];

                    if (!(!child.selected && this.wrap || data != child.eventType))
                    {
                        Game.setFocus(index, true, this);
                        Game.setHighlighted(-121 != keyType, child);
                        flag = true;
                        break;
                    }

                    ++index;
                }
            }

            if (flag)
            {
                return true;
            }
        }

        return super.checkOverlap(target, keyType, data);
    }

    public final void readFrom(Canvas2 canvas2)
    {
        // The reads must follow the stream order: actor fields, content origin, clipping, layer,
        // child count, then each child.
        Game.readActor(canvas2, this);
        this.originX2 = Game.readShort(canvas2);
        this.originY2 = Game.readShort(canvas2);
        this.clipping = Game.readBoolean(canvas2);
        this.layer = Game.readByte(canvas2);
        short childCount = Game.readShort(canvas2);

        for (int i = 0; i < childCount; ++i)
        {
            // Each child is read as a resource with tag -59 and attached in stream order.
            Game.reparent(this, (Actor) Game.readResource((byte) -59, true, false, canvas2));
        }
    }

    public final void propagateActive(boolean active)
    {
        // Activates this actor first, then each child along the sibling chain, then notifies
        // itself with message -122 carrying 1 or 0.
        super.setActive(active);

        for (Actor child = this.firstChild; child != null; child = child.nextSibling)
        {
            child.setActive(active);
        }

        Game.sendMessage(this, -122, active ? 1 : 0, this);
    }

    public Widget(Widget widget, int i)
    {
        this.type = (byte) i;
        this.layer = -1;
        // Attaches the new widget to the given parent; only type and layer are set here.
        Game.reparent(widget, this);
    }

    public Widget(int i)
    {
        // Every type starts with layer -1; type 0 starts with no focus or selection and with wrap
        // on, type 1 with eventType -1, and type 2 reversed.
        this.type = (byte) i;

        switch (i)
        {
        case 0:
            this.layer = -1;
            this.reversed = true;
            this.focusIndex = -1;
            this.selectedIndex = -1;
            this.wrap = true;
            this.reversed = false;
            break;

        case 1:
            this.layer = -1;
            this.eventType = -1;
            break;

        case 2:
            this.layer = -1;
            this.reversed = true;
            break;

        default:
            this.layer = -1;
            break;
        }
    }
}
