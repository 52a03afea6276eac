/*
 * Base game canvas for a MIDP phone. A game thread, started on the first show, runs a timed loop:
 * update, then the scene's run, then render into the off-screen buffer, which is then flushed.
 * Resources come from numbered bank resources. Their entries are read as raw bytes, PNG images
 * (optionally with a swapped palette), sprite sets, string tables or compiled animation sets. The
 * selected bank stays loaded in shared fields until an id from another bank needs it. Key events,
 * lifecycle notices and HTTP replies come from other threads and are folded into masks, a queued
 * state or the onRequestComplete callback.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameEngine extends GameCanvas implements Runnable {

    // Lifecycle states passed to handleAppState
    private static final int APP_START = 0;
    private static final int APP_SUSPENDED = 1;
    private static final int APP_VISIBLE = 2;
    private static final int APP_EXIT = 3;
    /**
     * Sent right after APP_VISIBLE once a queued show has been applied; the handleAppState here
     * takes no action for it.
     */
    private static final int APP_RESUMED = 5;

    /**
     * Time the previous frame was scheduled at; run moves it past any sleep, so the next gap is
     * measured from the planned end of the frame.
     */
    private long lastFrameTime;

    // =========================================================================
    // CORE STATE
    // =========================================================================
    public MIDlet midlet;
    /**
     * Optional controller: when set, run calls its run after update each frame, and lifecycle
     * changes call onInterrupt or onExit on it.
     */
    public MenuController scene;

    /**
     * CRC32 lookup table (256 × 32-bit). Lazily unpacked from an embedded
     * string on the first call to {@link #crc32(byte[], int, int)}.
     */
    private static int[] crcTable;

    /**
     * Set by the first load in syncSettings, so later non-save calls leave the in-memory flags
     * alone.
     */
    private boolean settingsLoaded;
    /**
     * Persistent user preferences, synced to RecordStore via
     * {@link #syncSettings(boolean)}.
     */
    public boolean soundEnabled;
    /**
     * Second and third bytes of the three-byte settings record written by syncSettings.
     */
    private boolean vibrationEnabled;
    private boolean notificationsEnabled;

    // =========================================================================
    // BINARY RESOURCE BANK
    // =========================================================================
    // Entry ids: the low 10 bits select the entry, the bits above select
    // the numbered bank resource to load it from.

    private int currentBank = -1;
    /**
     * Size of each entry in bytes; entries lie back to back in bankData, so an entry's offset is
     * the sum of the sizes before it.
     */
    private int[] bankSizes;
    /** One flag byte per entry, as stored in the bank. */
    public byte[] bankFlags;
    /**
     * All entry bytes of the loaded bank; streams from openStream read this array directly, and
     * swapPalette edits it in place while an image decodes.
     */
    private byte[] bankData;

    // =========================================================================
    // FRAME DATA SYSTEM (compiled animation composition)
    // =========================================================================

    /** Header flags of the sprite set being read. */
    private boolean[] bitFlags;
    /** Offset of the PLTE chunk data within the image entry. */
    private int paletteOffset;

    // ---- String table ----
    private byte[] charData;
    private char[] charOffsets; // [k]=start, [k+1]=end for string k

    // ---- Animation engine ----
    // Parallel arrays, one row per loaded frame set.
    private short[] frameIndices; // per loaded set: bank entry id, bit 15 = keep on compaction
    private int[][] frameOffsets; // per animation: start<<16 | loops<<10 | count
    private byte[][] frameLevels; // per key frame: priority<<6 | duration index
    private int[][] frameVectors; // per key frame: element group<<22 | dx<<12 | dy<<2 | tween flag
    private char[][] frameStarts; // per element group: first part index
    private int[][] frameRanges; // per element group: start<<16 | part count
    private int[][] frameIndexes; // per part: sprite<<22 | dx<<12 | dy<<2 | flip
    /**
     * Per section-6 entry: a signed field in bits 21-31, a signed 11-bit field in bits 10-20 and
     * an unsigned value ORed into the low bits.
     */
    private int[][] frameMasks;
    /**
     * Per section-6 entry: the first unsigned value shifted left by 6, with the second ORed in.
     */
    private char[][] frameWeights;
    private char[][] frameDurations; // per duration index: time

    // ---- Stream used while parsing a frame set ----
    private DataInputStream reader;

    // =========================================================================
    // ANIMATION STATE
    // =========================================================================

    /**
     * 8 shorts per animation: [set][animation][keyFrame][loops][elapsed][dx][dy][shownKeyFrame]
     */
    private short[] animState;
    /**
     * Frame set row chosen by the last getFrameIndex; computeSpriteBounds and drawSpriteParts read
     * it, so getFrameIndex must run for the same slot first.
     */
    private int currentSet;

    // =========================================================================
    // INPUT HANDLING
    // =========================================================================

    private Object lock = new Object();
    /**
     * Key codes by input bit: index i holds the key code that sets bit i.
     * Digit keys '0'-'9' occupy bits 16-25.
     */
    private static final byte[] keyMap = new byte[32];
    static {
        // Entries are compared against int key codes after byte-to-int widening, so a key code
        // outside -128 to 127 never matches. Index 0 is never matched because setKeyState starts
        // at 1.
        keyMap[1] = -1;
        keyMap[2] = -3;
        keyMap[3] = (byte) '#';
        keyMap[4] = -8;
        keyMap[5] = -4;
        keyMap[6] = -2;
        keyMap[8] = -5;
        keyMap[9] = -10;
        keyMap[10] = (byte) '*';
        keyMap[11] = -13;
        keyMap[12] = -14;
        keyMap[13] = -36;
        keyMap[14] = -37;
        // Example: '5' lands at index 21, so pressing that key sets bit 21.
        for (int i = 0; i < 10; ++i)
            keyMap[16 + i] = (byte) ('0' + i);
        keyMap[27] = -6;
        keyMap[29] = -7;
    }

    /**
     * Keys reported down for the current frame, rebuilt by each flushKeys call.
     */
    private volatile int keysDown;
    /**
     * Keys whose press arrived between the two latest flushes; read by wasKeyDown.
     */
    private volatile int keysPrevious;
    /**
     * Press events gathered by setKeyState since the last flush.
     */
    private volatile int keysPressed;
    /**
     * Set on press and cleared by flushKeys after the key's release is recorded, so it carries
     * held keys across frames.
     */
    private volatile int keysReleased;
    /**
     * Marks keys for flushKeys to drop from the held set; zeroed at the end of every flush.
     */
    private volatile int keysChanged;

    // =========================================================================
    // FRAME TIMING & DISPLAY
    // =========================================================================
    public int frameTime = 10;
    /**
     * Desired frame length in milliseconds; run sleeps when a frame finishes sooner. frameTime is
     * the length reported to update for the current frame.
     */
    public int targetFrameTime = 10;
    /**
     * Cap on frameTime, also used when the measured gap is negative.
     */
    public int maxFrameTime = 100;
    /**
     * When set, the next frame uses targetFrameTime instead of the measured gap, so time spent
     * hidden or suspended is not passed to update.
     */
    private boolean justResumed;

    /**
     * Viewport size inside the 240x320 canvas, set by setScreenSize.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Translation that centres the viewport in the 240x320 canvas; zero when the viewport fills
     * it.
     */
    private int offsetX, offsetY;

    /** Whether the border around the viewport is repainted this frame. */
    public volatile boolean letterbox;
    /**
     * Copied into letterbox and cleared on each painted frame, so borders are filled only on the
     * frame after a request.
     */
    private volatile boolean repaintRequested;

    // =========================================================================
    // GAME THREAD
    // =========================================================================

    private Thread thread;

    /**
     * Set when run begins; before that, setPendingState drops show and hide requests.
     */
    private volatile boolean started;
    /**
     * Set once on exit; it ends the game loop and turns later state requests into no-ops.
     */
    private volatile boolean destroyed;

    /**
     * Time of the latest queued show or hide; a queued show waits until 750 ms after it.
     */
    private volatile long hiddenTime;
    /**
     * -1 when nothing is queued, otherwise the latest queued state.
     */
    private volatile int pendingState = -1;
    /**
     * Last state applied by processPendingState, so a suspend is delivered only once per hide.
     */
    private int lastState = APP_VISIBLE;

    /**
     * The only request whose result is delivered. Replacing or clearing it makes the running
     * thread stop at its next check and drop its result.
     */
    public volatile HttpRequestThread requestThread;

    /**
     * Called once per painted frame, after the viewport translation and clip are applied.
     */
    public abstract void render(Graphics g);

    /**
     * Called once per frame with frameTime already set, before the scene runs.
     */
    public abstract void update();

    // =========================================================================
    // UTILITY MATH & STRING METHODS
    // =========================================================================

    public static int crc32(byte[] data, int off, int len) {
        // The table is built on first use from 1024 unpacked bytes, four big-endian bytes per
        // entry.
        if (crcTable == null) {
            crcTable = new int[256];
            byte[] s = unpackString("\u0400\000\000\000\000w\0070\026n\016a,\031\011Q:\007mD\031pjt\017ic%5\036d\025#\016[\0102y\1348$`Ui\036\027RY\010\0116L+~1|=g8-\007\020?\035\021\0357\020dj0 rs9qH\004>A^\032ZT}m]dktT5Q\003S\005G\023l\030Vdk(@}byz\012eIl\024\001\134Oc\006lYz\017=c\015\010\015u;n HLi\020^U`Ad\042gqr<\003dQK\004TGR\015\005}%\0125k55(zB2\030l[;IV,<y@2XlcE_\134u\134V\015O+Q=Y&Y0,Q^\000:HWQ\000?Pa\026!4t5V3D#O:\025\0318=%\017(\0028\036_\005\010\010F\014Y21\013i$/o|\007XhL\021Aa\035+6f-=v\134A\020\001[q\006\030R <oU\020*q1\005\011\00665\037\037?d%h8T3x\007I\042\017\000y4\026\011(\016a\016\030\030\177j\015;\010m=-\021dl\027fc\134\001kkQt\034lab\005e0Xrb\000Nl\006\025m\033\001%{\002\010tAu\017DWe0YF\0227iP\013>8j|9\010|b]\035_\025Z-I\014S|s{TLeM2aX:5QN#<\000tT;0bJ_%A=X\025W$QDmSVt{Ciij4nY|-g\010FZ`8PD\004-s3\003\035e*\012L_]\015|IP\005q<'\002A*>\013\020\020I\014 \006Wh5% o\00539fT\011Nad\037^^y\016)YI\0300P\030\042GW(4Y3=\027.4\015\0017=\134;@:l-m8\003 \032?36\0036b\014t1R\032jUG9\035Rw/\004[&\025s\134\026\003cc\013\022\024d;\004\015mj>zjZ(d\016O\013\023\011\177\035\012\000.'}\007\0361p\017\023D\007\010#R\036\001rhi\006B~wbW]\000egK\031l6qnk\006g~T\033v\011S+`\020ZzZg]JLy9_o\016>oy\0277>C`0\016UVV#h!Q\023~8XBDO_rRQ;gq&<Wg?5\006]H26KX\015+Z/\012\033L6\003JvA\004z`_`oC(g_U1n\016oFi>yKa3\014<f\003\032%oR Rhb6L\014w\025;\013G\003\042\002\0269U\005&/E:;>2=\013(+4Z\022\1343j\004BW\177'5PO1,Y\036\013[^.\035\033dB0lcr&uj#\034\002m\023\012\034\011\006)k\0166?r\007g\005\005\000W\023\025?J\002b8z\024{1+.\0146\0338\022R\016\033eU>\015|\134o7\013[_!\006SRTqTbBh]3x\037Z\003n\001>\026Mv9&[o0wa\0307Gw\010\010Zf\177\017jpf\006;J\021\001\013\134\017e\036\177xb.iak\177S\026lOE \012bxW\015RnN\004\003T9\0033B'g&aP`\026wIiGM>nw[.QjJYVZ\134@_\013f7X;p)<.S^;\036EG2O\17705\177i==r\034J:B\012S3\0230$4#&:P6\005MW\006\023T^W)#Yg?3fz.DaJ8]h\033\002*o+\0244\013>7C\014\016!Z\005_\033-\002o\015\000#\022.m|=Q3EN5~\036qj\000#\042HA)\0277\177TlQ2G[?L:!H!e\0167\177\030uB\020\003B\014L:9{'e\016Q3M_'\134\032`H\000#\022.m|=Q3o\033\037+4$@U\011W&\034\022`Y\042o\033\177gm\016\025\031\020tbT\013S\014\010v(yg-\027&\031\020lQrO[?nv(I\001!\027&U\011G\0048Vh{fo\033\037+4$@U\011\003");
            for (int i = 0; i < 1024; i += 4)
                crcTable[i >> 2] = (((s[i] & 0xFF) << 8 | (s[i + 1] & 0xFF)) << 8 | (s[i + 2] & 0xFF)) << 8
                        | (s[i + 3] & 0xFF);
        }
        // The loop starts from all ones. For each byte it looks up the table by the low byte of
        // crc XOR data, XORs that with crc shifted right by 8, and complements the result at the
        // end.
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < len; ++i)
            crc = (crc >>> 8) ^ crcTable[(crc ^ data[off + i]) & 0xFF];
        return ~crc;
    }

    public static byte[] unpackString(String s) {
        // The first char gives the output length N. The next N chars each supply one byte through
        // their low 8 bits. Every later char adds bit 7 to up to seven following bytes.
        byte[] result = new byte[s.charAt(0)];
        for (int i = 1, j = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (i <= result.length) {
                result[i - 1] = (byte) c;
            } else {
                // Bit 0 of c goes to byte j, bit 1 to byte j+1, and so on up to bit 6; for
                // example, c = 5 sets bit 7 of bytes j and j+2.
                for (int b = 7; b > 0 && j < result.length; --b)
                    result[j++] |= (byte) ((c << b) & 0x80);
            }
        }
        return result;
    }

    public static int parseIntOrDefault(String s, int defaultVal) {
        // Any failure, including a null or non-numeric string, yields defaultVal.
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    // =========================================================================
    // FILE I/O (via J2ME RecordStore)
    // =========================================================================

    private static final int CHUNK_SIZE = 768 * 1024; // bytes per record

    public static byte[] loadRecordBytes(int id) {
        RecordStore rs = null;
        byte[] result = null;
        try {
            // The store name is the decimal id, and the store is not created here; a missing store
            // or any read error yields null.
            rs = RecordStore.openRecordStore(String.valueOf(id), false);
            int count = rs.getNumRecords();
            int total = 0;
            // Records are numbered from 1 and joined in order, which matches the chunks written by
            // saveRecordBytes into a fresh store.
            for (int i = 1; i <= count; ++i)
                total += rs.getRecordSize(i);
            result = new byte[total];
            int pos = 0;
            for (int i = 1; i <= count; ++i)
                pos += rs.getRecord(i, result, pos);
        } catch (Throwable t) {
            result = null;
        }
        // Closing is tried even after a failure; close errors are ignored.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
        }
        return result;
    }

    public static boolean saveRecordBytes(int id, byte[] data) {
        String name = String.valueOf(id);
        RecordStore rs = null;
        boolean ok = true;
        try {
            // An existing store of that name is deleted first, so the new content replaces it
            // entirely and record ids restart at 1.
            String[] stores = RecordStore.listRecordStores();
            if (stores != null) {
                for (int i = 0; i < stores.length; ++i)
                    if (name.equals(stores[i])) {
                        RecordStore.deleteRecordStore(name);
                        break;
                    }
            }
            // Null data only deletes the store.
            if (data != null) {
                rs = RecordStore.openRecordStore(name, true);
                // Ceiling division: 1,600,000 bytes at 786,432 per record gives 3 records of
                // 786,432, 786,432 and 27,136 bytes. An empty array creates the store with no
                // records.
                int chunks = (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
                int pos = 0;
                for (int i = 1; i <= chunks; ++i) {
                    int len = data.length - pos;
                    if (len > CHUNK_SIZE)
                        len = CHUNK_SIZE;
                    rs.addRecord(data, pos, len);
                    pos += len;
                }
            }
        } catch (Throwable t) {
            // Any failure returns false; the old store may already have been deleted by then.
            ok = false;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
        }
        return ok;
    }

    public final synchronized void syncSettings(boolean isSave) {
        // A save always writes. A load reads only the first time; later loads keep the in-memory
        // values.
        if (isSave || !settingsLoaded) {
            if (isSave) {
                byte[] buf = new byte[3];
                buf[0] = soundEnabled ? (byte) 1 : (byte) 0;
                buf[1] = vibrationEnabled ? (byte) 1 : (byte) 0;
                buf[2] = notificationsEnabled ? (byte) 1 : (byte) 0;
                // One byte per flag, stored in the record store named -9.
                saveRecordBytes(-9, buf);
            } else {
                settingsLoaded = true;
                byte[] buf = loadRecordBytes(-9);
                // A missing or wrongly sized record is replaced by three zero bytes, so all three
                // flags start false.
                if (buf == null || buf.length != 3) {
                    buf = new byte[3];
                    saveRecordBytes(-9, buf);
                }
                soundEnabled = buf[0] != 0;
                vibrationEnabled = buf[1] != 0;
                notificationsEnabled = buf[2] != 0;
            }
        }
    }

    // =========================================================================
    // BINARY RESOURCE BANK — sprite set loading
    // =========================================================================

    /** Scratch buffer for string measuring and drawing. */
    private char[] charBuffer;
    /**
     * Used only while no glyph sprites are set.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Picks drawGradientRect's layout: false gives one buffer row per gradient step (colour varies
     * top to bottom), true gives one column per step (varies left to right).
     */
    private static boolean transposed;
    /**
     * Unpacked on the first gradient and then shared by all instances.
     */
    private static byte[] ditherMatrix;

    /**
     * Loads a sprite set from the given bank entry.
     *
     * @param bankEntryIdx bank entry id
     * @return sprites array, or null on failure
     */
    public final Sprite[] loadGlyphs(int bankEntryIdx) {
        return readGlyphs(bankEntryIdx, (byte[]) null);
    }

    /**
     * Reads a sprite set: the id of a shared image entry followed by ten
     * per-sprite fields whose widths are given by the header flags.
     *
     * @param bankEntryIdx bank entry id
     * @param tileTable palette swapped into the image while decoding, or null
     * @return sprites array, or null on failure
     */
    public final Sprite[] readGlyphs(int bankEntryIdx, byte[] tileTable) {
        DataInputStream din;
        try {
            din = openStream(bankEntryIdx);
            // Header: the image entry the sprites share, one ignored byte, a length that includes
            // the two 2-byte words after it, the flags, the count word, then the field columns.
            char bankEntry = din.readChar();
            din.readByte();
            // Subtracting 4 removes flagBits and countWord from the stored length, leaving only
            // the column bytes.
            int stripLen = din.readShort() - 4;
            byte[] stripData = new byte[stripLen];
            char flagBits = din.readChar();
            char countWord = din.readChar();
            din.readFully(stripData);

            // Header flags: a clear bit enables a field group or widens a field
            if (bitFlags == null)
                bitFlags = new boolean[17];
            // Only the low 12 bits give the sprite count.
            int numEntries = countWord & 0x0FFF;
            // The code below reads bits 0-2 and, one per enabled field, bits 5 upward.
            for (int i = 0; i < 16; ++i)
                bitFlags[i] = (flagBits >> i & 1) == 0;

            // Field widths: 0 = absent, 1 = one byte, 2 = two bytes
            int wideFlag = 5;
            int fb_idx = 0;
            int[] fieldBytes = new int[10];
            for (int group = 0; group < 3; group++) {
                int count = (group == 0) ? 2 : 4; // 2,4,4 = 10 entries total
                for (int e = 0; e < count; e++, fb_idx++)
                    fieldBytes[fb_idx] = bitFlags[group] ? (bitFlags[wideFlag++] ? 2 : 1) : 0;
            }

            // All sprites share one Image. stripData has already been read in full, so a bank
            // switch caused by this call cannot disturb it.
            Image image = createImageFromBank(bankEntry, tileTable);
            // Refilled with the ten field values of each sprite before setFrameData.
            short[] pv = new short[10];

            Sprite[] glyphs = new Sprite[numEntries];
            for (int i = 0; i < numEntries; ++i) {
                glyphs[i] = new Sprite(image);
                int p = 0;
                // Fields are stored column by column for all sprites.
                for (int k = 0; k < pv.length; ++k) {
                    int val = 0;
                    int base = fieldBytes[k] - 1;
                    if (base >= 0) {
                        // This sprite's slot in the current column: the column start p plus i
                        // times the field width (1 << base).
                        int idx = p + (i << base);
                        if (base == 0) {
                            val = stripData[idx];
                            // One-byte fields 0, 1, 6 and 7 stay sign-extended; the others are
                            // read as 0-255.
                            if (k > 1 && k != 6 && k != 7)
                                val &= 0xFF; // unsigned
                        } else
                            val = (stripData[idx] & 0xFF) << 8 | (stripData[idx + 1] & 0xFF);
                        // Moves p to the start of the next column, past the remaining (numEntries
                        // - i) slots. Example: 3 sprites, 2-byte field, sprite 1 with p = 0: idx =
                        // 2, next p = 2 + 4 = 6 = 3 × 2.
                        p = idx + ((numEntries - i) << base);
                    }
                    // Absent fields are stored as 0.
                    pv[k] = (short) val;
                }
                glyphs[i].setFrameData(pv);
            }
            return glyphs;
        } catch (Exception e) {
        }
        // Any read or decode failure yields null.
        return null;
    }

    /** Loads a bank entry as an Image. */
    public final Image loadImage(int bankEntryIdx) {
        return createImageFromBank(bankEntryIdx, (byte[]) null);
    }

    /**
     * Creates an Image from a bank entry. When a palette is given, it is
     * swapped into the entry's PLTE chunk for decoding and swapped back
     * afterwards.
     */
    public final Image createImageFromBank(int bankEntryIdx, byte[] tileTable) {
        Image img = null;
        // selectBank may replace bankData and bankSizes, so the offset and size are taken after
        // it.
        selectBank(bankEntryIdx);
        int entry = bankEntryIdx & 0x3FF;
        int offset = bankOffset(entry);
        // The first swap puts tileTable's bytes into the PNG data and the old bytes into
        // tileTable. The second swap, after decoding, restores both, so tileTable comes back as
        // the caller passed it.
        swapPalette(bankData, offset, tileTable);
        img = Image.createImage(bankData, offset, bankSizes[entry]);
        swapPalette(bankData, offset, tileTable);
        return img;
    }

    /**
     * Exchanges the PLTE chunk data of the image at offset with the bytes
     * of tileTable in place; calling it twice restores both arrays.
     */
    private void swapPalette(byte[] data, int offset, byte[] tileTable) {
        if (tileTable != null) {
            // The stream spans bankData from offset to the end and only serves seekPalette, which
            // sets paletteOffset relative to offset.
            DataInputStream raw = new DataInputStream(
                    new ByteArrayInputStream(data, offset, data.length - offset));
            try {
                seekPalette(raw);
                // s starts at the first PLTE data byte. A tileTable from readEntry also covers the
                // 4-byte CRC, so data and CRC swap together.
                for (int k = 0, s = offset + paletteOffset; k < tileTable.length; ++k, ++s) {
                    byte tmp = data[s];
                    data[s] = tileTable[k];
                    tileTable[k] = tmp;
                }
            } catch (Exception e) {
            }
        }
    }

    public final byte[] readEntry(int entryId) {
        byte[] data = null;
        DataInputStream din = openStream(entryId);
        try {
            // seekPalette leaves din at the PLTE data; -1 (IEND before PLTE) makes the result
            // null.
            int len = seekPalette(din);
            if (len >= 0) {
                data = new byte[len + 4]; // include CRC field for PLTE
                // The result is the chunk data followed by its stored CRC, the layout that
                // appendChunkCrc and swapPalette work on.
                din.readFully(data);
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Seeks to the PLTE chunk data of a PNG and returns its length, or -1 if
     * IEND comes first.
     */
    private int seekPalette(DataInputStream din) throws IOException {
        // Skip PNG signature; track paletteOffset for palette swap.
        din.skip(8);
        // Counts the bytes consumed so far, starting with the 8-byte signature.
        paletteOffset = 8;
        while (true) {
            // Each chunk starts with a big-endian 4-byte length and 4-byte type.
            int len = din.readInt();
            int type = din.readInt();
            paletteOffset += 8;
            // The two constants are the chunk type words the method comment names, PLTE and IEND.
            if (1347179589 == type)
                return len;
            if (1229278788 == type)
                return -1;
            // Skips the data and the 4-byte CRC. Example: a 13-byte first chunk moves
            // paletteOffset to 8 + 8 + 17 = 33; reading the next header makes it 41, the data
            // offset returned with a PLTE.
            din.skip(len + 4);
            paletteOffset += len + 4;
        }
    }

    public final byte[] copyBank(int bankEntryIdx) {
        selectBank(bankEntryIdx);
        int entry = bankEntryIdx & 0x3FF;
        // Returns a copy, so callers may change it without touching the bank.
        byte[] buf = new byte[bankSizes[entry]];
        System.arraycopy(bankData, bankOffset(entry), buf, 0, buf.length);
        return buf;
    }

    public final DataInputStream openStream(int bankEntryIdx) {
        selectBank(bankEntryIdx);
        int entry = bankEntryIdx & 0x3FF;
        // The stream reads bankData directly and covers exactly one entry. A later bank switch
        // replaces bankData but leaves this stream on the old array.
        DataInputStream din = new DataInputStream(
                new ByteArrayInputStream(bankData, bankOffset(entry), bankSizes[entry]));
        return din;
    }

    private int bankOffset(int entryIdx) {
        // Linear in the index: entry 3 with sizes 10, 20, 30 before it starts at 60.
        int off = 0;
        while (--entryIdx >= 0)
            off += bankSizes[entryIdx];
        return off;
    }

    private void selectBank(int bankEntryIdx) {
        // Bits above the low 10 pick the bank: id 2053 = 2 << 10 | 5 is entry 5 of bank 2. Bank 0
        // keeps whatever bank is loaded; a negative bank unloads it.
        int bankNum = bankEntryIdx >> 10;
        if (bankNum != 0 && bankNum != currentBank) {
            if (bankNum > 0) {
                try {
                    // The resource name is the bank number in decimal, resolved by
                    // getResourceAsStream against the runtime class.
                    DataInputStream din = new DataInputStream(getClass().getResourceAsStream("" + bankNum));
                    loadBank(din);
                    din.close();
                } catch (Exception e) {
                }
            } else
                loadBank((DataInputStream) null);
            // Recorded even when loading failed, so the same bank is not requested again until
            // another is selected.
            currentBank = bankNum;
        }
    }

    public final boolean loadBank(DataInputStream din) {
        // Clear previous bank
        bankSizes = null;
        bankFlags = null;
        bankData = null;
        if (din == null) {
            currentBank = -1;
            return false;
        }
        // A bank loaded straight through this method counts as bank 0; selectBank overwrites this
        // with the bank number it loaded.
        currentBank = 0;
        try {
            // Bank header: size width flag, entry count, entry sizes (2 or 4 bytes each)
            int bpp = (1 + (din.read() & 1)) << 1;
            char count = din.readChar();
            byte[] raw = new byte[bpp * count];
            din.readFully(raw);
            bankSizes = new int[count];
            // Sizes are big-endian: with 2-byte sizes, bytes 0x01 0x2C give 300.
            for (int i = 0, p = 0; i < bankSizes.length; ++i)
                for (int s = bpp - 1; s >= 0; --s)
                    bankSizes[i] |= (0xFF & raw[p++]) << (s << 3);
            bankFlags = new byte[count];
            din.readFully(bankFlags);
            // The data block is preceded by its 4-byte length.
            bankData = new byte[din.readInt()];
            din.readFully(bankData);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    // =========================================================================
    // STRING TABLE
    // =========================================================================
    // Binary format: [count] then per string [short length][UTF-8 bytes]

    public final String readString(int idx) {
        // loadStringTable must have filled charOffsets; string k runs from charOffsets[k] to
        // charOffsets[k+1].
        int off = charOffsets[idx];
        int len = charOffsets[idx + 1] - off;
        if (charOffsets[0] != 0)
            len -= 2;
        try {
            // A decoding error yields null.
            return decodeUtf8(charData, off, len);
        } catch (Exception e) {
            return null;
        }
    }

    private static String decodeUtf8(byte[] data, int off, int len) {
        // len chars always suffice, because each decoded char uses at least one byte.
        char[] chars = new char[len];
        int i = 0, j = 0;
        int b;
        // Leading ASCII bytes are copied without going through the switch.
        while (i < len && (b = data[off + i] & 0xFF) <= 127) {
            i++;
            chars[j++] = (char) b;
        }
        while (i < len) {
            b = data[off + i] & 0xFF;
            switch (b >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    ++i;
                    chars[j++] = (char) b;
                    break;
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                case 12:
                case 13:
                    i += 2;
                    int b2 = data[off + i - 1];
                    chars[j++] = (char) (((b & 0x1F) << 6) | (b2 & 0x3F));
                    break;
                // Three-byte form: 4 bits from the lead byte and 6 from each of the next two give
                // a 16-bit char.
                case 14:
                    i += 3;
                    int b2c = data[off + i - 2];
                    int b3c = data[off + i - 1];
                    chars[j++] = (char) (((b & 0x0F) << 12) | ((b2c & 0x3F) << 6) | ((b3c & 0x3F) << 0));
                    break;
                // Lead bytes 0x80-0xBF and 0xF0-0xFF are skipped one at a time, so a four-byte
                // sequence yields no char.
                default:
                    ++i;
                    break;
            }
        }
        String result = new String(chars, 0, j);
        return result;
    }

    public final void loadStringTable(int bankEntryIdx) {
        charData = null;
        charOffsets = null;
        // An id of -1 only clears the table.
        if (bankEntryIdx == -1)
            return;
        try {
            DataInputStream in = openStream(bankEntryIdx);
            // The first short is the string count; the extra slot holds the end of the last
            // string.
            charOffsets = new char[in.readShort() + 1];
            // The entry size minus the count short and one length short per string leaves exactly
            // the string bytes.
            charData = new byte[bankSizes[bankEntryIdx & 0x3FF] - (charOffsets.length << 1)];
            char pos = 0;
            int i;
            for (i = 0; i < charOffsets.length - 1; ++i) {
                charOffsets[i] = pos;
                int size = in.readShort();
                // A zero-length string reads nothing, so its start and end offsets are equal.
                if (size > 0)
                    in.readFully(charData, pos, size);
                pos += size;
            }
            charOffsets[i] = pos;
        } catch (Exception e) {
        }
    }

    // =========================================================================
    // FONT SYSTEM
    // =========================================================================

    /** Bitmap font glyph sprites sorted by character code. Null if system font. */
    private Sprite[] glyphs;

    public static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    /** Draws RGB data at screen coordinates offset by the current translation. */
    public static void drawRgbAtOrigin(Graphics g, int[] rgb, int off, int scanLen,
        int x, int y, int w, int h, boolean alpha) {
        // With the translation removed, x and y are shifted by it instead, so pixels land where a
        // translated draw would put them; the translation is restored afterwards.
        int txRaw = g.getTranslateX();
        int tyRaw = g.getTranslateY();
        g.translate(-txRaw, -tyRaw);
        g.drawRGB(rgb, off, scanLen, x + txRaw, y + tyRaw, w, h, alpha);
        g.translate(txRaw, tyRaw);
    }

    public final void setGlyphs(Sprite[] _glyphs) {
        glyphs = _glyphs;
        // Needs at least four sprites: the boundsBottom of glyphs[0], [1] and [2] holds the line
        // height, baseline and fallback advance the font getters read.
        if (glyphs != null && glyphs[3].boundsBottom == 0xFF) {
            // Decode delta-encoded character codes into boundsLeft and move
            // the stored offsets into rectX/rectY; 0xFF marks undecoded sets.
            glyphs[3].boundsBottom = 0;
            short pos = 0;
            for (int i = 0; i < glyphs.length; i++) {
                Sprite g = glyphs[i];
                // Each sprite's offsetX/offsetY pair forms a 16-bit delta added to the running
                // code: deltas 65 then 1 give codes 65 and 66. Positive deltas keep the codes
                // ascending for findGlyph.
                pos += (g.offsetX << 8) + (g.offsetY & 0xFF);
                // The stored boundsLeft/boundsTop become the drawing offsets, and boundsLeft then
                // holds the character code.
                g.offsetX = g.boundsLeft;
                g.offsetY = g.boundsTop;
                g.boundsLeft = pos;
            }
        }
    }

    private void ensureCharCapacity(int len) {
        // The shared buffer only grows, never shrinks.
        if (charBuffer == null || charBuffer.length < len)
            charBuffer = new char[len];
    }

    public final int stringWidth(String str) {
        return measureString(str, 0, str.length());
    }

    public final int measureString(String str, int off, int len) {
        ensureCharCapacity(len);
        for (int i = 0; i < len; ++i)
            charBuffer[i] = str.charAt(off + i);
        return measureChars(charBuffer, 0, len);
    }

    public final int measureChar(char ch) {
        ensureCharCapacity(1);
        charBuffer[0] = ch;
        return measureChars(charBuffer, 0, 1);
    }

    public final int measureChars(char[] chars, int off, int len) {
        if (glyphs != null) {
            int endAbsolute = off + len;
            int acc = 0;
            for (int i = off; i < endAbsolute; ++i) {
                Sprite g = findGlyph(chars[i]);
                // A glyph advances the pen by its boundsRight; a char with no glyph uses
                // glyphs[2].boundsBottom.
                acc += (g != null ? g.boundsRight : glyphs[2].boundsBottom);
            }
            return acc;
        }
        // charsWidth is skipped for an empty run.
        return (len == 0) ? 0 : font.charsWidth(chars, off, len);
    }

    /** Binary search in the glyph array sorted by character code. */
    private Sprite findGlyph(char ch) {
        int lo = 0, hi = glyphs.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            // Compares the code setGlyphs stored in boundsLeft; the array must be sorted ascending
            // for every glyph to be found.
            char gc = (char) glyphs[mid].boundsLeft;
            if (gc < ch)
                lo = mid + 1;
            else if (gc > ch)
                hi = mid - 1;
            else
                return glyphs[mid];
        }
        return null;
    }

    public final int getBaseline() {
        return glyphs != null ? glyphs[1].boundsBottom : font.getBaselinePosition();
    }

    /** Returns the line height. */
    public final int getLineHeight() {
        return glyphs != null ? glyphs[0].boundsBottom : font.getHeight();
    }

    public final void drawString(Graphics g, String str,
                           int x, int y, int anchor) {
        drawStringAligned(g, str, 0, str.length(), x, y, anchor);
    }

    public final void drawStringAligned(Graphics g, String str,
                              int off, int len, int x, int y, int anchor) {
        ensureCharCapacity(len);
        for (int i = 0; i < len; ++i)
            charBuffer[i] = str.charAt(off + i);
        drawChars(g, charBuffer, 0, len, x, y, anchor);
    }

    public final void drawChar(Graphics g, char ch, int x, int y,
                               int anchor) {
        ensureCharCapacity(1);
        charBuffer[0] = ch;
        drawChars(g, charBuffer, 0, 1, x, y, anchor);
    }

    public final void drawChars(Graphics gfx, char[] chars, int off,
                                int len, int x, int y, int anchor) {
        // Convert BASELINE/BOTTOM anchors to a top anchor
        if ((anchor & Graphics.BASELINE) != 0)
            y -= getBaseline();
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= getLineHeight();
        // Horizontal anchor: RIGHT=8, HCENTER=1
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0)
            x -= (measureChars(chars, off, len) >> (anchor & 1));
        // After the anchor adjustments above, x and y are the top-left of the text. With a width
        // of 50, RIGHT subtracts 50 (shift 0) and HCENTER subtracts 25 (shift 1).
        if (glyphs != null) {
            for (int end = len + off; off < end; ++off) {
                Sprite g = findGlyph(chars[off]);
                if (g != null) {
                    // Each glyph is drawn unflipped at the pen position, then the pen moves right
                    // by its boundsRight.
                    g.drawFrame(gfx, x, y, 0);
                    x += g.boundsRight;
                } else
                    x += glyphs[2].boundsBottom;
            }
        } else if (len != 0) {
            // setFont is called only when the Graphics holds a different font.
            if (gfx.getFont() != font)
                gfx.setFont(font);
            // TOP|LEFT because the anchor has already been folded into x and y.
            gfx.drawChars(chars, off, len, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // =========================================================================
    // GRADIENT & EFFECTS
    // =========================================================================

    /**
     * Draws a gradient rectangle from colorTop to colorBot with 3-bit
     * ordered dithering.
     */
    public final void drawGradientRect(Graphics g, int x, int y, int w, int h,
                                       int colorTop, int colorBot) {
        if (w == 0 || h == 0)
            return;
        // Extract the top 5 bits of each channel
        int r0 = (colorTop >> 16) & 0xF8, g0 = (colorTop >> 8) & 0xF8, b0 = colorTop & 0xF8;
        // The differences keep 5-bit precision: each endpoint channel is a multiple of 8 from 0 to
        // 248.
        int dr = ((colorBot >> 16) & 0xF8) - r0, dg = ((colorBot >> 8) & 0xF8) - g0, db = (colorBot & 0xF8) - b0;
        // Unpacked once and reused by later calls.
        if (ditherMatrix == null)
            ditherMatrix = unpackString("@\000\000  \010\010((@@``HHhh00\020\02088\030\030ppPPxxXX\014\014,,\004\004$$LLllDDdd<<\034\03444\024\024||\134\134ttTT*+)-%5\025UU\000");
        // One slice per gradient step: rows of width w when not transposed, columns of height h
        // when transposed.
        int numSlices = transposed ? w : h;
        int sliceHeight = transposed ? h : w;
        // Only up to 4 pixels of each slice are computed; the drawing loop below repeats this
        // strip across the rectangle.
        int bufSize = Math.min(4, sliceHeight);
        int[] rgbData = new int[numSlices * bufSize];
        for (int i = 0; i < numSlices; i++) {
            // denom avoids division by zero for a single slice, which then gets colorTop.
            int denom = Math.max(1, numSlices - 1);
            // Linear interpolation: with r0 = 0, dr = 248 and 5 slices, slice 2 gets 248 * 2 / 4 =
            // 124.
            int r = r0 + dr * i / denom, gA = g0 + dg * i / denom, b = b0 + db * i / denom;
            // Per-channel 5-bit quantization + 3-bit ordered dither
            int rLo = r & 7, gLo = gA & 7, bLo = b & 7;
            int rHi = r - rLo, gHi = gA - gLo, bHi = b - bLo;
            // The 3 dropped bits, scaled to 0-224, are compared with the dither threshold to
            // decide whether a channel rounds up by 8. Example: r = 124 gives rHi 120 and rVal
            // 128, so pixels with a threshold below 128 get 128 and the rest 120.
            int rVal = rLo << 5, gVal = gLo << 5, bVal = bLo << 5;
            // Each of up to 4 pixels takes its threshold from the dither table, indexed by slice
            // number mod 8 and the pixel's position j in the strip.
            for (int j = 0; j < bufSize; j++) {
                // Ordered dither matrix lookup (8x8 tiled)
                int dither = ditherMatrix[
                        (transposed ? (i & 7) + (j << 3) : j + ((i & 7) << 3))] & 0xFF;
                int rOut = rHi + (rVal > dither ? 8 : 0);
                int gOut = gHi + (gVal > dither ? 8 : 0);
                int bOut = bHi + (bVal > dither ? 8 : 0);
                // The layout follows drawRGB scan lines: numSlices pixels per row when transposed,
                // bufSize per row otherwise.
                int rgb = transposed ? j * numSlices + i : j + i * bufSize;
                // Opaque pixels; a channel that rounds up past 255 is clamped.
                rgbData[rgb] = 0xFF000000
                        | ((rOut <= 255 ? rOut : 255) << 16)
                        | ((gOut <= 255 ? gOut : 255) << 8)
                        | (bOut <= 255 ? bOut : 255);
            }
        }
        // Repeat the buffer in strips across the rectangle, clipped to it
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, and the saved clip is restored at the end.
        g.clipRect(x, y, w, h);
        // Example: w = 10, not transposed: strips of 4 are drawn at x, x+4 and x+8, and the last
        // is clipped to 2 pixels.
        int remaining = sliceHeight, drawY = y;
        while (remaining > 0) {
            if (transposed) {
                drawRgbAtOrigin(g, rgbData, 0, numSlices,
                                x, drawY, numSlices, bufSize, false);
            } else {
                drawRgbAtOrigin(g, rgbData, 0, bufSize,
                                x, drawY, bufSize, numSlices, false);
            }
            remaining -= bufSize;
            if (transposed) {
                drawY += bufSize;
            } else {
                x += bufSize;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // =========================================================================
    // PLTE CHUNK CRC
    // =========================================================================

    /** Writes the CRC of "PLTE" plus the chunk data into the last 4 bytes of data. */
    public static void appendChunkCrc(byte[] data) {
        // data must be chunk data followed by 4 bytes of room, as readEntry returns. The CRC
        // covers the type bytes and the data but not those 4 bytes.
        int len = data.length - 4;
        byte[] buf = new byte[4 + len];
        buf[0] = 80;
        buf[1] = 76;
        buf[2] = 84;
        buf[3] = 69;
        System.arraycopy(data, 0, buf, 4, len);
        int crc = crc32(buf, 0, buf.length);
        // Written big-endian into the last four bytes.
        data[len + 0] = (byte) (crc >> 24);
        data[len + 1] = (byte) (crc >> 16);
        data[len + 2] = (byte) (crc >> 8);
        data[len + 3] = (byte) (crc);
    }

    // =========================================================================
    // COMPILED ANIMATION DATA LOADING
    // =========================================================================

    public final void loadFrameSet(int bankEntryIdx) {
        // A set already loaded, compared on the low 15 bits, is not parsed again.
        if (frameIndices != null) {
            for (int i = 0; i < frameIndices.length; ++i)
                if (bankEntryIdx == (frameIndices[i] & 0x7FFF))
                    return;
        }
        // The id is appended before parsing, and each array below gains one row, so row index
        // group refers to this set in all of them.
        frameIndices = appendShort(frameIndices, (short) bankEntryIdx);
        int group = frameIndices.length - 1;
        try {
            reader = openStream(bankEntryIdx);
            // The first byte is not used.
            reader.read();
            int numFrames = reader.readChar();

            // ---- Section 1: animations (key frame ranges and loop counts) ----
            frameOffsets = appendIntRow(frameOffsets, numFrames);
            int[] fo = frameOffsets[group];
            // Stores start<<16 | count per animation and returns the total key frame count, which
            // sizes section 2.
            int total = readOffsets(fo);
            // Loop counts go into bits 10-15 as 6 bits; initAnimation sign-extends them, so 63
            // becomes -1 (repeat forever). Key frame counts must fit bits 0-9.
            for (int i = 0; i < numFrames; ++i)
                fo[i] |= (readSigned() & 0x3F) << 10;

            // ---- Section 2: key frames ----
            frameLevels = appendByteRow(frameLevels, total);
            byte[] fl = frameLevels[group];
            frameVectors = appendIntRow(frameVectors, total);
            int[] fv = frameVectors[group];
            for (int i = 0; i < total; ++i) {
                // The low byte holds the priority in bits 6-7 and the duration index in bits 0-5;
                // any higher bits go to the low bits of the vector word, where the tween flag is
                // read.
                int raw = readUnsigned();
                fl[i] = (byte) raw;
                fv[i] = raw >> 8;
            }
            // Then the element group, dx and dy of every key frame are ORed in.
            readExtraBits(fv);

            // ---- Section 3: element group headers ----
            int numGroups = reader.readChar();
            frameStarts = appendCharRow(frameStarts, numGroups);
            frameRanges = appendIntRow(frameRanges, numGroups);
            // Start and part count per element group; the total sizes section 4.
            int totalElems = readOffsets(frameRanges[group]);

            // ---- Section 4: element parts (flip flags packed 2 bits each) ----
            frameIndexes = appendIntRow(frameIndexes, totalElems);
            int[] fbm = frameIndexes[group];
            int bitsLeft = 0;
            int packedBits = 0;
            for (int i = 0; i < totalElems; ++i) {
                // Flip flags come four to a byte, highest pair first: byte 0xB4 gives 2, 3, 1, 0.
                if (bitsLeft == 0) {
                    packedBits = readUnsigned();
                    bitsLeft = 8;
                }
                bitsLeft -= 2;
                fbm[i] = 3 & packedBits >> bitsLeft;
            }
            // Then the sprite index, dx and dy of every part.
            readExtraBits(fbm);

            // ---- Section 5: per-group counts for section 6 ----
            int off = 0;
            for (int gi = 0; gi < numGroups; ++gi) {
                int cnt = readUnsigned();
                // The count goes into bits 8-15 of the group's range word, and frameStarts gets
                // the group's running start within section 6.
                frameRanges[group][gi] |= cnt << 8;
                frameStarts[group][gi] = (char) off;
                off += cnt;
            }

            // ---- Section 6 ----
            frameMasks = appendIntRow(frameMasks, off);
            frameWeights = appendCharRow(frameWeights, off);
            int[] bm = frameMasks[group];
            char[] bw = frameWeights[group];
            // Each field is read in its own pass over all entries, so the stream stores section 6
            // field by field.
            for (int i = 0; i < off; ++i)
                bm[i] = readSigned() << 21;
            for (int i = 0; i < off; ++i)
                bm[i] |= ((readSigned() << 21) >>> 11);
            for (int i = 0; i < off; ++i)
                bm[i] |= readUnsigned();
            for (int i = 0; i < off; ++i)
                bw[i] = (char) (readUnsigned() << 6);
            for (int i = 0; i < off; ++i)
                bw[i] |= (char) readUnsigned();

            // ---- Section 7: durations ----
            int numTimings = reader.readChar();
            frameDurations = appendCharRow(frameDurations, numTimings);
            for (int i = 0; i < numTimings; ++i)
                frameDurations[group][i] = (char) readUnsigned();
        } catch (Exception e) {
        }
        // Cleared whether parsing succeeded or not.
        reader = null;
    }

    // =========================================================================
    // VARINT / ENCODING HELPERS
    // =========================================================================

    /** Reads one count per entry, storing start<<16 | count; returns the total. */
    private int readOffsets(int[] dst) throws Exception {
        int start = 0;
        for (int i = 0; i < dst.length;) {
            int val = readUnsigned();
            // Example: counts 3 and 2 give 0<<16|3 and 3<<16|2, and a total of 5.
            dst[i++] = (start << 16) | val;
            start += val;
        }
        return start;
    }

    /** Reads three more fields per entry into bits 22-31, 12-21 and 2-11. */
    private void readExtraBits(int[] buffer) throws Exception {
        int len = buffer.length;
        // First field: unsigned, in bits 22-31.
        for (int i = 0; i < len; ++i)
            buffer[i] |= readUnsigned() << 22;
        // Shifting left 22 then unsigned right 10 puts the value's low 10 bits in bits 12-21: -3
        // is stored there as 0x3FD, and (v << 10) >> 22 recovers -3.
        for (int i = 0; i < len; ++i)
            buffer[i] |= ((readSigned() << 22) >>> 10);
        // Same packing for bits 2-11; both signed fields hold -512 to 511.
        for (int i = 0; i < len; ++i)
            buffer[i] |= ((readSigned() << 22) >>> 20);
    }

    /** Reads an unsigned varint (0-254 inline, 0xFF + 16-bit extended). */
    private int readUnsigned() throws Exception {
        int val = reader.read();
        // Example: bytes FF 01 2C read 300; 2C alone reads 44.
        if (val == 255)
            val = reader.readChar();
        return val;
    }

    /** Reads a signed varint (-127 to 127 inline, -128 + 16-bit extended). */
    private int readSigned() throws Exception {
        int val = reader.readByte();
        // Example: bytes 80 FF 38 read -200.
        if (val == -128)
            val = reader.readShort();
        return val;
    }

    // =========================================================================
    // ARRAY GROWTH HELPERS
    // =========================================================================
    // Grow-by-one helpers for short[], int[][], byte[][], char[][] arrays.

    private static short[] appendShort(short[] arr, short val) {
        if (arr == null)
            arr = new short[0];
        short[] r = new short[arr.length + 1];
        System.arraycopy(arr, 0, r, 0, arr.length);
        r[arr.length] = val;
        return r;
    }

    private static int[][] appendIntRow(int[][] arr, int len) {
        if (arr == null)
            arr = new int[0][];
        int[][] r = new int[arr.length + 1][];
        System.arraycopy(arr, 0, r, 0, arr.length);
        r[arr.length] = new int[len];
        return r;
    }

    private static byte[][] appendByteRow(byte[][] arr, int len) {
        if (arr == null)
            arr = new byte[0][];
        byte[][] r = new byte[arr.length + 1][];
        System.arraycopy(arr, 0, r, 0, arr.length);
        r[arr.length] = new byte[len];
        return r;
    }

    private static char[][] appendCharRow(char[][] arr, int len) {
        if (arr == null)
            arr = new char[0][];
        char[][] r = new char[arr.length + 1][];
        System.arraycopy(arr, 0, r, 0, arr.length);
        r[arr.length] = new char[len];
        return r;
    }

    /** Grow short array to at least minSize, zero-padding. */
    private static short[] ensureShortCapacity(short[] arr, int minSize) {
        if (arr == null)
            arr = new short[0];
        // Never shrinks; new slots are zero.
        if (minSize > arr.length) {
            short[] r = new short[minSize];
            System.arraycopy(arr, 0, r, 0, arr.length);
            return r;
        }
        return arr;
    }

    public final void setFrameFlag(int bankEntryIdx, boolean flag) {
        int idx = 0;
        // The set must already be loaded; the search compares the low 15 bits.
        while (bankEntryIdx != (frameIndices[idx] & 0x7FFF))
            ++idx;
        // Bit 15 makes the short negative, which compactFrames reads as keep.
        if (flag)
            frameIndices[idx] |= 0x8000;
        else
            frameIndices[idx] &= 0x7FFF;
    }

    // =========================================================================
    // COMPACT COMPILED DATA (frame compaction)
    // =========================================================================

    private static void copyByteRows(byte[][] src, char[] keep, byte[][] dst) {
        for (int i = 0; i < keep.length; ++i)
            dst[i] = src[keep[i]];
    }

    private static void copyCharRows(char[][] src, char[] keep, char[][] dst) {
        for (int i = 0; i < keep.length; ++i)
            dst[i] = src[keep[i]];
    }

    private static void copyIntRows(int[][] src, char[] keep, int[][] dst) {
        for (int i = 0; i < keep.length; ++i)
            dst[i] = src[keep[i]];
    }

    /** Drops every loaded frame set not flagged with setFrameFlag. */
    public final void compactFrames() {
        int kept = 0;
        if (frameIndices != null) {
            // A negative short means bit 15, the keep flag, is set.
            for (int i = 0; i < frameIndices.length; ++i)
                if (frameIndices[i] < 0)
                    ++kept;
        }
        if (kept > 0) {
            char[] keep = new char[kept];
            short[] oldIndices = frameIndices;
            frameIndices = new short[kept];
            // keep maps each new row to its old row and is ascending, with keep[k] >= k. A slot
            // remapped to k therefore cannot match again for a later k in the remap loop.
            for (int src = 0, dst = 0; src < oldIndices.length; ++src)
                if (oldIndices[src] < 0) {
                    keep[dst] = (char) src;
                    frameIndices[dst++] = oldIndices[src];
                }
            // running animations keep their sets under the new indices
            for (int s = 0; animState != null && s < animState.length; s += 8)
                for (int k = 0; k < kept; ++k)
                    if (keep[k] == animState[s])
                        animState[s] = (short) k;
            // Every parallel array is rebuilt from the same keep map, so its rows stay aligned
            // with frameIndices. Keep flags remain set on the kept sets.
            int[][] oldOffsets = frameOffsets;
            frameOffsets = new int[kept][];
            copyIntRows(oldOffsets, keep, frameOffsets);
            byte[][] oldLevels = frameLevels;
            frameLevels = new byte[kept][];
            copyByteRows(oldLevels, keep, frameLevels);
            int[][] oldVectors = frameVectors;
            frameVectors = new int[kept][];
            copyIntRows(oldVectors, keep, frameVectors);
            char[][] oldStarts = frameStarts;
            frameStarts = new char[kept][];
            copyCharRows(oldStarts, keep, frameStarts);
            int[][] oldRanges = frameRanges;
            frameRanges = new int[kept][];
            copyIntRows(oldRanges, keep, frameRanges);
            int[][] oldIndexes = frameIndexes;
            frameIndexes = new int[kept][];
            copyIntRows(oldIndexes, keep, frameIndexes);
            int[][] oldMasks = frameMasks;
            frameMasks = new int[kept][];
            copyIntRows(oldMasks, keep, frameMasks);
            char[][] oldWeights = frameWeights;
            frameWeights = new char[kept][];
            copyCharRows(oldWeights, keep, frameWeights);
            char[][] oldDurations = frameDurations;
            frameDurations = new char[kept][];
            copyCharRows(oldDurations, keep, frameDurations);
        } else {
            // With nothing flagged, all sets and every animation slot are dropped.
            frameIndices = null;
            frameOffsets = null;
            frameLevels = null;
            frameVectors = null;
            frameStarts = null;
            frameRanges = null;
            frameIndexes = null;
            frameMasks = null;
            frameWeights = null;
            frameDurations = null;
            animState = null;
        }
    }

    // =========================================================================
    // ANIMATION ENGINE (ticking and frame selection)
    // =========================================================================

    public final void initAnimation(int slot, int bankEntryIdx, int frameIdx) {
        int set = 0;
        // The set must have been loaded by loadFrameSet.
        while (bankEntryIdx != (frameIndices[set] & 0x7FFF))
            ++set;
        // Eight shorts per slot. Slots may be sparse, and the array grows to hold the highest one
        // used.
        int base = slot << 3;
        animState = ensureShortCapacity(animState, base + 8);
        animState[base + 0] = (short) set;
        animState[base + 1] = (short) frameIdx;
        // Starts at key frame 0 with no elapsed time and a zero offset.
        animState[base + 2] = 0;
        // Loop count from bits 10-15, sign-extended: 0 means stopped, a negative value repeats
        // forever.
        animState[base + 3] = (short) ((frameOffsets[set][frameIdx] << 16) >> 26);
        animState[base + 4] = 0;
        animState[base + 5] = 0;
        animState[base + 6] = 0;
        animState[base + 7] = 0;
    }

    public final int getAnimPosition(int slot) {
        // Current key frame index within the slot's animation.
        return animState[(slot << 3) + 2];
    }

    /** Jumps the slot's animation to the given key frame. */
    public final void setAnimOffset(int slot, int subIndex) {
        int base = slot << 3;
        int set = animState[base + 0];
        int frame = animState[base + 1];
        int lo = frameOffsets[set][frame]; // start<<16 | loops<<10 | count
        // This animation's key frames start at lo >>> 16.
        int rawA = frameVectors[set][(lo >>> 16) + subIndex];
        int dx = (rawA << 10) >> 22;
        int dy = (rawA << 20) >> 22;
        // Clears elapsed and shows subIndex at once; dx and dy take that key frame's own offset
        // with no tweening.
        animState[base + 2] = (short) subIndex;
        animState[base + 4] = 0;
        animState[base + 5] = (short) dx;
        animState[base + 6] = (short) dy;
        animState[base + 7] = (short) subIndex;
    }

    /**
     * Advances the slot's animation by the given time and interpolates its
     * offset. Returns false once a finite loop count has run out.
     */
    public final boolean advanceAnimation(int slot, int tickDelta) {
        final int base = slot << 3;
        int loops = animState[base + 3];
        // A stopped animation is left untouched.
        if (loops == 0)
            return false;

        int set = animState[base + 0];
        int frame = animState[base + 1];
        int pos = animState[base + 2];
        // elapsed is stored as an unsigned 16-bit value between calls.
        int elapsed = tickDelta + (animState[base + 4] & 0xFFFF);

        int lo = frameOffsets[set][frame]; // start<<16 | loops<<10 | count
        int si = lo >>> 16;
        // Key frame count from bits 0-9.
        int ss = lo & 0x3FF;

        // The key frame shown is the one with the highest priority passed
        int shownPos = pos;
        // If pos is still the frame shown last time, any frame passed may replace it; otherwise
        // the current frame's own priority is the bar to beat.
        int maxP = (pos == animState[base + 7]) ? 0 : ((frameLevels[set][si + shownPos] >> 6) & 3);

        int dur;
        // Consumes whole durations: elapsed 70 over durations of 30 moves two frames ahead with 10
        // left.
        while (elapsed >= (dur = frameDurations[set][frameLevels[set][si + pos] & 0x3F])) {
            elapsed -= dur;
            // Wrapping past the last frame counts one loop. A positive count that reaches 0 parks
            // on the last frame with elapsed equal to its duration.
            if (++pos == ss) {
                if (loops > 0 && --loops == 0) {
                    --pos;
                    elapsed = dur;
                    break;
                }
                // Negative counts never decrease, so the animation keeps repeating.
                pos = 0;
            }
            int cp = (frameLevels[set][si + pos] >> 6) & 3;
            // The test is >=, so ties go to the later frame.
            if (cp >= maxP) {
                maxP = cp;
                shownPos = pos;
            }
        }

        int rawA = frameVectors[set][si + pos];
        int dx = (rawA << 10) >> 22;
        int dy = (rawA << 20) >> 22;

        // Tweening moves dx/dy toward the next key frame's offset, except once stopped or on the
        // last frame of the final loop.
        int tween = rawA & 3;
        if (tween > 0 && loops != 0 && (pos + 1 != ss || loops != 1)) {
            int nx, ny, ni;
            // On the last frame the target is this frame's offset plus the first key frame's
            // offset, with frame 0 as the source of rawB.
            if (pos + 1 == ss) {
                int lastVector = frameVectors[set][si + pos];
                nx = (lastVector << 10) >> 22;
                ny = (lastVector << 20) >> 22;
                ni = 0;
            } else {
                nx = 0;
                ny = 0;
                ni = pos + 1;
            }
            int rawB = frameVectors[set][si + ni];
            nx += (rawB << 10) >> 22;
            ny += (rawB << 20) >> 22;
            // t is elapsed/dur in 12-bit fixed point: 5 of 20 gives 1024, so dx moving from 0
            // toward 40 becomes 10.
            int t = (elapsed << 12) / dur;
            dx += ((nx - dx) * t) >> 12;
            dy += ((ny - dy) * t) >> 12;
        }

        animState[base + 2] = (short) pos;
        animState[base + 3] = (short) loops;
        animState[base + 4] = (short) elapsed;
        animState[base + 5] = (short) dx;
        animState[base + 6] = (short) dy;
        animState[base + 7] = (short) shownPos;
        // Returns false on the call that ends the last loop.
        return loops != 0;
    }

    public final void getSpriteBounds(Sprite[] anims, int slot,
            int px, int py, int flip, int[] result) {
        // getFrameIndex sets currentSet for the slot before the bounds are computed; the box is
        // then moved to px, py.
        computeSpriteBounds(anims, getFrameIndex(slot), flip, result);
        result[0] += px;
        result[1] += py;
    }

    /**
     * Computes the bounding box (x, y, width, height) of all parts of an
     * element group drawn with the given flip flags.
     */
    private void computeSpriteBounds(Sprite[] anims, int frameIdx,
                                     int baseFlip,
                                     int[] result) {
        int lo = frameRanges[currentSet][frameIdx];
        int idx = lo >>> 16;
        int[] parts = frameIndexes[currentSet];
        // The part count is the low 8 bits of the range word.
        int subTotal = idx + (lo & 0xFF);

        int minX = Integer.MAX_VALUE, minY = minX, maxX = Integer.MIN_VALUE, maxY = maxX;
        for (; idx < subTotal;) {
            int packed = parts[idx];
            ++idx;
            // Each part's own flip is XORed with the caller's.
            int flip = (packed & 3) ^ baseFlip;
            Sprite model = anims[packed >>> 22];
            int mx = model.offsetX + ((packed << 10) >> 22);
            // Bit 2 mirrors about x = 0: a part at x 5 with width 10 moves to -15.
            if ((flip & 2) != 0)
                mx = -(mx + model.width);
            int my = model.offsetY + ((packed << 20) >> 22);
            // Bit 1 mirrors vertically in the same way.
            if ((flip & 1) != 0)
                my = -(my + model.height);
            minX = Math.min(minX, mx);
            minY = Math.min(minY, my);
            maxX = Math.max(maxX, mx + model.width);
            maxY = Math.max(maxY, my + model.height);
        }
        result[0] = minX;
        result[1] = minY;
        result[2] = maxX - minX;
        result[3] = maxY - minY;
    }

    /**
     * Draws the current frame of the animation in the given slot.
     * @param anims sprites the frame's parts refer to
     */
    public final void drawSprite(Graphics g, Sprite[] anims, int slot,
                          int x, int y, int flip) {
        drawSpriteParts(g, anims, getFrameIndex(slot), x, y, flip);
    }

    private void drawSpriteParts(Graphics g, Sprite[] anims, int frameIdx,
                                 int baseX, int baseY, int flip) {
        int lo = frameRanges[currentSet][frameIdx];
        int idx = lo >>> 16;
        int[] parts = frameIndexes[currentSet];
        int subTotal = idx + (lo & 0xFF);
        while (idx < subTotal) {
            int packed = parts[idx];
            ++idx;
            int ox = (packed << 10) >> 22;
            int oy = (packed << 20) >> 22;
            Sprite spr = anims[packed >>> 22];
            // The part offset is added to the shared sprite only for this draw and then removed,
            // so the Sprite's offsets are as before when the loop moves on.
            spr.offsetX += ox;
            spr.offsetY += oy;
            spr.drawFrame(g, baseX, baseY, (packed & 3) ^ flip);
            spr.offsetX -= ox;
            spr.offsetY -= oy;
        }
    }

    /**
     * Selects the slot's frame set and returns the element group of the
     * key frame currently shown.
     */
    private int getFrameIndex(int slot) {
        int base = slot << 3;
        // currentSet is left set for the part drawing and bounds methods.
        currentSet = animState[base + 0];
        int frame = animState[base + 1];
        // The element group is bits 22-31 of the shown key frame's vector word.
        return frameVectors[currentSet]
                [(frameOffsets[currentSet][frame] >>> 16)
                 + animState[base + 7]] >>> 22;
    }

    // =========================================================================
    // INPUT HANDLING
    // =========================================================================

    private static boolean isBitSet(int mark, int bit) {
        // Bits outside 0-31 report false instead of wrapping the shift.
        return ((bit & 31) == bit) && ((mark & (1 << bit)) != 0);
    }

    public final boolean isKeyDown(byte keyBit) {
        return isBitSet(keysDown, keyBit);
    }

    public final boolean wasKeyDown(byte keyBit) {
        // True for keys whose press event arrived between the two latest flushKeys calls.
        return isBitSet(keysPrevious, keyBit);
    }

    public final void resetKeys() {
        synchronized (lock) {
            keysPressed = 0;
            keysReleased = 0;
            // All masks are cleared, so nothing reads as down until a new press arrives.
            keysChanged |= keysDown;
            keysPrevious = 0;
            keysDown = 0;
        }
    }

    public final void flushKeys() {
        synchronized (lock) {
            // Trace for one key: press then flush gives down. A flush with no events keeps it down
            // while held, and a release then a flush clears it. A press and release between two
            // flushes still reads down for one frame, through keysPrevious.
            keysPrevious = keysPressed;
            keysPressed = 0;
            keysChanged &= keysReleased;
            // Keys marked changed leave the held set.
            keysReleased &= (~keysChanged);
            keysDown = keysPrevious | keysReleased;
            keysChanged = 0;
        }
    }

    /** Updates the key bits of every bit mapped to keyCode. */
    private void setKeyState(int keyCode, boolean pressed) {
        // Key code 0 is ignored.
        if (keyCode == 0)
            return;
        synchronized (lock) {
            for (int i = 1; i < keyMap.length; ++i) {
                // One key code may map to several bits, and each of them is updated.
                if (keyMap[i] != keyCode)
                    continue;
                int mark = 1 << i;
                // Every matching event also marks all currently held keys as changed; a press then
                // clears only its own bit.
                keysChanged |= keysReleased;
                if (pressed) {
                    keysPressed |= mark;
                    keysReleased |= mark;
                    keysChanged &= ~mark;
                } else {
                    keysChanged |= mark;
                }
            }
        }
    }

    public void keyPressed(int keyCode) {
        // Runs on the platform event thread and only changes the masks, which the game thread
        // reads.
        setKeyState(keyCode = mapKeyCode(keyCode), true);
        super.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        setKeyState(keyCode = mapKeyCode(keyCode), false);
        super.keyReleased(keyCode);
    }

    public void keyRepeated(int keyCode) {
        // Repeats leave the key masks unchanged.
        super.keyRepeated(keyCode);
    }

    /** Hook for remapping platform key codes; currently returns them unchanged. */
    private static int mapKeyCode(int keyCode) {
        return keyCode;
    }

    // =========================================================================
    // PAINT & DISPLAY
    // =========================================================================

    /**
     * Paints a frame. A viewport other than 240x320 is centred, and its
     * border is filled with black when letterbox is set.
     */
    private void paintFrame(Graphics g) {
        if (g == null) {
            // With no Graphics, the frame is skipped and the borders are filled on the next
            // painted frame.
            this.repaintRequested = true;
            return;
        }
        // The full 240x320 viewport needs no translation or border.
        if (this.screenWidth != 240 || this.screenHeight != 320) {
            if (this.letterbox) {
                int alignY, alignX;
                g.setColor(0xFF000000);
                // Example 176x208: alignY = 56, so 56-pixel bands are filled at the top (height
                // offsetY) and from y = 264.
                alignY = (320 - screenHeight + 1) >>> 1;
                if (alignY > 0) {
                    if (this.offsetY > 0)
                        g.fillRect(0, 0, 240, this.offsetY);
                    g.fillRect(0, 320 - alignY, 240, alignY);
                }
                // Side bands cover only the viewport's rows, between the top and bottom bands.
                alignX = (240 - screenWidth + 1) >>> 1;
                if (alignX > 0) {
                    if (this.offsetX > 0)
                        g.fillRect(0, this.offsetY, this.offsetX, this.screenHeight);
                    g.fillRect(240 - alignX, this.offsetY, alignX, this.screenHeight);
                }
            }
            // After the translation, render draws in viewport coordinates starting at 0, 0.
            g.translate(this.offsetX, this.offsetY);
        }
        applyScreenClip(g);
        render(g);
    }

    /** Sets the viewport size. Non-positive values select 240x320. */
    public final void setScreenSize(int w, int h) {
        this.repaintRequested = true;
        this.screenWidth = w > 0 ? w : 240;
        this.screenHeight = h > 0 ? h : 320;
        int alignX = 240 - this.screenWidth;
        int alignY = 320 - this.screenHeight;
        // Half the difference, rounded toward zero: 176 wide gives offsetX 32, and 241 wide gives
        // (-1 + 1) >> 1 = 0.
        this.offsetX = (alignX < 0) ? ((alignX + 1) >> 1) : (alignX >> 1);
        this.offsetY = (alignY < 0) ? ((alignY + 1) >> 1) : (alignY >> 1);
    }

    public final void applyScreenClip(Graphics g) {
        // Clips to the viewport in translated coordinates.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void requestRedraw() {
        // The borders are refilled on the next painted frame.
        this.repaintRequested = true;
    }

    // =========================================================================
    // APPLICATION LIFECYCLE
    // =========================================================================

    public void handleAppState(int state) {
        if (state == APP_EXIT) {
            // Exit runs once; any later exit request returns here.
            if (this.destroyed)
                return;
            this.destroyed = true;
            if (scene != null)
                scene.onExit();
            // notifyDestroyed tells the platform the MIDlet has finished; the game loop ends
            // because destroyed is set.
            midlet.notifyDestroyed();
        }
        // Start, suspend and show each force a border repaint, a fresh frame timer and cleared
        // keys; codes 3 and 5 skip this.
        if (state == APP_START || state == APP_SUSPENDED || state == APP_VISIBLE) {
            this.repaintRequested = true;
            this.justResumed = true;
            resetKeys();
        }
    }

    public final void hideNotify() {
        // Called by the platform when the canvas is hidden; the change is queued for the game
        // thread.
        setPendingState(APP_SUSPENDED);
    }

    public final void showNotify() {
        setPendingState(APP_VISIBLE);
        // The game thread is created on the first show only; later shows just queue a state.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Requests a lifecycle state change. APP_EXIT is handled at once;
     * APP_SUSPENDED and APP_VISIBLE are queued for
     * {@link #processPendingState()} in the game loop once it has started.
     *
     * @param state APP_VISIBLE, APP_SUSPENDED, or APP_EXIT
     */
    public final void setPendingState(int state) {
        if (destroyed)
            return;
        if (state == APP_EXIT) {
            handleAppState(state);
            return;
        }
        // Before run has started, show and hide are dropped; run's own APP_START covers the first
        // show.
        if (started) {
            if (state == APP_SUSPENDED || state == APP_VISIBLE) {
                pendingState = state;
                // Each request restarts the 750 ms wait used by processPendingState.
                hiddenTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Processes queued lifecycle changes. A pending show is applied only
     * after 750 ms have passed since the request, polling every 250 ms.
     */
    private void processPendingState() {
        while (pendingState != -1) {
            // Any queued change, show or hide, first delivers a suspend unless one was already
            // delivered.
            if (lastState != APP_SUSPENDED) {
                if (scene != null)
                    scene.onInterrupt();
                handleAppState(APP_SUSPENDED);
                lastState = APP_SUSPENDED;
            }
            // Only a pending hide is cleared here; a pending show stays queued for the loop below.
            synchronized (thread) {
                if (pendingState == APP_SUSPENDED)
                    pendingState = -1;
            }
            // A show is applied only while the canvas is still shown; otherwise the outer loop
            // goes round again.
            while (pendingState == APP_VISIBLE && isShown()) {
                int dt = (int) (System.currentTimeMillis() - hiddenTime);
                // Example: a show queued 400 ms ago sleeps 250 ms, checks again at about 650 ms,
                // sleeps once more and applies at about 900 ms.
                if (dt < 750) {
                    try {
                        Thread.sleep(250);
                        Thread.yield();
                    } catch (Exception e) {
                    }
                    continue;
                }
                synchronized (thread) {
                    // A newer hide has replaced the show, so the inner loop ends and the outer one
                    // handles it.
                    if (pendingState != APP_VISIBLE)
                        continue;
                    pendingState = -1;
                }
                if (scene != null)
                    scene.onInterrupt();
                handleAppState(APP_VISIBLE);
                lastState = APP_VISIBLE;
                // Sent after the show has been applied; the handleAppState here takes no action
                // for it.
                handleAppState(APP_RESUMED);
            }
        }
    }

    public final boolean openUrl(String url) {
        if (scene != null)
            scene.onInterrupt();
        try {
            // platformRequest returns true when the MIDlet must exit before the platform can
            // handle the request, so an exit is requested in that case.
            if (midlet.platformRequest(url))
                setPendingState(APP_EXIT);
        } catch (Throwable t) {
            return false;
        }
        // Returns false only when the request threw.
        return true;
    }

    public final void sendRequest(String url, String headers) {
        startHttpRequest(url, headers, (byte[]) null);
    }

    public final synchronized void startHttpRequest(String url, String headers, byte[] postData) {
        // Only one request is current: the previous thread is detached, not stopped, and drops its
        // result at its next check.
        cancelRequest();
        this.requestThread = new HttpRequestThread();
        this.requestThread.owner = this;
        this.requestThread.url = url;
        this.requestThread.headers = headers;
        this.requestThread.body = postData;
        this.requestThread.start();
    }

    /** Detaches the running request; its result is then discarded. */
    public final synchronized void cancelRequest() {
        this.requestThread = null;
    }

    // =========================================================================
    // HTTP REQUESTS (background thread with progress tracking)
    // =========================================================================

    public void onRequestComplete(int code, byte[] body) {
    }

    /** Copies a bank entry by id, loading its bank if needed. */
    public final byte[] readBytes(int entryId) {
        return copyBank(entryId);
    }

    public final void run() {
        // Marks the thread as started, so setPendingState queues later changes.
        this.started = true;
        // APP_START resets timing and keys before the first frame.
        handleAppState(APP_START);
        while (!this.destroyed) {
            // Lifecycle changes are applied between frames, on this thread.
            processPendingState();
            if (isShown()) {
                long now = System.currentTimeMillis();
                if (this.justResumed) {
                    this.justResumed = false;
                    // The first frame after a start or resume uses the target length.
                    this.frameTime = this.targetFrameTime;
                } else {
                    int timeDelta = (int) (now - this.lastFrameTime);
                    // Gaps above maxFrameTime, or negative ones from the clock moving back, become
                    // maxFrameTime, so update never sees a huge step.
                    if (timeDelta > maxFrameTime || timeDelta < 0)
                        timeDelta = maxFrameTime;
                    this.frameTime = timeDelta;
                    // Example: target 50, measured 30. The thread sleeps 20, reports frameTime 50
                    // and moves now forward 20, so the next gap is measured from the planned end
                    // of this frame.
                    if (frameTime < targetFrameTime) {
                        int sleepTime = targetFrameTime - frameTime;
                        // Sleeps at least 10 ms even when the shortfall is smaller.
                        if (sleepTime < 10)
                            sleepTime = 10;
                        int shortfall = targetFrameTime - frameTime;
                        frameTime += shortfall;
                        now += shortfall;
                        try {
                            Thread.sleep(sleepTime);
                        } catch (Exception e) {
                        }
                    }
                }
                this.lastFrameTime = now;
                update();
                // Checked after update and after the scene, so nothing is painted once exit has
                // begun.
                if (this.destroyed)
                    return;
                if (this.scene != null)
                    this.scene.run();
                if (this.destroyed)
                    return;
                if (isShown()) {
                    // Borders are filled this frame only if a redraw was requested since the last
                    // paint.
                    this.letterbox = this.repaintRequested;
                    this.repaintRequested = false;
                    paintFrame(getGraphics());
                    // Shows the off-screen buffer just painted.
                    flushGraphics();
                }
            } else {
                try {
                    // While hidden, the loop polls every 100 ms and marks the next frame as
                    // resumed.
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                this.justResumed = true;
            }
            Thread.yield();
        }
    }

    public GameEngine(MIDlet midlet) {
        // GameCanvas(false) leaves key events delivered to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        // Starts with the full 240x320 viewport and zero offsets.
        setScreenSize(-1, -1);
    }

    public class HttpRequestThread extends Thread {
        /** Reference to the owning GameEngine instance. */
        public GameEngine owner;

        public String url;
        public String headers;
        public volatile byte[] body;

        /**
         * -1 until a Content-Length header is parsed; together with bytesRead it lets other
         * threads show progress.
         */
        public volatile int contentLength = -1;
        /**
         * Bytes received so far, or -1 after a failure.
         */
        public volatile int bytesRead;

        /**
         * Kept in fields so closeStreams can release them at the end.
         */
        public volatile HttpConnection connection;
        public volatile InputStream input;
        public volatile OutputStream output;

        public final void run() {
            // Tracks the stage reached. After a throw, onRequestComplete gets -9 before the
            // connection opens, -11 once it is open, -13 while the body is written, and -12 for a
            // 200 status (or the status itself otherwise) until the body is read.
            int responseBase = -9;
            byte[] responseBody = null;
            try {
                // Each identity check makes a cancelled or replaced request stop before its next
                // step.
                if (this.owner.requestThread != this)
                    throw new Exception();
                // Mode 1 (READ) for GET and 3 (READ_WRITE) for POST, with timeouts enabled.
                this.connection = (HttpConnection) Connector.open(this.url, this.body == null ? 1 : 3, true);
                this.connection.setRequestMethod(this.body == null ? "GET" : "POST");
                responseBase = -11;
                if (this.headers != null) {
                    // Headers are "Name: value" lines separated by '\n'
                    for (int nameStart = 0; nameStart < this.headers.length();) {
                        // Example: "A: 1\nB: 2" sets A to "1" and B to "2". Names are used
                        // untrimmed and values trimmed, and parsing stops at the first remaining
                        // text without a colon.
                        int colon = this.headers.indexOf(58, nameStart);
                        if (colon < 0)
                            break;
                        int lineEnd = this.headers.indexOf(10, colon);
                        if (lineEnd < 0)
                            lineEnd = this.headers.length();
                        this.connection.setRequestProperty(this.headers.substring(nameStart, colon),
                          this.headers.substring(
                            colon + 1, lineEnd)
                            .trim());
                        nameStart = lineEnd;
                        ++nameStart;
                    }
                }
                if (this.body != null) {
                    if (this.owner.requestThread != this)
                        throw new Exception();
                    responseBase = -13;
                    // Content-Length is set from the body size before the output stream is opened.
                    this.connection.setRequestProperty("Content-Length",
                      Integer.toString(this.body.length));
                    this.output = ((OutputConnection) this.connection).openOutputStream();
                    this.output.write(this.body);
                    // The body reference is dropped once it has been written.
                    this.body = null;
                }
                int statusCode = connection.getResponseCode();
                // Until the body has been read, a failure reports -12 for status 200 and the
                // status itself otherwise.
                responseBase = (statusCode == 200) ? -12 : statusCode;
                this.input = ((InputConnection) this.connection).openInputStream();
                this.contentLength = -1;
                String contentLengthHeader = this.connection.getHeaderField("Content-Length");
                // A missing or unparseable header leaves contentLength at -1.
                try {
                    if (contentLengthHeader != null)
                        this.contentLength = Integer.parseInt(contentLengthHeader.trim());
                } catch (Throwable ignored) {
                }
                if (this.owner.requestThread != this)
                    throw new Exception();
                // With a known length, reads up to 512 bytes at a time and pauses 25 ms between
                // reads. It stops at the length, at end of stream or on cancellation.
                if (this.contentLength > 0) {
                    ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(this.contentLength, 1024));
                    byte[] chunk = new byte[512];
                    while (this.owner.requestThread == this && this.bytesRead < this.contentLength) {
                        int want = Math.min(512, this.contentLength - this.bytesRead);
                        int got = this.input.read(chunk, 0, want);
                        if (got == -1)
                            break;
                        received.write(chunk, 0, got);
                        this.bytesRead += got;
                        try {
                            Thread.sleep(25);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    responseBody = received.toByteArray();
                } else {
                    // Without a length, reads byte by byte to end of stream, with bytesRead
                    // following the buffer size.
                    ByteArrayOutputStream collector = new ByteArrayOutputStream(1024);
                    int c = 0;
                    while (this.owner.requestThread == this && (c = this.input.read()) != -1) {
                        collector.write(c);
                        this.bytesRead = collector.size();
                    }
                    responseBody = collector.toByteArray();
                }
                // On success the status code is reported, 200 included.
                responseBase = statusCode;
            } catch (Throwable t) {
                this.bytesRead = -1;
            }
            try {
                // Only the current request reports, and exceptions from the callback are
                // swallowed.
                if (this.owner.requestThread == this)
                    this.owner.onRequestComplete(responseBase, responseBody);
            } catch (Throwable ignored) {
            }
            // The streams and connection are closed in every case.
            closeStreams();
        }

        private synchronized void closeStreams() {
            try {
                // Output, input, then the connection, each closed in its own try, so one failure
                // does not skip the others.
                if (this.output != null) {
                    this.output.close();
                    this.output = null;
                }
            } catch (Throwable ignored) {
            }
            try {
                if (this.input != null) {
                    this.input.close();
                    this.input = null;
                }
            } catch (Throwable ignored) {
            }
            try {
                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
