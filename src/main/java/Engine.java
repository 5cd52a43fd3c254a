/*
 * Static services shared by the game: screen size, random numbers, resources, sound, a 20-entry
 * queue of key codes, a frame timer and a bitmap text renderer. initialize must run before the
 * other calls, since it creates the key buffer, sound player and resource bank and stores the
 * canvas the key helpers poll. Key input comes two ways: raw codes queued by the canvas, read by
 * popKey and waitKey, and the held-key bitmask from canvas.takeKeyState, read by clearKey and
 * anyKeyPressed. Text is cut glyph by glyph from a font strip image whose glyph start columns are
 * kept in an offsets array.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine {

    public static int screenWidth, screenHeight;
    public static Random random;
    public static ResourceBank resources;
    public static int[] keyBuffer;
    public static int keyCount;
    public static SoundPlayer sound;
    public static boolean soundOn = true;
    public static long frameStartTime = 0L;
    public static long lastFrameTime;
    public static int keyState;
    public static int keyMask;
    public static GameBase canvas;
    public static Image backBuffer;
    public static Image fontImage;
    public static short[] fontGlyphOffsets;
    public static Image fontImageAlt;
    public static short[] fontGlyphOffsetsAlt;
    public static Image hudIcon;
    public static Sprite cursor;

    public static final void playEffect(int sound) {
        if (soundOn) {
            Engine.sound.play(sound, 1);
        }
    }

    /**
     * Adjacent-swap sort ascending by bottom: after a swap, i steps back so the previous pair is
     * checked again, clamped so it restarts at 0. Equal keys are never swapped, so they keep their
     * order. For bottoms 5, 3, 1 the array goes to 3,5,1 then 3,1,5 then 1,3,5.
     */
    public static final void sortSprites(Sprite[] sprites, int count) {
        for (int i = 0; i < count - 1; i++) {
            if (sprites[i].bottom > sprites[i + 1].bottom) {
                Sprite tmp = sprites[i];
                sprites[i] = sprites[i + 1];
                sprites[i + 1] = tmp;
                i -= 2;
                if (i < -1) i = -1;
            }
        }
    }

    public static final void resetKeys() {
        keyCount = 0;
    }

    public static final void pushKey(int key) {
        // Codes arriving while 20 are already queued are dropped.
        if (keyCount < 20) {
            keyBuffer[keyCount] = key;
            keyCount++;
        }
    }

    public static final void resetTimer() {
        frameStartTime = System.currentTimeMillis();
        lastFrameTime = frameStartTime;
    }

    public static final long elapsedMillis() {
        long now = System.currentTimeMillis();
        // Time since the previous call or resetTimer; each call starts a new interval.
        long elapsed = now - lastFrameTime;
        lastFrameTime = now;
        return elapsed;
    }

    /**
     * Last in, first out: the most recently pushed code comes back first, and 0x7F7F means the
     * queue is empty.
     */
    public static final int popKey() {
        int key = 0x7F7F;
        if (keyCount > 0) {
            keyCount--;
            key = keyBuffer[keyCount];
        }
        return key;
    }

    /**
     * Records the keys held right now. A key already down when the mask is set must be let go
     * before anyKeyPressed reports it.
     */
    public static final void clearKey(int mask) {
        keyMask = mask;
        keyState = canvas.takeKeyState();
    }

    /**
     * True only on a fresh press of a masked key: while the snapshot from clearKey is non-zero, a
     * masked key counts as still held. The snapshot is cleared only once no masked key is down. It
     * holds every key, so an unmasked key held at clearKey also blocks until the masked keys are
     * seen up.
     */
    public static final boolean anyKeyPressed() {
        if ((canvas.takeKeyState() & keyMask) != 0) {
            if (keyState == 0) return true;
        } else {
            keyState = 0;
        }
        return false;
    }

    public static final void clearKeyState() {
        // Forgets held keys by zeroing keysDown directly; releases already recorded in
        // keysReleased stay.
        canvas.keysDown = 0;
    }

    public static final int waitKey(int timeout) {
        int key = 0x7F7F;
        int elapsed = 0;
        // 0x7FFF waits until a key arrives, and a timeout of 0 or less returns 0x7F7F at once.
        // Each step pops a single code, the newest. A timeout of 250 discards at 100 and 200, then
        // reads at 300 because the last step is always read.
        while (timeout == 0x7FFF || elapsed < timeout) {
            if (timeout > 100) {
                sleep(100);
                elapsed += 100;
            } else {
                sleep(timeout);
                elapsed += timeout;
            }
            // keys pressed during the first moments are discarded
            if (elapsed <= 301 && elapsed < timeout) {
                popKey();
            } else {
                key = popKey();
                if (key != 0x7F7F) break;
            }
        }
        return key;
    }

    public static final void initialize(GameBase canvasObj) {
        random = new Random();
        sound = new SoundPlayer();
        backBuffer = null;
        keyBuffer = new int[20];
        resetKeys();
        canvas = canvasObj;
        resources = new ResourceBank();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
    }

    /**
     * Offset of the anchor point from the left edge: width 40 gives 20 for HCENTER, 40 for RIGHT
     * and 0 otherwise; HCENTER wins when both bits are set.
     */
    public static final int anchorX(int val, int type) {
        if ((type & Graphics.HCENTER) != 0) return val / 2;
        if ((type & Graphics.RIGHT) != 0) return val;
        return 0;
    }

    public static final int anchorY(int val, int type) {
        if ((type & Graphics.VCENTER) != 0) return val / 2;
        if ((type & Graphics.BOTTOM) != 0) return val;
        return 0;
    }

    public static final void logError(Exception e) {
        e.printStackTrace();
    }

    public static final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            logError(e);
        }
    }

    public static final void collectGarbage() {
        System.gc();
        sleep(100);
    }

    public static final int randomOffset(int center, int range, boolean allowNegative) {
        // With range above 0, nextInt() % range lies strictly between -range and range. With
        // allowNegative the sign is dropped, so center 5 and range 4 give 5 to 8.
        int val = range > 0 ? random.nextInt() % range : center;
        if (val < 0) {
            val = allowNegative ? (-val) + center : val - center;
        } else {
            val += center;
        }
        return val;
    }

    public static final void shuffle(int[] array, int iterations) {
        // Swaps random pairs, possibly an index with itself; the array must be non-empty whenever
        // iterations is positive, since an empty one still yields index 0.
        for (int i = 0; i < iterations; i++) {
            int idx1 = randomOffset(0, array.length, true);
            int idx2 = randomOffset(0, array.length, true);
            int tmp = array[idx1];
            array[idx1] = array[idx2];
            array[idx2] = tmp;
        }
    }

    public static final void resetGraphics(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
    }

    public static final int drawText(int font, Graphics g, String text, int x, int y, int anchor, int spacing) {
        return drawText(font, g, text, 0, text.length(), x, y, anchor, spacing);
    }

    /**
     * Glyph number of a character in the given font, or -1 for none. A to Z always give -1 and
     * also end the run that drawText draws. Lowercase letters take 0 to 25 in both fonts. Digits
     * start at 26 in font 0 and at 32 in font 1, so '7' gives 33 and 39. Fonts other than 0 and 1
     * give -1.
     */
    public static final int glyphIndex(int font, int chr) {
        int idx = -1;
        if (chr >= 65 && chr <= 90) return -1;
        if (font == 0) {
            if (chr >= 97 && chr <= 122) {
                idx = chr - 97;
            } else if (chr >= 48 && chr <= 57) {
                idx = chr - 48 + 26;
            } else {
                switch (chr) {
                    case 33: idx = 36; break;  // !
                    case 34: idx = 39; break;  // "
                    case 44: idx = 43; break;  // ,
                    case 45: idx = 40; break;  // -
                    case 46: idx = 38; break;  // .
                    case 60: idx = 42; break;  // <
                    case 62: idx = 41; break;  // >
                    case 63: idx = 37; break;  // ?
                }
            }
        } else if (font == 1) {
            if (chr >= 97 && chr <= 122) {
                idx = chr - 97;
            } else if (chr >= 48 && chr <= 57) {
                idx = chr - 48 + 32;
            } else {
                switch (chr) {
                    case 33: idx = 27; break;  // !
                    case 34: idx = 26; break;  // "
                    case 44: idx = 31; break;  // ,
                    case 46: idx = 28; break;  // .
                    case 58: idx = 30; break;  // :
                    case 63: idx = 29; break;  // ?
                }
            }
        }
        return idx;
    }

    /**
     * Length of the run from start up to the first capital letter, the end of the string or len
     * characters: "ab Cd" from 0 gives 3.
     */
    public static final int countLeadingNonUpper(String text, int start, int len) {
        int count = 0;
        for (int i = start; i < start + len; i++) {
            if (i >= text.length()) break;
            char c = text.charAt(i);
            if (c < 65 || c > 90) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Must agree with the advances in drawText. Font 0 adds one pixel after each glyph. Font 1
     * overlaps glyphs by one and adds one pixel at the end. Characters without a glyph take 3 or
     * 6; font 0 glyph bounds 10 and 15 give 6. offsets needs one entry past the last glyph.
     */
    public static final int textWidth(String text, int font, int start, int len) {
        int width = 0;
        short[] offsets = fontGlyphOffsets;
        if (font == 1) offsets = fontGlyphOffsetsAlt;
        for (int i = start; i < start + len; i++) {
            int glyph = glyphIndex(font, text.charAt(i));
            if (glyph >= 0) {
                if (font == 0) {
                    width += offsets[glyph + 1] - offsets[glyph] + 1;
                } else {
                    width += offsets[glyph + 1] - offsets[glyph] - 1;
                }
            } else {
                if (font == 0) {
                    width += 3;
                } else {
                    width += 6;
                }
            }
        }
        if (font == 1) width++;
        return width;
    }

    public static final int drawText(int font, Graphics g, String text, int start, int len,
                                          int x, int y, int anchor, int spacing) {
        Image image = fontImage;
        short[] offsets = fontGlyphOffsets;
        int imgHeight = image.getHeight();
        if (font == 1) {
            image = fontImageAlt;
            offsets = fontGlyphOffsetsAlt;
            imgHeight = image.getHeight();
        }
        // Only the leading run before a capital letter is measured and drawn. The returned index
        // points at that capital, or at start+len, so a caller can continue from there.
        int drawCount = countLeadingNonUpper(text, start, len);
        int totalWidth;
        if (spacing == 0) {
            totalWidth = textWidth(text, font, start, drawCount);
        } else {
            totalWidth = spacing * drawCount;
        }
        if ((anchor & Graphics.HCENTER) != 0) x -= totalWidth / 2;
        if ((anchor & Graphics.RIGHT) != 0) x -= totalWidth;
        // Only BOTTOM moves y, by the font image height; a positive spacing measures the text as
        // spacing times the character count.
        if ((anchor & Graphics.BOTTOM) != 0) y -= image.getHeight();
        int pos = start;
        while (pos < start + drawCount) {
            int glyph = glyphIndex(font, text.charAt(pos));
            int charWidth;
            if (glyph >= 0) {
                int offset = 0;
                charWidth = offsets[glyph + 1] - offsets[glyph];
                if (spacing > 0) {
                    // Centres the glyph in its fixed cell: spacing 8 and a 5-pixel glyph shift x
                    // by 1, which is undone after drawing.
                    offset = (spacing - charWidth) / 2;
                    x += offset;
                }
                // The clip exposes only this glyph's slice of the strip, which is drawn shifted
                // left by the glyph's start. The clip stays narrowed, so later drawing needs it
                // reset, as resetGraphics does.
                g.setClip(x, y, charWidth, imgHeight);
                g.clipRect(x, y, charWidth, imgHeight);
                g.drawImage(image, x - offsets[glyph], y, 20);
                if (spacing > 0) {
                    x -= offset;
                }
            } else {
                // A character with no glyph advances 3 in font 0 and 6 in font 1 once the step
                // below is added, matching textWidth.
                if (font == 0) {
                    charWidth = 2;
                } else {
                    charWidth = 7;
                }
            }
            if (spacing > 0) {
                x += spacing;
            } else if (font == 0) {
                x += charWidth + 1;
            } else {
                x += charWidth - 1;
            }
            pos++;
        }
        return pos;
    }
}
