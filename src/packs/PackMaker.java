import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the game's resource files, bbfijo, bb and sp.png, from readable sources: the texts in
 * texts.txt beside this file, and the sprite tables, maps and placeholder pictures and sounds
 * below. Pictures are plain colour, a solid box per glyph, tile or sprite column; sounds are
 * silent. Each entry's size comes from OffsetTable.offsets, and content that does not fit its
 * entry is refused. Run by the build: java -cp target/classes PackMaker.java SOURCES OUTPUT
 */
public class PackMaker {

    /**
     * One slot per resource: 0 to 25 go to bbfijo, 27 to 168 to bb, and slot 26 is never made or
     * written.
     */
    static final byte[][] entries = new byte[169][];

    public static void main(String[] args) throws Exception {
        // args[0] is the sources folder and args[1] the output folder.
        Path out = Paths.get(args[1]);
        readTexts(Paths.get(args[0], "texts.txt"));
        images();
        sounds();
        sprites();
        maps();
        for (int n = 0; n < entries.length; n++) {
            // Every entry either pack writes must exist before any file is written, so a gap fails
            // the build with no half-made pack.
            if (entries[n] == null && n != 26) throw new IOException("entry " + n + " is not made");
        }
        writePack(out.resolve("bbfijo"), 0, 25);
        writePack(out.resolve("bb"), 27, 168);
        // The screen picture has no entry of its own; it is padded with zero bytes to exactly
        // 12446.
        Files.write(out.resolve("sp.png"), pad(png(176, 208, 0xff203080), 12446, "sp.png"));
    }

    static int size(int n) {
        // An entry's size is the gap to the next offset, so offsets hold one value past the last
        // entry: size(168) reads offsets[169].
        return OffsetTable.offsets[n + 1] - OffsetTable.offsets[n];
    }

    static byte[] pad(byte[] data, int size, String what) throws IOException {
        // Content larger than its entry fails; smaller content is followed by the zero bytes of
        // the new array.
        if (data.length > size) throw new IOException(what + ": " + data.length + " bytes do not fit in " + size);
        byte[] padded = new byte[size];
        System.arraycopy(data, 0, padded, 0, data.length);
        return padded;
    }

    /** Pictures, sounds, tables and grids are padded to their entry; texts are written whole. */
    static void put(int n, byte[] data) throws IOException {
        entries[n] = pad(data, size(n), "entry " + n);
    }

    static void writePack(Path file, int first, int last) throws IOException {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        for (int n = first; n <= last; n++) {
            // Offsets count from each pack's start, so offsets[first] must be 0, and every entry
            // must be exactly its size or all later ones are misplaced.
            if (OffsetTable.offsets[n] != pack.size()) throw new IOException("entry " + n + " is misplaced");
            pack.write(entries[n]);
        }
        Files.write(file, pack.toByteArray());
    }

    // ---- Texts ----

    /**
     * Each line of texts.txt is "n: text", written as it is drawn, control letters included. A
     * text fills its entry: up to three trailing spaces make up the length, and nothing more.
     */
    static void readTexts(Path file) throws IOException {
        // Decoding as US-ASCII throws on any byte above 127, so texts must be plain ASCII.
        List<String> lines = Files.readAllLines(file, StandardCharsets.US_ASCII);
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A line without ": " gives -1 here, and the substring below throws.
            int colon = line.indexOf(": ");
            int n = Integer.parseInt(line.substring(0, colon));
            StringBuilder text = new StringBuilder(line.substring(colon + 2));
            // An entry of 20 takes a text of 17 to 20 characters; 16 or 21 characters fail.
            int missing = size(n) - text.length();
            if (missing < 0 || missing > 3) {
                throw new IOException("text " + n + " is " + text.length() + " characters for " + size(n));
            }
            while (text.length() < size(n)) text.append(' ');
            // Texts skip put: after the spaces they are already exactly size(n) bytes.
            entries[n] = text.toString().getBytes(StandardCharsets.US_ASCII);
        }
        // Entry 115 is written empty, so offsets 115 and 116 must be equal.
        entries[115] = new byte[0];
    }

    // ---- Pictures ----

    /** A picture of one plain colour. */
    static byte[] png(int width, int height, int colour) throws IOException {
        return strip(height, 0, new int[][] {{width, colour}});
    }

    static byte[] strip(int height, int gap, int[][] boxes) throws IOException {
        int width = 0;
        // The strip is as wide as its boxes together; no boxes, or boxes of width 0 only, give a
        // width of 0, which BufferedImage refuses.
        for (int[] box : boxes) width += box[0];
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        for (int[] box : boxes) {
            // The last gap columns of each box are not painted and stay transparent, as a new ARGB
            // image starts all zero: a box of 6 with gap 2 paints columns 0 to 3.
            for (int bx = x; bx < x + box[0] - gap; bx++) {
                for (int y = 0; y < height; y++) image.setRGB(bx, y, box[1]);
            }
            x += box[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void images() throws IOException {
        put(0, png(96, 48, 0xff3050a0));              // loading picture
        put(5, png(12, 11, 0xffe0e0e0));              // HUD icon
        // Font 0: a-z, 0-9, ! ? . " - > < ,; font 1: a-z, " ! . ? : ,, 0-9.
        put(6, font(0, "abcdefghijklmnopqrstuvwxyz0123456789!?.\"-><,", 7, 0, 0xffffffff, 7));
        put(8, font(1, "abcdefghijklmnopqrstuvwxyz\"!.?:,0123456789", 10, 2, 0xffffd040, 9));
        put(116, png(32, 24, 0xffc0a060));            // dialog picture
        // Each portrait gets its own shade: for 119, n * 0x0a adds 0x4a6, carrying into the green
        // byte.
        for (int n = 119; n <= 123; n++) put(n, png(64, 96, 0xff806040 + n * 0x0a));
        put(168, png(64, 96, 0xff607090));            // closing portrait
        put(167, png(120, 60, 0xff800000));           // game over picture
        // Two 16x16 tiles, 32 px wide.
        put(128, tiles(2, 0xff50a050));                     // overlay tiles
    }

    /**
     * A glyph strip, a box per glyph (narrow for i, l and the like, wide for m and w), and its
     * offsets, one more than glyphs, written after the strip's entry as shorts(2).
     */
    static byte[] font(int font, String chars, int height, int gap, int colour, int offsetsEntry) throws IOException {
        int[][] boxes = new int[chars.length()][];
        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        // The count is one byte and includes the closing offset: the 44 glyphs of font 0 give 45.
        offsets.write(chars.length() + 1);
        int x = 0;
        for (int i = 0; i <= chars.length(); i++) {
            // Each offset is two big-endian bytes, as shorts writes type 2, and marks where a
            // glyph's box starts, gap included.
            offsets.write(x >> 8);
            offsets.write(x);
            // The last pass writes only the strip's full width, which closes the last glyph.
            if (i == chars.length()) break;
            char c = chars.charAt(i);
            // In font 1, with gap 2, "a" takes a box of 6 and the next glyph starts 6 later, but
            // only 4 columns are painted.
            int width = "il1!.,\":".indexOf(c) >= 0 ? 2 : "mw".indexOf(c) >= 0 ? 6 : 4;
            boxes[i] = new int[] {width + gap, colour};
            x += width + gap;
        }
        // The offsets go into their own entry here; the caller puts the strip.
        put(offsetsEntry, offsets.toByteArray());
        return strip(height, gap, boxes);
    }

    /** A tile strip: count 16x16 tiles, each a box of its own shade. */
    static byte[] tiles(int count, int colour) throws IOException {
        int[][] boxes = new int[count][];
        // Each tile adds 0x10 to red, green and blue; a channel past 0xff carries into the next
        // byte.
        for (int i = 0; i < count; i++) boxes[i] = new int[] {16, colour + i * 0x101010};
        return strip(16, 0, boxes);
    }

    // ---- Sounds ----

    static void sounds() throws IOException {
        // The three MIDI entries are 20 minutes of rest; the four WAV entries fill their entries
        // exactly.
        for (int n = 10; n <= 12; n++) put(n, midi(20));
        for (int n = 13; n <= 16; n++) put(n, wav(size(n)));
    }

    /**
     * A MIDI file of one track that rests for the given minutes, then ends. The rest is long
     * because MicroEmulator closes a MIDI player that reaches its end, and it cannot start again.
     */
    static byte[] midi(int minutes) {
        // 20 minutes give 20 * 60 * 2 * 96 = 230400 ticks.
        int ticks = minutes * 60 * 2 * 96;                                    // 96 a beat, 120 beats a minute
        // The rest is one three-byte delta, which holds below 2^21 ticks, so minutes must stay
        // under 183. The tempo 0x07a120 is 500000 microseconds a beat, 120 beats a minute.
        byte[] track = {
            0x00, (byte) 0xff, 0x51, 0x03, 0x07, (byte) 0xa1, 0x20,
            (byte) (0x80 | (ticks >> 14)), (byte) (0x80 | ((ticks >> 7) & 0x7f)), (byte) (ticks & 0x7f),
            (byte) 0xff, 0x2f, 0x00};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Header: format 0, one track, 96 ticks a beat; the track length is a single low byte,
        // enough for its 13 bytes.
        bytes.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                                     'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length});
        bytes.writeBytes(track);
        return bytes.toByteArray();
    }

    /** An 8 kHz, 8-bit mono WAV of silence that fills size bytes. */
    static byte[] wav(int size) {
        // The header is 44 bytes and the rest of the entry is samples; an entry under 44 bytes
        // yields more bytes than it holds, and put refuses it.
        int samples = size - 44;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        // RIFF counts everything after its first 8 bytes.
        int32(bytes, size - 8);
        bytes.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        int32(bytes, 16);
        bytes.writeBytes(new byte[] {1, 0, 1, 0});                      // PCM, one channel
        int32(bytes, 8000);
        // Byte rate: 8000 frames a second of one byte each.
        int32(bytes, 8000);
        bytes.writeBytes(new byte[] {1, 0, 8, 0});                      // 1 byte a frame, 8 bits
        bytes.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        int32(bytes, samples);
        // 8-bit WAV samples are unsigned, so 128 is the silent midpoint.
        for (int i = 0; i < samples; i++) bytes.write(128);
        return bytes.toByteArray();
    }

    static void int32(ByteArrayOutputStream bytes, int value) {
        // Little-endian; write keeps only the low 8 bits of each shift.
        for (int i = 0; i < 4; i++) bytes.write(value >> (8 * i));
    }

    // ---- Tables ----

    /** shorts(t): a signed count byte, then the values, one byte each (t = 1) or two. */
    static void shorts(ByteArrayOutputStream bytes, int[] values, int type) throws IOException {
        // The count byte is read as signed, so 127 is the most it can hold.
        if (values.length > 127) throw new IOException("more than 127 values");
        bytes.write(values.length);
        for (int v : values) {
            if (type == 1) {
                if (v < -128 || v > 127) throw new IOException(v + " does not fit a byte");
                bytes.write(v);
            } else {
                // Two-byte values are big-endian, and only their low 16 bits are written.
                bytes.write(v >> 8);
                bytes.write(v);
            }
        }
    }

    static void rows(ByteArrayOutputStream bytes, int[][] rows, int type) throws IOException {
        if (rows.length > 127) throw new IOException("more than 127 rows");
        bytes.write(rows.length);
        // A null row is written as an empty one, a count of 0.
        for (int[] row : rows) shorts(bytes, row == null ? new int[0] : row, type);
    }

    /**
     * A sprite's tables and strip. columns are the strip's column widths; a frame is {column,
     * left, top, heightCut, clipTop, hitbox...}, one column drawn (header kind 0); a null
     * sequence is one that is never started.
     */
    static void sprite(int tables, int[] columns, int height, int colour, int[][] frames,
                       int[][] sequences, int[][] durations, int[][] transitions, int[] extra) throws IOException {
        int[][] headers = new int[frames.length][];
        int[][] hitboxes = new int[frames.length][];
        int[][] bounds = new int[frames.length][];
        for (int i = 0; i < frames.length; i++) {
            int[] f = frames[i];
            // Every frame header is kind 0 and names only its column.
            headers[i] = new int[] {0, f[0], 0, 0, 0};
            bounds[i] = new int[] {f[1], f[2], f[3], f[4]};
            hitboxes[i] = Arrays.copyOfRange(f, 5, f.length);
        }
        int[] offsets = new int[columns.length + 1];
        int[][] boxes = new int[columns.length][];
        for (int c = 0; c < columns.length; c++) {
            // Column offsets run from 0: widths 20, 20, 20 give 0, 20, 40, 60.
            offsets[c + 1] = offsets[c] + columns[c];
            // Neighbouring columns differ in shade, so column borders show.
            boxes[c] = new int[] {columns[c], colour + (c % 2) * 0x181818};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // This order is the entry's layout: tables follow each other with nothing between them but
        // their own counts.
        rows(bytes, headers, 1);
        shorts(bytes, offsets, 2);
        rows(bytes, hitboxes, 1);
        rows(bytes, bounds, 1);
        rows(bytes, sequences, 1);
        rows(bytes, durations, 2);
        rows(bytes, transitions, 1);
        shorts(bytes, extra, 2);
        put(tables, bytes.toByteArray());
        // The strip always goes in the entry after the tables.
        put(tables + 1, strip(height, 0, boxes));
    }

    /** No move: a transition that cannot start now. */
    static final int X = -1;

    static void sprites() throws IOException {
        // Player. Frames: 0 idle, 1 2 walk, 3 wind-up, 4 punch, 5 jump, 6 kick in the air, 7
        // wind-up, 8 special, 9 hurt, 10 falling, 11 lying, 12 kneeling, 13 entrance.
        sprite(1, new int[] {20, 20, 20, 22, 32, 30, 36, 22, 36}, 40, 0xff2050d0, new int[][] {
            {0, 0, 0, 0, 0, 1, 4, 12}, {1, 0, 0, 0, 0, 1, 4, 12}, {2, 0, 0, 0, 0, 1, 4, 12},
            {3, 0, 0, 0, 0, 1, 4, 12}, {4, 0, 0, 0, 0, 2, 4, 12, 20, 12, 1, 1},
            {5, 0, -4, 0, 0, 1, 4, 12}, {5, 0, -8, 0, 0, 2, 4, 12, 18, 12, 3, 2},
            {3, 0, 0, 0, 0, 1, 4, 12}, {6, 0, 0, 0, 0, 2, 4, 12, 22, 14, 2, 3},
            {7, 0, 0, 0, 0, 1, 4, 12}, {8, 0, 16, 16, 0, 0}, {8, 0, 24, 24, 0, 0},
            {7, 0, 10, 10, 0, 0}, {0, 0, 0, 0, 0, 0}},
            new int[][] {{0}, {1, 2}, {3, 4, 3}, {5, 6, 6, 5}, {7, 8, 8}, null, null, null, null,
                         {9}, {10}, {11, 12}, {12}, {11}, {13}, {11}, {10}},
            new int[][] {{400}, {160, 160}, {60, 200, 60}, {80, 160, 160, 80}, {160, 200, 120},
                         null, null, null, null, {300}, {900}, {700, 300}, {300}, {1500}, {800},
                         {400}, {900}},
            new int[][] {
                {0, 1, 2, 3, 4, 1, 2, X, 4, 9}, {1, 1, 2, 3, 4, 1, 2, X, 4, 9},
                {0, X, X, X, X, 1, 2, X, 4, 9}, {0, X, X, X, X, 1, 2, X, 4, 9},
                {0, X, X, X, X, 1, 2, X, 4, 9}, null, null, null, null,
                {0, X, X, X, X, 1, 2, X, 4, X}, after(11), after(0), after(0), after(15),
                after(0), after(15), after(11)},
            new int[0]);
        // Cursor: sequence 0 hidden, 1 the marker (frame 1) for a moment.
        sprite(3, new int[] {8}, 8, 0xffffff00, new int[][] {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}},
            new int[][] {{-1}, {1}}, new int[][] {{1000}, {600}}, new int[][] {after(0), after(0)},
            new int[0]);
        // Decorations: two frames in a loop.
        decoration(124, 14, 30, 0xffa0a0a0);
        decoration(126, 16, 24, 0xffc04040);
        // Enemies: {tables, body width, height, colour, approach kind, health, stagger energy,
        // fast speed, chase speed, mid distance, min distance, first wait, its range, wait
        // between attacks, its range, retreat speed, attack sound, punch and kick damage}.
        int[][] kinds = {
            {133, 20, 40, 0xffc03030, 0, 8, 3, 2, 2, 4, -10, 800, 600, 1000, 800, 1, 5, 2, 3},
            {135, 22, 42, 0xffa04020, 0, 10, 4, 1, 2, 4, -8, 1000, 600, 1200, 800, 1, 6, 3, 3},
            {141, 20, 40, 0xffc06020, 0, 9, 3, 2, 3, 3, -10, 800, 500, 1000, 700, 1, 5, 2, 3},
            {143, 18, 38, 0xffd03060, 2, 8, 3, 2, 2, 4, -10, 700, 500, 900, 700, 2, 6, 2, 2},
            {149, 22, 42, 0xff902020, 0, 11, 4, 2, 2, 4, -8, 900, 600, 1000, 700, 1, 5, 3, 3},
            {151, 20, 40, 0xffb05050, 2, 10, 4, 2, 3, 4, -10, 700, 500, 900, 600, 2, 6, 2, 3},
            {157, 22, 42, 0xffa03070, 0, 12, 4, 1, 2, 4, -8, 800, 500, 900, 600, 1, 5, 3, 3},
            {159, 20, 40, 0xffc07030, 2, 12, 5, 2, 3, 4, -10, 700, 400, 800, 600, 2, 6, 3, 3},
            {163, 24, 44, 0xff802040, 0, 14, 5, 2, 2, 4, -8, 700, 400, 800, 500, 1, 5, 3, 4},
            {165, 22, 42, 0xffe04040, 2, 14, 5, 2, 3, 4, -10, 600, 400, 700, 500, 2, 6, 3, 4}};
        // Each row's first value is its tables entry; the strip takes the next, so 134, 136 and so
        // on must stay free.
        for (int[] k : kinds) enemy(k);
    }

    /** A transition row whose only move is to next when the sequence ends. */
    static int[] after(int next) {
        // Ten moves a row, as every transition row in these tables has.
        return new int[] {next, X, X, X, X, X, X, X, X, X};
    }

    static void decoration(int tables, int width, int height, int colour) throws IOException {
        sprite(tables, new int[] {width, width}, height, colour,
            new int[][] {{0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}},
            new int[][] {{0, 1}}, new int[][] {{400, 400}}, new int[][] {after(0)}, new int[0]);
    }

    /**
     * An enemy. Frames: 0 hurt, 1 idle, 2 3 walk, 4 wind-up, 5 punch, 6 wind-up, 7 kick (hit
     * kind 2), 8 falling, 9 lying. The punch and the kick reach 12 and 14 px past the body, toward
     * the player. Hit kinds 1 and 3 start hurt sequence 4, hit kind 2 the longer 5.
     */
    static void enemy(int[] k) throws IOException {
        // w = 20 gives body 12 and columns 20, 20, 20, 22, 32, 22, 34, 22, 36: the punch and kick
        // columns are the body box plus 12 and 14.
        int w = k[1], h = k[2], body = w - 8;
        // In extra, the first wait's range k[12] comes after the wait between attacks and its
        // range; the damages k[17] and k[18] go into the punch and kick hitboxes instead.
        sprite(k[0], new int[] {w, w, w, w + 2, w + 12, w + 2, w + 14, w + 2, w + 16}, h, k[3], new int[][] {
            {7, 0, 0, 0, 0, 1, 4, body}, {0, 0, 0, 0, 0, 1, 4, body}, {1, 0, 0, 0, 0, 1, 4, body},
            {2, 0, 0, 0, 0, 1, 4, body}, {3, 0, 0, 0, 0, 1, 4, body},
            {4, 0, 0, 0, 0, 2, 4, body, w, 12, 1, k[17]}, {5, 0, 0, 0, 0, 1, 4, body},
            {6, 0, 0, 0, 0, 2, 4, body, w, 14, 2, k[18]},
            {8, 0, h - 24, h - 24, 0, 0}, {8, 0, h - 16, h - 16, 0, 0}},
            new int[][] {{1}, {2, 3}, {4, 5, 4}, {6, 7, 6}, {0}, {0}, null, null, null, {8}, {9},
                         null, {9}, {-1}},
            new int[][] {{400}, {160, 160}, {240, 240, 120}, {300, 260, 120}, {300}, {450}, null,
                         null, null, {800}, {1200}, null, {1200}, {1000}},
            new int[][] {{0, 4, 5, 4, X, X, X, X, X, X}, {1, 4, 5, 4, X, X, X, X, X, X},
                         {0, 4, 5, 4, X, X, X, X, X, X}, {0, 4, 5, 4, X, X, X, X, X, X},
                         after(0), after(0), null, null, null, after(10), after(0), null,
                         after(13), after(13)},
            new int[] {k[4], k[5], k[6], k[7], k[8], k[9], k[10], k[11], k[13], k[14], k[12], k[15], k[16]});
    }

    // ---- Maps ----

    /**
     * A tileset strip and its grid: cols x rows cells, the floor rows from floorRow down in two
     * shades, walls past wallCol, and, where the entry has room, overlay tiles on the floor's
     * first row. Top rows are left empty while the grid does not fit its entry.
     */
    static void map(int tileset, int cols, int rows, int floorRow, int wallCol, int colour, boolean overlay) throws IOException {
        put(tileset, tiles(4, colour));
        // The grid is indexed [column][row].
        int[][][] grid = new int[cols][rows][];
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                // The wall tile 3 wins over floor; above floorRow tile 0, from it down a checker
                // of 1 and 2.
                grid[c][r] = new int[] {c >= wallCol ? 3 : r < floorRow ? 0 : 1 + (c + r) % 2};
            }
        }
        // A full 22 x 13 grid takes 1 + 22 * (1 + 13 * 2) = 595 bytes; each cleared row saves 22.
        int budget = size(tileset + 1);
        // If even an empty grid does not fit, r runs past the last row and this throws.
        for (int r = 0; gridSize(grid) > budget; r++) {
            for (int c = 0; c < cols; c++) grid[c][r] = null;
        }
        // Columns 1, 4, 7 and on get an overlay, one byte each; checking before adding keeps the
        // grid within budget. The floor row must survive the clearing above, or its cells are null
        // here.
        for (int c = 1; overlay && c < wallCol && gridSize(grid) < budget; c += 3) {
            grid[c][floorRow] = new int[] {grid[c][floorRow][0], c % 2};
        }
        putGrid(tileset + 1, grid);
    }

    /** A foreground: no tiles but down the outer columns, as far as the entry has room. */
    static void foreground(int tileset, int cols, int rows, int colour) throws IOException {
        put(tileset, tiles(2, colour));
        int[][][] grid = new int[cols][rows][];
        for (int i = 0; i < cols * rows; i++) {
            // Columns fill from alternate ends: with 13 rows, cells 0 to 12 fill column 0, 13 to
            // 25 column cols - 1, 26 to 38 column 1.
            int c = (i / rows) % 2 == 0 ? i / rows / 2 : cols - 1 - i / rows / 2;
            grid[c][i % rows] = new int[] {i % 2};
            // The first cell that overflows is taken back, so the grid is the largest that fits.
            if (gridSize(grid) > size(tileset + 1)) {
                grid[c][i % rows] = null;
                break;
            }
        }
        putGrid(tileset + 1, grid);
    }

    static int gridSize(int[][][] grid) {
        // One byte for the column count, one per column for its row count, and per cell one for
        // its count plus one per tile.
        int size = 1;
        for (int[][] column : grid) {
            size++;
            for (int[] cell : column) size += 1 + (cell == null ? 0 : cell.length);
        }
        return size;
    }

    static void putGrid(int entry, int[][][] grid) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The column count takes one byte; rows limits each column to 127 cells.
        bytes.write(grid.length);
        for (int[][] column : grid) rows(bytes, column, 1);
        put(entry, bytes.toByteArray());
    }

    static void maps() throws IOException {
        // Stage maps are 22 x 13 tiles, 352 x 208 px: floor from the top of each walking band,
        // walls past the right edge.
        map(129, 22, 13, 6, 21, 0xff406080, true);
        foreground(131, 22, 13, 0xff304050);
        map(137, 22, 13, 5, 21, 0xff605040, true);
        foreground(139, 22, 13, 0xff403020);
        map(145, 22, 13, 8, 22, 0xff306030, true);
        foreground(147, 22, 13, 0xff204020);
        map(153, 22, 13, 6, 21, 0xff505070, true);
        foreground(155, 22, 13, 0xff303050);
        map(161, 22, 13, 6, 22, 0xff704050, true);
        map(117, 11, 13, 9, 11, 0xff404040, false);  // dialog backdrop, 176 x 208
    }
}
