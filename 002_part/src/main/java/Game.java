import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The game's hub: the running state, and the helpers the screens, widgets and texts call.
// An instance holds the player's settings and records.
public final class Game
{
    public static Tetris midlet;
    public static GameCanvas canvas;
    public static boolean dirty;
    public static final Object lock = new Object();
    public static Scene rootScene;
    public static Engine engine;
    public static Graphics2 screen;
    public static Stage2 runtime;
    public static Object controller;
    public static byte saveVersion = 1;

    // subscription check
    public static String[] settings;
    public static int state;
    public static int launchMode;
    public static int installTime;
    public static long expiry;
    public static int retries;
    public static String message = "";
    public static Command playCommand;
    public static Command cancelCommand;
    public static Command retryCommand;
    public static Command errorCommand;
    public static SubscriptionCanvas subscriptionCanvas;
    public static boolean subscriptionChecked;
    public static Thread subscriptionThread;
    public static Displayable mainScreen;
    public static Object track;

    public boolean soundEnabled = true;
    public boolean musicEnabled = true;
    public byte hintMode;
    public boolean vibrationEnabled = true;
    public byte lives;
    public byte startLevel;
    public byte speedLevel;
    public int[] records = new int[11];
    public byte[] scores = new byte[20];
    public boolean[] hintsShown = new boolean[6];
    public int chosenMode;

    public Game(int kind)
    {
    }

    // ---- start: the subscription check, then the game ----

    // Settings-N app properties: 1 server unreachable text, 2 cancel page, 3 "1" shows options entry 11,
    // 4 not subscribed text, 5 validity in ms, 7 trial in ms
    public static void start(Tetris m, Runnable game)
    {
        if (subscriptionThread != null || m.gameThread != null)
        {
            return;
        }
        if (subscriptionCanvas == null)
        {
            settings = new String[8];
            for (int i = 0; i < 8; ++i)
            {
                settings[i] = m.getAppProperty("Settings-" + i);
            }
            PackageReader saved = new PackageReader(storeName((byte) 1), (byte) 0, 0);
            if (saved.loaded)
            {
                installTime = readValue(saved);
                expiry = (long) readValue(saved) << 32 | readValue(saved) & 0xFFFFFFFFL;
                retries = readValue(saved);
            }
            else
            {
                installTime = (int) System.currentTimeMillis();
                expiry = -1L;
                retryCount(5);
            }
            subscriptionCanvas = new SubscriptionCanvas();
            cancelCommand = new Command("Unsubscribe", Command.CANCEL, 1);
            retryCommand = new Command("Retry", Command.OK, 1);
            errorCommand = new Command("Try again", Command.OK, 1);
            subscriptionCanvas.setCommandListener(subscriptionCanvas);
        }
        m.subithand = true;
        message = "";
        showScreen(subscriptionCanvas);
        subscriptionThread = new Thread(subscriptionCanvas);
        subscriptionThread.start();
    }

    // states 3 and 4 ask for the check again; otherwise the game goes on
    public static void proceed()
    {
        if (state == 3 || state == 4)
        {
            state = 0;
            message = "";
            subscriptionCanvas.repaint();
            subscriptionThread = new Thread(subscriptionCanvas);
            subscriptionThread.start();
        }
        else
        {
            midlet.resume();
        }
    }

    public static void showMessage(String text, Displayable d)
    {
        message = text;
        d.addCommand(cancelCommand);
        d.addCommand(retryCommand);
        showScreen(d);
        subscriptionCanvas.repaint();
    }

    public static void showScreen(Displayable d)
    {
        Display.getDisplay(midlet).setCurrent(d);
    }

    public static int retryCount(int n)
    {
        if (n >= 0)
        {
            retries = n;
            saveSubscription();
        }
        return retries;
    }

    public static void setExpiry(long time)
    {
        expiry = time;
        saveSubscription();
    }

    private static void saveSubscription()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeInt(installTime);
            out.writeLong(expiry);
            out.writeInt(retries);
        }
        catch (Exception ignored)
        {
        }
        store((byte) 1, bytes.toByteArray());
    }

    private static void store(byte index, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(asString(storeName(index)), true);
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception ignored)
        {
        }
    }

    // ---- the MIDlet's event queue, keys and pointer ----

    public static void postEvent(int arg, int type, Tetris m)
    {
        synchronized (m.evtq)
        {
            if (m.evtqCount < m.evtq.length)
            {
                m.evtq[m.evtqCount++] = (long) type << 32 | arg & 0xFFFFFFFFL;
            }
        }
    }

    // action codes: 1 up, 2 down, 3 left, 4 right, 5 fire, 6/7 soft keys, 8..16 keys 1..9, 17 *, 18 0, 19 #
    public static int mapKey(int code, GameCanvas c)
    {
        if (code >= '1' && code <= '9')
        {
            return code - '1' + 8;
        }
        switch (code)
        {
        case '*':
            return 17;
        case '0':
            return 18;
        case '#':
            return 19;
        case -6:
            return 6;
        case -7:
            return 7;
        }
        int action = 0;
        try
        {
            action = c.getGameAction(code);
        }
        catch (Exception ignored)
        {
        }
        switch (action)
        {
        case 1:
            return 1;
        case 6:
            return 2;
        case 2:
            return 3;
        case 5:
            return 4;
        case 8:
            return 5;
        }
        return 0;
    }

    // a press is sent as -120 and a first -119 (step), a release as -121, to the focused actor;
    // only the key held last is released by the device, so a new press first releases the one held before
    public static void keyEvent(int key, boolean pressed, Scene scene)
    {
        if (key == 0)
        {
            return;
        }
        Actor focus = focus(scene);
        if (pressed)
        {
            if (scene.heldKey != 0 && scene.heldKey != key)
            {
                sendMessage(focus, -121, scene.heldKey, focus);
            }
            scene.heldKey = key;
            scene.repeatTimer = 0x7FFFFFFF;
            sendMessage(focus, -120, key, focus);
            sendMessage(focus, -119, key, focus);
        }
        else
        {
            if (scene.heldKey == key)
            {
                scene.heldKey = 0;
            }
            sendMessage(focus, -121, key, focus);
        }
    }

    private static Actor focus(Scene scene)
    {
        Building b = runtime.app.activeBuilding;
        scene.focus = b != null && b.canvas instanceof Widget ? ((Widget) b.canvas).self() : scene;
        return scene.focus;
    }

    // the deepest widget under the point (the particles' layer takes none): focus it (-124) and activate it (-125)
    public static void touch(short x, short y, Scene scene)
    {
        Widget hit = null;
        Widget w = scene;
        while (w != null)
        {
            hit = w;
            x -= w.originX - w.originX2;
            y -= w.originY - w.originY2;
            Widget inner = null;
            for (Actor c = w.firstChild; c != null; c = c.nextSibling)
            {
                if (c.visible && c instanceof Widget && !(c instanceof Stage) && x >= c.originX && y >= c.originY
                        && x < c.originX + c.width && y < c.originY + c.height)
                {
                    inner = (Widget) c;
                }
            }
            w = inner;
        }
        sendMessage(hit, -124, 0, hit);
        sendMessage(hit, -125, 0, hit);
    }

    public static void setSuspended(boolean b, Actor actor)
    {
        actor.suspended = b;
        invalidate(actor);
    }

    // after a pause no key is held
    public static void releaseKeys()
    {
        rootScene.heldKey = 0;
    }

    // shown again: all is drawn anew and the tune goes on; a game under way waits on the pause menu
    public static void restoreState(boolean resumed)
    {
        invalidate(engine.scene);
        Building b = runtime.app.activeBuilding;
        if (b instanceof GameplayScreen && b.state == 5)
        {
            b.handleCommand(24);
        }
        if (runtime.app.stageLoader != null)
        {
            applyMusic(runtime.app.stageLoader);
        }
    }

    // ---- messages between actors ----

    public static void sendMessage(Actor source, int event, int arg, Actor target)
    {
        for (Actor a = target; a != null; a = a.parent)
        {
            if (a.checkHit(source, event, arg) || a.checkOverlap(source, event, arg))
            {
                return;
            }
        }
    }

    // ---- the actor tree ----

    private static boolean live(Actor a)
    {
        while (a != null && a != engine.scene)
        {
            a = a.parent;
        }
        return a != null;
    }

    // moves child under parent (null: detaches it); it is activated or deactivated with the scene
    public static void reparent(Widget parent, Actor child)
    {
        boolean was = live(child);
        if (child.parent != null)
        {
            invalidate(child);
            removeChild(child, child.parent);
        }
        if (parent != null)
        {
            if (parent.lastChild == null)
            {
                parent.firstChild = child;
            }
            else
            {
                parent.lastChild.nextSibling = child;
            }
            parent.lastChild = child;
            if (parent.children == null || parent.count == parent.children.length)
            {
                Actor[] grown = new Actor[parent.count + 4];
                if (parent.children != null)
                {
                    System.arraycopy(parent.children, 0, grown, 0, parent.count);
                }
                parent.children = grown;
            }
            parent.children[parent.count++] = child;
            child.parent = parent;
            if (child instanceof Board)
            {
                ((Board) child).container = parent;
            }
            invalidate(child);
        }
        boolean now = live(child);
        if (was != now)
        {
            child.setActive(now);
        }
    }

    public static void removeChild(Actor child, Widget parent)
    {
        Actor before = null;
        for (Actor a = parent.firstChild; a != null && a != child; a = a.nextSibling)
        {
            before = a;
        }
        if (before == null)
        {
            parent.firstChild = child.nextSibling;
        }
        else
        {
            before.nextSibling = child.nextSibling;
        }
        if (parent.lastChild == child)
        {
            parent.lastChild = before;
        }
        for (int i = 0; i < parent.count; ++i)
        {
            if (parent.children[i] == child)
            {
                System.arraycopy(parent.children, i + 1, parent.children, i, parent.count - i - 1);
                parent.children[--parent.count] = null;
            }
        }
        child.nextSibling = null;
        child.parent = null;
    }

    public static Actor childAt(int index, Widget widget)
    {
        return widget.children[index];
    }

    public static int childCount(Widget widget)
    {
        return widget.count;
    }

    public static void setVisible(boolean b, Actor actor)
    {
        if (actor.visible != b)
        {
            actor.visible = b;
            invalidate(actor);
        }
    }

    // a widget that is not enabled takes no focus
    public static void setEnabled(boolean b, Widget widget)
    {
        widget.focusable = b;
    }

    public static void setPosition(short x, short y, Actor actor)
    {
        setBounds(x, y, actor.width, actor.height, actor);
    }

    public static void setSize(short w, short h, Actor actor)
    {
        setBounds(actor.originX, actor.originY, w, h, actor);
    }

    public static void setBounds(short x, short y, short w, short h, Actor actor)
    {
        invalidate(actor);
        actor.originX = x;
        actor.originY = y;
        actor.width = w;
        actor.height = h;
        actor.invalidate();
        invalidate(actor);
    }

    public static short[] convertPoint(short x, short y)
    {
        return new short[] { x, y };
    }

    // focus moves to child index of a list: the child is selected (-127), the one before is not (-126)
    public static void setFocus(int index, boolean byUser, Widget widget)
    {
        int old = widget.focusIndex;
        widget.focusIndex = index;
        if (old >= 0 && old < widget.count && old != index)
        {
            select(false, widget.children[old]);
        }
        if (index >= 0 && index < widget.count)
        {
            select(true, widget.children[index]);
        }
        if (rootScene != null)
        {
            focus(rootScene);
        }
    }

    private static void select(boolean b, Actor child)
    {
        if (child instanceof Widget)
        {
            ((Widget) child).selected = b;
        }
        sendMessage(child, b ? -127 : -126, 1, child);
        invalidate(child);
    }

    // a button is highlighted while pressed; letting go of it activates it (-125, 0)
    public static void setHighlighted(boolean b, Widget widget)
    {
        if (widget.reversed != b)
        {
            widget.reversed = b;
            invalidate(widget);
            sendMessage(widget, -125, b ? 1 : 0, widget);
        }
    }

    public static void cancel(Widget widget)
    {
        reparent(null, widget);
    }

    public static boolean hasType(byte type, byte wanted)
    {
        return type == wanted;
    }

    // ---- painting ----

    // adds the actor's area on the screen to the dirty area
    public static void invalidate(Actor actor)
    {
        int x = actor.originX;
        int y = actor.originY;
        for (Widget w = actor.parent; w != null; w = w.parent)
        {
            x += w.originX - w.originX2;
            y += w.originY - w.originY2;
        }
        addArea(new int[] { x, y, actor.width, actor.height });
    }

    public static void updateWidget(Widget widget)
    {
        invalidate(widget);
    }

    public static void layoutWidget(Widget widget)
    {
        invalidate(widget);
    }

    public static int[] makeArea(short x, short y, int size)
    {
        return new int[] { x, y, size, size };
    }

    public static int[] copyArea(int[] area)
    {
        int[] copy = new int[area.length];
        System.arraycopy(area, 0, copy, 0, area.length);
        return copy;
    }

    public static void addArea(int[] area)
    {
        int[] r = screen.rects;
        int x0 = Math.max(0, area[0]);
        int y0 = Math.max(0, area[1]);
        int x1 = Math.min(240, area[0] + area[2]);
        int y1 = Math.min(320, area[1] + area[3]);
        if (x1 <= x0 || y1 <= y0)
        {
            return;
        }
        if (screen.dirtyCount > 0)
        {
            x0 = Math.min(x0, r[0]);
            y0 = Math.min(y0, r[1]);
            x1 = Math.max(x1, r[0] + r[2]);
            y1 = Math.max(y1, r[1] + r[3]);
        }
        r[0] = x0;
        r[1] = y0;
        r[2] = x1 - x0;
        r[3] = y1 - y0;
        screen.dirtyCount++;
    }

    public static Frame createImage(int w, int h, int depth)
    {
        Frame frame = new Frame(depth);
        frame.image = Image.createImage(w, h);
        frame.width = (short) w;
        frame.height = (short) h;
        return frame;
    }

    public static void setBackBuffer(Frame frame)
    {
        MidpGraphics g = new MidpGraphics();
        g.frame = frame;
        g.graphics = frame.image.getGraphics();
        screen = g;
        addArea(new int[] { 0, 0, frame.width, frame.height });
    }

    private static Graphics clipped(Graphics2 g)
    {
        Graphics gr = ((MidpGraphics) g).graphics;
        gr.setClip(g.clipX, g.clipY, g.clipWidth, g.clipHeight);
        return gr;
    }

    public static void drawText(Graphics2 g, ByteBuffer text, short x, short y, int start, int count, LinkState font)
    {
        Graphics gr = clipped(g);
        String s = asString(text);
        while (count > 0 && s.charAt(start + count - 1) <= ' ')
        {
            count--;
        }
        gr.setFont(font.font);
        gr.setColor(font.color);
        gr.drawSubstring(s, start, count, x + g.offsetX, y + g.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImage(Frame f, short x, short y, short sx, short sy, short w, short h, Graphics2 g)
    {
        clipped(g).drawRegion(f.image, sx, sy, Math.min(w, f.width - sx), Math.min(h, f.height - sy), Sprite.TRANS_NONE,
                x + g.offsetX, y + g.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    // the frame's (sx, sy, sw, sh) part at (x, y), cut to w x h
    public static void drawRegion(Frame f, short fw, short fh, short a, short b, short sx, short sy, short sw, short sh,
            short x, short y, short w, short h, Graphics2 g)
    {
        drawImage(f, x, y, sx, sy, (short) Math.min(sw, w), (short) Math.min(sh, h), g);
    }

    // cell index of a strip of w x h cells, flipped across (flipX) or down (flipY)
    public static void drawSprite(int index, Graphics2 g, short x, short y, short w, short h, boolean flipX, boolean flipY, Frame f)
    {
        int cells = Math.max(1, f.width / w);
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        clipped(g).drawRegion(f.image, index % cells * w, index / cells * h, w, h, transform, x + g.offsetX, y + g.offsetY,
                Graphics.TOP | Graphics.LEFT);
    }

    public static void setState(int index, Element e)
    {
        e.baseIndex = index;
        invalidate(e);
    }

    public static void copyShorts(short[] from, short[] to)
    {
        System.arraycopy(from, 0, to, 0, from.length);
    }

    // ---- texts (0-terminated bytes) ----

    public static void setBytes(byte[] from, int offset, int size, ByteBuffer to)
    {
        to.bytes = new byte[size + 1];
        System.arraycopy(from, offset, to.bytes, 0, size);
    }

    public static int textLength(byte[] bytes)
    {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0)
        {
            n++;
        }
        return n;
    }

    // the digits at the end of out; returns where they start
    public static int formatInt(byte[] out, int value)
    {
        int at = out.length;
        long v = Math.abs((long) value);
        do
        {
            out[--at] = (byte) ('0' + v % 10);
            v /= 10;
        } while (v != 0);
        if (value < 0)
        {
            out[--at] = '-';
        }
        return at;
    }

    public static int formatShort(byte[] out, short value)
    {
        return formatInt(out, value);
    }

    public static int formatByte(byte[] out, byte value)
    {
        return formatInt(out, value);
    }

    public static boolean textEquals(ByteBuffer a, ByteBuffer b)
    {
        return asString(a).equals(asString(b));
    }

    public static String asString(ByteBuffer text)
    {
        int n = textLength(text.bytes);
        char[] chars = new char[n];
        for (int i = 0; i < n; ++i)
        {
            chars[i] = (char) (text.bytes[i] & 0xFF);
        }
        return new String(chars);
    }

    public static ByteBuffer toText(String s)
    {
        byte[] bytes = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); ++i)
        {
            bytes[i] = (byte) s.charAt(i);
        }
        return new ByteBuffer(bytes);
    }

    public static void copyText(ByteBuffer from, ByteBuffer to)
    {
        setBytes(from.bytes, 0, textLength(from.bytes), to);
    }

    public static void appendText(byte[] more, ByteBuffer to)
    {
        to.bytes = toText(asString(to) + asString(new ByteBuffer(more))).bytes;
    }

    public static void deleteText(int at, int count, ByteBuffer text)
    {
        String s = asString(text);
        text.bytes = toText(s.substring(0, at) + s.substring(at + count)).bytes;
    }

    // line breaks and runs of spaces become one space
    public static void normalizeText(ByteBuffer text)
    {
        String s = asString(text);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i) < ' ' ? ' ' : s.charAt(i);
            if (c != ' ' || out.length() > 0 && out.charAt(out.length() - 1) != ' ')
            {
                out.append(c);
            }
        }
        text.bytes = toText(out.toString().trim()).bytes;
    }

    // drops the last word (or character) and the spaces before it
    public static void shortenText(ByteBuffer text)
    {
        String s = asString(text);
        int cut = s.lastIndexOf(' ');
        text.bytes = toText(s.substring(0, cut > 0 ? cut : Math.max(0, s.length() - 1)).trim()).bytes;
    }

    public static void setText(ByteBuffer text, Element e)
    {
        e.label = text;
        wrapText(e);
        e.updateRenderProps();
    }

    public static void setFont(LinkState font, Element e)
    {
        e.textStyle = font;
        wrapText(e);
    }

    public static int fontHeight(LinkState font)
    {
        return font.font.getHeight();
    }

    public static int measureText(ByteBuffer text, LinkState font)
    {
        return font.font.stringWidth(asString(text));
    }

    public static int alignOffset(byte align, short width, short lineWidth)
    {
        return align == 1 ? (width - lineWidth) / 2 : align == 2 ? width - lineWidth : 0;
    }

    // line starts (palette), line widths and line count of the label; one line unless enabled
    public static void wrapText(Element e)
    {
        if (e.textStyle == null || e.label == null)
        {
            return;
        }
        String s = asString(e.label);
        Font f = e.textStyle.font;
        int n = s.length();
        short[] starts = new short[n + 2];
        short[] widths = new short[n + 1];
        int lines = 0;
        int at = 0;
        do
        {
            int end = n;
            if (e.enabled)
            {
                int space = -1;
                end = at;
                while (end < n && s.charAt(end) != '\n' && f.substringWidth(s, at, end - at + 1) <= e.width)
                {
                    if (s.charAt(end) == ' ')
                    {
                        space = end;
                    }
                    end++;
                }
                if (end < n && s.charAt(end) != '\n' && space > at)
                {
                    end = space;
                }
                if (end == at && end < n && s.charAt(end) != '\n')
                {
                    end++;
                }
            }
            starts[lines] = (short) at;
            widths[lines++] = (short) f.substringWidth(s, at, end - at);
            at = end < n && s.charAt(end) <= ' ' ? end + 1 : end;
        } while (at < n);
        starts[lines] = (short) n;
        e.palette = starts;
        e.lineWidths = widths;
        e.lineCount = (short) lines;
        e.lastWidth = e.width;
    }

    // ---- the UI package: /ui/names lists the resources /ui/<id>; a canvas is a table of objects ----

    public static ResourceEntry findResource(String name)
    {
        String all = "\n" + new String(read("/ui/names", new ByteBuffer()));
        int at = all.indexOf("\n" + name + "\n");
        ResourceEntry entry = new ResourceEntry();
        for (int i = all.indexOf('\n', 1); i >= 0 && i <= at; i = all.indexOf('\n', i + 1))
        {
            entry.id++;
        }
        return entry;
    }

    public static byte[] loadResource(int id, ByteBuffer path)
    {
        return read("/ui/" + id, path);
    }

    private static byte[] read(String name, ByteBuffer path)
    {
        copyText(toText(name), path);
        try
        {
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n = in.read(chunk); n > 0; n = in.read(chunk))
            {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            throw new RuntimeException(name);
        }
    }

    // canvas id of the package (app.canvas holds the resource id of each); acquire queues it for loading
    public static Canvas2 loadCanvas(byte id, boolean acquire, GameApp app)
    {
        if (acquire && app.canvases[id] == null)
        {
            Integer resource = (Integer) getResource(id, app.canvas);
            app.canvases[id] = new Canvas2(loadResource(resource.intValue(), new ByteBuffer()));
            engine.loadQueue.addElement(app.canvases[id]);
        }
        return app.canvases[id];
    }

    public static boolean isCanvasLoaded(byte id, GameApp app)
    {
        return app.canvases[id] != null && isLoaded(app.canvases[id]);
    }

    // reads the next objects of the canvas
    public static void load(Canvas2 c)
    {
        for (int i = 0; i < 16 && c.next < c.objects.length; ++i)
        {
            getResource(c.next++, c);
        }
    }

    public static boolean isLoaded(Canvas2 c)
    {
        return c.next >= c.objects.length;
    }

    public static Object getResource(int index, Canvas2 c)
    {
        if (c.objects[index] == null && c.offsets[index] >= 0)
        {
            int cursor = c.cursor;
            c.cursor = c.offsets[index];
            c.objects[index] = readResource(readByte(c), false, false, c);
            c.cursor = cursor;
        }
        return c.objects[index];
    }

    public static byte readByte(Canvas2 in)
    {
        return in.buffer[in.cursor++];
    }

    public static boolean readBoolean(Canvas2 in)
    {
        return readByte(in) != 0;
    }

    public static short readShort(Canvas2 in)
    {
        return (short) (readByte(in) << 8 | readByte(in) & 0xFF);
    }

    public static int readValue(Canvas2 in)
    {
        return readShort(in) << 16 | readShort(in) & 0xFFFF;
    }

    public static void closeReader(PackageReader in)
    {
        in.buffer = null;
        in.loaded = false;
    }

    // an object of the given kind: shared ones are an index into the canvas's table, the others follow inline
    // kinds: 8 text, 1 font, -21 image, -59 actor, 2 timer, 4 number, 3 animation track
    public static Object readResource(byte kind, boolean shared, boolean unused, Canvas2 in)
    {
        if (shared)
        {
            short index = readShort(in);
            return index < 0 ? null : getResource(index, in);
        }
        switch (kind)
        {
        case 8:
            byte[] bytes = new byte[readShort(in) + 1];
            System.arraycopy(in.buffer, in.cursor, bytes, 0, bytes.length - 1);
            in.cursor += bytes.length - 1;
            return new ByteBuffer(bytes);
        case 1:
            LinkState font = new LinkState();
            font.font = Font.getFont(readByte(in), readByte(in), readByte(in));
            font.color = readValue(in);
            font.lineSpacing = readByte(in);
            return font;
        case -21:
            Frame frame = new Frame(0);
            int size = readValue(in);
            frame.image = Image.createImage(in.buffer, in.cursor, size);
            in.cursor += size;
            frame.width = (short) frame.image.getWidth();
            frame.height = (short) frame.image.getHeight();
            return frame;
        case 2:
            ScrollGroup timer = new ScrollGroup();
            timer.position = readValue(in);
            timer.locked = readBoolean(in);
            return timer;
        case 4:
            return new Integer(readValue(in));
        case 3:
            return new Animation();
        case -59:
            byte type = readByte(in);
            if (type < 10)
            {
                Widget widget = new Widget(type);
                widget.readFrom(in);
                return widget;
            }
            Element element = new Element(type - 10);
            if (type == 10)
            {
                element.readRecord(in);
            }
            else if (type == 11)
            {
                element.readFlags(in);
            }
            else
            {
                element.readPalette(in);
            }
            return element;
        }
        return null;
    }

    // the part every actor starts with: bounds, hidden; for widgets the command, hot key, list flags and the
    // object that takes the focus while the widget has it (target, -1 none)
    public static void readActor(Canvas2 in, Actor actor)
    {
        actor.originX = readShort(in);
        actor.originY = readShort(in);
        actor.width = readShort(in);
        actor.height = readShort(in);
        actor.visible = !readBoolean(in);
        if (actor instanceof Widget)
        {
            Widget w = (Widget) actor;
            w.mode = readByte(in);
            w.eventType = readByte(in);
            byte flags = readByte(in);
            w.reversed = (flags & 1) != 0;
            w.wrap = (flags & 2) != 0;
            w.focusable = (flags & 4) != 0;
            short target = readShort(in);
            if (target >= 0)
            {
                w.target = (Actor) getResource(target, in);
            }
        }
    }

    // ---- the clock's list ----

    public static void activate(Updatable node)
    {
        Vector list = runtime.app.timerList;
        if (!list.contains(node))
        {
            list.addElement(node);
        }
    }

    public static void removeTimer(Updatable node, Vector list)
    {
        list.removeElement(node);
    }

    public static boolean isStopped(ScrollGroup timer)
    {
        return timer.locked || !runtime.app.timerList.contains(timer);
    }

    // ---- the app ----

    public static void attachApp(GameApp app)
    {
        runtime = new Stage2();
        runtime.app = app;
        setBounds((short) 0, (short) 0, (short) 240, (short) 320, app);
        reparent(engine.scene, app);
    }

    public static Stage2 stage()
    {
        return runtime;
    }

    public static void setOption(int id, int value, GameApp app)
    {
        if (app.table == null)
        {
            app.table = new short[38];
        }
        app.table[id] = (short) value;
    }

    public static void setBusy(boolean b, GameApp app)
    {
        app.busy = b;
    }

    public static void setMode(int mode, GameApp app)
    {
        baseCommand(mode, null);
    }

    public static ByteBuffer storeName(byte index)
    {
        return toText("blocks" + index);
    }

    public static ByteBuffer saveTag()
    {
        return toText("blocks");
    }

    // writes the settings and records in the layout GameApp reads them
    public static void saveSettings(GameApp app)
    {
        Game g = app.game;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeByte(saveVersion);
            out.writeShort(textLength(saveTag().bytes));
            out.write(saveTag().bytes, 0, textLength(saveTag().bytes));
            byte[] options = { (byte) (g.soundEnabled ? 1 : 0), (byte) (g.musicEnabled ? 1 : 0), g.hintMode,
                    (byte) (g.vibrationEnabled ? 1 : 0), g.lives, g.startLevel, g.speedLevel };
            out.write(options);
            for (int i = 0; i < 11; ++i)
            {
                out.writeInt(g.records[i]);
            }
            out.write(g.scores);
            for (int i = 0; i < 6; ++i)
            {
                out.writeByte(g.hintsShown[i] ? 1 : 0);
            }
        }
        catch (Exception ignored)
        {
        }
        store((byte) 0, bytes.toByteArray());
    }

    // ---- screens (Building): 1 loading its canvas, 2 built, 3..4 coming in, 5 live, 8 released ----

    // the screen a command opens; the first screen is opened with setMode. Canvas ids: 1 splash, 2 options,
    // 3 a mode's page, 4 the exit dialog, 5 get ready, 6 help, 18 about, 20 main menu, 21 the modes, 28 the game
    public static boolean baseCommand(int command, Building from)
    {
        GameApp app = runtime.app;
        Building next;
        switch (command)
        {
        case 3:
            next = new Building((byte) 20, 1);
            break;
        case 4:
            next = new Building((byte) 1, 7);
            break;
        case 32:
            // from a mode's page, get ready; from get ready, 32 and 70 (a key) open the game screen, GameplayScreen
            if (from == null || from.mode2 != 0 && from.mode2 != 5)
            {
                return false;
            }
            if (from.mode2 == 0)
            {
                next = new Building((byte) 5, 5);
                break;
            }
            // falls through
        case 70:
            next = new GameplayScreen((byte) 28, startMatch(app.game));
            break;
        case 24:
            // the game pauses: the main menu, whose Continue (45) goes back to it
            controller = ((GameplayScreen) from).level2;
            next = new Building((byte) 20, 1);
            break;
        case 45:
            next = new GameplayScreen((byte) 28, (Game) controller);
            break;
        case 39:
            // the game is over: the mode's records are kept (and saved) and its page shows them. Modes 0-2: the score
            // (mode 2: the rows) if it beats the record; 3 and 4 (records 3-5, 6-8): a win or a loss, the best score;
            // 5 (records 9, 10): the most stages cleared, the best score
            Game m = app.game;
            Game p = m.players[0].owner;
            int r = m.mode < 3 ? m.mode : m.mode * 3 - 6;
            if (m.mode == 3 || m.mode == 4)
            {
                m.records[p.stage == 2 ? r : r + 1]++;
                r += 2;
            }
            if (m.mode == 5)
            {
                m.records[r] = Math.max(m.records[r], m.stage);
                r++;
            }
            m.records[r] = Math.max(m.records[r], m.mode == 2 ? p.lines : p.score);
            app.needsRefresh = true;
            controller = null;
            next = new Building((byte) 3, 0);
            break;
        case 41:
            next = new Building((byte) 21, 1);
            break;
        case 42:
            next = new Building((byte) 2, false, 2);
            break;
        case 43:
            next = new Depot((byte) 6, 21, 22, 500, 23, 10);
            break;
        case 44:
            next = new Building((byte) 18, 1);
            break;
        case 46:
            next = new Building((byte) 4, 21, 22, 47, 3, 0, 0, false, 0, 21, 21, 4);
            break;
        case 47:
            // quit: saved, silent, ended
            saveSettings(app);
            app.stageLoader.mode = -1;
            play(null);
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            return true;
        default:
            // 50..55: the page of mode 0..5
            if (command < 50 || command > 55)
            {
                return false;
            }
            app.game.chosenMode = command - 50;
            next = new Building((byte) 3, 0);
            break;
        }
        if (app.activeBuilding == null)
        {
            app.activeBuilding = next;
        }
        else
        {
            app.activeBuilding.nextUnit = next;
        }
        sendMessage(next, -115, -1, next);
        return true;
    }

    // the active screen is told to open
    public static void changeScreen(int arg)
    {
        GameApp app = runtime.app;
        sendMessage(app, -117, arg, app.activeBuilding);
    }

    public static void setupBuildingType(byte canvasId, Building b)
    {
        b.ownerId = canvasId;
        setBounds((short) 0, (short) 0, (short) 240, (short) 320, b);
    }

    // a dialog: title and body texts, the two buttons' commands, the first focus, the value lines
    public static void setupBuildingArea(byte canvasId, int labelIndex, int bodyIndex, int tier, int frame, int firstFocus,
            int portraitIndex, boolean built, int targetIndex, int slotX, int slotY, int offsetY, int level, Building b)
    {
        setupBuildingType(canvasId, b);
        b.labelIndex = labelIndex;
        b.bodyIndex = bodyIndex;
        b.tier = tier;
        b.frame = frame;
        b.firstFocus = firstFocus;
        b.portraitIndex = portraitIndex;
        b.built = built;
        b.targetIndex = targetIndex;
        b.slotX = slotX;
        b.slotY = slotY;
        b.offsetY = offsetY;
        b.level = level;
        b.bodyText = new ByteBuffer();
        b.titleText = new ByteBuffer();
    }

    public static void setupBuilding(byte canvasId, int labelIndex, int bodyIndex, int tier, int frame, int firstFocus,
            int portraitIndex, boolean built, int targetIndex, int slotX, int slotY, int offsetY, Building b)
    {
        setupBuildingArea(canvasId, labelIndex, bodyIndex, tier, frame, firstFocus, portraitIndex, built, targetIndex, slotX,
                slotY, offsetY, 0, b);
    }

    public static void baseScroll(int delta, Building b)
    {
        if (b.state == 1 && isLoaded(b.uiBuilder))
        {
            b.state = 2;
            b.setupState();
            b.layoutChildren();
        }
        else if (b.state == 3 || b.state == 4)
        {
            b.state++;
        }
    }

    // object 0 of the screen's canvas takes the focus (canvas); the screen shows the outermost widget around it.
    // Objects 2 and 3, when texts, are the value lines (showValue)
    public static void baseSetup(Building b)
    {
        GameApp app = runtime.app;
        b.canvas = (Actor) getResource(0, b.uiBuilder);
        Actor top = b.canvas;
        while (top.parent != null)
        {
            top = top.parent;
        }
        reparent(b, top);
        b.elements = new Element[2];
        for (int i = 0; i < 2 && i + 2 < b.uiBuilder.objects.length; ++i)
        {
            if (getResource(i + 2, b.uiBuilder) instanceof Element)
            {
                b.elements[i] = (Element) getResource(i + 2, b.uiBuilder);
            }
        }
        b.owner = app.root != null ? app.root : app;
        reparent(b.owner, b);
    }

    public static void baseLayout(Building b)
    {
        setBusy(false, runtime.app);
        b.updateTimers();
        b.state = 3;
        focus(rootScene);
        invalidate(b);
        b.refresh();
    }

    // a key let go gives the command of the screen's widget that has it as its key (eventType)
    public static boolean baseMove(int key, boolean released, Building b)
    {
        Widget w = released && b.canvas instanceof Widget ? hotKey(key, (Widget) b.canvas) : null;
        return w != null && b.handleCommand(w.mode);
    }

    private static Widget hotKey(int key, Widget w)
    {
        for (Actor c = w.firstChild; c != null; c = c.nextSibling)
        {
            Widget found = c instanceof Widget && c.visible
                    ? ((Widget) c).eventType == key ? (Widget) c : hotKey(key, (Widget) c) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    public static void baseRelease(Building b)
    {
        GameApp app = runtime.app;
        removeTimer(b, app.timerList);
        for (int i = 0; i < b.transitions.size(); ++i)
        {
            removeTimer((Updatable) b.transitions.elementAt(i), app.timerList);
        }
        if (b.ownerId >= 0 && --app.counts[b.ownerId] <= 0)
        {
            app.counts[b.ownerId] = 0;
            app.canvases[b.ownerId] = null;
        }
    }

    public static boolean isOperating(Building b)
    {
        return b == runtime.app.activeBuilding && !runtime.app.busy;
    }

    // an item of more than one part shows its last part, the focus mark, while it has the focus
    public static void applyLayerToggle(Widget w, boolean selected, boolean pressed, byte layer, Building b)
    {
        if (w.count > 1)
        {
            setVisible(selected, w.children[w.count - 1]);
        }
    }

    public static void applyFlagToggle(Widget w, boolean pressed, boolean selected, boolean enabled, Building b)
    {
        applyLayerToggle(w, selected && enabled, pressed, w.layer, b);
    }

    public static void clearSelection(Building b)
    {
        Widget list = (Widget) b.canvas;
        for (int i = 0; i < list.count; ++i)
        {
            if (list.children[i] instanceof Widget)
            {
                ((Widget) list.children[i]).selected = false;
            }
        }
        invalidate(list);
    }

    // the records a records cell shows: layer n shows record n - 1
    public static Layout findLayout(byte layer, Building b)
    {
        if (layer < 1 || layer > 11)
        {
            return null;
        }
        Layout layout = new Layout();
        int value = runtime.app.game.records[layer - 1];
        layout.itemIds = new int[] { value == 0 ? -1 : value };
        layout.itemCount = 1;
        return layout;
    }

    public static void notifyState(int s, Building b)
    {
        invalidate(b);
    }

    // value line slot of the screen: the format with the value put in place of its '%'
    public static void showValue(int slot, ByteBuffer format, int value, Building b)
    {
        if (b.elements == null || slot >= b.elements.length || b.elements[slot] == null)
        {
            return;
        }
        String f = asString(format);
        int at = f.indexOf('%');
        setText(toText(at < 0 ? f + value : f.substring(0, at) + value + f.substring(at + 1)), b.elements[slot]);
    }

    public static void attachCountdown(Widget bar, Countdown c)
    {
        c.bar = bar;
        if (bar == null)
        {
            removeTimer(c, runtime.app.timerList);
        }
        else
        {
            c.full = bar.width;
            activate(c);
        }
    }

    public static int controllerState(Object c)
    {
        return c == null ? 0 : 1;
    }

    public static void resetController(Object c)
    {
        controller = null;
    }

    // ---- music and sound: the tune of the screen (StageLoader.mode) loops while music is on, a sound plays once
    // while sound is on. A phone without the media API or a sound device stays silent ----

    public static void setTune(byte mode, StageLoader loader)
    {
        if (loader.mode != mode)
        {
            loader.mode = mode;
            loader.tune = stopPlayer(loader.tune);
        }
        applyMusic(loader);
    }

    // the tune plays, or goes on after a pause, while music is on, and stops when it is off
    public static void applyMusic(StageLoader loader)
    {
        if (!runtime.app.game.musicEnabled || loader.mode < 0)
        {
            loader.tune = stopPlayer(loader.tune);
        }
        else
        {
            loader.tune = startPlayer(loader.tune != null ? loader.tune : "/ui/tune" + loader.mode, -1);
        }
    }

    // the sound t (a resource; null none) in place of the one playing
    public static void play(Object t)
    {
        StageLoader loader = runtime.app.stageLoader;
        track = t;
        loader.sound = stopPlayer(loader.sound);
        if (t != null && runtime.app.game.soundEnabled)
        {
            loader.sound = startPlayer(t, 1);
        }
        applyMusic(loader);
    }

    public static Object currentTrack()
    {
        return track;
    }

    // a player, or a resource to make one of; null when there is none
    private static Player startPlayer(Object tune, int loops)
    {
        try
        {
            Player p = tune instanceof Player ? (Player) tune
                    : Manager.createPlayer(Game.class.getResourceAsStream((String) tune), "audio/midi");
            if (p.getState() < Player.PREFETCHED)
            {
                p.realize();
                p.setLoopCount(loops);
            }
            p.start();
            return p;
        }
        catch (Throwable silent)
        {
            return null;
        }
    }

    private static Player stopPlayer(Player p)
    {
        try
        {
            if (p != null)
            {
                p.close();
            }
        }
        catch (Throwable ignored)
        {
        }
        return null;
    }

    public static void delay(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ignored)
        {
        }
    }

    // ---- the game (GameplayScreen): a match is the app's Game (mode, players); each player is a Game too ----

    public int mode;
    public Unit[] players;
    // the match: the side to play (mode 4), the stage (mode 5); a player: 2 once it has won a duel or versus
    public int stage;
    public int stageCount;
    public int startState;
    public Object savedField;
    public boolean ghostEnabled;
    public int timeLimit;
    public int stepInterval;
    public int paceTime;
    // a player: status 0 not playing, 1 a piece is due, 2 falling, 3 rows clearing, 4 landed, 5 in versus, a side the
    // turns drive (it waits, or the computer moves its piece), 6 out (outcome 1 topped out, 2 locked out, 3 lost on
    // points or out of a stage's pieces, 4 time up, 5 won, or a stage cleared). The match's status: the versus game's
    // number
    public int status;
    public int outcome;
    public Grid grid;
    public Piece currentPiece;
    public Piece heldPiece;
    public Piece opponentPiece;
    public Piece ghost;
    public Piece[] queue;
    public int bag;
    public boolean canHold;
    public int holdCooldown;
    public boolean softDrop;
    public boolean lockNow;
    public boolean moved;
    public int fallTime;
    public int lockTime;
    public int moves;
    public int waitTime;
    public int score;
    public int lines;
    public int level;
    public int elapsed;
    public int clearedLines;
    public int combo;
    public int backToBack;
    public int[] stats;
    public Object pendingEvent;
    // the pieces the stage still gives (mode 5)
    public int budget;
    // the computer: where it puts its piece (column, turn), and the time since its last move
    public Piece plan;
    public int moveTime;

    private static final java.util.Random RANDOM = new java.util.Random();

    // the cells of the pieces I O T S Z J L at rotation 0 (x, y in their box), and the size of the box they turn in
    private static final byte[] SHAPES = { 0, 1, 1, 1, 2, 1, 3, 1, 1, 0, 2, 0, 1, 1, 2, 1, 1, 0, 0, 1, 1, 1, 2, 1,
            1, 0, 2, 0, 0, 1, 1, 1, 0, 0, 1, 0, 1, 1, 2, 1, 0, 0, 0, 1, 1, 1, 2, 1, 2, 0, 0, 1, 1, 1, 2, 1 };
    private static final byte[] BOX = { 4, 0, 3, 3, 3, 3, 3 };
    private static final int[] LINE_SCORES = { 0, 100, 300, 500, 800 };

    // a new match of the chosen mode (chosenMode); its first piece comes once the game screen starts it. Modes 3 and 4
    // have a second player, the computer (index 0: the keys do not drive it): a duel of 3 minutes on its own field (3),
    // or turns on the same field (4, it waits first); mode 5 plays stage after stage, from the first
    public static Game startMatch(Game m)
    {
        m.mode = m.chosenMode;
        m.players = new Unit[m.mode == 3 || m.mode == 4 ? 2 : 1];
        m.timeLimit = m.mode == 1 ? 120000 : m.mode == 3 ? 180000 : 0;
        m.ghostEnabled = true;
        m.stage = 0;
        m.status = m.records[6] + m.records[7] + 1;
        for (int k = 0; k < m.players.length; ++k)
        {
            Unit u = new Unit();
            Game p = new Game(1);
            u.index = k == 0 ? 1 : 0;
            u.target = m;
            u.owner = p;
            p.grid = m.mode == 4 && k == 1 ? m.players[0].owner.grid : new Grid();
            p.ghost = new Piece();
            p.queue = new Piece[4];
            p.stats = new int[8];
            p.level = 1;
            for (int i = 0; i < 4; ++i)
            {
                nextPiece(p);
            }
            setRunning(true, p);
            m.players[k] = u;
        }
        if (m.mode == 4)
        {
            m.players[1].owner.status = 5;
        }
        if (m.mode == 5)
        {
            m.stageCount = 6;
            m.startState = 1;
            loadStage(m);
        }
        return m;
    }

    // the stage's start (savedField: a player that restoreState puts back): the stage's field, from the text
    // getString(20 + stage) (the pieces it gives, then its rows down to the floor, '#' a grey cell), and the score and
    // time so far
    private static void loadStage(Game m)
    {
        Game p = m.players[0].owner;
        Game start = new Game(1);
        String text = asString(getString((byte) (20 + m.stage)));
        int end = text.indexOf('\n');
        start.budget = Integer.parseInt(text.substring(0, end));
        start.grid = new Grid();
        for (int i = text.length() - 10, r = 39; i > end; i -= 11, --r)
        {
            for (int c = 0; c < 10; ++c)
            {
                if (text.charAt(i + c) == '#')
                {
                    start.grid.rows[r].mask |= 1 << c;
                    start.grid.rows[r].cells[c] = 7;
                    start.grid.top = r;
                }
            }
        }
        start.score = p.score;
        start.elapsed = p.elapsed;
        m.savedField = start;
    }

    public static void setRunning(boolean b, Game p)
    {
        p.status = b ? 1 : 0;
    }

    public static int random(short lo, short hi)
    {
        return lo + RANDOM.nextInt(hi - lo + 1);
    }

    // the next piece of the player's queue; the queue takes a new one from a bag of the seven
    public static Piece nextPiece(Game p)
    {
        Piece next = p.queue[0];
        System.arraycopy(p.queue, 1, p.queue, 0, p.queue.length - 1);
        if (p.bag == 0x7F)
        {
            p.bag = 0;
        }
        int type;
        do
        {
            type = random((short) 0, (short) 6);
        } while ((p.bag >> type & 1) != 0);
        p.bag |= 1 << type;
        Piece piece = new Piece();
        piece.type = type;
        piece.column = 4;
        piece.row = 19;
        p.queue[p.queue.length - 1] = piece;
        return next;
    }

    public static int pieceType(Piece p)
    {
        return p.type;
    }

    // cell i of the piece at rotation rot: its column (column true) or its row, from the piece's origin
    private static int cell(int i, int rot, Piece p, boolean column)
    {
        int x = SHAPES[p.type * 8 + i * 2];
        int y = SHAPES[p.type * 8 + i * 2 + 1];
        int n = BOX[p.type];
        for (int r = n == 0 ? 0 : rot & 3; r > 0; --r)
        {
            int t = x;
            x = n - 1 - y;
            y = t;
        }
        return column ? x - 1 : y;
    }

    public static int cellColumn(int i, Piece p)
    {
        return cell(i, p.rotation, p, true);
    }

    public static int cellRow(int i, Piece p)
    {
        return cell(i, p.rotation, p, false);
    }

    // the cells of the same piece around cell i: 8 above, 4 right, 2 below, 1 left
    public static int cellFlags(int i, int rot, Piece p)
    {
        int flags = 0;
        int x = cell(i, rot, p, true);
        int y = cell(i, rot, p, false);
        for (int j = 0; j < 4; ++j)
        {
            int dx = cell(j, rot, p, true) - x;
            int dy = cell(j, rot, p, false) - y;
            flags |= dx == 0 && dy == -1 ? 8 : dx == 1 && dy == 0 ? 4 : dx == 0 && dy == 1 ? 2 : dx == -1 && dy == 0 ? 1 : 0;
        }
        return flags;
    }

    public static boolean isOccupied(int col, int row, Grid g)
    {
        return (g.rows[row].mask >> col & 1) != 0;
    }

    // the piece fits at column col, row row, rotation rot: inside the walls, above the floor, on free cells
    private static boolean fits(Piece p, int col, int row, int rot, Grid g)
    {
        for (int i = 0; i < 4; ++i)
        {
            int c = col + cell(i, rot, p, true);
            int r = row + cell(i, rot, p, false);
            if (c < 0 || c > 9 || r > 39 || r >= 0 && isOccupied(c, r, g))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean canFall(Game p)
    {
        Piece c = p.currentPiece;
        return fits(c, c.column, c.row + 1, c.rotation, p.grid);
    }

    public static boolean isRowCleared(int base, int row)
    {
        int d = row - (base >> 4);
        return d >= 0 && d < 4 && (base >> d & 1) != 0;
    }

    // where a hard drop would put the unit's piece
    public static Piece ghostPiece(Unit u)
    {
        return follow(u.owner);
    }

    // the player's ghost follows the piece: same place and turn, down to where it would land
    private static Piece follow(Game p)
    {
        Piece c = p.currentPiece;
        Piece g = p.ghost;
        g.type = c.type;
        g.column = c.column;
        g.rotation = c.rotation;
        g.row = c.row;
        while (fits(g, g.column, g.row + 1, g.rotation, p.grid))
        {
            g.row++;
        }
        return g;
    }

    // 0 a column left, 1 a column right, 2 a drop to the floor that locks the piece, 3 a drop to the floor
    public static void applyMove(int move, Game p)
    {
        Piece c = p.currentPiece;
        p.moved = false;
        if (move < 2)
        {
            int col = c.column + (move == 0 ? -1 : 1);
            if (fits(c, col, c.row, c.rotation, p.grid))
            {
                c.column = col;
                p.moved = true;
            }
        }
        else
        {
            while (canFall(p))
            {
                c.row++;
                p.score += 2;
                p.moved = true;
            }
            p.lockNow = move == 2;
        }
        follow(p);
    }

    // turns the piece a quarter clockwise, pushed a column aside when a wall or a cell is in the way
    public static void rotate(Game p)
    {
        Piece c = p.currentPiece;
        int rot = c.rotation + 1 & 3;
        for (int i = 0; i < 3; ++i)
        {
            int col = c.column + (i == 1 ? -1 : i == 2 ? 1 : 0);
            if (fits(c, col, c.row, rot, p.grid))
            {
                c.column = col;
                c.rotation = rot;
                p.moved = true;
                landed(p);
                follow(p);
                return;
            }
        }
    }

    // a move of the piece on the floor gives it its time to lock again, up to 15 times
    private static void landed(Game p)
    {
        if (p.status == 4 && p.moves++ < 15)
        {
            p.lockTime = 0;
        }
        p.status = canFall(p) ? 2 : 4;
    }

    public static void afterShift(Unit u)
    {
        if (u.owner.moved)
        {
            landed(u.owner);
        }
    }

    public static void afterDrop(Unit u)
    {
        Game p = u.owner;
        u.flags[12] |= p.moved;
        u.flags[13] |= p.lockNow;
        landed(p);
    }

    public static void setSoftDrop(boolean b, Game p)
    {
        p.softDrop = b;
    }

    // a player's counts: 2 pieces played, 6 holds
    public static void recordStat(int kind, int time, int[] stats)
    {
        stats[kind]++;
    }

    public static void tickPaced(int ms, Game m)
    {
        m.paceTime += ms;
        while (m.paceTime >= m.stepInterval)
        {
            m.paceTime -= m.stepInterval;
            tick(m.stepInterval, m);
        }
    }

    // the rules, ms later: time, the next piece, a hold, gravity (20 times faster while soft dropping), the lock
    // (0.5 s on the floor, or once the screen has shown a hard drop), cleared rows (they stay 0.3 s), the end;
    // what changed is raised in the units' flags
    public static void tick(int ms, Game m)
    {
        for (int k = 0; k < m.players.length; ++k)
        {
            Unit u = m.players[k];
            Game p = u.owner;
            if (p.status == 0 || p.status >= 5)
            {
                continue;
            }
            p.elapsed += ms;
            if (m.timeLimit > 0 && p.elapsed >= m.timeLimit)
            {
                p.elapsed = m.timeLimit;
                if (isTwoPlayer(m))
                {
                    // the duel's time is up (flags 10): the higher score wins (the computer a draw); the end (flags 17)
                    // shows once the time-up has (updatePlayer)
                    Unit loser = m.players[m.players[0].owner.score > m.players[1].owner.score ? 1 : 0];
                    end(loser, 3);
                    loser.flags[17] = false;
                    m.players[0].flags[10] = true;
                }
                else
                {
                    end(u, 4);
                }
                continue;
            }
            if (p.holdCooldown == 500)
            {
                u.flags[4] = u.flags[1] = true;
                p.lockNow = false;
                p.fallTime = p.lockTime = p.moves = 0;
                p.status = 2;
            }
            if (p.holdCooldown > 0)
            {
                p.holdCooldown = Math.max(0, p.holdCooldown - Math.max(1, ms));
            }
            switch (p.status)
            {
            case 3:
                if ((p.waitTime -= ms) > 0)
                {
                    break;
                }
                collapse(p.grid);
                u.flags[0] = m.players[0].flags[0] = true;
                // falls through: the next piece comes at once
            case 1:
                if (m.mode == 5 && (cleared(p.grid) || p.budget == 0))
                {
                    // the stage is over: cleared of its grey cells (the next one is set up), or out of pieces
                    boolean won = cleared(p.grid);
                    if (won && ++m.stage < m.stageCount)
                    {
                        loadStage(m);
                    }
                    end(u, won ? 5 : 3);
                }
                else if (m.mode == 4 && p.currentPiece != null)
                {
                    pass(m, k);
                }
                else
                {
                    spawn(u);
                }
                break;
            default:
                int interval = 1000;
                for (int i = 1; i < p.level && interval > 20; ++i)
                {
                    interval = interval * 4 / 5;
                }
                p.fallTime += p.softDrop ? ms * 20 : ms;
                while (p.fallTime >= interval && canFall(p))
                {
                    p.fallTime -= interval;
                    p.currentPiece.row++;
                    if (p.softDrop)
                    {
                        p.score++;
                        u.flags[12] = true;
                    }
                }
                if (canFall(p))
                {
                    p.status = 2;
                    break;
                }
                p.status = 4;
                p.fallTime = 0;
                p.lockTime += ms;
                if (p.lockNow && !u.flags[13] || p.lockTime >= 500)
                {
                    lock(u);
                }
                break;
            }
            if ((p.status == 2 || p.status == 4) && !fits(p.currentPiece, p.currentPiece.column, p.currentPiece.row,
                    p.currentPiece.rotation, p.grid))
            {
                end(u, 1);
            }
        }
    }

    // the player is out (flags 17; its highlight goes, flags 9); in a duel or versus the other side has won and stops
    private static void end(Unit u, int outcome)
    {
        Game m = u.target;
        u.owner.outcome = outcome;
        u.owner.status = 6;
        u.flags[17] = u.flags[9] = true;
        if (isTwoPlayer(m))
        {
            Game winner = m.players[u == m.players[0] ? 1 : 0].owner;
            winner.stage = 2;
            winner.outcome = 5;
            winner.status = 6;
        }
    }

    // the next piece of the player's queue enters (flags 1); hold is allowed again; the stage gives one piece fewer
    private static void spawn(Unit u)
    {
        Game p = u.owner;
        p.currentPiece = nextPiece(p);
        p.currentPiece.visible = true;
        p.canHold = true;
        p.fallTime = p.lockTime = p.moves = 0;
        p.status = 2;
        p.budget--;
        u.flags[1] = true;
        recordStat(2, p.elapsed, p.stats);
    }

    // versus: side k's piece is down, the other side plays the next one (the computer's is the opponent's piece, flags 2,
    // that it moves itself in status 5); a piece that cannot enter loses the game
    private static void pass(Game m, int k)
    {
        Unit next = m.players[1 - k];
        Game p = next.owner;
        m.players[k].owner.status = 5;
        m.players[k].owner.opponentPiece = null;
        m.stage = 1 - k;
        spawn(next);
        if (k == 0)
        {
            p.status = 5;
            p.opponentPiece = p.currentPiece;
            next.flags[2] = true;
        }
        if (!fits(p.currentPiece, p.currentPiece.column, p.currentPiece.row, p.currentPiece.rotation, p.grid))
        {
            end(next, 1);
        }
    }

    // no grey cell (a stage's) is left on the field
    private static boolean cleared(Grid g)
    {
        for (int r = g.top; r < 40; ++r)
        {
            for (int c = 0; c < 10; ++c)
            {
                if ((g.rows[r].mask >> c & 1) != 0 && g.rows[r].cells[c] == 7)
                {
                    return false;
                }
            }
        }
        return true;
    }

    // the piece becomes cells of the field; full rows are marked (grid.clearedRows) and scored; combos of clearing locks (5,
    // 6) and of four-row clears one after another (7, 8) are raised
    private static void lock(Unit u)
    {
        Game p = u.owner;
        Piece c = p.currentPiece;
        Grid g = p.grid;
        c.locked = true;
        p.lockNow = false;
        boolean above = true;
        for (int i = 0; i < 4; ++i)
        {
            int col = c.column + cellColumn(i, c);
            int row = c.row + cellRow(i, c);
            g.rows[row].mask |= 1 << col;
            g.rows[row].cells[col] = (byte) c.type;
            g.top = Math.min(g.top, row);
            above &= row < 20;
        }
        int n = 0;
        int bits = 0;
        for (int d = 0; d < 4 && c.row + d < 40; ++d)
        {
            if (g.rows[c.row + d].mask == 1023)
            {
                bits |= 1 << d;
                n++;
            }
        }
        g.clearedRows = n == 0 ? 0 : c.row << 4 | bits;
        p.clearedLines = n;
        // the screen redraws players[0]'s field: in versus both sides play on it
        u.flags[3] = u.flags[0] = u.target.players[0].flags[0] = true;
        if (above)
        {
            end(u, 2);
            return;
        }
        p.status = 1;
        if (n == 0)
        {
            u.flags[6] = p.combo >= 2;
            p.combo = 0;
            return;
        }
        p.status = 3;
        p.waitTime = 300;
        if (n >= 2 && u.target.mode == 4)
        {
            // versus: two rows or more push a row over, with a hole somewhere
            g.pendingRow = random((short) 0, (short) 9);
        }
        int points = LINE_SCORES[n] * p.level;
        u.flags[5] = ++p.combo >= 2;
        if (p.combo >= 2)
        {
            points += 50 * (p.combo - 1) * p.level;
        }
        if (n == 4)
        {
            u.flags[7] = ++p.backToBack >= 2;
            if (p.backToBack >= 2)
            {
                points += points / 2;
            }
        }
        else
        {
            u.flags[8] = p.backToBack >= 2;
            p.backToBack = 0;
        }
        p.score += points;
        p.lines += n;
        p.pendingEvent = new Integer(7 + n);
        if (p.lines / 10 + 1 > p.level)
        {
            p.level = p.lines / 10 + 1;
            p.pendingEvent = new Integer(12);
        }
        u.flags[12] = u.flags[15] = true;
    }

    // the marked rows go; the rows above come down; a row pushed over comes in at the floor, grey but for its hole
    private static void collapse(Grid g)
    {
        Row[] rows = new Row[40];
        int kept = 39;
        int emptied = 0;
        for (int r = 39; r >= 0; --r)
        {
            Row row = g.rows[r];
            if (isRowCleared(g.clearedRows, r))
            {
                row.mask = 0;
                rows[emptied++] = row;
            }
            else
            {
                rows[kept--] = row;
            }
        }
        g.rows = rows;
        g.clearedRows = 0;
        if (g.pendingRow >= 0)
        {
            Row row = rows[0];
            System.arraycopy(rows, 1, rows, 0, 39);
            row.mask = 1023 & ~(1 << g.pendingRow);
            for (int c = 0; c < 10; ++c)
            {
                row.cells[c] = 7;
            }
            rows[39] = row;
            g.pendingRow = -1;
        }
        g.top = 40;
        for (int r = 39; r >= 0; --r)
        {
            if (rows[r].mask != 0)
            {
                g.top = r;
            }
        }
    }

    // a stage's start (loadStage) is put back: its field, the score and time, the pieces it gives; no piece is held
    public static void restoreState(Object saved, Game p)
    {
        Game start = (Game) saved;
        Grid from = start.grid;
        for (int r = 0; r < 40; ++r)
        {
            p.grid.rows[r].mask = from.rows[r].mask;
            System.arraycopy(from.rows[r].cells, 0, p.grid.rows[r].cells, 0, 10);
        }
        p.grid.top = from.top;
        p.grid.clearedRows = 0;
        p.score = start.score;
        p.elapsed = start.elapsed;
        p.budget = start.budget;
        p.heldPiece = null;
    }

    public static int playerCount(Game m)
    {
        return m.players.length;
    }

    public static boolean isTwoPlayer(Game m)
    {
        return playerCount(m) == 2;
    }

    public static boolean isPlayable(Game m)
    {
        return m.startState != 2;
    }

    // every mode shows the score (mode 3 in its duel panel, mode 4 both sides')
    public static boolean showsScore(Game m)
    {
        return true;
    }

    // the game shows a clock (not in mode 0, whose three labels are score, level and target)
    public static boolean showsClock(Game m)
    {
        return m.mode != 0 && m.mode != 4;
    }

    public static boolean hasCombo(byte side, Game m)
    {
        Game p = side < m.players.length ? m.players[side].owner : m;
        return p.combo >= 2 || p.backToBack >= 2;
    }

    public static int opponentScore(Game m)
    {
        return m.players[1].owner.score;
    }

    // controls for the other hand: left and right, and the keypad's left and right columns, change places
    public static int mirrorKey(int key)
    {
        if (key == 3 || key == 4)
        {
            return 7 - key;
        }
        int column = (key - 8) % 3;
        return key >= 8 && key <= 19 && column != 1 ? key + 2 - 2 * column : key;
    }

    // ---- the game screen's boards ----

    // the piece's cells on the board (a ghost in the ghost colour), the board as large as the piece; no piece hides it
    public static void setPiece(Piece p, boolean ghost, Board b)
    {
        invalidate(b);
        b.piece = p;
        b.ghost = ghost;
        int s = b.cellSize;
        int right = 0;
        int bottom = 0;
        b.minColumn = b.minRow = 4;
        for (int i = 0; p != null && i < 4; ++i)
        {
            b.minColumn = Math.min(b.minColumn, cellColumn(i, p));
            b.minRow = Math.min(b.minRow, cellRow(i, p));
        }
        for (int i = 0; i < 4; ++i)
        {
            FramePainter cell = (FramePainter) b.entries[i];
            cell.visible = p != null;
            if (p != null)
            {
                cell.frame = b.sprites[ghost ? 8 : p.type];
                cell.flags = (byte) cellFlags(i, p.rotation, p);
                cell.originX = (short) ((cellColumn(i, p) - b.minColumn) * s);
                cell.originY = (short) ((cellRow(i, p) - b.minRow) * s);
                right = Math.max(right, cell.originX + s);
                bottom = Math.max(bottom, cell.originY + s);
            }
        }
        setSize((short) right, (short) bottom, b);
        setVisible(p != null, b);
    }

    // the board goes where its piece is on the field
    public static void layoutBoard(Board b)
    {
        Piece p = b.piece;
        if (p != null)
        {
            setPiece(p, b.ghost, b);
            setPosition((short) ((p.column + b.minColumn) * b.cellSize), (short) ((p.row + b.minRow - 20) * b.cellSize),
                    b);
        }
    }

    // the field shows its grid's rows 20..39; rows about to go show in the cleared colour
    public static void redrawBoard(Board b)
    {
        Grid g = b.grid;
        for (int r = 0; r < 20; ++r)
        {
            Row row = g.rows[r + 20];
            Board line = b.subBoards[r];
            line.originY = (short) (r * b.cellSize + b.rowOffset);
            for (int c = 0; c < 10; ++c)
            {
                FramePainter cell = (FramePainter) line.entries[c];
                cell.visible = (row.mask >> c & 1) != 0;
                cell.frame = b.sprites[isRowCleared(g.clearedRows, r + 20) ? 9 : row.cells[c]];
                cell.flags = 0;
            }
        }
        invalidate(b);
    }

    // the piece shows on the field before it is locked into it
    public static void showLockedPiece(boolean show, Piece p, Board board)
    {
        for (int i = 0; show && i < 4; ++i)
        {
            int r = p.row + cellRow(i, p) - 20;
            if (r >= 0)
            {
                FramePainter cell = (FramePainter) board.subBoards[r].entries[p.column + cellColumn(i, p)];
                cell.visible = true;
                cell.frame = board.sprites[p.type];
            }
        }
        invalidate(board);
    }

    public static void refreshBoard(Board b)
    {
        invalidate(b);
    }

    public static void activateBoard(Board b)
    {
        b.frozen = false;
        redrawBoard(b);
    }

    // the box is shown again from the start of its animation
    public static void resetBoard(Board b)
    {
        setVisible(true, b);
        invalidate(b);
    }

    // a field is busy while its rows clear or a drop trail shows
    public static boolean isBoardBusy(Board b)
    {
        return b.page != 0 || b.grid != null && (b.grid.clearedRows & 15) != 0;
    }

    public static void disposeBoard(Board b)
    {
        Vector list = runtime.app.timerList;
        removeTimer(b.tooltip, list);
        removeTimer(b.caption, list);
        removeTimer(b.scoreBar, list);
    }

    // ---- the game screen's labels ----

    // HUD slot 55 + slot: its caption (child 2) gets text textId; the value goes in a label under it
    public static Element createLabel(int slot, int textId, GameplayScreen s)
    {
        Widget w = (Widget) getResource(55 + slot, s.uiBuilder);
        Element caption = (Element) childAt(2, w);
        setText(new ByteBuffer((ByteBuffer) getResource(textId, s.uiBuilder)), caption);
        return new Element(w, caption.textStyle, new ByteBuffer(), caption.originX, (short) (caption.originY + caption.height),
                caption.width, caption.height, (byte) 2, 0);
    }

    // a player's score (side 1: the computer's, under its name in a duel; the screen keeps it as opponentScore) and the
    // next target of mode 0
    public static void refreshStats(byte side, GameplayScreen s)
    {
        Element label = side == 0 ? s.scoreLabel
                : s.level2.mode == 3 ? (Element) getResource(87, s.uiBuilder) : s.opponentScoreLabel;
        if (side == 1)
        {
            s.opponentScore = opponentScore(s.level2);
        }
        if (label != null)
        {
            setText(new ByteBuffer(s.level2.players[side].owner.score), label);
        }
        if (side == 0 && s.targetLabel != null)
        {
            setText(new ByteBuffer(s.nextScoreTarget), s.targetLabel);
        }
    }

    // the score changed: in mode 0 each target reached (500, 1000, then every 5000) gives a reward
    public static void refreshLabels(GameplayScreen s)
    {
        int score = s.level2.players[0].owner.score;
        if (s.targetLabel != null && score >= s.nextScoreTarget)
        {
            while (score >= s.nextScoreTarget)
            {
                int t = s.nextScoreTarget;
                s.nextScoreTarget = t == 500 ? 1000 : t == 1000 ? 5000 : t + 5000;
            }
            s.rewardPending = true;
            startEffect((byte) 35, s);
        }
        refreshStats((byte) 0, s);
        if (isTwoPlayer(s.level2))
        {
            refreshStats((byte) 1, s);
        }
    }

    // the level, a new one every 10 rows
    public static void refreshLevel(GameplayScreen s)
    {
        Game p = s.level2.players[0].owner;
        while (p.lines >= s.nextLevel)
        {
            s.nextLevel += 10;
        }
        if (s.level2.mode != 5)
        {
            setText(new ByteBuffer(p.level), s.levelLabel);
        }
    }

    // the clock: the time left of a timed game, else the time played (m:ss)
    public static void updateClock(GameplayScreen s)
    {
        if (s.milestoneLabel != null)
        {
            int t = s.level2.players[0].owner.elapsed;
            t = (s.timed ? Math.max(0, s.level2.timeLimit - t + 999) : t) / 1000;
            setText(toText(t / 60 + (t % 60 < 10 ? ":0" : ":") + t % 60), s.milestoneLabel);
        }
    }

    // a timed game warns (flags 11) when the time left passes each step of 30 s, then 10 s, then each second
    public static void refreshTime(GameplayScreen s)
    {
        Unit u = s.level2.players[0];
        int w = s.nextTimeWarning;
        if (s.timed && w > 0 && s.level2.timeLimit - u.owner.elapsed <= w)
        {
            u.flags[11] = true;
            s.nextTimeWarning = w > 10999 ? Math.max(w - 30000, 10999) : w - 1000;
        }
    }

    // the challenge: the stage's name on the title line (71), the pieces it still gives, the clock (a stage put back
    // has its time back)
    public static void refreshChallenge(GameplayScreen s)
    {
        Game p = s.level2.players[0].owner;
        setText(new ByteBuffer(s.messages[1 + s.level2.stage]), (Element) getResource(71, s.uiBuilder));
        setText(new ByteBuffer(p.budget), s.levelLabel);
        s.lastMilestone = p.elapsed / 1000 * 1000;
        updateClock(s);
    }

    // what the player just did (the text getString gives for it: rows cleared, a new level) shows on the event line
    // (object 59)
    public static void showEvent(Object event, GameplayScreen s)
    {
        if (event != null)
        {
            setText(new ByteBuffer(getString(((Integer) event).byteValue())), (Element) getResource(59, s.uiBuilder));
        }
    }

    public static ByteBuffer getString(byte id)
    {
        return (ByteBuffer) getResource(id, loadCanvas((byte) 37, false, runtime.app));
    }

    // a duel's time is up: the message shows, and its timeline runs until the end comes (updatePlayer); the clock is at 0
    public static void showResult(int kind, GameplayScreen s)
    {
        updateClock(s);
        setText(new ByteBuffer(s.messages[kind]), s.resultElement);
        setVisible(true, s.resultElement);
        seek(s.resultDelayTimer, 0);
        activate(s.resultDelayTimer);
    }

    // the screen's dialog (panel 111, text 112): touched, it gives command kind; without a text it is hidden
    public static void showDialog(int slot, ByteBuffer text, int kind, GameplayScreen s)
    {
        if (text != null)
        {
            setText(new ByteBuffer(text), s.menuElement);
            s.menuPanel.mode = (byte) kind;
        }
        setVisible(text != null, s.menuPanel);
    }

    public static void setRewardVisible(boolean b, GameplayScreen s)
    {
        setVisible(b, childAt(0, s.rewardBoard));
    }

    // the combo sign of each player shows while it has a combo
    public static void setComboActive(boolean b, GameplayScreen s)
    {
        for (byte k = 0; k < playerCount(s.level2); ++k)
        {
            setVisible(hasCombo(k, s.level2), s.comboBoards[k]);
        }
    }

    // a duel's side is lit (its frame, object 118 + side) while it is in the game
    public static void setPlayerHighlight(byte side, boolean b, GameplayScreen s)
    {
        s.playerFlags[side] = b;
        setVisible(b, (Actor) getResource(118 + side, s.uiBuilder));
    }

    // versus: the side to play has its mark lit (object 90 + 3 side) once the field is at it; the scores show
    public static void setSideActive(byte side, boolean b, GameplayScreen s)
    {
        s.playerFlags[side] = b;
        setVisible(b, childAt(0, (Widget) getResource(90 + 3 * side, s.uiBuilder)));
        if (b)
        {
            refreshLabels(s);
        }
    }

    public static boolean isSideDone(byte side, GameplayScreen s)
    {
        return s.level2.players[side].owner.status == 6;
    }

    // the columns of next pieces: both sides' in versus, else the player's
    public static int previewCount(GameplayScreen s)
    {
        return s.level2.mode == 4 ? 2 : 1;
    }

    // the app is in the background
    public static boolean isPaused(GameplayScreen s)
    {
        return runtime.app.ready == 0;
    }

    // keys held down do nothing more
    public static void cancelInput(GameplayScreen s)
    {
        s.heldKey = 0;
        s.repeatDelay = 300;
        if (s.level2.players != null)
        {
            s.level2.players[0].owner.softDrop = false;
        }
    }

    // the next pieces of a side on its preview column, which shows; true when they moved on
    public static boolean updateNextPieces(byte side, GameplayScreen s)
    {
        Game p = s.level2.players[side].owner;
        Board[] slots = s.previewBoards[side];
        boolean moved = slots[0].piece != p.queue[0];
        for (int i = 0; i < 4; ++i)
        {
            setPiece(p.queue[i], false, slots[i]);
        }
        setVisible(true, slots[0].container);
        return moved;
    }

    // the screen's upkeep of a side each tick: the lock flash and the drop trail end; the hint goes after 5 s or at
    // the end; time warnings; the clock shows the end of a timed game; the computer plays (its field in a duel shows
    // its piece), its score shows; the end; the versus intro goes after 2.5 s
    public static void updatePlayer(byte side, int ms, boolean running, GameplayScreen s)
    {
        Board lock = s.lockBoard;
        if (lock.piece != null && lock.scoreBar.position >= 250)
        {
            setPiece(null, false, lock);
            removeTimer(lock.scoreBar, runtime.app.timerList);
        }
        Board field = s.playerBoards[side];
        if (field.page == 3 && field.caption.position >= 300)
        {
            field.page = 0;
            field.tooltip.locked = field.caption.locked = true;
            for (int i = 0; i < 4; ++i)
            {
                setVisible(false, field.tiles[i]);
            }
        }
        if (side == 0 && s.phase == 6 && s.timed)
        {
            updateClock(s);
        }
        Game m = s.level2;
        Unit u = m.players[side];
        Game p = u.owner;
        if (side == 0 && s.hintElement.visible && (p.elapsed > 5000 || p.status == 6))
        {
            setVisible(false, s.hintElement);
        }
        if (side == 0 && running)
        {
            refreshTime(s);
        }
        if (u.index != 1 && running && (p.status == 2 || p.status == 4 || p.status == 5))
        {
            think(u, ms);
        }
        if (m.mode == 3 && side == 1)
        {
            redrawBoard(field);
            showLockedPiece(p.status == 2 || p.status == 4, p.currentPiece, field);
        }
        if (isTwoPlayer(m) && opponentScore(m) != s.opponentScore)
        {
            refreshStats((byte) 1, s);
        }
        ScrollGroup wait = s.resultDelayTimer;
        if (side == 0 && running && p.status == 6 && !u.flags[10]
                && (!s.finished || isStopped(wait) || wait.position >= 1500))
        {
            // the end shows (flags 17): a duel's 1.5 s after its time-up, or a game's that was left before it showed
            u.flags[17] = true;
        }
        if (s.versusIntroTimer != null && s.versusIntroTimer.position >= 2500)
        {
            setVisible(false, (Actor) getResource(204, s.uiBuilder));
        }
    }

    // the computer plays its piece: for each new one it picks a place (choose), then every 350 ms it turns the piece or
    // moves it a column towards it, and at last (or when the way is blocked) drops it there and locks it
    private static void think(Unit u, int ms)
    {
        Game p = u.owner;
        Piece c = p.currentPiece;
        if (u.flags[1] || p.plan == null)
        {
            p.plan = choose(p);
            p.moveTime = 0;
        }
        if ((p.moveTime += ms) < 350)
        {
            return;
        }
        p.moveTime = 0;
        int rot = c.rotation == p.plan.rotation ? c.rotation : c.rotation + 1 & 3;
        int col = rot != c.rotation || c.column == p.plan.column ? c.column : c.column < p.plan.column ? c.column + 1 : c.column - 1;
        if ((rot != c.rotation || col != c.column) && fits(c, col, c.row, rot, p.grid))
        {
            c.rotation = rot;
            c.column = col;
        }
        else
        {
            applyMove(2, p);
            lock(u);
            p.plan = null;
        }
    }

    // where the computer puts its piece: of the turns and columns it fits in where it is, the one whose field has the
    // most full rows, the lowest and smoothest stack and the fewest holes
    private static Piece choose(Game p)
    {
        Piece c = p.currentPiece;
        Piece best = new Piece();
        int most = Integer.MIN_VALUE;
        for (int rot = 0; rot < 4; ++rot)
        {
            for (int col = -2; col < 10; ++col)
            {
                int row = c.row;
                if (fits(c, col, row, rot, p.grid))
                {
                    while (fits(c, col, row + 1, rot, p.grid))
                    {
                        ++row;
                    }
                    int value = value(c, col, row, rot, p.grid);
                    if (value > most)
                    {
                        most = value;
                        best.column = col;
                        best.rotation = rot;
                    }
                }
            }
        }
        return best;
    }

    // the field with the piece at col, row, rot: 76 a full row, less 51 a cell of each column's height (full rows left
    // out), 36 a hole under it, 18 a cell of difference with the column beside
    private static int value(Piece c, int col, int row, int rot, Grid g)
    {
        int[] masks = new int[40];
        for (int r = 0; r < 40; ++r)
        {
            masks[r] = g.rows[r].mask;
        }
        for (int i = 0; i < 4; ++i)
        {
            int r = row + cell(i, rot, c, false);
            if (r >= 0)
            {
                masks[r] |= 1 << col + cell(i, rot, c, true);
            }
        }
        int value = 0;
        int last = 0;
        for (int x = 0; x < 10; ++x)
        {
            int n = 0;
            int height = 0;
            int filled = 0;
            for (int r = 39; r >= 0; --r)
            {
                if (masks[r] == 1023)
                {
                    value += x == 0 ? 76 : 0;
                }
                else if ((masks[r] >> x & 1) != 0)
                {
                    height = ++n;
                    filled++;
                }
                else
                {
                    n++;
                }
            }
            value -= 51 * height + 36 * (height - filled) + (x > 0 ? 18 * Math.abs(height - last) : 0);
            last = height;
        }
        return value;
    }

    // ---- the game screen's effects: each runs a timeline of the screen, whose end GameplayScreen.advance checks ----

    private static ScrollGroup effectTimer(byte id, GameplayScreen s)
    {
        switch (id)
        {
        case 1:
            return s.idleTimer;
        case 2:
            return s.startTimer;
        case 3:
            return s.resultTimer;
        case 4:
        case 5:
            return s.panelTimers[id - 4];
        case 6:
        case 8:
            return s.comboTimers[0];
        case 7:
        case 9:
            return s.comboTimers[1];
        case 10:
        case 11:
            return s.sideTimers[id - 10];
        case 14:
            return s.battleTimer;
        case 24:
            return s.pauseTimer;
        case 31:
            return s.clearTimer;
        case 32:
            return s.challengeTimer;
        case 33:
            return s.challengeResetTimer;
        case 35:
            return s.rewardTimer;
        }
        return null;
    }

    // 1 the veil of a lost game, 2 the start (with the mode's hint), 3..5 the next and hold panels, 6..9 combos,
    // 10/11 a side's flash, 12/13 the field slides to side 1 / 0 (or back to the centre), 14 a row pushed over, 24 the
    // clock blinks (a time warning), 31 a hard drop, 32 a stage begins, 33 a stage is put back (its timeline runs
    // backwards to the reset, then forwards), 34 the veil while it goes back, 35 a reward
    public static void startEffect(byte id, GameplayScreen s)
    {
        ScrollGroup t = effectTimer(id, s);
        if (id == 24 && !isStopped(t))
        {
            s.pauseRequested = true;
            return;
        }
        if (id == 33 && !isStopped(t))
        {
            // phase 5 asks again each tick while it runs
            return;
        }
        if (t != null)
        {
            t.position = 0;
            t.locked = false;
            activate(t);
        }
        Game g = runtime.app.game;
        switch (id)
        {
        case 1:
            // over the field of the side that lost: in a duel that the player won, the computer's
            Actor field = s.playerBoards[s.level2.mode == 3 && s.level2.players[0].owner.stage == 2 ? 1 : 0];
            setBounds(getX(field), (short) (getY(field) + field.height / 2 - 20), field.width, (short) 40, s.overlay);
            setVisible(true, s.overlay);
            break;
        case 3:
            setVisible(true, s.previewPanels[0]);
            break;
        case 2:
            if (g.hintMode == 0 || g.hintMode == 2 && !g.hintsShown[g.mode])
            {
                g.hintsShown[g.mode] = true;
                runtime.app.needsRefresh = true;
                setVisible(true, s.hintElement);
            }
            // falls through
        case 32:
            s.transition = id;
            s.phase = 1;
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            s.comboState = id;
            break;
        case 12:
        case 13:
            s.slideTimer.speed = s.opponentSlideTimer.speed = id == 12 ? 65536 : -65536;
            s.slideTimer.locked = s.opponentSlideTimer.locked = false;
            activate(s.slideTimer);
            activate(s.opponentSlideTimer);
            s.transition = id;
            break;
        case 24:
            setVisible(false, s.milestoneLabel);
            break;
        case 33:
            t.speed = -65536;
            s.transition = id;
            break;
        case 34:
            setVisible(s.challengeResetTimer.speed < 0, s.overlay);
            break;
        case 35:
            setRewardVisible(false, s);
            break;
        }
    }

    public static void stopEffect(byte id, GameplayScreen s)
    {
        ScrollGroup t = effectTimer(id, s);
        if (t != null)
        {
            removeTimer(t, runtime.app.timerList);
        }
        switch (id)
        {
        case 1:
            setVisible(false, s.overlay);
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            if (s.comboState == id)
            {
                s.comboState = 0;
            }
            break;
        case 12:
        case 13:
            removeTimer(s.slideTimer, runtime.app.timerList);
            removeTimer(s.opponentSlideTimer, runtime.app.timerList);
            // the side the field has come to plays; none once it is back in the centre
            for (byte k = 0; k < 2; ++k)
            {
                setSideActive(k, k == s.level2.stage && !s.slideToCenter, s);
            }
            break;
        case 24:
            setVisible(true, s.milestoneLabel);
            break;
        }
    }

    // ---- the actor tree, timelines and particles for the game screen ----

    // repl takes old's place (and position) under old's parent
    public static void replace(Actor old, Actor repl)
    {
        Widget parent = old.parent;
        invalidate(old);
        repl.originX = old.originX;
        repl.originY = old.originY;
        repl.parent = parent;
        repl.nextSibling = old.nextSibling;
        if (parent.firstChild == old)
        {
            parent.firstChild = repl;
        }
        for (Actor a = parent.firstChild; a != null; a = a.nextSibling)
        {
            if (a.nextSibling == old)
            {
                a.nextSibling = repl;
            }
        }
        if (parent.lastChild == old)
        {
            parent.lastChild = repl;
        }
        for (int i = 0; i < parent.count; ++i)
        {
            if (parent.children[i] == old)
            {
                parent.children[i] = repl;
            }
        }
        old.parent = null;
        old.nextSibling = null;
        invalidate(repl);
    }

    // inner goes into the box, at its top left
    public static void wrap(Widget box, Actor inner)
    {
        reparent(box, inner);
        setPosition((short) 0, (short) 0, inner);
    }

    // the widget shows only the area x, y, w, h (it is moved and cut to it)
    public static void setClip(short x, short y, short w, short h, Widget widget)
    {
        setBounds(x, y, w, h, widget);
        widget.clipping = true;
    }

    public static short[] bounds(Actor a)
    {
        return new short[] { a.originX, a.originY, a.width, a.height };
    }

    // where the actor is on the screen
    public static short getX(Actor a)
    {
        int x = a.originX;
        for (Widget w = a.parent; w != null; w = w.parent)
        {
            x += w.originX - w.originX2;
        }
        return (short) x;
    }

    public static short getY(Actor a)
    {
        int y = a.originY;
        for (Widget w = a.parent; w != null; w = w.parent)
        {
            y += w.originY - w.originY2;
        }
        return (short) y;
    }

    // an animation track takes the actor's property id as its base
    public static void setAnimation(Widget w, int id, Animation a)
    {
        w.onEvent(id, false, a);
    }

    public static void seek(ScrollGroup t, int position)
    {
        t.position = position;
        t.advance(0, 0);
    }

    public static int getSpeed(ScrollGroup t)
    {
        return t.speed;
    }

    public static void setSpeed(int speed, ScrollGroup t)
    {
        t.speed = speed;
    }

    public static void addTransition(EventTarget e, Vector list)
    {
        list.addElement(e);
    }

    public static LinkState defaultFont()
    {
        LinkState font = new LinkState();
        font.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        font.color = 0xffd040;
        return font;
    }

    public static void launch(short x, short y, int vx, int vy, Particle p)
    {
        p.x0 = x;
        p.y0 = y;
        p.vx = vx;
        p.vy = vy;
        setPosition(x, y, p);
    }

    public static void setFrame(Frame f, Element e)
    {
        e.mask = f;
        setSize(f.width, f.height, e);
    }

    public static void vibrate(int ms)
    {
        if (runtime.app.game.vibrationEnabled)
        {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }
}
