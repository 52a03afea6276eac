// The root of the screen: holds the app (its clock), the focus and the key held down
public final class Scene extends Widget
{
    public GameApp app;
    public Actor focus;
    public int heldKey;
    public int repeatTimer;
    public int[] keyMap = new int[32];

    public Scene(int kind)
    {
        super(3);
        Game.engine.scene = this;
        Game.setBounds((short) 0, (short) 0, (short) 240, (short) 320, this);
        this.app = new GameApp(kind);
    }
}
