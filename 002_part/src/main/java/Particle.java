// A particle of the effects layer (Stage): a picture that flies from (x0, y0) with speed (vx, vy) in 16.16 px/s
public final class Particle extends Element
{
    public short x0;
    public short y0;
    public int vx;
    public int vy;

    public Particle(Frame frame)
    {
        super(1);
        this.visible = false;
        if (frame != null)
        {
            Game.setFrame(frame, this);
        }
    }
}
