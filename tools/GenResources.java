// GenResources: writes PLACEHOLDER resources into src/main/resources/ so the game can start.
// Run from the project root: java tools/GenResources.java
// Images are blank (fully transparent sprite sheets, flat plain fill for full-screen backgrounds),
// texts only name their id ("#14", plus "$n" where the code passes arguments; in the second language
// "l2#14"), sounds are silent.
// Fonts are glyphs of printable ASCII 33..126 rendered from DejaVu Sans (AWT, anti-aliasing off).
// /blank.png and /blank.dat serve the blank names in the code (missing art); the .dat read as an .ani
// holds no animations.
// Formats follow the loaders: readTextBlock, loadShortTables (.dat), loadChildren (.ani),
// loadPalettedImage (.pal), the font constructor BitmapFont(png, dat, charset, spacing).

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GenResources {

    static final File OUT = new File("src/main/resources");
    static final int SCREEN_W = 176, SCREEN_H = 220;   // MicroEmulator default device, full-screen canvas
    static final int FRAMES = 128, CELL = 16;          // blank sprite sheets: 128 frames of 16x16
    static final int DAY = 0xD0D0D0, NIGHT = 0x404858; // flat fills for full-screen backgrounds

    // Every animation name the code looks up (indexOfName, selectByName).
    static final String[] ANIMS = {
        "tap", "foodBowl", "waterBowl", "bone", "dogcomb", "car", "rope", "tugtoy", "dogbrush", "chicken",
        "paper", "cameraOff", "cameraOn", "music", "flowerdefault", "firehydrant", "icecream1", "treat",
        "fountain", "dust", "teddy", "wellie", "rabbit", "fairy", "heli", "bumbleBall", "bubble", "powder",
        "shampoo", "tablets", "lamp", "loto", "pixidust", "flowers", "robotdef", "dogdefault",
        "castle1", "castle2", "castle3", "flower1", "flower2", "flower3", "flower4", "doganimation", "robotani",
        "fridgeClock", "lavalamp", "screensaver", "ripples", "movingthing", "clap",
        "flashingshopsign", "notes", "menuballoon",
        "birdflock", "leaf", "bee", "ducks", "butterfly", "light", "balloon", "fish", "fishbowl"
    };

    // The petting hand's loops, one for each focus state, under the placeholder names of BitmapFont.labelArray.
    static final String[] HAND_LOOPS = {"0", "1", "2", "3", "4"};

    // Text id -> number of arguments the code passes ($0..$n-1). Ids 0/1: the sound question of GameScreen state 1.
    // 94 gets none: its argument slot is null (BitmapFont.checkUnlock), and "$0" would then throw in wrapText.
    static final int[][] ARGS = {
        {0, 1}, {1, 1}, {16, 1}, {17, 1}, {25, 1}, {29, 3}, {34, 1}, {92, 1}, {93, 1}, {95, 2}, {96, 1},
        {97, 1}, {98, 2}, {99, 1}, {100, 1}, {107, 1}, {108, 1}, {110, 1}, {112, 1}, {117, 2}, {118, 1},
        {121, 2}, {122, 1}, {123, 2}, {124, 2}, {125, 2}, {126, 2}, {127, 2}, {128, 2}, {131, 1}, {134, 1},
        {135, 1}, {136, 1}, {144, 2}, {145, 2}, {146, 2}, {147, 2}, {148, 2}, {149, 2}, {150, 2}, {151, 2},
        {152, 2}, {153, 2}, {154, 2}, {155, 2}, {156, 2}, {157, 2}, {178, 1}, {182, 2}, {192, 2}, {196, 2},
        {197, 2}, {198, 2}, {199, 2}, {207, 1}, {218, 2}, {219, 2}, {220, 1}, {221, 2}, {248, 1}, {275, 1}
    };

    public static void main(String[] args) throws IOException {
        // This is set before the first AWT call, so fonts render without a display.
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        writeText();
        writeFont("f0", Font.PLAIN, 9);
        writeFont("f1", Font.PLAIN, 11);
        writeFont("f2", Font.BOLD, 9);
        String[] rooms = {"ki", "lo", "st", "gr", "la", "pl", "sh"};
        for (String r : rooms) {
            // Only these four rooms get night palettes, for both the background and the object
            // sheet.
            boolean night = r.equals("st") || r.equals("gr") || r.equals("la") || r.equals("pl");
            fill("/" + r + "B.png", DAY, night ? "/" + r + "B_night.pal" : null);
            sheet("/" + r + "O", true, night ? "/" + r + "O_night.pal" : null);
        }
        // These sheets get an .ani file. The next group gets none.
        for (String s : new String[] {"/hO", "/iTO", "/oTO", "/gA", "/pettingHand"}) sheet(s, true, null);
        for (String s : new String[] {"/gS", "/pc", "/tS", "/sk", "/fO", "/blank"}) sheet(s, false, null);
        for (String s : new String[] {"/pawMotif.png", "/sS.png", "/wP.png"}) fill(s, DAY, null);
        for (String s : new String[] {"/li.png", "/pi.png", "/ni.png"}) blank(s, 32, 32);
        for (int i = 1; i <= 8; i++) write("/s" + i + ".wav", wav());
    }

    // Two placeholder languages, named by their codes (GameScreen.loadLanguages: name, then code). The first
    // has the plain texts; the second marks each text with its code, so its file can be told apart.
    static final String[] LANGS = {"l1", "l2"};

    static void writeText() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Each language has two strings, a name and then a code, and here both are the code. With
        // 2 languages the count is 4.
        d.writeShort(2 * LANGS.length);
        for (String code : LANGS) { d.writeUTF(code); d.writeUTF(code); }
        write("/langs.utf8", b.toByteArray());
        // The first language gets an empty marker and plain "#14". The second gets "l2#14".
        for (int l = 0; l < LANGS.length; l++) write("/text_" + LANGS[l] + ".utf8", texts(l == 0 ? "" : LANGS[l]));
    }

    static byte[] texts(String marker) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // There are two ranges of ids, 0..224 and 225..286. The loop below must write exactly 287
        // texts to fill them.
        d.writeShort(2);
        d.writeInt(0); d.writeInt(225);
        d.writeInt(225); d.writeInt(287);
        for (int id = 0; id < 287; id++) {
            StringBuilder s = new StringBuilder(marker + "#" + id);
            // Id 29 with 3 arguments gives "#29 $0 $1 $2". Ids not in ARGS get no placeholders. An
            // id listed twice would get its placeholders twice.
            for (int[] e : ARGS) if (e[0] == id) for (int n = 0; n < e[1]; n++) s.append(" $").append(n);
            d.writeUTF(s.toString());
        }
        return b.toByteArray();
    }

    // Glyph i = charset.charAt(i) = (char) (33 + i); each glyph is a full cell (its advance width x the line
    // height) with the ink top on row 1, so all glyphs share one baseline; the space advances by glyph 0's width.
    static void writeFont(String name, int style, int size) throws IOException {
        Font font = new Font("DejaVu Sans", style, size);
        int[] ink = inkRows(font);
        // The ink rows count inclusively (+1), plus one blank row. Ink rows -9..2 give 2 - (-9) +
        // 2 = 13.
        int top = ink[0], lineHeight = ink[1] - ink[0] + 2;  // ink height plus one blank row on top
        int count = 94, rowWidth = 128;
        // This leaves room for eight rows of glyphs. If a font needs more, reading pixels below
        // the image throws.
        BufferedImage img = new BufferedImage(rowWidth, 8 * lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img, font);
        FontMetrics fm = g.getFontMetrics();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(count); d.writeShort(0); d.writeByte(fm.charWidth('0')); d.writeByte(lineHeight);
        int x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            char c = (char) (33 + i);
            int w = fm.charWidth(c);
            // A glyph that would cross 128 px starts the next row.
            if (x + w > rowWidth) { x = 0; y += lineHeight; }
            // The clip keeps any overhang out of the neighbouring cell.
            g.setClip(x, y, w, lineHeight);
            // top is negative (above the baseline). With top = -9 the baseline is y + 10, so the
            // ink starts on row y + 1.
            g.drawString(String.valueOf(c), x, y + 1 - top);  // ink top on row 1
            // Per glyph: two zero shorts, width, line height, then the cell's x and y in the
            // sheet.
            d.writeShort(0); d.writeShort(0); d.writeByte(w); d.writeByte(lineHeight);
            d.writeShort(x); d.writeShort(y);
            x += w;
        }
        // The image is cut to the rows actually used.
        int h = y + lineHeight;
        byte[] px = new byte[rowWidth * h];
        for (int py = 0; py < h; py++)
            for (int xx = 0; xx < rowWidth; xx++)
                px[py * rowWidth + xx] = (byte) ((img.getRGB(xx, py) >>> 24) > 127 ? 1 : 0);
        write("/" + name + ".png", png(rowWidth, h, new byte[] {-1, -1, -1, 0, 0, 0}, new byte[] {0}, px));
        write("/" + name + ".dat", b.toByteArray());
        System.out.println(name + ": " + font + " line height " + lineHeight);
    }

    // {first ink row, last ink row} relative to the baseline over chars 33..126
    static int[] inkRows(Font font) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img, font);
        // These are sentinels. A font that draws no ink returns {99, -99}.
        int base = 32, top = 99, bottom = -99;
        // With the baseline at 32 in a 64 px image, ink more than 32 px above or below it is lost.
        for (char c = 33; c < 127; c++) g.drawString(String.valueOf(c), 8, base);  // overlaid: only rows matter
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                if ((img.getRGB(x, y) >>> 24) > 127) { top = Math.min(top, y - base); bottom = Math.max(bottom, y - base); }
        return new int[] {top, bottom};
    }

    static Graphics2D graphics(BufferedImage img, Font font) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // With fractional metrics off, charWidth gives whole pixels that match the drawn cells.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(font);
        return g;
    }

    // Blank sprite sheet: one transparent CELL x CELL image, FRAMES identical frames, optional .ani and night .pal.
    static void sheet(String base, boolean withAnimations, String nightPal) throws IOException {
        blank(base + ".png", CELL, CELL);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // All FRAMES entries point at 0,0 in the same single 16x16 image.
        d.writeShort(FRAMES); d.writeShort(0); d.writeByte(CELL); d.writeByte(CELL);
        for (int i = 0; i < FRAMES; i++) {
            d.writeShort(0); d.writeShort(0); d.writeByte(CELL); d.writeByte(CELL); d.writeShort(0); d.writeShort(0);
        }
        write(base + ".dat", b.toByteArray());
        if (withAnimations) {
            b.reset();
            // The petting hand gets five loops named "0".."4". Every other sheet gets the full
            // ANIMS list (63 names).
            String[] names = base.equals("/pettingHand") ? HAND_LOOPS : ANIMS;
            // The count is written as one byte, so each list must stay under 256 names.
            d.writeByte(names.length);
            for (String n : names) {
                d.writeUTF(n);
                d.writeShort(100);  // ms per frame
                d.writeShort(1);    // 1 = loop
                d.writeByte(1); d.writeByte(0);  // one frame: frame 0
                d.writeByte(0);     // no frame names
            }
            write(base + ".ani", b.toByteArray());
        }
        // The sheets are fully transparent, so their night palette is plain black.
        if (nightPal != null) write(nightPal, pal(0));
    }

    static void blank(String name, int w, int h) throws IOException {
        // A single palette entry, made transparent by tRNS, and every pixel uses index 0.
        write(name, png(w, h, new byte[] {0, 0, 0}, new byte[] {0}, new byte[w * h]));
    }

    static void fill(String name, int rgb, String nightPal) throws IOException {
        // A single opaque entry (no tRNS). 0xD0D0D0 gives D0 D0 D0.
        byte[] plte = {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
        write(name, png(SCREEN_W, SCREEN_H, plte, null, new byte[SCREEN_W * SCREEN_H]));
        if (nightPal != null) write(nightPal, pal(NIGHT));
    }

    // .pal: int n, int (ignored), n palette bytes, CRC of "PLTE" + those bytes (written over the PNG's PLTE).
    static byte[] pal(int rgb) throws IOException {
        byte[] plte = {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // This is one entry, like the PLTE that fill writes. The CRC keeps the chunk valid once
        // its bytes replace that PLTE.
        d.writeInt(plte.length); d.writeInt(0); d.write(plte); d.writeInt(crc("PLTE", plte));
        return b.toByteArray();
    }

    // Indexed-colour PNG, 8 bits per pixel, one palette index per byte of px.
    static byte[] png(int w, int h, byte[] plte, byte[] trns, byte[] px) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each scanline starts with filter byte 0 (none). px must hold w * h bytes.
        for (int y = 0; y < h; y++) { raw.write(0); raw.write(px, y * w, w); }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream ihdrOut = new DataOutputStream(ihdr);
        // 8 bits per pixel, colour type 3 (indexed), and no interlace.
        ihdrOut.writeInt(w); ihdrOut.writeInt(h); ihdrOut.write(new byte[] {8, 3, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "PLTE", plte);
        if (trns != null) chunk(d, "tRNS", trns);
        chunk(d, "IDAT", idat.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        // The length covers only the data. The CRC covers the type and the data.
        d.writeInt(data.length); d.writeBytes(type); d.write(data); d.writeInt(crc(type, data));
    }

    static int crc(String type, byte[] data) {
        CRC32 checksum = new CRC32();
        checksum.update(type.getBytes());
        checksum.update(data);
        // The CRC fits in 32 bits, and the cast keeps those bits for writeInt.
        return (int) checksum.getValue();
    }

    // 0.1 s of silence: PCM, 8 kHz, mono, 8 bits (unsigned, 128 = silence).
    static byte[] wav() throws IOException {
        // 0.1 s × 8000 samples/s gives 800 one-byte samples.
        int n = 800;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // WAV fields are little-endian and DataOutputStream writes big-endian, hence reverseBytes.
        // The RIFF size is 4 + 24 + 8 + n = 836.
        d.writeBytes("RIFF"); d.writeInt(Integer.reverseBytes(36 + n)); d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16)); d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 1));
        // The byte rate is 8000 samples × 1 channel × 1 byte.
        d.writeInt(Integer.reverseBytes(8000)); d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data"); d.writeInt(Integer.reverseBytes(n));
        for (int k = 0; k < n; k++) d.writeByte(128);
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // Every name must start with "/", which is dropped here. Only OUT itself is created, so
        // names cannot contain subfolders.
        try (FileOutputStream stream = new FileOutputStream(new File(OUT, name.substring(1)))) { stream.write(data); }
    }
}
