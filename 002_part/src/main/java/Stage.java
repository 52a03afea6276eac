public final class Stage extends Widget
{
    public Frame[] frames;
    public Particle[] enemies;
    public Particle[] bullets;
    public int bulletCount;
    public int enemyCount;
    public int elapsed;
    public int age;
    public int cooldown;
    public short slot;
    public short width2;
    public int baseY;
    public int scale;
    public int speedLimit;
    public int threshold;

    public final void advance(int time, int delta)
    {
        if (bulletCount > 0)
        {
            boolean flag = true;

            // bullets stay idle until the cooldown has run out
            if (cooldown > 0)
            {
                cooldown -= delta;

                if (cooldown <= 0)
                {
                    for (int i = 0; i < bulletCount; ++i)
                    {
                        Game.setVisible(true, bullets[i]);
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
                    int d = Engine.progress(age, this);

                    for (int i = 0; i < bulletCount; ++i)
                    {
                        Engine.moveSprite(d, age, bullets[i]);
                    }
                }
                else
                {
                    Engine.finishBullets(this);
                }
            }
        }

        if (enemyCount > 0)
        {
            elapsed += delta;

            if (elapsed < 400)
            {
                int d = Engine.progress(elapsed, this);

                for (int i = 0; i < enemyCount; ++i)
                {
                    Engine.moveSprite(d, elapsed, enemies[i]);
                }
            }
            else
            {
                Engine.finishEnemies(this);
            }
        }
    }

    public Stage(short width, short slot, short baseY, Frame frame)
    {
        super(3);
        this.frames = new Frame[8];
        this.bullets = new Particle[40];
        this.enemies = new Particle[20];
        this.scale = 720896 * 25;
        this.speedLimit = 720896;
        this.threshold = 720896 / 5;
        this.width2 = width;
        this.slot = slot;
        this.baseY = baseY;
        Game.setBounds((short) 0, (short) 0, (short) 240, (short) 320, this);
        this.clipping = true;

        for (int i = 0; i < 40; ++i)
        {
            bullets[i] = new Particle(null);
            Game.reparent(this, bullets[i]);
        }

        for (int i = 0; i < 20; ++i)
        {
            enemies[i] = new Particle(frame);
            Game.reparent(this, enemies[i]);
        }
    }
}
