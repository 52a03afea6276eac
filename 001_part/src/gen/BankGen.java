/*
 * Build-time generator of the word-puzzle MIDlet's resource banks ("1", "4" at the JAR root) and its sound
 * placeholder, from the readable tables in the folder given as the first argument. Plain Java SE.
 * Art is blank placeholder images; the fonts are rendered from the host's sans-serif font.
 * Run: java BankGen.java TABLES_DIR OUTPUT_DIR
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class BankGen {
    static File tables;

    public static void main(String[] args) throws Exception {
        tables = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        byte[][] bank1 = new byte[28][];
        bank1[0] = frameSet("contestant0");
        bank1[1] = frameSet("contestant1");
        bank1[2] = levels();
        bank1[3] = font(1028, 14);
        bank1[4] = fontImage;
        bank1[5] = blank(16, 17, 0x303848);
        bank1[6] = blank(120, 80, 0x204080);
        bank1[7] = blank(120, 80, 0x2060A0);
        bank1[8] = frameSet("intro");
        bank1[9] = spriteSet(1034, new int[][] {{-80, -30, 0, 0, 160, 60}});
        bank1[10] = blank(160, 60, 0xC08020);
        bank1[11] = font(1036, 11);
        bank1[12] = fontImage;
        bank1[25] = strings();
        bank1[26] = tints();
        bank1[27] = puzzles();
        Files.write(new File(out, "1").toPath(), bank(bank1));
        Files.write(new File(out, "4").toPath(), bank4());
        Files.write(new File(out, "snd8.mid").toPath(), silentMidi());
    }

    // ---- bank file: flag byte, entry count, u32 sizes, flag bytes, data length, data ----
    static byte[] bank(byte[][] entries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeShort(entries.length);
        for (byte[] e : entries)
            d.writeInt(e == null ? 0 : e.length);
        d.write(new byte[entries.length]);
        for (byte[] e : entries)
            if (e != null)
                data.write(e);
        d.writeInt(data.size());
        data.writeTo(d);
        return b.toByteArray();
    }

    static List<String[]> rows(String table) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(tables, table).toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0)
                line = line.substring(0, hash);
            if (!line.trim().isEmpty())
                rows.add(line.trim().split("\\s+"));
        }
        return rows;
    }

    // ---- string table: count, then per string a length and UTF-8 bytes; lines "id text" ----
    static byte[] strings() throws IOException {
        TreeMap<Integer, String> map = new TreeMap<>();
        for (String line : Files.readAllLines(new File(tables, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int sp = line.indexOf(' ');
            map.put(Integer.parseInt(sp < 0 ? line : line.substring(0, sp)),
                    sp < 0 ? "" : line.substring(sp + 1).replace("\\n", "\n"));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        int n = map.lastKey() + 1;
        d.writeShort(n);
        for (int i = 0; i < n; i++) {
            byte[] s = map.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8);
            d.writeShort(s.length);
            d.write(s);
        }
        return b.toByteArray();
    }

    // ---- level table: level count, 9 bytes a level, then 4 bytes a menu row ----
    static byte[] levels() throws IOException {
        TreeMap<Integer, String[]> levels = new TreeMap<>(), menuRows = new TreeMap<>();
        for (String[] r : rows("menus.txt"))
            (r[0].equals("L") ? levels : menuRows).put(Integer.parseInt(r[1]), r);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = levels.lastKey() + 1;
        b.write(n);
        for (int i = 0; i < n; i++)
            for (int k = 0; k < 9; k++) {
                String[] r = levels.get(i);
                // columns: title type first last left right A B C D; left/right labels share byte 4
                b.write(r == null ? 0 : k < 4 ? num(r[2 + k]) : k == 4 ? num(r[6]) << 4 | num(r[7]) : num(r[3 + k]));
            }
        for (int i = 0; i <= menuRows.lastKey(); i++)
            for (int k = 0; k < 4; k++)
                b.write(menuRows.containsKey(i) ? num(menuRows.get(i)[2 + k]) : 0);
        return b.toByteArray();
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    // ---- sprite set: image id, 0, length, field flags (0: all ten fields, two bytes each), count, columns ----
    static byte[] spriteSet(int imageId, int[][] sprites) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(imageId);
        d.writeByte(0);
        d.writeShort(4 + sprites.length * 20);
        d.writeShort(0);
        d.writeShort(sprites.length);
        for (int k = 0; k < 10; k++)
            for (int[] s : sprites)
                d.writeShort(k < s.length ? s[k] : 0);
        return b.toByteArray();
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static byte[] blank(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return png(img);
    }

    // ---- bank 4: the contestant's part sets, the palettes that recolour them and their shared image ----
    static byte[] bank4() throws IOException {
        TreeMap<String, String[]> t = new TreeMap<>();
        for (String[] r : rows("contestant.txt"))
            t.put(r[0] + " " + r[1], r);
        byte[][] e = new byte[61][];
        for (int d = 0; d < 5; d++) {
            e[d] = parts(t.get("sprites board0"), 29);
            e[5 + d] = parts(t.get("sprites board1"), 27);
            e[30 + d] = e[35 + d] = indexed(1, 1, t.get("palette board")[2 + d]);
        }
        for (int d = 0; d < 3; d++) {
            e[10 + d] = parts(t.get("sprites frames" + d), 21);
            e[13 + d] = parts(t.get("sprites frames" + d), 20);
        }
        for (int i = 0; i < 7; i++) {
            e[16 + i] = parts(t.get("sprites overlay0"), 2);
            e[23 + i] = parts(t.get("sprites overlay1"), 2);
            e[46 + i] = e[53 + i] = indexed(1, 1, t.get("palette overlay")[2 + i]);
        }
        e[60] = indexed(64, 32, t.get("palette image")[2]);
        return bank(e);
    }

    // sprites W,H,HALF of the shared image (A = left, B = right half); the rest up to count are 1x1
    static byte[] parts(String[] r, int count) throws IOException {
        int[][] sprites = new int[count][];
        for (int k = 0; k < count; k++) {
            String[] p = k + 2 < r.length ? r[k + 2].split(",") : new String[] {"1", "1", "A"};
            sprites[k] = new int[] {0, 0, p[2].equals("B") ? 32 : 0, 0, num(p[0]), num(p[1])};
        }
        return spriteSet(4156, sprites);
    }

    // an indexed PNG of 32 colours: 0 black, 1 and 2 as given (left and right half), then a grey ramp
    static byte[] indexed(int w, int h, String colours) throws IOException {
        byte[] r = new byte[32], g = new byte[32], b = new byte[32];
        String[] c = colours.split(",");
        for (int i = 1; i < 32; i++) {
            int rgb = i <= c.length ? Integer.parseInt(c[i - 1], 16) : i * 0x080808;
            r[i] = (byte) (rgb >> 16);
            g[i] = (byte) (rgb >> 8);
            b[i] = (byte) rgb;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 32, r, g, b));
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.getRaster().setSample(x, y, 0, x < (w + 1) / 2 ? 1 : 2);
        return png(img);
    }

    // the built-in puzzles: their lines, each ended by a new line
    static byte[] puzzles() throws IOException {
        StringBuilder b = new StringBuilder();
        for (String[] r : rows("puzzles.txt"))
            b.append(String.join(" ", r)).append('\n');
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // tint tables read by readShortGrid: "tint" lines, shorts in order
    static byte[] tints() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (String[] r : rows("contestant.txt"))
            for (int i = 1; r[0].equals("tint") && i < r.length; i++)
                d.writeShort(num(r[i]));
        return b.toByteArray();
    }

    // ---- bitmap font: glyphs for ASCII 32-126 in one strip, stored undecoded (see GameEngine.setGlyphs) ----
    static byte[] fontImage;

    static byte[] font(int imageId, int size) throws IOException {
        java.awt.Font f = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, size);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        int h = fm.getAscent() + fm.getDescent(), w = 0;
        for (char c = 32; c < 127; c++)
            w += fm.charWidth(c);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        int[][] glyphs = new int[95][];
        for (int c = 32, x = 0; c < 127; c++) {
            int adv = fm.charWidth(c);
            g.drawString(String.valueOf((char) c), x, fm.getAscent());
            // code delta (high, low), cell x, y, w, h, draw offset x, y, advance, metric
            glyphs[c - 32] = new int[] {0, c == 32 ? 32 : 1, x, 0, adv, h, 0, 0, adv, 0};
            x += adv;
        }
        glyphs[0][9] = h + 2;
        glyphs[1][9] = fm.getAscent();
        glyphs[2][9] = fm.charWidth(' ');
        glyphs[3][9] = 255;
        fontImage = png(img);
        return spriteSet(imageId, glyphs);
    }

    // ---- frame set (GameEngine.loadFrameSet); U = unsigned varint, S = signed varint ----
    static void u(ByteArrayOutputStream b, int v) {
        if (v < 255) {
            b.write(v);
        } else {
            b.write(255);
            b.write(v >> 8);
            b.write(v);
        }
    }

    static void s(ByteArrayOutputStream b, int v) {
        if (v > -128 && v < 128) {
            b.write(v);
        } else {
            b.write(-128);
            b.write(v >> 8);
            b.write(v);
        }
    }

    /*
     * anims.txt, per set:  set NAME / dur MS... / group SPRITE,DX,DY,FLIP ... /
     * anim LOOPS DUR_INDEX,GROUP,DX,DY ...   (loops: 1..31 times, -1 for ever) /
     * use SET FROM SHIFT   (the lines of another set, with SHIFT added to sprite indices from FROM up)
     */
    static void setRows(String name, int from, int shift, List<int[]> durs, List<int[][]> groups, List<int[][]> anims)
            throws IOException {
        boolean in = false;
        for (String[] r : rows("anims.txt")) {
            if (r[0].equals("set")) {
                in = r[1].equals(name);
            } else if (in && r[0].equals("use")) {
                setRows(r[1], num(r[2]), num(r[3]), durs, groups, anims);
            } else if (in) {
                int[][] items = new int[r.length - 1][];
                for (int i = 1; i < r.length; i++) {
                    String[] p = r[i].split(",");
                    items[i - 1] = new int[p.length];
                    for (int k = 0; k < p.length; k++)
                        items[i - 1][k] = num(p[k]);
                }
                if (r[0].equals("dur"))
                    for (int[] t : items)
                        durs.add(t);
                else if (r[0].equals("group"))
                    for (int[] part : items)
                        part[0] += part[0] >= from ? shift : 0;
                if (!r[0].equals("dur"))
                    (r[0].equals("group") ? groups : anims).add(items);
            }
        }
    }

    static byte[] frameSet(String name) throws IOException {
        List<int[]> durs = new ArrayList<>();
        List<int[][]> groups = new ArrayList<>(), anims = new ArrayList<>();
        setRows(name, Integer.MAX_VALUE, 0, durs, groups, anims);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(anims.size() >> 8);
        b.write(anims.size());
        for (int[][] a : anims)
            u(b, a.length - 1);
        for (int[][] a : anims)
            s(b, a[0][0]);
        List<int[]> keys = new ArrayList<>();
        for (int[][] a : anims)
            for (int i = 1; i < a.length; i++)
                keys.add(a[i]);
        for (int[] k : keys)
            u(b, k[0]);
        for (int[] k : keys)
            u(b, k[1]);
        for (int[] k : keys)
            s(b, k[2]);
        for (int[] k : keys)
            s(b, k[3]);
        b.write(groups.size() >> 8);
        b.write(groups.size());
        List<int[]> parts = new ArrayList<>();
        for (int[][] g : groups) {
            u(b, g.length);
            for (int[] p : g)
                parts.add(p);
        }
        for (int i = 0; i < parts.size(); i += 4) {
            int packed = 0;
            for (int k = 0; k < 4; k++)
                packed |= (i + k < parts.size() ? parts.get(i + k)[3] : 0) << (6 - 2 * k);
            u(b, packed);
        }
        for (int[] p : parts)
            u(b, p[0]);
        for (int[] p : parts)
            s(b, p[1]);
        for (int[] p : parts)
            s(b, p[2]);
        for (int i = 0; i < groups.size(); i++)
            u(b, 0);
        b.write(durs.size() >> 8);
        b.write(durs.size());
        for (int[] t : durs)
            u(b, t[0]);
        return b.toByteArray();
    }

    // ---- sound placeholder: a MIDI file with one empty track ----
    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }
}
