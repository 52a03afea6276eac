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
        Game.setLabel(0, (ByteBuffer)Game.component(firstId, uiBuilder), firstSlot, this);
        Game.setLabel(1, (ByteBuffer)Game.component(secondId, uiBuilder), slot, this);
    }

    public final void layoutChildren()
    {
        Element element = (Element)Game.component(20, uiBuilder);
        ByteBuffer buffer = new ByteBuffer((ByteBuffer)Game.component(sourceId, uiBuilder));
        Game.setText(buffer, element);
        Game.resize(element.width, (short)(element.frameCount * 19), element);
        Widget widget = (Widget)Game.component(1, uiBuilder);
        Game.update(widget);
        super.layoutChildren();
    }
}
