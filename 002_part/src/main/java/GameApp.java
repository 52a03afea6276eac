/*
 * Starts the game screen and carries its timers. For any kind except 1, the constructor makes
 * 38-entry canvas and count tables, creates the Game, loads the startup resource into canvas and
 * activates the app. tick passes the scene clock on to the timer list. advance steps a phase
 * counter so that setup runs once: it requests canvas 37, checks the record store, restores saved
 * settings and enters mode 4. Later calls attach canvas 37's widgets once that canvas is loaded,
 * and save settings whenever needsRefresh is set.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameApp extends Widget
{
    public boolean active;
    public Canvas2[] canvases;
    public byte[] counts;
    public Element element;
    public Canvas2 canvas;
    public Widget root;
    public ScrollGroup extraGroup;
    public Actor actor;
    public Game game;
    public int count;
    public Widget topWidget;
    public StageLoader stageLoader;
    public short[] table;
    public ScrollGroup group;
    public int timer;
    public Building activeBuilding;
    public byte kind;
    public int phase;
    public short[] indices;
    public byte level;
    public byte limit;
    public byte slot;
    public boolean toggled;
    public boolean busy;
    public int pending;
    public boolean loaded;
    public boolean needsRefresh;
    public Vector timerList = new Vector();
    public boolean discarded;
    public int waitTicks;
    // 1 once the app is up (the game screen opens on its pause menu otherwise)
    public int ready;

    // the scene's clock: ticks what is on the timer list
    public final void tick(int time, int delta)
    {
        // Copying the list first lets an advance call add or remove entries without upsetting the
        // loop; the contains check skips any entry that an earlier callback removed during this
        // tick.
        Updatable[] list = new Updatable[this.timerList.size()];
        this.timerList.copyInto(list);
        for (int i = 0; i < list.length; i++)
        {
            if (this.timerList.contains(list[i]))
            {
                list[i].advance(time, delta);
            }
        }
    }

    public final void advance(int time, int delta)
    {
        // A kind 1 app gets none of the tables or the Game from the constructor, so it does no
        // staging at all.
        if (this.kind == 1)
        {
            return;
        }
        // The first call only moves to phase 1, so the loading block runs on the second call; the
        // widget check further down still runs on this first call.
        if (this.phase == 0)
        {
            this.phase = 1;
        }
        else
        if (this.phase == 1)
        {
            this.stageLoader = new StageLoader();
            Game.loadCanvas((byte)37, true, this);
            // Check that every record store can be opened.
            int storesPresent = 1;
            byte index = 0;
            boolean opened;
            do
            {
                // With this bound of 1, only store index 0 is opened.
                if (index >= 1)
                {
                    break;
                }
                ByteBuffer storeName = Game.storeName(index);
                opened = true;
                RecordStore recordstore = null;
                try
                {
                    recordstore = RecordStore.openRecordStore(Game.asString(storeName), false);
                }
                catch(Throwable throwable) {
                    opened = false;
                }
                // Closing sits in its own try, so a store that opens but fails to close also
                // counts as not opened.
                try
                {
                    if(recordstore != null)
                    {
                        recordstore.closeRecordStore();
                    }
                }
                catch(Throwable closeError)
                {
                    opened = false;
                }
                if(!opened)
                {
                    storesPresent = 0;
                    break;
                }
                index++;
            } while(true);
            // If the store could not be opened, Game.saveSettings is called before the saved data
            // is read.
            if(storesPresent == 0)
            {
                Game.saveSettings(this);
            }
            // The cast keeps only the low 32 bits of the millisecond clock.
            Game.runtime.startTime = (int)System.currentTimeMillis();
            Stage2 stage2 = Game.stage();
            if(!stage2.ready)
            {
                stage2.ready = true;
            }
            this.ready = 1;
            PackageReader packagereader = new PackageReader(Game.storeName((byte)0), (byte)0, 0);
            if(packagereader.loaded)
            {
                // If the first byte does not equal Game.saveVersion, nothing else is read and
                // every setting keeps its current value.
                if(Game.readByte(packagereader) == Game.saveVersion)
                {
                    // Saved settings: a tag, then option bytes, records, scores and unlock flags.
                    short tagLength = (short)(((packagereader.buffer[packagereader.cursor] & 0xff) << 8) + (packagereader.buffer[packagereader.cursor + 1] & 0xff));
                    // The tag length is read big-endian from two bytes, so bytes 0x00 0x05 give 5;
                    // the cursor then moves past them.
                    packagereader.cursor += 2;
                    // One extra byte holds the zero at the end; a length of 0 gives a one-byte
                    // array holding only that zero.
                    byte tagBytes[] = new byte[tagLength + 1];
                    if(tagLength != 0)
                    {
                        System.arraycopy(packagereader.buffer, packagereader.cursor, tagBytes, 0, tagLength * 1);
                        packagereader.cursor += tagLength * 1;
                    }
                    tagBytes[tagLength] = 0;
                    ByteBuffer savedTag = new ByteBuffer(tagBytes);
                    if(Game.textEquals(Game.saveTag(), savedTag))
                    {
                        // Fields are read in a fixed order: seven option bytes, 11 values, 20
                        // score bytes and 6 flags. Changing any read shifts every field after it.
                        game.soundEnabled = Game.readByte(packagereader) == 1;
                        game.musicEnabled = Game.readByte(packagereader) == 1;
                        game.hintMode = Game.readByte(packagereader);
                        game.vibrationEnabled = Game.readByte(packagereader) == 1;
                        game.lives = Game.readByte(packagereader);
                        game.startLevel = Game.readByte(packagereader);
                        game.speedLevel = Game.readByte(packagereader);
                        for(int k = 0; k < 11; k++)
                        {
                            game.records[k] = Game.readValue(packagereader);
                        }

                        for(int l = 0; l < 20; l++)
                        {
                            game.scores[l] = Game.readByte(packagereader);
                        }

                        for(int unlockIndex = 0; unlockIndex < 6; unlockIndex++)
                        {
                            game.hintsShown[unlockIndex] = Game.readByte(packagereader) == 1;
                        }

                    }
                }
            }
            // The reader is closed whatever the version or tag check decided.
            Game.closeReader(packagereader);
            Game.setMode(4, this);
            // Phase 2 matches neither branch above, so the loading block never runs again.
            this.phase = 2;
        }
        // This is retried on each call until canvas 37 reports loaded; once topWidget is set, the
        // block is skipped.
        if(this.topWidget == null && Game.isCanvasLoaded((byte)37, this))
        {
            Canvas2 canvas2 = Game.loadCanvas((byte)37, false, this);
            this.topWidget = (Widget)Game.getResource(0, canvas2);
            Game.reparent(this, this.topWidget);
            Actor topActor = this.topWidget;
            Widget widget = topActor.parent;
            // If the parent has more than one child, the top widget is unlinked and put back at
            // the head of the child list. An only child is already first.
            if(widget.lastChild != widget.firstChild)
            {
                Game.removeChild(topActor, widget);
                topActor.nextSibling = widget.firstChild;
                widget.firstChild = topActor;
            }
            Game.invalidate(topActor);
            // Resources 2, 1 and 5 of canvas 37 become element, root and group; root is reparented
            // under this app and group is activated.
            element = (Element)Game.getResource(2, canvas2);
            root = (Widget)Game.getResource(1, canvas2);
            Game.reparent(this, root);
            group = (ScrollGroup)Game.getResource(5, canvas2);
            Game.activate(group);
        }
        // Other code can set needsRefresh to ask for a save, which happens here on the next
        // advance and is then cleared.
        if(this.needsRefresh)
        {
            Game.saveSettings(this);
            this.needsRefresh = false;
        }
    }

    public final boolean checkHit(Actor actor, int event, int arg)
    {
        if(kind == 0)
        {
            return checkHitDefault(actor, event, arg);
        }
        return super.checkHit(actor, event, arg);
    }

    private boolean checkHitDefault(Actor actor, int event, int arg) {
        return super.checkHit(actor, event, arg);
    }


    public GameApp(int kind)
    {
        super(3);
        this.kind = (byte)kind;
        // Both kinds are attached to Game, but only kinds other than 1 get the tables, Game and
        // canvas that advance relies on.
        if(kind == 1)
        {
            Game.attachApp(this);
        } else {
            Game.attachApp(this);
            // The tables have 38 entries, so 37, the screen canvas used in advance, is the last
            // valid index.
            canvases = new Canvas2[38];
            counts = new byte[38];
            limit = 0x22;
            phase = 0;
            level = 0;
            game = new Game(0);
            ByteBuffer buffer = new ByteBuffer();
            canvas = new Canvas2(Game.loadResource(Game.findResource("Tetris").id, buffer));
            Game.activate(this);
            Game.setOption(20, 0, this);
            Game.setOption(24, 0, this);
            setActive(true);
        }
    }
}
