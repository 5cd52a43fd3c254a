/*
 * Loads each listed entry through the game's own loaders and checks that reading stays inside the
 * entry's bounds in OffsetTable.offsets, where each entry ends where the next begins. Entries
 * below 26 come from the "bbfijo" pack and the rest from "bb", so load picks the pack before each
 * entry is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every entry the game reads loads through the game's own loaders, within its entry. */
public class PacksTest {
    static final int[] TABLES = {1, 3, 124, 126, 133, 135, 141, 143, 149, 151, 157, 159, 163, 165};
    /**
     * Map entries; a map's grid may run into the next entry, up to offsets[entry + 2].
     */
    static final int[] MAPS = {117, 129, 131, 137, 139, 145, 147, 153, 155, 161};
    static final int[] IMAGES = {0, 5, 116, 119, 120, 121, 122, 123, 128, 167, 168};

    @BeforeClass
    public static void quietPhone() throws Exception {
        Phone.quiet();
    }

    static int size(int entry) {
        return OffsetTable.offsets[entry + 1] - OffsetTable.offsets[entry];
    }

    static void load(int entry) {
        if (entry < 26) Engine.resources.load("bbfijo", 25644);
        else Engine.resources.load("bb", 110180);
    }

    @Test
    public void spriteTablesFitTheirEntriesAndEverySequenceRuns() throws Exception {
        for (int entry : TABLES) {
            load(entry);
            Engine.resources.seekEntry(entry);
            new Sprite().loadFrom(Engine.resources);
            assertTrue("tables " + entry, Engine.resources.readPos <= OffsetTable.offsets[entry + 1]);
            Sprite sprite = Sprite.createSprite(entry, entry + 1, true);
            int columns = sprite.columnOffsets.length - 1;
            // The last column offset equals the image width, so the columns cover the whole sprite
            // image.
            assertEquals(sprite.image.getWidth(), sprite.columnOffsets[columns]);
            for (int i = 0; i < sprite.headers.length; i++) {
                assertTrue(sprite.headers[i][1] < columns);
                assertTrue(sprite.hitboxes[i].length > 0);
            }
            for (int s = 0; s < sprite.sequences.length; s++) {
                if (sprite.sequences[s] == null) continue;
                sprite.setSequence(s);
                // One advance longer than frameDuration for each frame steps through the whole
                // sequence, so the sequence it lands in must have frames.
                for (int i = 0; i < sprite.sequences[s].length; i++) sprite.advance(sprite.frameDuration + 1);
                assertNotNull("sequence " + s + " of " + entry + " leads somewhere", sprite.sequences[sprite.sequence]);
            }
            if (entry >= 133) assertEquals(13, sprite.extraData.length);
        }
    }

    @Test
    public void mapsCoverTheStagesAndFitTheirEntries() throws Exception {
        Engine.resources.load("bb", 110180);
        for (int entry : MAPS) {
            Backdrop map = Backdrop.loadMap(entry);
            assertTrue("grid " + entry, Engine.resources.readPos <= OffsetTable.offsets[entry + 2]);
            // Map 117 is 176 pixels wide and every other map 352, all of them 208 high.
            assertEquals(entry == 117 ? 176 : 352, map.getPixelWidth());
            assertEquals(208, map.getPixelHeight());
            for (short[][] column : map.tiles) {
                for (short[] cell : column) {
                    // Each non-empty cell's first value times 16 must fall inside the tileset
                    // image's width.
                    if (cell != null) assertTrue(cell[0] * 16 < map.tilesetImage.getWidth());
                }
            }
        }
    }

    @Test
    public void picturesFontsSoundsAndTextsLoad() throws Exception {
        Engine.resources.load("bbfijo", 25644);
        Engine.resources.createImage(6);
        // readShorts reads from where createImage stopped, giving 45 values after entry 6 and 43
        // after entry 8.
        assertEquals(45, Engine.resources.readShorts(2).length);
        Engine.resources.createImage(8);
        assertEquals(43, Engine.resources.readShorts(2).length);
        SoundPlayer sounds = new SoundPlayer();
        for (int entry = 10; entry <= 16; entry++) {
            // loadSound returns consecutive slots from 0 for entries 10 to 16; the second argument
            // is 0 up to entry 12 and 1 from 13.
            assertEquals(entry - 10, sounds.loadSound(Engine.resources.getEntry(entry), entry < 13 ? 0 : 1));
        }
        sounds.releaseAll();
        for (int entry : IMAGES) {
            load(entry);
            assertNotNull("image " + entry, Engine.resources.getImage(entry));
        }
        assertEquals(176, Engine.resources.loadImage("sp.png", 12446).getWidth());
        // Each text decodes to one character per byte, so a string's length equals its entry's
        // size.
        for (int entry = 17; entry < 115; entry++) {
            if (entry == 26) continue;
            load(entry);
            assertEquals(size(entry), Engine.resources.getString(entry).length());
        }
        // Entry 29 holds seven '|' separators; the -1 limit keeps trailing empty pieces, so every
        // separator is counted.
        assertEquals(7, Engine.resources.getString(29).split("\\|", -1).length - 1);
    }
}
