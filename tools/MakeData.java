/*
 * Builds the game's binary data with Java2D, ImageIO and javax.sound.midi and writes each result
 * to a file in one folder: the first argument, or src/main/resources by default. res0, res1 and
 * res2 each append records to an Out buffer in a fixed order, so a record's meaning comes only
 * from its position. The writers in Out fix how images, sprite sheets, strings and tables turn
 * into bytes. Texts and Maps hold the strings, map layouts and mission scripts, and Maps assembles
 * each script from nested trigger and event byte arrays. res2 also gets an offset table so its
 * entries can be reached by index.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Writes the game's data files (res0.dat, res1.dat, res2.dat and the tracks m0 to m6) into
 * src/main/resources, in the formats that GameScreen's readers expect. Art is placeholder: each
 * image is one plain colour (the terrain one colour per tile), the bitmap font is drawn from a
 * system font, and the tracks are silent.
 *
 * Run from the project root: java tools/MakeData.java
 */
public class MakeData {

    // ---------------------------------------------------------------- terrain
    // Raw cell types: the map byte is the tile index and indexes the four per-type tables.
    static final char[] TILE_CHARS = {'.', ',', ':', '_', ';', '=', '%', '#', '^', '~', '|'};
    /**
     * These tile tables run parallel to TILE_CHARS, with 11 entries each. Index i describes tile
     * TILE_CHARS[i]. For example, '~' at index 9 has colour 0x2850B0, SIGHT 1 and WALK 0.
     */
    static final String[] TILE_NAMES = {"floor", "grass", "sand", "indoor floor", "rubble", "road", "slime",
            "wall", "rock", "water", "window"};
    static final int[] TILE_COLORS = {0x8C8C80, 0x4C8C2C, 0xB89A5A, 0x6E7884, 0x7A6A5A, 0x505050, 0x6A8C3C,
            0x303030, 0x5A4A3A, 0x2850B0, 0x6088A8};
    static final int[] SIGHT = {1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1};
    /**
     * Only '~' and '|' have SIGHT 1 but WALK 0, while '#' and '^' are 0 in both. Each table is
     * written by Out.bytes, one byte per tile.
     */
    static final int[] WALK = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0};

    // ---------------------------------------------------------------- weapons and items
    // weapon ids 0..6 rise in strength; id 7 is the barrel explosion
    static final String[] WEAPONS = {"Pistol", "Shotgun", "Rifle", "Laser", "Arc Gun", "Flamer", "Rockets"};
    /**
     * These tables have eight entries: one per WEAPONS name plus id 7. For id 7, range, ammo, AP
     * cost, hit chance and shake are all 0, leaving only DAMAGE 6 and BLAST 2.
     */
    static final int[] RANGE = {5, 4, 6, 6, 5, 3, 7, 0};
    static final int[] DAMAGE = {2, 4, 3, 3, 5, 6, 5, 6};
    static final int[] MAX_AMMO = {12, 8, 30, 10, 8, 9, 4, 0};
    /**
     * Example: the Rifle (id 2) holds 30 rounds and spends 3 per shot, so a full clip gives 30 / 3
     * = 10 shots. Rockets (id 6) give 4 / 1 = 4.
     */
    static final int[] AMMO_PER_SHOT = {1, 1, 3, 1, 2, 3, 1, 0};
    static final int[] AP_COST = {2, 3, 3, 2, 4, 4, 5, 0};
    static final int[] HIT_CHANCE = {75, 80, 70, 90, 80, 95, 70, 0};
    static final int[] BLAST = {1, 2, 2, 0, 1, 1, 2, 2};
    static final int[] SHAKE = {4, 8, 12, 4, 8, 10, 14, 0};
    /**
     * These have three tiers each, one per name in the matching item table of Texts.RES1_TABLES.
     * Every value stays below 256, since Out.bytes keeps only the low byte.
     */
    static final int[] ARMOUR = {1, 2, 3};
    static final int[] SCANNER = {25, 49, 100};
    static final int[] HEAL = {3, 5, 8};
    static final int[] AP_BONUS = {1, 1, 2};

    public static void main(String[] args) throws Exception {
        File out = new File(args.length > 0 ? args[0] : "src/main/resources");
        // mkdirs also creates missing parent folders. If the folder still does not exist
        // afterwards, write fails with the IOException from FileOutputStream.
        out.mkdirs();
        write(new File(out, "res0.dat"), res0());
        write(new File(out, "res1.dat"), res1());
        write(new File(out, "res2.dat"), res2());
        // Seven identical silent MIDI files are written, named m0 to m6 with no extension.
        for (int i = 0; i < 7; i++) {
            write(new File(out, "m" + i), silentTrack());
        }
    }

    // ---------------------------------------------------------------- res0: HUD icons and menu texts
    static byte[] res0() throws IOException {
        // Record order is the HUD sheet, then mission titles, briefings and multiplayer names.
        // Each list is a strings record with a one-byte count.
        Out o = new Out();
        // Each entry is {width, height}. Through layoutFrames, hud[0] to hud[28] fit in the first
        // row, with hud[28] ending at x 246. hud[29] wraps to (0, 14), 14 being the tallest frame
        // of that row, the crate. That makes a 246 by 30 sheet.
        int[][] hud = new int[36][];
        for (int i = 0; i < 12; i++) hud[i] = new int[]{5, 3};        // mark corners, 4 per mark
        hud[12] = new int[]{9, 6};                                     // up arrow
        hud[13] = new int[]{9, 6};                                     // down arrow, "more"
        hud[14] = new int[]{6, 9};                                     // left arrow
        hud[15] = new int[]{6, 9};                                     // right arrow
        for (int i = 16; i < 20; i++) hud[i] = new int[]{10, 7};       // speech bubble tails
        hud[20] = new int[]{10, 9};                                    // number marker
        hud[21] = new int[]{10, 9};                                    // number marker, cursor cell
        hud[22] = new int[]{8, 7};                                     // last seen, upper part
        hud[23] = new int[]{4, 3};                                     // last seen, dot
        hud[24] = new int[]{1, 1};
        hud[25] = new int[]{1, 1};
        hud[26] = new int[]{14, 14};                                   // crate
        hud[27] = new int[]{14, 5};                                    // crate lid
        hud[28] = new int[]{54, 4};                                    // menu cap, top
        hud[29] = new int[]{54, 4};                                    // menu cap, bottom
        hud[30] = new int[]{4, 4};
        hud[31] = new int[]{4, 4};
        hud[32] = new int[]{4, 4};                                     // dormant mark
        hud[33] = new int[]{5, 5};                                     // guard mark
        hud[34] = new int[]{14, 16};                                   // explosive barrel
        hud[35] = new int[]{16, 13};                                   // nest
        o.sheet(0xFFE060, hud);
        o.strings(Texts.MISSION_TITLES);
        o.strings(Texts.BRIEFINGS);
        o.strings(Texts.MULTIPLAYER_NAMES);
        return o.bytes();
    }

    // ---------------------------------------------------------------- res1: battle art and tables
    static byte[] res1() throws IOException {
        // Records in order: terrain, door strips, eight frame sheets, the text tables, tile
        // colours, the weapon and item tables, SIGHT and WALK, the blending bytes and the debris
        // pages.
        Out o = new Out();
        o.image(terrain());
        o.image(plain(21, 16, 0xA06030));                              // door strips
        o.sheet(0xFFFFFF, frames(3, 9, 9));                            // map cursor by highlight mode
        o.sheet(0xFF8000, frames(8, 8, 8));                            // rocket by direction
        o.sheet(0x3060FF, frames(12, 16, 16));                         // human units
        o.sheet(0x20A020, frames(12, 16, 16));                         // alien units
        // There are 25 effect frames: eight debris, three fixed sizes (4, 5, 5), four growing
        // squares, four explosion frames and six sparkle frames.
        int[][] fx = new int[25][];
        for (int i = 0; i < 8; i++) fx[i] = new int[]{3, 3};           // debris
        fx[8] = new int[]{4, 4};
        fx[9] = new int[]{5, 5};
        fx[10] = new int[]{5, 5};
        // The side is 3 + 2 * (i - 11), which gives 3, 5, 7 and 9 for frames 11 to 14.
        for (int i = 11; i < 15; i++) fx[i] = new int[]{3 + 2 * (i - 11), 3 + 2 * (i - 11)};
        for (int i = 15; i < 19; i++) fx[i] = new int[]{16, 16};       // explosion
        for (int i = 19; i < 25; i++) fx[i] = new int[]{9, 9};         // heal sparkle
        o.sheet(0xFFC000, fx);
        // Seven icons of 24 columns take 168 columns, so they share one row. The 16 portraits
        // below take 16 * 14 = 224, also one row.
        o.sheet(0x404040, frames(7, 24, 12));                          // weapon icons
        o.sheet(0x806040, frames(4, 12, 12));                          // item slot icons
        o.sheet(0xC08060, frames(16, 14, 14));                         // portraits by rank
        // Each table becomes its own strings record, in RES1_TABLES order.
        for (String[] table : Texts.RES1_TABLES) {
            o.strings(table);
        }
        o.ints(TILE_COLORS);
        o.bytes(RANGE);
        o.bytes(DAMAGE);
        o.bytes(MAX_AMMO);
        o.bytes(AMMO_PER_SHOT);
        o.bytes(AP_COST);
        o.bytes(HIT_CHANCE);
        o.bytes(BLAST);
        o.bytes(SHAKE);
        o.bytes(ARMOUR);
        o.bytes(SCANNER);
        o.bytes(HEAL);
        o.bytes(AP_BONUS);
        o.bytes(SIGHT);
        o.bytes(WALK);
        // One zero per tile, 11 bytes in all, written as a bytes record like the tables above it.
        o.bytes(new int[TILE_CHARS.length]);                           // no edge blending
        // debris pages: each byte moves a particle by ((b & 15) - 8, (b >> 4 & 15) - 8)
        String[] pages = {"36 46 56 66 76 86 96 A6 B6 C6", "3A 4A 5A 6A 7A 8A 9A AA BA CA",
                "65 75 85 95 A5 B5 C5 D5", "6B 7B 8B 9B AB BB CB DB", "27 37 47 57 67 77 87 97 A7 B7 C7",
                "29 39 49 59 69 79 89 99 A9 B9 C9", "54 64 75 85 96 A6 B7 C7", "5C 6C 7B 8B 9A AA B9 C9"};
        // Each page is parsed from hex and written as its own bytes record, particle count first.
        // The first page, for instance, has ten values.
        for (String page : pages) {
            String[] hex = page.split(" ");
            int[] b = new int[hex.length];
            for (int i = 0; i < b.length; i++) b[i] = Integer.parseInt(hex[i], 16);
            o.bytes(b);
        }
        return o.bytes();
    }

    static byte[] terrain() throws IOException {
        // There are seven tiles per row, so rows = (11 + 6) / 7 = 2 and the image is 112 by 32.
        int rows = (TILE_COLORS.length + 6) / 7;
        BufferedImage img = new BufferedImage(112, 16 * rows, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int t = 0; t < TILE_COLORS.length; t++) {
            g.setColor(new Color(TILE_COLORS[t]));
            // Tile t sits at column t % 7 and row t / 7. '~' (t = 9) fills x 32 to 47 and y 16 to
            // 31.
            g.fillRect(t % 7 * 16, t / 7 * 16, 16, 16);
        }
        return png(img);
    }

    // ---------------------------------------------------------------- res2: screens, font, texts, maps
    static byte[] res2() throws IOException {
        // Entries are built whole first so their lengths are known for the offset table. Indices 0
        // to 6 are fixed, 7 to 16 are layouts and 17 to 26 are the ten scripts, 27 entries in all.
        List<byte[]> entries = new ArrayList<>();
        entries.add(imageEntry(plain(128, 96, 0x2040A0)));             // 0 splash
        entries.add(imageEntry(plain(128, 96, 0xA02020)));             // 1 splash
        entries.add(imageEntry(plain(176, 220, 0xD8D0B0)));            // 2 main menu
        entries.add(font());                                           // 3 bitmap font
        entries.add(scroller(Texts.CREDITS));                          // 4 credits
        entries.add(scroller(Texts.INTRO));                            // 5 intro
        Out keys = new Out();                                          // 6 keys: one skipped byte, a string
        keys.strings(new String[]{Texts.KEYS});
        entries.add(keys.bytes());
        // 7 + level id: map layouts; 17 + mission: campaign scripts; 25 + map: multiplayer scripts
        for (int level = 0; level < 10; level++) {
            // All ten level ids have layouts. An id past LAYOUTS would get an empty entry, so
            // later indices stay in place.
            entries.add(level < Maps.LAYOUTS.length ? layout(Maps.LAYOUTS[level]) : new byte[0]);
        }
        for (byte[] script : Maps.scripts()) {
            entries.add(script);
        }
        Out o = new Out();
        // The header is the entry count, then one int per entry, then the bodies back to back.
        o.d.writeInt(entries.size());
        int before = 0;
        // Example with three entries of 10, 20 and 30 bytes. Entry 0 gets 4 * 2 + 0 = 8, skipping
        // the two ints after it. Entry 1 gets 4 + 10 = 14, and entry 2 gets 0 + 30 = 30.
        for (int n = 0; n < entries.size(); n++) {
            // openResource skips this many bytes from just after entry n to reach body n
            o.d.writeInt(4 * (entries.size() - 1 - n) + before);
            before += entries.get(n).length;
        }
        for (byte[] e : entries) {
            o.d.write(e);
        }
        return o.bytes();
    }

    static byte[] imageEntry(byte[] png) throws IOException {
        // Wraps one PNG as an image record, length short first, the same form the images in res1
        // use.
        Out o = new Out();
        o.image(png);
        return o.bytes();
    }

    static byte[] scroller(String[][] lines) throws IOException {
        Out o = new Out();
        // The line count is a single byte, so at most 255 lines.
        o.d.write(lines.length);
        int[] colors = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            o.string(lines[i][1]);
            // Column 0 is the colour in hex; "EEBB22", for example, gives 0xEEBB22. The colours go
            // after all the texts as one ints record.
            colors[i] = Integer.parseInt(lines[i][0], 16);
        }
        o.ints(colors);
        return o.bytes();
    }

    /** Map layout: rows, cols, one tile byte per cell, then the door records (row, col, flags). */
    static byte[] layout(String[] rows) throws IOException {
        Out o = new Out();
        o.d.writeByte(rows.length);
        // The column count comes from row 0 only, so every row must be the same length for the
        // cells to line up.
        o.d.writeByte(rows[0].length());
        List<int[]> doors = new ArrayList<>();
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                if (ch == 'D' || ch == 'd') {
                    // a door in a horizontal wall (D, passed up and down) or a vertical one (d)
                    doors.add(new int[]{r, c, ch == 'D' ? 0 : 1});
                    // The door cell itself is written as floor, index 0. In LAYOUTS[1], row 6
                    // "######D#######" gives door record (6, 6, 0) and row 9 gives (9, 6, 1).
                    // Those are the cells that script 1's kind-5 triggers name.
                    ch = '.';
                }
                // indexOf gives the index into TILE_CHARS, so the byte lines up with the per-tile
                // tables. Any other character, such as a stray space, throws.
                int t = new String(TILE_CHARS).indexOf(ch);
                if (t < 0) throw new IllegalArgumentException("unknown tile '" + ch + "'");
                o.d.writeByte(t);
            }
        }
        // The door count is one byte, so at most 255 doors. Row, column and flag follow for each
        // door.
        o.d.writeByte(doors.size());
        for (int[] door : doors) {
            o.d.writeByte(door[0]);
            o.d.writeByte(door[1]);
            o.d.writeByte(door[2]);
        }
        return o.bytes();
    }

    /**
     * The bitmap font: a sheet of 7-pixel-high glyphs, then the glyph count and two accepted
     * characters per glyph. Frames 2 to 11 must be the digits, which the move overlay draws by
     * index.
     */
    static byte[] font() throws IOException {
        String chars = " -0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,:;!?'\"/()%+*#=<>&_";
        // The font is requested by family name. If it is not installed, Java falls back to a
        // default font, so glyph widths can differ between systems.
        Font f = new Font("DejaVu Sans", Font.PLAIN, 7);
        // each glyph: its ink columns, rows from 5 above the baseline to 1 below it
        BufferedImage[] glyphs = new BufferedImage[chars.length()];
        int[][] frames = new int[chars.length()][];
        for (int i = 0; i < chars.length(); i++) {
            // Each glyph is drawn alone in a 16 by 12 cell at x 2, baseline y 8, so its ink can be
            // measured without its neighbours.
            BufferedImage cell = new BufferedImage(16, 12, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = cell.createGraphics();
            // With text antialiasing off, strokes are drawn without soft edge pixels, so the alpha
            // test below finds only the glyph's own pixels.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(Color.BLACK);
            g.drawString(String.valueOf(chars.charAt(i)), 2, 8);
            int min = 16, max = -1;
            for (int x = 0; x < 16; x++) {
                for (int y = 3; y < 10; y++) {
                    // Any pixel with nonzero alpha counts as ink, so min and max end as the
                    // outermost ink columns. Ink in columns 3 to 6, for example, gives a 4-column
                    // glyph.
                    if ((cell.getRGB(x, y) >>> 24) != 0) {
                        min = Math.min(min, x);
                        max = Math.max(max, x);
                    }
                }
            }
            if (max < 0) {
                min = 0;
                max = 1;                                               // the space: 2 blank columns
            }
            // Crops to the ink columns and the 7 scanned rows, so widths vary but every glyph is 7
            // high.
            glyphs[i] = cell.getSubimage(min, 3, max - min + 1, 7);
            frames[i] = new int[]{max - min + 1, 7};
        }
        int[][] at = layoutFrames(frames);
        // All frames are 7 high, so the last frame's y plus 7 is the sheet height. A width of 256
        // is enough, since layoutFrames ends every row by x 255.
        BufferedImage img = new BufferedImage(256, at[at.length - 1][1] + 7, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < chars.length(); i++) {
            g.drawImage(glyphs[i], at[i][0], at[i][1], null);
        }
        Out o = new Out();
        o.sheetImage(png(img), frames, at);
        // The glyph count (84 here) is a short. Each character is then written twice as its low
        // byte; every character in the list is ASCII.
        o.d.writeShort(chars.length());
        for (int i = 0; i < chars.length(); i++) {
            o.d.write(chars.charAt(i));
            o.d.write(chars.charAt(i));
        }
        return o.bytes();
    }

    // ---------------------------------------------------------------- helpers
    static int[][] frames(int count, int w, int h) {
        int[][] f = new int[count][];
        for (int i = 0; i < count; i++) f[i] = new int[]{w, h};
        return f;
    }

    /** Places frames left to right in rows, keeping every x and y within a byte. */
    static int[][] layoutFrames(int[][] frames) {
        // A new row starts when the next frame would pass x 255. The row height is the tallest
        // frame placed in it, so the next row starts below every frame of the current one.
        int[][] at = new int[frames.length][];
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < frames.length; i++) {
            if (x + frames[i][0] > 255) {
                x = 0;
                y += rowH;
                rowH = 0;
            }
            at[i] = new int[]{x, y};
            x += frames[i][0];
            rowH = Math.max(rowH, frames[i][1]);
        }
        return at;
    }

    static byte[] plain(int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so the whole w by h area becomes the one opaque colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        // Out.image stores the length with writeShort, and 32767 is the largest positive value a
        // signed 16-bit length can hold.
        if (b.size() > 32767) throw new IOException("image over 32767 bytes");
        return b.toByteArray();
    }

    static byte[] silentTrack() throws Exception {
        // The sequence has 24 ticks per quarter note. Its only event is the standard MIDI
        // end-of-track meta message (type 0x2F) at tick 24, so each file lasts one beat.
        Sequence seq = new Sequence(Sequence.PPQ, 24);
        seq.createTrack().add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), 24));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Writes the sequence as a type 0 MIDI file, the single-track form.
        MidiSystem.write(seq, 0, b);
        return b.toByteArray();
    }

    static void write(File f, byte[] data) throws IOException {
        // try-with-resources closes the stream even when write throws. An existing file is
        // overwritten.
        try (FileOutputStream fo = new FileOutputStream(f)) {
            fo.write(data);
        }
    }

    /** A DataOutputStream with the game's record writers. */
    static class Out {
        /**
         * Everything written through d lands in b, and bytes() returns a copy of all of it so far.
         */
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(b);

        byte[] bytes() {
            return b.toByteArray();
        }

        void image(byte[] png) throws IOException {
            // The PNG length goes first as a big-endian short, which png() keeps at 32767 or
            // below.
            d.writeShort(png.length);
            d.write(png);
        }

        /** A sprite sheet of plain frames of one colour. */
        void sheet(int rgb, int[][] frames) throws IOException {
            // The sheet size is the furthest right and lowest frame edge; for the res0 HUD frames
            // that is 246 by 30.
            int[][] at = layoutFrames(frames);
            int w = 0, h = 0;
            for (int i = 0; i < frames.length; i++) {
                w = Math.max(w, at[i][0] + frames[i][0]);
                h = Math.max(h, at[i][1] + frames[i][1]);
            }
            sheetImage(plain(w, h, rgb), frames, at);
        }

        void sheetImage(byte[] png, int[][] frames, int[][] at) throws IOException {
            image(png);
            // The frame count is one byte, so at most 255 frames; the font's 84 fit.
            d.write(frames.length);
            for (int i = 0; i < frames.length; i++) {
                // Packs x, y, width and height into one int, a byte each. writeInt is big-endian,
                // so the bytes go out as h, w, y, x. For example, hud[29] at (0, 14), 54 by 4,
                // gives 0x04360E00.
                d.writeInt(at[i][0] | at[i][1] << 8 | frames[i][0] << 16 | frames[i][1] << 24);
            }
        }

        void string(String s) throws IOException {
            // The length is a short, then one byte per char. DataOutputStream.write keeps only the
            // low 8 bits, so a character above 255 loses its high byte.
            d.writeShort(s.length());
            for (int i = 0; i < s.length(); i++) d.write(s.charAt(i));
        }

        void strings(String[] list) throws IOException {
            // The list count is one byte, so a list longer than 255 would wrap.
            d.write(list.length);
            for (String s : list) string(s);
        }

        void bytes(int[] values) throws IOException {
            // The count and every value are single bytes, so a value over 255 keeps only its low 8
            // bits.
            d.write(values.length);
            for (int v : values) d.write(v);
        }

        void ints(int[] values) throws IOException {
            // The count is one byte, and each value is a 4-byte big-endian int.
            d.write(values.length);
            for (int v : values) d.writeInt(v);
        }
    }
}

/** The game's texts: res0 menus, res1 tables, res2 scrollers and keys. */
class Texts {
    /**
     * Out.string stores the \n in each title as byte 10, like any other character.
     */
    static final String[] MISSION_TITLES = {"Crash \nSite", "Outpost \nDelta", "Supply \nRun", "Fuel \nDepot",
            "Hive \nGate", "Research \nLab", "Deep \nHive", "Queen's \nLair"};
    static final String[] BRIEFINGS = {
            "Our dropship is down. Aliens close in. Kill them all.",
            "The outpost is silent. Open the doors and clear every room.",
            "Pick up supplies from the crates and reach the road in the south.",
            "Blow up all three fuel barrels before the aliens refuel. You have 12 turns.",
            "Nests spawn new aliens every round. Get the whole squad to the south exit.",
            "Escort the scientist to the south exit. She must not die.",
            "Hold out for 8 turns deep inside the hive until the evac arrives.",
            "The queen waits in her lair. Kill her and her guards."};
    static final String[] MULTIPLAYER_NAMES = {"Twin Bases", "Crossfire"};

    /**
     * res1 writes these tables in this order, one strings record each. Inserting or reordering a
     * table shifts every record read after it.
     */
    static final String[][] RES1_TABLES = {
            {"Moving!", "On my way", "Go go go!", "Roger"},                    // a unit starts a move
            {"Take this!", "Fire!", "Eat this!", "Die!"},                      // a shooter fires at a unit
            {"Argh!", "Ouch!", "I'm hit!", "Hrrk!"},                           // a target is hit
            {"Missed!", "Ha! Missed", "Too slow!", "Close one"},                // a target is missed
            {"Fire in\nthe hole!", "Boom!", "Blow it!"},                       // a shooter fires at a barrel
            {"Thanks!", "Better", "Patched up"},                               // a unit is healed
            {"Fire", "Move", "Wait", "Guard", "Heal", "Use", "Cancel"},         // action menu by action id
            {"Ammo clip found!\nWeapon reloaded.", "Ammo crate!\nSquad reloaded.", "Found Heavy Armour!",
                    "Found a Medikit!", "Found Stim Implant!", "Found a Bio Scanner!", "Found Rockets!",
                    "Adrenaline!\n+1 AP", "Supply drop!\nSquad +1 AP", "First aid kit!\nFully healed.",
                    "Field hospital!\nSquad healed."},                        // crate rewards
            MakeData.WEAPONS,                                                  // weapon names
            {"Light\nVest", "Combat\nVest", "Heavy\nArmour"},                  // slot 1: armour
            {"Motion\nSensor", "Scanner", "Bio\nScanner"},                     // slot 3: scanner
            {"Band-\nages", "Medikit", "Nano\nKit"},                           // slot 2: heal kit
            {"Stim", "Stim\nImplant", "Combat\nDrug"},                         // slot 4: AP bonus
            {"Hayes", "Novak", "Reyes", "Brandt", "Okoye", "Ito", "Silva", "Dr Kowal"},       // humans by rank
            {"Drone", "Stalker", "Brute", "Spitter", "Warrior", "Psion", "Guard", "Queen"}}; // aliens by rank

    /**
     * Pairs of {colour in hex, text}, as scroller takes them. An empty text is written with length
     * 0.
     */
    static final String[][] INTRO = {{"EEBB22", "2187"}, {"FFFFFF", ""},
            {"FFFFFF", "Colony ships stop"}, {"FFFFFF", "answering. Something"}, {"FFFFFF", "came out of the dark."},
            {"FFFFFF", ""}, {"EEBB22", "One squad is sent"}, {"EEBB22", "to find out what."}};
    static final String[][] CREDITS = {{"EEBB22", "Design and code"}, {"DDCCAA", "The developers"},
            {"DDCCAA", ""}, {"EEBB22", "Placeholder art"}, {"DDCCAA", "Generated"}, {"DDCCAA", ""},
            {"EEBB22", "Thanks for playing"}};
    /**
     * A single string with \n breaks, written alone in a strings record as entry 6 of res2.
     */
    static final String KEYS = "2 4 6 8: Move cursor\n5: Select\nRight: Back, pause\n0: End turn\n"
            + "*: Next unit\n#: Team menu";
}

/**
 * Map layouts (tiles by character, see MakeData.TILE_CHARS; D and d are doors) and the mission
 * scripts: a level id, then triggers, each a kind, its parameters and its events.
 */
class Maps {
    /**
     * Ten layouts for level ids 0 to 9, each a list of rows from top to bottom for layout().
     */
    static final String[][] LAYOUTS = {
            {"^^^^^^^^^^^^^^", "^,,,,,,,,,,,,^", "^,,,,,:::,,,,^", "^,,,,::::,,,,^", "^,,,,,,,,,,,,^",
                    "^,,^^,,,,,^,,^", "^,,,,,,,,,,,,^", "^,,,,,~~,,,,,^", "^,,,,,~~,,,,,^", "^,,,,,,,,,,,,^",
                    "^,,^,,,,,,^^,^", "^,,,,,,,,,,,,^", "^,,,,,::,,,,,^", "^,,,,,,,,,,,,^", "^,,,,,,,,,,,,^",
                    "^^^^^^^^^^^^^^"},
            {"##############", "#,,,,,,,,,,,,#", "#,,,,,,,,,,,,#", "#,,,,,,,,,,,,#", "#,,,,,,,,,,,,#",
                    "#,,,,,,,,,,,,#", "######D#######", "#_____#______#", "#_____#______#", "#_____d______#",
                    "#_____#______#", "#_____#______#", "#_____#______#", "#_____#______#", "#_____#______#",
                    "##############"},
            {"^^^^^^^^^^^^^^", "^::::::::::::^", "^::::::::::::^", "^:::^^^:::::;^", "^::::::::::::^",
                    "^;;::::::^^::^", "^::::::::::::^", "^::==========^", "^::=:::::::::^", "^::=::^^:::::^",
                    "^::=:::::::::^", "^::=::::::;;:^", "^::=:::::::::^", "^::::::::::::^", "^============^",
                    "^^^^^^^^^^^^^^"},
            {"##############", "#............#", "#............#", "#..##....##..#", "#............#",
                    "#....====....#", "#....=..=....#", "#....=..=....#", "#....====....#", "#............#",
                    "#..##....##..#", "#............#", "#............#", "#............#", "#............#",
                    "##############"},
            {"^^^^^^^^^^^^^^", "^%%%%%%%%%%%%^", "^%%%%%%%%%%%%^", "^%%^^%%%%^^%%^", "^%%%%%%%%%%%%^",
                    "^%%%%%%%%%%%%^", "^%%%^%%%%^%%%^", "^%%%%%%%%%%%%^", "^%%%%%%%%%%%%^", "^%^^%%%%%%^^%^",
                    "^%%%%%%%%%%%%^", "^%%%%%%%%%%%%^", "^%%%%%%%%%%%%^", "^;;;;;;;;;;;;^", "^;;;;;;;;;;;;^",
                    "^^^^^^^^^^^^^^"},
            {"##############", "#____#_______#", "#____#_______#", "#____d_______#", "#____#_______#",
                    "###D######||##", "#............#", "#............#", "#...##..##...#", "#............#",
                    "#............#", "#...##..##...#", "#............#", "#............#", "#============#",
                    "##############"},
            {"^^^^^^^^^^^^^^", "^%%%%%%%%%%%%^", "^%%%%%%%%%%%%^", "^%%%^^%%^^%%%^", "^%%%%%%%%%%%%^",
                    "^%%%%%%%%%%%%^", "^%%^%%%%%%^%%^", "^%%%%%%%%%%%%^", "^%%%%%%%%%%%%^", "^%%^%%%%%%^%%^",
                    "^%%%%%%%%%%%%^", "^%%%%%%%%%%%%^", "^%%%^^%%^^%%%^", "^%%%%%%%%%%%%^", "^%%%%%%%%%%%%^",
                    "^^^^^^^^^^^^^^"},
            {"^^^^^^^^^^^^^^", "^%%%%%%%%%%%%^", "^%%%%%%%%%%%%^", "^%%%%~~~~%%%%^", "^%%%%~%%~%%%%^",
                    "^%%%%%%%%%%%%^", "^%%^%%%%%%^%%^", "^%%%%%%%%%%%%^", "^%%%%%%%%%%%%^", "^^^^^^DD^^^^^^",
                    "^____________^", "^____________^", "^____________^", "^____________^", "^____________^",
                    "^^^^^^^^^^^^^^"},
            {"##############", "#____________#", "#____________#", "#____________#", "###___##___###",
                    "#............#", "#..^^....^^..#", "#............#", "#............#", "#..^^....^^..#",
                    "#............#", "###___##___###", "#____________#", "#____________#", "#____________#",
                    "##############"},
            {"##############", "#======#=====#", "#=..........=#", "#=..##..##..=#", "#=..........=#",
                    "#=....~~....=#", "#=..#....#..=#", "#=..........=#", "#=..........=#", "#=..#....#..=#",
                    "#=....~~....=#", "#=..........=#", "#=..##..##..=#", "#=..........=#", "#=====#======#",
                    "##############"}};

    /**
     * Army ids for unit and ref, also passed as trigger parameters.
     */
    static final int HUMANS = 0, ALIENS = 1;

    /**
     * Returns ten scripts in order: campaign missions 0 to 7, then multiplayer maps 0 and 1 on
     * levels 8 and 9. res2 stores them right after the ten layouts, so a script's list position
     * sets its entry index.
     */
    static List<byte[]> scripts() throws IOException {
        List<byte[]> s = new ArrayList<>();
        // 0 Crash Site: a straight fight in the open; a message at the start
        s.add(script(0,
                trigger(0, new int[0], unit(HUMANS, 0, 12, 6, 2, 3, 2), unit(HUMANS, 1, 12, 6, 2, 7, 1),
                        unit(HUMANS, 2, 10, 6, 2, 10, 0, 2, 0),
                        unit(ALIENS, 0, 7, 5, 13, 3, 0), unit(ALIENS, 1, 7, 5, 13, 7, 1), unit(ALIENS, 4, 8, 5, 13, 10, 0)),
                trigger(0, new int[0], msg("Crash site, 2187.", "Aliens are closing in. Kill them all!")),
                trigger(4, new int[]{ALIENS}, ev(10, 1)),
                trigger(4, new int[]{HUMANS}, ev(10, 0))));
        // 1 Outpost Delta: a locked door and a switch door; sleeping aliens wake when it opens
        s.add(script(1,
                trigger(0, new int[0], unit(HUMANS, 0, 12, 6, 2, 4, 2), unit(HUMANS, 1, 12, 6, 2, 9, 1, 1, 0),
                        unit(HUMANS, 2, 10, 6, 4, 6, 0, 3, 1),
                        unit(ALIENS, 0, 7, 5, 11, 2, 0), unit(ALIENS, 1, 7, 5, 13, 4, 0),
                        unit(ALIENS, 2, 8, 5, 10, 10, 1), unit(ALIENS, 3, 8, 5, 13, 11, 2),
                        ev(17, ref(2, ALIENS), 2), ev(17, ref(3, ALIENS), 2), ev(21, 6, 6, 1)),
                trigger(0, new int[0], msg("The outpost door is locked.", "Stand next to it and Use it.")),
                trigger(5, new int[]{6, 6}, ev(16), msg("Something moves inside.")),
                trigger(5, new int[]{9, 6}, ev(16), ev(17, ref(2, ALIENS), 0), ev(17, ref(3, ALIENS), 0),
                        bubble(ref(3, ALIENS), 30, "Intruders!")),
                trigger(4, new int[]{ALIENS}, ev(10, 1)),
                trigger(4, new int[]{HUMANS}, ev(10, 0))));
        // 2 Supply Run: supply crates on the way; any soldier on the southern road wins
        s.add(script(2,
                trigger(0, new int[0], unit(HUMANS, 0, 12, 6, 1, 2, 2), unit(HUMANS, 3, 12, 6, 1, 6, 1),
                        unit(HUMANS, 4, 10, 6, 2, 10, 0, 2, 0),
                        unit(ALIENS, 1, 7, 5, 10, 9, 1), unit(ALIENS, 2, 8, 5, 6, 11, 0),
                        ev(17, ref(0, ALIENS), 1), ev(26, 4, 6), ev(26, 9, 10), ev(26, 12, 5)),
                trigger(0, new int[0], msg("Grab what you can from the crates.", "Then reach the road in the south.")),
                trigger(1, new int[]{HUMANS, 14, 1, 14, 12}, ev(10, 1)),
                trigger(4, new int[]{HUMANS}, ev(10, 0))));
        // 3 Fuel Depot: blow up every barrel within the turn limit
        s.add(script(3,
                trigger(0, new int[0], unit(HUMANS, 0, 12, 6, 1, 3, 2), unit(HUMANS, 5, 12, 6, 1, 10, 6),
                        unit(ALIENS, 0, 7, 5, 12, 3, 0), unit(ALIENS, 2, 8, 5, 12, 10, 1),
                        ev(27, 6, 6), ev(27, 7, 7), ev(27, 11, 6)),
                trigger(0, new int[0], msg("Destroy the three fuel barrels.", "You have 12 turns."), ev(22, 12, 1)),
                trigger(7, new int[0], ev(10, 1)),
                trigger(6, new int[0], msg("Too late! The aliens have refuelled."), ev(10, 0)),
                trigger(4, new int[]{HUMANS}, ev(10, 0))));
        // 4 Hive Gate: nests spawn aliens each round; the whole squad must reach the exit
        s.add(script(4,
                trigger(0, new int[0], unit(HUMANS, 0, 12, 6, 1, 4, 2), unit(HUMANS, 1, 12, 6, 1, 9, 1),
                        unit(ALIENS, 1, 7, 5, 7, 6, 0),
                        ev(28, 5, 3, 3, 1, 2, 1), ev(28, 10, 10, 3, 1, 2, 1)),
                trigger(0, new int[0], msg("The nests breed new aliens every round.", "Get everyone to the exit.")),
                trigger(2, new int[]{HUMANS, 13, 1, 14, 12}, ev(10, 1)),
                trigger(4, new int[]{HUMANS}, ev(10, 0))));
        // 5 Research Lab: escort the scientist; an ambush is spawned on the way
        s.add(script(5,
                trigger(0, new int[0], unit(HUMANS, 7, 8, 6, 2, 2, 0), unit(HUMANS, 0, 12, 6, 2, 8, 2),
                        unit(HUMANS, 2, 12, 6, 3, 10, 1, 2, 1),
                        unit(ALIENS, 0, 7, 5, 9, 2, 0), unit(ALIENS, 1, 7, 5, 12, 11, 1)),
                trigger(0, new int[0], msg("Get Dr Kowal to the south exit.", "If she dies, we fail.")),
                trigger(1, new int[]{HUMANS, 6, 1, 7, 12}, ev(16), msg("Ambush!"),
                        unit(ALIENS, 3, 8, 5, 10, 6, 2), ev(30, 12, 3, 2)),
                trigger(3, new int[]{0, HUMANS}, msg("Dr Kowal is dead."), ev(10, 0)),
                trigger(2, new int[]{HUMANS, 14, 1, 14, 12}, ev(10, 1)),
                trigger(4, new int[]{HUMANS}, ev(10, 0))));
        // 6 Deep Hive: survive 8 turns; more aliens come when the squad moves on
        s.add(script(6,
                trigger(0, new int[0], unit(HUMANS, 0, 12, 6, 7, 5, 2), unit(HUMANS, 1, 12, 6, 7, 8, 1),
                        unit(HUMANS, 4, 10, 6, 8, 6, 0, 2, 1),
                        unit(ALIENS, 0, 7, 5, 1, 2, 0), unit(ALIENS, 5, 8, 5, 14, 11, 3)),
                trigger(0, new int[0], msg("Hold out until the evac arrives."), ev(22, 8, 1)),
                trigger(6, new int[0], msg("The evac ship is here!"), ev(10, 1)),
                trigger(1, new int[]{HUMANS, 1, 1, 4, 12}, ev(16), ev(30, 2, 11, 2), ev(30, 13, 2, 2)),
                trigger(4, new int[]{HUMANS}, ev(10, 0))));
        // 7 Queen's Lair: kill the queen and her guards behind the lair gates
        s.add(script(7,
                trigger(0, new int[0], unit(HUMANS, 0, 12, 7, 2, 4, 6), unit(HUMANS, 1, 12, 6, 2, 9, 2),
                        unit(HUMANS, 2, 12, 6, 1, 6, 1, 1, 1),
                        unit(ALIENS, 7, 20, 6, 13, 6, 6), unit(ALIENS, 6, 9, 5, 11, 3, 3),
                        unit(ALIENS, 6, 9, 5, 11, 10, 4)),
                trigger(0, new int[0], msg("The queen is behind these gates.", "Kill her and her guards.")),
                trigger(4, new int[]{ALIENS}, ev(10, 1)),
                trigger(4, new int[]{HUMANS}, ev(10, 0))));
        // multiplayer 0 Twin Bases and 1 Crossfire: each side wins by killing the other
        s.add(script(8,
                trigger(0, new int[0], unit(HUMANS, 0, 10, 6, 2, 4, 2), unit(HUMANS, 1, 10, 6, 2, 9, 1),
                        unit(HUMANS, 2, 10, 6, 3, 6, 0),
                        unit(ALIENS, 0, 10, 6, 13, 4, 2), unit(ALIENS, 1, 10, 6, 13, 9, 1), unit(ALIENS, 2, 10, 6, 12, 7, 0)),
                trigger(4, new int[]{ALIENS}, ev(10, 0)),
                trigger(4, new int[]{HUMANS}, ev(10, 1))));
        s.add(script(9,
                trigger(0, new int[0], unit(HUMANS, 0, 10, 6, 2, 2, 2), unit(HUMANS, 1, 10, 6, 2, 6, 3),
                        unit(HUMANS, 2, 10, 6, 2, 11, 1),
                        unit(ALIENS, 0, 10, 6, 13, 2, 2), unit(ALIENS, 1, 10, 6, 13, 7, 3), unit(ALIENS, 2, 10, 6, 13, 11, 1)),
                trigger(4, new int[]{ALIENS}, ev(10, 0)),
                trigger(4, new int[]{HUMANS}, ev(10, 1))));
        return s;
    }

    /** A unit reference in events: team id (creation order in its army) and army. */
    static int ref(int team, int army) {
        // The team occupies bits 0 to 4 and the army starts at bit 5, so ref(2, ALIENS) = 2 | 32 =
        // 34. The team must stay below 32 to keep clear of the army bit.
        return team | army << 5;
    }

    /** Event 29: a unit with its weapon and then (slot, item) pairs. */
    static byte[] unit(int army, int rank, int health, int ap, int row, int col, int weapon, int... items) {
        // Eight header values, plus one byte per (slot, item) pair. The count field is 1 + pairs,
        // so it counts the weapon too.
        int[] e = new int[7 + 1 + items.length / 2];
        int[] head = {29, rank | army << 5, health, ap, row, col, 1 + items.length / 2, weapon};
        System.arraycopy(head, 0, e, 0, head.length);
        for (int i = 0; i < items.length; i += 2) {
            // The slot goes in the high bits and the item in the low 5. unit(HUMANS, 2, 10, 6, 2,
            // 10, 0, 2, 0) gives {29, 2, 10, 6, 2, 10, 2, 0, 64}, with the pair (2, 0) packed as 2
            // << 5 = 64. Items must come in pairs.
            e[8 + i / 2] = items[i] << 5 | items[i + 1];
        }
        return bytes(e);
    }

    static byte[] ev(int... data) {
        // The first value is the event number and the rest are its arguments, each cut to one
        // byte.
        return bytes(data);
    }

    /** Event 11: a message of one or more pages. */
    static byte[] msg(String... pages) throws IOException {
        MakeData.Out o = new MakeData.Out();
        // Event number 11, then the pages as a strings record with a one-byte page count.
        o.d.write(11);
        o.strings(pages);
        return o.bytes();
    }

    /** Event 25: a speech bubble over a unit for some frames. */
    static byte[] bubble(int unit, int frames, String text) throws IOException {
        MakeData.Out o = new MakeData.Out();
        o.d.write(25);
        // unit takes a ref value, and frames is a single byte, so at most 255.
        o.d.write(unit);
        o.d.write(frames);
        o.string(text);
        return o.bytes();
    }

    static byte[] trigger(int kind, int[] params, byte[]... events) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(kind);
        // Parameters are written raw with no count, so the kind alone fixes how many follow. Then
        // come the event count byte and the events back to back.
        for (int p : params) b.write(p);
        b.write(events.length);
        for (byte[] e : events) b.write(e, 0, e.length);
        return b.toByteArray();
    }

    static byte[] script(int level, byte[]... triggers) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A level byte, a trigger count byte, then the triggers back to back.
        b.write(level);
        b.write(triggers.length);
        for (byte[] t : triggers) b.write(t, 0, t.length);
        return b.toByteArray();
    }

    static byte[] bytes(int[] values) {
        byte[] b = new byte[values.length];
        // The cast keeps the low 8 bits, so 200 is stored as byte -56, which has the same bits.
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
