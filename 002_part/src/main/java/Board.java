// A board of the game screen, drawn with the cells (FramePainter) of a renderer canvas (29..32: object 0 the cell
// size, 1..8 the colours 0..7, 9 the ghost, 10 a cleared row):
// a player's field (subBoards: 20 rows of 10 cells, rows 20..39 of its grid; tiles: the trail of a hard drop),
// a piece (entries: its cells; a lock flash while scoreBar runs), or a plain box around an object of the screen
public final class Board extends Widget
{
    public Grid grid;
    public int cellSize;
    public Frame[] sprites = new Frame[10];
    public Actor[] entries;
    public Board[] subBoards;
    public Element[] tiles;
    public Actor[] icons;
    public Element animator;
    public ScrollGroup tooltip;
    public ScrollGroup caption;
    public ScrollGroup scoreBar;
    public Piece piece;
    public boolean ghost;
    public boolean frozen;
    public int page;
    public int rowOffset;
    public int minColumn;
    public int minRow;
    public Widget container;

    public Board(int kind)
    {
        super(3);
    }

    // n cells in a row
    public Board(Canvas2 renderer, int n)
    {
        super(3);
        this.cellSize = ((Integer) Game.getResource(0, renderer)).intValue();
        for (int i = 0; i < 10; ++i)
        {
            this.sprites[i] = Engine.loadFrame(renderer, (byte) i);
        }
        this.entries = new Actor[n];
        for (int i = 0; i < n; ++i)
        {
            this.entries[i] = new FramePainter(renderer);
            this.entries[i].originX = (short) (i * this.cellSize);
            this.entries[i].visible = false;
            Game.reparent(this, this.entries[i]);
        }
        Game.setSize((short) (n * this.cellSize), (short) this.cellSize, this);
    }

    public Board(Canvas2 renderer, int kind, int n)
    {
        this(renderer, n);
    }

    public Board(Canvas2 renderer, int kind, ScrollGroup timer, int n)
    {
        this(renderer, n);
        this.scoreBar = timer;
    }

    public Board(Grid grid, Canvas2 renderer, int kind)
    {
        super(3);
        this.grid = grid;
        this.subBoards = new Board[20];
        for (int r = 0; r < 20; ++r)
        {
            this.subBoards[r] = new Board(renderer, 10);
            this.subBoards[r].originY = (short) (r * this.subBoards[r].cellSize);
            Game.reparent(this, this.subBoards[r]);
        }
        this.cellSize = this.subBoards[0].cellSize;
        this.sprites = this.subBoards[0].sprites;
        Game.setSize((short) (10 * this.cellSize), (short) (20 * this.cellSize), this);
        Game.redrawBoard(this);
    }

    // the player's own field also shows the trail of a hard drop
    public Board(Grid grid, Canvas2 renderer, boolean effects, int kind)
    {
        this(grid, renderer, kind);
        this.tiles = new Element[4];
        this.icons = new Actor[4];
        for (int i = 0; i < 4; ++i)
        {
            this.tiles[i] = new Particle(null);
            Game.reparent(this, this.tiles[i]);
            this.icons[i] = new Actor();
        }
        this.animator = this.tiles[0];
        this.tooltip = new ScrollGroup();
        this.caption = new ScrollGroup();
        this.tooltip.locked = this.caption.locked = true;
        Game.activate(this.tooltip);
        Game.activate(this.caption);
    }

    // a frozen board (the game is paused) shows nothing
    public void layout(Graphics2 graphics2)
    {
        if (!this.frozen)
        {
            super.layout(graphics2);
        }
    }
}
