// Build-time generator of the falling-blocks MIDlet's UI package, from the tables in TABLES/<canvas id>.txt.
// Run: java UiGen.java TABLES OUTDIR   (writes OUTDIR/ui/names, OUTDIR/ui/0 the package, OUTDIR/ui/<id + 1> the canvases,
// and the tunes and the sound as silent MIDI placeholders: OUTDIR/ui/tune0 the menus, tune2 the intro, tune4 the game,
// sound)
//
// A table line is one object of the canvas:  INDEX KIND key=value ...   ('#' starts a comment; "text" may use \n)
//   text "..."                                  a text (kind 8)
//   font face,style,size,#rrggbb,spacing        a font (kind 1)
//   image w=.. h=.. color=#rrggbb border=#rrggbb a blank placeholder picture (border: a 1-px frame), made here as a PNG (kind -21)
//   timer pos=.. locked=0|1                     a timeline (kind 2)
//   number value=..                             (kind 4)
//   animation                                   an animation track, with no keys (kind 3)
//   widget type=0..3 ...  children=i,j,..       an actor (kind -59); every actor takes x y w h hidden=1
//          widgets: mode=command key=hot key flags=reversed,wrap,focusable target=INDEX scroll=x,y clip=1 layer=..
//   label text="..." font=f,s,size,#rgb,spacing align=0|1|2 multi=1
//   picture image=INDEX flipped=0..3
//   fill color=#rrggbb
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class UiGen {
    static final Pattern FIELD = Pattern.compile("(\\w+)=(\"(?:[^\"\\\\]|\\\\.)*\"|\\S+)|(\"(?:[^\"\\\\]|\\\\.)*\")");

    public static void main(String[] args) throws IOException {
        File out = new File(args[1], "ui");
        out.mkdirs();
        TreeMap<Integer, byte[]> canvases = new TreeMap<>();
        for (File f : new File(args[0]).listFiles()) {
            if (f.getName().endsWith(".txt")) {
                canvases.put(Integer.parseInt(f.getName().replace(".txt", "")), canvas(Files.readAllLines(f.toPath())));
            }
        }
        TreeMap<Integer, byte[]> index = new TreeMap<>();
        for (int id : canvases.keySet()) {
            Files.write(new File(out, String.valueOf(id + 1)).toPath(), canvases.get(id));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(4);
            d.writeInt(id + 1);
            index.put(id, b.toByteArray());
        }
        Files.write(new File(out, "0").toPath(), table(index, 38));
        Files.write(new File(out, "names").toPath(), "Tetris\n".getBytes("US-ASCII"));
        byte[] silent = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (String name : new String[] {"tune0", "tune2", "tune4", "sound"}) Files.write(new File(out, name).toPath(), silent);
    }

    static byte[] canvas(List<String> lines) throws IOException {
        TreeMap<Integer, byte[]> objects = new TreeMap<>();
        for (String line : lines) {
            line = line.replaceAll("^\\s+|\\s+#[^\"]*$|^#.*", "");
            if (line.isEmpty()) continue;
            String[] head = line.split("\\s+", 3);
            Map<String, String> v = new HashMap<>();
            v.put("raw", head.length > 2 ? head[2] : "");
            Matcher m = FIELD.matcher(head.length > 2 ? head[2] : "");
            while (m.find()) {
                if (m.group(3) != null) v.put("text", unquote(m.group(3)));
                else v.put(m.group(1), unquote(m.group(2)));
            }
            objects.put(Integer.parseInt(head[0]), object(head[1], v));
        }
        return table(objects, objects.lastKey() + 1);
    }

    // count, the offset of each object (-1: none), the objects
    static byte[] table(TreeMap<Integer, byte[]> objects, int count) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(count);
        int at = 2 + 4 * count;
        for (int i = 0; i < count; i++) {
            d.writeInt(objects.containsKey(i) ? at : -1);
            if (objects.containsKey(i)) at += objects.get(i).length;
        }
        for (byte[] o : objects.values()) d.write(o);
        return b.toByteArray();
    }

    static byte[] object(String kind, Map<String, String> v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        switch (kind) {
        case "text": d.writeByte(8); text(d, v.get("text")); break;
        case "font": d.writeByte(1); font(d, v.get("raw")); break;
        case "timer": d.writeByte(2); d.writeInt(num(v, "pos")); d.writeBoolean(num(v, "locked") != 0); break;
        case "number": d.writeByte(4); d.writeInt(num(v, "value")); break;
        case "animation": d.writeByte(3); break;
        case "image":
            BufferedImage img = new BufferedImage(num(v, "w"), num(v, "h"), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new Color(num(v, "color")));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            if (v.containsKey("border")) {
                g.setColor(new Color(num(v, "border")));
                g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            d.writeByte(-21);
            d.writeInt(png.size());
            d.write(png.toByteArray());
            break;
        default:
            int type = kind.equals("widget") ? num(v, "type") : kind.equals("label") ? 10 : kind.equals("picture") ? 11 : 13;
            d.writeByte(-59);
            d.writeByte(type);
            for (String k : new String[] {"x", "y", "w", "h"}) d.writeShort(num(v, k));
            d.writeBoolean(num(v, "hidden") != 0);
            if (type < 10) {
                String flags = v.getOrDefault("flags", "");
                d.writeByte(num(v, "mode"));
                d.writeByte(v.containsKey("key") ? num(v, "key") : -1);
                d.writeByte((flags.contains("reversed") ? 1 : 0) | (flags.contains("wrap") ? 2 : 0) | (flags.contains("focusable") ? 4 : 0));
                d.writeShort(v.containsKey("target") ? num(v, "target") : -1);
                String[] scroll = v.getOrDefault("scroll", "0,0").split(",");
                d.writeShort(Integer.parseInt(scroll[0]));
                d.writeShort(Integer.parseInt(scroll[1]));
                d.writeBoolean(num(v, "clip") != 0);
                d.writeByte(num(v, "layer"));
                String[] children = v.containsKey("children") ? v.get("children").split(",") : new String[0];
                d.writeShort(children.length);
                for (String c : children) d.writeShort(Integer.parseInt(c));
            } else if (type == 10) {
                text(d, v.getOrDefault("text", ""));
                font(d, v.get("font"));
                d.writeByte(num(v, "align"));
                d.writeShort(0);
                d.writeBoolean(num(v, "multi") != 0);
            } else if (type == 11) {
                d.writeShort(num(v, "image"));
                d.writeByte(num(v, "flipped"));
            } else {
                int rgb = num(v, "color");
                d.writeShort((rgb >> 8 & 0xF800) | (rgb >> 5 & 0x7E0) | (rgb >> 3 & 0x1F));
            }
        }
        return b.toByteArray();
    }

    static void text(DataOutputStream d, String s) throws IOException {
        byte[] bytes = s.getBytes("ISO-8859-1");
        d.writeShort(bytes.length);
        d.write(bytes);
    }

    // face, style, size, #rrggbb, line spacing
    static void font(DataOutputStream d, String spec) throws IOException {
        String[] f = spec.split(",");
        d.writeByte(Integer.parseInt(f[0]));
        d.writeByte(Integer.parseInt(f[1]));
        d.writeByte(Integer.parseInt(f[2]));
        d.writeInt(Integer.parseInt(f[3].substring(1), 16));
        d.writeByte(Integer.parseInt(f[4]));
    }

    static int num(Map<String, String> v, String key) {
        String s = v.getOrDefault(key, "0");
        return s.startsWith("#") ? Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s);
    }

    static String unquote(String s) {
        return s.startsWith("\"") ? s.substring(1, s.length() - 1).replace("\\n", "\n").replace("\\\"", "\"") : s;
    }
}
