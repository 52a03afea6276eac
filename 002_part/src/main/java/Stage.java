/**
 * Animates two pools of child particles on a fixed, clipped 240 by 320 area: 40 debris particles
 * without a frame and 20 dust particles sharing the given frame. On each advance the debris waits
 * out the cooldown, is shown, then moves by Engine.progress for 2000 units before finishDebris.
 * Dust moves for 400 units before finishDust. Only the first debrisCount and dustCount entries are
 * moved.
 */
public final class Stage extends Widget
{
    public Frame[] frames;
    public Particle[] dust;
    public Particle[] debris;
    public int debrisCount;
    public int dustCount;
    public int elapsed;
    public int age;
    public int cooldown;
    public short boardY;
    public short boardX;
    public int cellSize;
    public int scale;
    public int speedLimit;
    public int threshold;

    public final void advance(int time, int delta)
    {
        if (debrisCount > 0)
        {
            boolean flag = true;

            // the debris stays idle until the cooldown has run out
            if (cooldown > 0)
            {
                cooldown -= delta;

                // When the cooldown crosses zero, all live debris is shown and starts moving in
                // the same call; otherwise aging is skipped for this call.
                if (cooldown <= 0)
                {
                    for (int i = 0; i < debrisCount; ++i)
                    {
                        Game.setVisible(true, debris[i]);
                    }
                }
                else
                {
                    flag = false;
                }
            }

            if (flag)
            {
                age += delta;

                if (age < 2000)
                {
                    // One progress value is computed per call and applied to every live particle
                    // in the pool.
                    int d = Engine.progress(age, this);

                    for (int i = 0; i < debrisCount; ++i)
                    {
                        Engine.moveSprite(d, age, debris[i]);
                    }
                }
                else
                {
                    Engine.finishDebris(this);
                }
            }
        }

        if (dustCount > 0)
        {
            elapsed += delta;

            if (elapsed < 400)
            {
                int d = Engine.progress(elapsed, this);

                for (int i = 0; i < dustCount; ++i)
                {
                    Engine.moveSprite(d, elapsed, dust[i]);
                }
            }
            else
            {
                Engine.finishDust(this);
            }
        }
    }

    public Stage(short boardX, short boardY, short cellSize, Frame frame)
    {
        super(3);
        this.frames = new Frame[8];
        this.debris = new Particle[40];
        this.dust = new Particle[20];
        // These give scale 18022400, speedLimit 720896 and threshold 144179 after integer
        // division.
        this.scale = 720896 * 25;
        this.speedLimit = 720896;
        this.threshold = 720896 / 5;
        this.boardX = boardX;
        this.boardY = boardY;
        this.cellSize = cellSize;
        Game.setBounds((short) 0, (short) 0, (short) 240, (short) 320, this);
        this.clipping = true;

        // Both pools are filled completely, so any count up to 40 or 20 indexes a real particle.
        for (int i = 0; i < 40; ++i)
        {
            debris[i] = new Particle(null);
            Game.reparent(this, debris[i]);
        }

        for (int i = 0; i < 20; ++i)
        {
            dust[i] = new Particle(frame);
            Game.reparent(this, dust[i]);
        }
    }
}
