/*
 * Draws a scrolled scene: a Backdrop background, up to fifteen sprites, an optional overlay
 * Backdrop and then Engine.cursor. paint sorts the sprites and then takes one of two paths. When
 * needsRedraw is set by scrolling or a backdrop change, it redraws everything. Otherwise it runs a
 * dirty-rectangle pass that restores background behind changed sprites, redraws sprites
 * overlapping them and repaints the overlay over each touched area. The static directGraphics and
 * topMargin are shared with Sprite.paint, which is why directGraphics is refreshed at the start of
 * every paint.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite rendering class.
 */
public final class SpriteView {

    public Backdrop background;
    public int viewWidth;
    public int viewHeight;
    public int scrollX = 0;
    public int scrollY = 0;
    public int itemCount;
    public Sprite[] items = null;
    public boolean needsRedraw;
    public static DirectGraphics directGraphics;
    public int[] dirtyIndices, cleanIndices;
    public Backdrop overlay;
    public static int topMargin;
    public int dirtyCount, cleanCount;
    
    public SpriteView() {
        this.scrollX = 0;
        // Each sprite enters dirtyIndices at most once per paint, so thirty slots exceed the
        // fifteen possible items.
        this.dirtyIndices = new int[30];
        this.cleanIndices = new int[30];
        this.overlay = null;
        this.clearItems();
        SpriteView.topMargin = 0;
    }

    public void clearItems() {
        this.items = new Sprite[15];
        this.itemCount = 0;
    }

    public void reset() {
        this.clearItems();
        this.background = null;
        this.overlay = null;
    }

    public void addItem(Sprite sprite) {
        this.items[this.itemCount] = sprite;
        ++this.itemCount;
    }

    public void addItem(Backdrop backdrop) {
        this.background = backdrop;
        // The view size comes from the backdrop and is the limit that setScroll clamps against.
        this.viewWidth = this.background.getPixelWidth();
        this.viewHeight = backdrop.getPixelHeight();
        this.needsRedraw = true;
    }

    public void setOverlay(Backdrop backdrop) {
        this.overlay = backdrop;
        this.needsRedraw = true;
    }

    public void setScroll(int x, int y) {
        // The offset is clamped to 0 first and to the view size minus the screen size second. A
        // view narrower than the screen therefore ends with a negative offset: a 100-wide view on
        // a 176-wide screen gives -76. A redraw is requested only when a value changes.
        if (x < 0) {
            x = 0;
        }
        if (x > this.viewWidth - Engine.screenWidth) {
            x = this.viewWidth - Engine.screenWidth;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > this.viewHeight - Engine.screenHeight) {
            y = this.viewHeight - Engine.screenHeight;
        }
        if (x != this.scrollX) {
            this.scrollX = x;
            this.needsRedraw = true;
        }
        if (y != this.scrollY) {
            this.scrollY = y;
            this.needsRedraw = true;
        }
    }

    public void scrollBy(int x, int y) {
        this.setScroll(this.scrollX + x, this.scrollY + y);
    }

    public void paint(final Graphics g) {
        SpriteView.directGraphics = DirectUtils.getDirectGraphics(g);
        Engine.sortSprites(this.items, this.itemCount);
        if (this.needsRedraw) {
            this.background.paintRegion(g, this.scrollX, this.scrollY, this.scrollX, this.scrollY + SpriteView.topMargin, Engine.screenWidth, Engine.screenHeight - SpriteView.topMargin);
            for (int i = 0; i < this.itemCount; ++i) {
                if (this.items[i].visible) {
                    this.items[i].paint(g, this.scrollX, this.scrollY);
                }
            }
            if (this.overlay != null) {
                this.overlay.paintRegion(g, this.scrollX, this.scrollY, this.scrollX, this.scrollY + SpriteView.topMargin, Engine.screenWidth, Engine.screenHeight - SpriteView.topMargin);
            }
            this.needsRedraw = false;
        } else {
            this.dirtyCount = 0;
            this.cleanCount = 0;
            // Separates changed sprites from unchanged visible ones; unchanged hidden sprites take
            // no part.
            for (int i = 0; i < this.itemCount; ++i) {
                if (this.items[i].dirty) {
                    this.dirtyIndices[this.dirtyCount] = i;
                    ++this.dirtyCount;
                } else if (this.items[i].visible) {
                    this.cleanIndices[this.cleanCount] = i;
                    ++this.cleanCount;
                }
            }
            for (int i = 0; i < this.dirtyCount; ++i) {
                final Sprite sprite = this.items[this.dirtyIndices[i]];
                // A rectangle reaching above the visible top is trimmed to start at scrollY plus
                // topMargin and loses the cut-off height, so nothing is painted above topMargin.
                if (SpriteView.topMargin + this.scrollY > sprite.clipY) {
                    this.background.paintRegion(g, this.scrollX, this.scrollY, sprite.clipX, this.scrollY + SpriteView.topMargin, sprite.clipWidth, sprite.clipHeight + sprite.clipY - SpriteView.topMargin - this.scrollY);
                } else {
                    this.background.paintRegion(g, this.scrollX, this.scrollY, sprite.clipX, sprite.clipY, sprite.clipWidth, sprite.clipHeight);
                }
            }
            // Restoring background behind a dirty sprite erases any clean sprite whose horizontal
            // range touches it, so that sprite is marked dirty and appended. The loop re-reads
            // dirtyCount, so appended sprites can mark further ones, and a slot set to -1 is never
            // added twice.
            for (int i = 0; i < this.dirtyCount; ++i) {
                final Sprite sprite = this.items[this.dirtyIndices[i]];
                for (int j = 0; j < this.cleanCount; ++j) {
                    if (this.cleanIndices[j] != -1) {
                        final Sprite other = this.items[this.cleanIndices[j]];
                        // The break assumes clean sprites follow in ascending clipY order, so no
                        // later one can start above this sprite's bottom.
                        if (sprite.clipY + sprite.clipHeight < other.clipY) {
                            break;
                        }
                        if (sprite.clipX <= other.clipX + other.clipWidth && sprite.clipX + sprite.clipWidth >= other.clipX) {
                            other.dirty = true;
                            this.dirtyIndices[this.dirtyCount] = this.cleanIndices[j];
                            ++this.dirtyCount;
                            this.cleanIndices[j] = -1;
                        }
                    }
                }
            }
            if (this.overlay == null) {
                for (int i = 0; i < this.itemCount; ++i) {
                    final Sprite sprite = this.items[i];
                    // Hidden dirty sprites are not drawn; their background was already restored,
                    // so only the flag is cleared.
                    if (sprite.visible && sprite.dirty) {
                        sprite.paint(g, this.scrollX, this.scrollY);
                    } else {
                        sprite.dirty = false;
                    }
                }
            } else {
                for (int i = 0; i < this.itemCount; ++i) {
                    final Sprite sprite = this.items[i];
                    if (sprite.dirty) {
                        // Here clipWidth and clipHeight hold right and bottom coordinates. The old
                        // area is merged with the one paint records, so the overlay covers both
                        // where the sprite was and where it is now.
                        int clipX = sprite.clipX;
                        int clipY = sprite.clipY;
                        int clipWidth = sprite.clipWidth + sprite.clipX;
                        int clipHeight = sprite.clipHeight + sprite.clipY;
                        if (sprite.visible) {
                            sprite.paint(g, this.scrollX, this.scrollY);
                            clipX = ((clipX < sprite.clipX) ? clipX : sprite.clipX);
                            clipY = ((clipY < sprite.clipY) ? clipY : sprite.clipY);
                            clipWidth = ((clipWidth > sprite.clipWidth + sprite.clipX) ? clipWidth : (sprite.clipWidth + sprite.clipX));
                            clipHeight = ((clipHeight > sprite.clipHeight + sprite.clipY) ? clipHeight : (sprite.clipHeight + sprite.clipY));
                        }
                        // The top is clamped to the visible top below topMargin before the right
                        // and bottom are turned back into a width and height.
                        this.overlay.paintRegion(g, this.scrollX, this.scrollY, clipX, (clipY > SpriteView.topMargin + this.scrollY) ? clipY : SpriteView.topMargin + this.scrollY, clipWidth - clipX, clipHeight - clipY);
                        sprite.dirty = false;
                    }
                }
            }
        }
        // The cursor is painted last on every call, above everything else, unless its sequence is
        // 0.
        if (Engine.cursor.sequence != 0) {
            Engine.cursor.paint(g, this.scrollX, this.scrollY);
        }
    }
}
