/*
 * Calls the dialog text drawing on a bare Game with a SpriteView, painting into a 176 by 220
 * image, and checks its line position against Engine.textWidth. In these strings N breaks a line
 * and R ends a block.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Lines typed and centred with the width that drawing uses, and blocks that end at R. */
public class TextTest {
    static Game game;
    static Graphics g;

    @BeforeClass
    public static void quietPhone() throws Exception {
        Phone.quiet();
        game = new Game();
        game.viewport = new SpriteView();
        g = Image.createImage(176, 220).getGraphics();
    }

    @Test
    public void typedLineAdvancesByTheWidthOfItsText() {
        game.levelText = "wild ,1!NnextRpage";
        game.textAlign = 0;
        game.textPos = 0;
        game.charPos = 6;
        game.lineStartY = 150;
        game.drawDialogText(g, true);
        // Typing through charPos 6 leaves lineX at the 4 px left margin plus the width of the
        // first seven characters.
        assertEquals(4 + Engine.textWidth(game.levelText, 0, 0, 7), game.lineX);
        assertEquals(150, game.lineY);
        for (game.charPos = 7; game.charPos < 10; game.charPos++) game.drawDialogText(g, false);
        // Characters 7 to 9 cross the N at index 8, so the line moves down 12 px and lineX counts
        // only 'n' at index 9.
        assertEquals("a new line under it", 162, game.lineY);
        assertEquals(4 + Engine.textWidth(game.levelText, 0, 9, 1), game.lineX);
    }

    @Test
    public void centredLinesStartHalfTheirWidthLeftOfTheMiddle() {
        game.levelText = "a wide lineNshortRnext";
        game.textAlign = 3;
        int first = Engine.textWidth(game.levelText, 0, 0, 11);
        // "a wide line" spans 11 characters, and a centred line starts at half the screen width it
        // leaves over.
        assertEquals((Engine.screenWidth - first) / 2, game.centerTextX(game.levelText, 0, 0, 4));
        int second = Engine.textWidth(game.levelText, 0, 12, 5);
        game.textPos = 0;
        game.charPos = 12;
        game.drawDialogText(g, true);
        assertEquals((Engine.screenWidth - second) / 2 + Engine.textWidth("s", 0, 0, 1), game.lineX);
        game.textAlign = 0;
        assertEquals(4, game.centerTextX(game.levelText, 0, 0, 4));
    }

    @Test
    public void blockEndsJustPastItsR() {
        game.levelText = "oneNtwoRthree";
        game.textPos = 0;
        game.drawWrappedText(g, 1, 20);
        // The R sits at index 7, so the first block ends at 8; the second runs to the string's
        // length, 13.
        assertEquals(8, game.scrollEnd);
        game.textPos = game.scrollEnd;
        game.drawWrappedText(g, 1, 20);
        assertEquals(13, game.scrollEnd);
    }

    @Test
    public void widthCountsGlyphsSpacingAndGaps() {
        short[] offsets = Engine.fontGlyphOffsets;
        int a = offsets[1] - offsets[0];
        // "a a" in font 0 adds up as a + 1 + 3 + a + 1.
        assertEquals(a + 1 + 3 + a + 1, Engine.textWidth("a a", 0, 0, 3));
        short[] alt = Engine.fontGlyphOffsetsAlt;
        int altA = alt[1] - alt[0];
        assertEquals(altA - 1 + 6 + 1, Engine.textWidth("a ", 1, 0, 2));
        // 'N' has no glyph in font 0, and '0' sits at index 26 in font 0 and 32 in font 1.
        assertEquals(-1, Engine.glyphIndex(0, 'N'));
        assertEquals(26, Engine.glyphIndex(0, '0'));
        assertEquals(32, Engine.glyphIndex(1, '0'));
    }
}
