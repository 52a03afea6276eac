/**
 * Depot is a Building, created with the given kind and 3 and with hasOwner set, that keeps five
 * resource ids and slots. updateTimers looks up the buffers for firstId and secondId in uiBuilder
 * and passes them to Game.showValue as values 0 and 1, at firstSlot and slot. layoutChildren
 * copies the text of sourceId into element 20 and sets its height to 19 per line. It then
 * refreshes widget 1 and lets Building finish the layout.
 */
public final class Depot extends Building
{
    public int firstId;
    public int slot;
    public int firstSlot;
    public int secondId;
    public int sourceId;

    public Depot(byte kind, int sourceId, int firstId, int firstSlot, int secondId, int slotIndex)
    {
        super(kind, 3);
        this.sourceId = sourceId;
        this.firstId = firstId;
        this.firstSlot = firstSlot;
        this.secondId = secondId;
        slot = slotIndex;
        hasOwner = true;
    }

    public final void updateTimers()
    {
        Game.showValue(0, (ByteBuffer)Game.getResource(firstId, uiBuilder), firstSlot, this);
        Game.showValue(1, (ByteBuffer)Game.getResource(secondId, uiBuilder), slot, this);
    }

    public final void layoutChildren()
    {
        Element element = (Element)Game.getResource(20, uiBuilder);
        ByteBuffer text = new ByteBuffer((ByteBuffer)Game.getResource(sourceId, uiBuilder));
        Game.setText(text, element);
        Game.setSize(element.width, (short)(element.lineCount * 19), element);
        Widget widget = (Widget)Game.getResource(1, uiBuilder);
        Game.updateWidget(widget);
        super.layoutChildren();
    }
}
