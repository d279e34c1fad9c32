import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the resources that PetCanvas loads into src/main/resources: blank one-colour art sized
 * to where the game draws it, silent MIDI files, the rooms, the pet's animation data, and the
 * text table with its two font sheets drawn from an installed font. Run from the project's root:
 * java tools/Gen.java
 */
public class Gen {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        art();
        for (int i = 0; i < 4; i++) {
            // format 0, one track, 96 ticks a beat; one bar of silence, then the end of track
            write(i + ".mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 5,
                    (byte) 0x83, 0, (byte) 0xff, 0x2f, 0});
        }
        rooms();
        pet();
        text();
    }

    /** Image sizes by index into images[], as ranges: first, last, width, height. */
    static final int[][] SIZES = {{1, 3, 12, 12}, {4, 4, 20, 8}, {5, 5, 24, 24}, {6, 11, 10, 8}, {12, 14, 8, 8},
            {15, 16, 16, 16}, {17, 18, 8, 8}, {19, 19, 22, 22}, {20, 20, 40, 6}, {21, 21, 26, 26}, {22, 22, 128, 26},
            {23, 26, 16, 16}, {27, 27, 40, 6}, {28, 30, 16, 16}, {31, 33, 8, 30}, {34, 89, 16, 16}, {90, 93, 12, 12},
            {94, 94, 10, 10}, {95, 95, 38, 6}, {96, 97, 10, 10}, {98, 100, 12, 12}, {101, 101, 20, 20},
            {102, 102, 100, 30}, {103, 103, 38, 6}, {104, 104, 12, 12}, {105, 111, 16, 16}, {112, 192, 16, 24},
            {193, 196, 16, 16}, {197, 203, 10, 10}, {204, 206, 12, 12}, {207, 207, 8, 8}, {208, 208, 10, 10},
            {209, 209, 10, 4}, {210, 212, 6, 6}, {213, 213, 80, 50}, {214, 216, 14, 14}, {217, 222, 16, 8},
            {223, 223, 62, 14}, {224, 230, 6, 6}, {231, 231, 60, 60}};

    /** Neighbouring indices get far-apart hues, so items side by side can be told apart. */
    static int color(int n) {
        return Color.HSBtoRGB((n * 0.618034f) % 1f, 0.65f, 0.9f) & 0xffffff;
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void art() throws Exception {
        write("l.png", png(80, 30, 0x3060c0));
        write("v.png", png(60, 20, 0x80a0e0));
        write("b.png", png(128, 10, 0x304080));
        write("p.png", png(100, 16, 0xe0e0f0));
        write("s.png", png(128, 160, 0xf0c060));
        write("c.png", png(128, 160, 0xe8f0f8));
        write("0.png", png(10, 10, color(0)));
        // i.hdr lists (short id, 8 bytes, short size); id n is images[n + 1]; largest first
        List<byte[]> pngs = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (int[] r : SIZES) {
            for (int n = r[0]; n <= r[1]; n++) {
                byte[] data = png(r[2], r[3], color(n));
                int at = 0;
                while (at < pngs.size() && pngs.get(at).length >= data.length) {
                    at++;
                }
                pngs.add(at, data);
                ids.add(at, n - 1);
            }
        }
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(hdr);
        d.writeShort(pngs.size());
        for (int i = 0; i < pngs.size(); i++) {
            d.writeShort(ids.get(i));
            d.writeLong(0L);
            d.writeShort(pngs.get(i).length);
            pak.write(pngs.get(i));
        }
        write("i.hdr", hdr.toByteArray());
        write("i.pak", pak.toByteArray());
    }

    /** Four rooms of 17 columns x 41 half-rows: walls round a free floor, a block, one spawn. */
    static void rooms() throws Exception {
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(map);
        m.writeShort(4);
        for (int room = 0; room < 4; room++) {
            byte[] tiles = new byte[697];
            for (int row = 0; row < 41; row++) {
                for (int col = 0; col < 17; col++) {
                    boolean wall = col == 0 || col >= 15 || row < 3 || row > 37;
                    boolean block = col >= 3 + room * 2 && col <= 4 + room * 2 && row >= 28 && row <= 31;
                    tiles[col + row * 17] = (byte) (wall || block ? -1 : 0);
                }
            }
            tiles[8 + 20 * 17] = -2;
            write(room + ".lvl", tiles);
            // three decorations (sprite, x, y) a room, written at 11/8 of where they stand
            m.writeShort(3);
            for (int i = 0; i < 3; i++) {
                m.writeShort(room * 3 + i);
                m.writeShort((20 + i * 70) * 11 / 8);
                m.writeShort((40 + i * 60) * 11 / 8);
            }
        }
        write("map", map.toByteArray());
    }

    /**
     * The pet: six 20 x 24 blocks in a.png; each of the 20 animations has six frames of one block
     * that bobs by 2 px, placed so that its feet stand on the pet's position.
     */
    static void pet() throws Exception {
        BufferedImage sheet = new BufferedImage(120, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(dat);
        d.writeByte(0);
        d.writeByte(6);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(color(i * 7 + 3)));
            g.fillRect(i * 20, 0, 20, 24);
            d.writeShort(i * 20);
            d.writeShort(0);
            d.writeByte(20);
            d.writeByte(24);
        }
        write("a.png", encode(sheet));
        ByteArrayOutputStream frm = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frm);
        d.writeShort(20 * 6);
        f.writeByte(20);
        for (int anim = 0; anim < 20; anim++) {
            f.writeByte(7);
            for (int frame = 0; frame < 6; frame++) {
                f.writeShort(anim * 6 + frame);
                d.writeByte(anim % 6);
                d.writeByte(60);
                d.writeByte(56 - frame % 2 * 2);
            }
            f.writeShort(anim * 6 + 6);
        }
        write("dat", dat.toByteArray());
        write("frm", frm.toByteArray());
    }

    /**
     * txt and abc from tools/strings.txt (one string a line, in id order; a word | breaks the
     * line, so that the score screen's rows stand inside its box), and the font sheets
     * chb (colorNormal) and chy (the other colours), glyph n being charset entry n.
     */
    static void text() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("tools/strings.txt"), StandardCharsets.UTF_8);
        TreeSet<Character> used = new TreeSet<>();
        // TextInput.keyChars and the JAD's values need these besides what the texts use
        for (char c : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,!?'-".toCharArray()) {
            used.add(c);
        }
        for (String line : lines) {
            for (char c : line.replace("{T}", "").replace("{V}", "").replace("|", "").toCharArray()) {
                used.add(c);
            }
        }
        StringBuilder charset = new StringBuilder("0123456789+-");
        for (char c : used) {
            if (c != ' ' && charset.indexOf(String.valueOf(c)) < 0) {
                charset.append(c);
            }
        }
        // the last two codes are newlineByte and escapeByte
        charset.append('\n').append('\u001b');
        int count = charset.length();
        if (count >= 126) {
            throw new IllegalStateException("charset too large: " + count);
        }
        List<String> words = new ArrayList<>();
        Map<String, Integer> wordIds = new HashMap<>();
        List<int[]> strings = new ArrayList<>();
        int refs = 0;
        for (String line : lines) {
            String[] parts = line.split(" ");
            int[] s = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                Integer id = wordIds.get(parts[i]);
                if (id == null) {
                    id = words.size();
                    words.add(parts[i]);
                    wordIds.put(parts[i], id);
                }
                s[i] = id;
            }
            refs += s.length;
            strings.add(s);
        }
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        int glyphBytes = 0;
        for (String w : words) {
            // loadStage writes PetType into {T} and MIDlet-Version into {V}, cut to these lengths
            String text = w.equals("{T}") ? "XXXXXXXXXXXX" : w.equals("{V}") ? "00000000" : w;
            glyphs.write(text.length());
            for (char c : text.toCharArray()) {
                // a word | is a lone escapeByte: no width, and the line breaks after it
                glyphs.write(c == '|' ? count - 1 : charset.indexOf(String.valueOf(c)));
            }
            glyphBytes += text.length();
        }
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(txt);
        t.writeByte(count);
        t.writeShort(strings.size());
        t.writeShort(refs);
        t.writeShort(words.size());
        t.writeShort(glyphBytes);
        t.write(glyphs.toByteArray());
        for (int[] s : strings) {
            t.writeByte(s.length);
            for (int id : s) {
                t.writeShort(id);
            }
        }
        write("txt", txt.toByteArray());
        ByteArrayOutputStream abc = new ByteArrayOutputStream();
        abc.write(0xff);
        abc.write(0xfe);
        for (int i = 0; i < count; i++) {
            abc.write(charset.charAt(i) & 0xff);
            abc.write(charset.charAt(i) >> 8);
        }
        write("abc", abc.toByteArray());
        font("chb", charset.toString(), 0x102060);
        font("chy", charset.toString(), 0xc03000);
    }

    static void font(String name, String charset, int rgb) throws Exception {
        Font font = new Font("DejaVu Sans", Font.PLAIN, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int n = charset.length();
        int[] widths = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            widths[i] = i >= n - 2 ? 1 : Math.max(2, fm.charWidth(charset.charAt(i)));
            total += widths[i] + 1;
        }
        BufferedImage sheet = new BufferedImage(total, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(new Color(rgb));
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(dat);
        d.writeByte(0);
        d.writeByte(n);
        int x = 0;
        for (int i = 0; i < n; i++) {
            if (i < n - 2) {
                g.drawString(String.valueOf(charset.charAt(i)), x, 9);
            }
            d.writeShort(x);
            d.writeShort(0);
            d.writeByte(widths[i]);
            d.writeByte(12);
            x += widths[i] + 1;
        }
        d.writeShort(n);
        for (int i = 0; i < n; i++) {
            d.writeByte(i);
            d.writeByte(0);
            d.writeByte(0);
        }
        write(name + ".png", encode(sheet));
        write(name + ".dat", dat.toByteArray());
    }

    static void write(String name, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }
}
