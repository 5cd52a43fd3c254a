/*
 * Animates one sprite whose frames are columns of a single image strip. loadFrom reads the frame,
 * hitbox, bounds, sequence, duration and transition tables from the ResourceBank cursor;
 * createSprite seeks the entry first and then attaches the image. setSequence starts a sequence
 * through setFrame, advance steps frames by elapsed time and follows the transitions table when a
 * sequence ends, and triggerTransition either switches at once or queues a cue for that moment.
 * Frame and position changes recompute the cached edges and set dirty, which SpriteView reads to
 * decide what to repaint.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite animation class.
 */
public class Sprite {

	public int x;
	public int y;
	public int sequence;
	public int currentIndex;
	public int elapsed;
	public int frameIndex;
	public int frameDuration;
	public short[][] sequences;
	public short[][] frameDurations;
	public short[][] transitions;
	public int nextCue;
	public int nextCueArg;
	public short[][] headers;
	public short[][] bounds;
	public short[][] hitboxes;
	public short[] currentHeader;
	public short[] currentBounds;
	public short[] columnOffsets;
	public Image image;
	public Image overlayImage;
	public int health;
	public int energy;
	public int fallStep;
	public short[] extraData;
	public int left;
	public int top;
	public int bottom;
	public boolean visible;
	public int frameWidth;
	public int extraHeight;
	public int offsetX;
	public int offsetY;
	public int clipHeight;
	public int clipWidth;
	public int clipX;
	public int clipY;
	public boolean hasHitbox;
	public int flags;
	public boolean mirrored;
	public boolean dirty;

	public Sprite() {
		this.nextCue = -1;
		this.nextCueArg = -1;
		this.dirty = true;
		this.offsetX = 0;
		this.offsetY = 0;
		this.currentIndex = -1;
		this.sequence = -1;
		this.visible = true;
		this.flags = 0;
		this.overlayImage = null;
	}

	/**
	 * A negative index hides the sprite. Frame data is recomputed only when the index changes or
	 * the sprite was hidden, but the timer always restarts with the duration of frameIndex in the
	 * current sequence.
	 */
	public void setFrame(final int index) {
		final boolean wasHidden = !this.visible;
		this.visible = true;
		if (index < 0) {
			this.setVisible(false);
			// A negative index still sets currentIndex to 0, so the edge methods keep reading a
			// valid bounds row while the sprite is hidden.
			this.currentIndex = 0;
		} else {
			// headers[index][0] selects the layout: 0 draws one column, while 1 stacks column
			// headers[1] shifted by headers[3] above column headers[2] shifted by headers[4].
			this.currentHeader = this.headers[index];
			this.currentBounds = this.hitboxes[index];
		}
		if (this.visible && (wasHidden || this.currentIndex != index)) {
			this.currentIndex = index;
			this.dirty = true;
			final short column = this.currentHeader[1];
			switch (this.currentHeader[0]) {
			case 0: {
				// The column width is the gap between consecutive columnOffsets; offsets {0, 16,
				// 40} give column 1 a width of 24.
				this.frameWidth = this.columnOffsets[column + 1] - this.columnOffsets[column];
				this.extraHeight = this.image.getHeight() - this.bounds[index][2];
				break;
			}
			case 1: {
				final int upperWidth = this.columnOffsets[column + 1] - this.columnOffsets[column] + this.currentHeader[3];
				final short lowerColumn = this.currentHeader[2];
				final int lowerWidth = this.columnOffsets[lowerColumn + 1] - this.columnOffsets[lowerColumn] + this.currentHeader[4];
				this.frameWidth = ((upperWidth > lowerWidth) ? upperWidth : lowerWidth);
				// Each stacked half is one image tall, hence twice the image height before
				// bounds[index][2] is subtracted.
				this.extraHeight = 2 * this.image.getHeight() - this.bounds[index][2];
				break;
			}
			}
			// The edges are computed only after currentIndex, frameWidth and extraHeight are set,
			// because all of them read bounds[currentIndex], leftEdge uses frameWidth when
			// mirrored and bottomEdge uses extraHeight.
			this.bottom = this.bottomEdge();
			this.left = this.leftEdge();
			this.top = this.topEdge();
			this.hasHitbox = false;
			if (this.hitboxes != null && this.currentBounds[0] != 0) {
				this.hasHitbox = true;
			}
		}
		// The duration is looked up by sequence and frameIndex, so a sequence must already be
		// chosen; setSequence and advance update both before calling here.
		this.frameDuration = this.frameDurations[this.sequence][this.frameIndex];
		this.elapsed = 0;
	}

	public void setSequence(final int index) {
		if (index >= 0) {
			this.sequence = index;
			this.frameIndex = 0;
			this.setFrame(this.sequences[this.sequence][this.frameIndex]);
		} else if (index == -2) {
			this.setVisible(false);
		}
	}

	public void setVisible(final boolean shown) {
		if (this.visible != shown) {
			this.visible = shown;
			this.dirty = true;
		}
	}

	public boolean triggerTransition(final int transition, final int cue, final int nextCueArg) {
		final int previousSequence = this.sequence;
		// A non-negative entry in this sequence's row switches at once. A negative entry stores
		// the cue and its argument, which advance applies when the sequence ends. The result is
		// false when the target is the current sequence, even though setSequence still restarts
		// it.
		final short target = this.transitions[this.sequence][transition];
		if (target < 0) {
			this.nextCue = cue;
			this.nextCueArg = nextCueArg;
		} else {
			this.setSequence(target);
		}
		return this.sequence != previousSequence;
	}

	public int advance(final int delta) {
		if (this.sequence >= 0) {
			this.elapsed += delta;
			// A frame is held until elapsed strictly exceeds its duration, and any overshoot is
			// discarded. With a duration of 100 and steps of 60, the frame changes on the second
			// step and elapsed returns to 0.
			if (this.elapsed > this.frameDuration) {
				this.elapsed = 0;
				++this.frameIndex;
				if (this.frameIndex >= this.sequences[this.sequence].length) {
					// At the end of a sequence, a queued cue is looked up in the finished
					// sequence's row. When it has no target, or no cue is queued, column 0 gives
					// the default next sequence. The cue's argument becomes the flags before the
					// switch, and the cue is cleared in both cases.
					if (this.nextCue != -1) {
						final short target = this.transitions[this.sequence][this.nextCue];
						if (target >= 0) {
							if (this.nextCueArg != -1) {
								this.setFlags(this.nextCueArg);
							}
							this.setSequence(target);
						} else {
							this.setSequence(this.transitions[this.sequence][0]);
						}
						this.nextCue = -1;
						this.nextCueArg = -1;
					} else {
						this.setSequence(this.transitions[this.sequence][0]);
					}
				} else {
					this.setFrame(this.sequences[this.sequence][this.frameIndex]);
				}
			}
		}
		return this.sequence;
	}

	public boolean overlapsRange(final int start, final int length) {
		if (this.currentBounds[0] == 0) {
			return false;
		}
		final short hitWidth = this.currentBounds[2];
		// Mirrored frames measure the hitbox from the right edge of the frame instead of the left.
		final int hitX = this.mirrored ? (this.left + this.frameWidth - this.currentBounds[1] - hitWidth) : (this.left + this.currentBounds[1]);
		// Both ends are inclusive. With hitX 50 and hitWidth 10, a start of 55 overlaps, while a
		// start of 40 with length 5 does not.
		return (start > hitX) ? (start <= hitX + hitWidth) : (hitX <= start + length);
	}

	public boolean collidesWith(final Sprite sprite) {
		// Only bounds of kind 2 carry an attack range, at entries 3 and 4, which is tested against
		// the other sprite's hitbox.
		if (this.currentBounds[0] == 2) {
			final short width = this.currentBounds[4];
			return sprite.overlapsRange(this.mirrored ? (this.left + this.frameWidth - this.currentBounds[3] - width) : (this.left + this.currentBounds[3]), width);
		}
		return false;
	}

	public void loadFrom(final ResourceBank bank) {
        // The read order must match the stored layout. columnOffsets, frameDurations and extraData
        // use two bytes per value, and the other tables use one signed byte.
        try {
            this.headers = bank.readShortRows(1);
            this.columnOffsets = bank.readShorts(2);
            this.hitboxes = bank.readShortRows(1);
            this.bounds = bank.readShortRows(1);
            this.sequences = bank.readShortRows(1);
            this.frameDurations = bank.readShortRows(2);
            this.transitions = bank.readShortRows(1);
            this.extraData = bank.readShorts(2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	public void copyFrom(final Sprite sprite) {
		// The tables are shared by reference, so every copy sees the same arrays. Position,
		// sequence and flags are not copied, and an existing overlay is kept when the source has
		// none.
		this.image = sprite.image;
		if (sprite.overlayImage != null) {
			this.overlayImage = sprite.overlayImage;
		}
		this.headers = sprite.headers;
		this.columnOffsets = sprite.columnOffsets;
		this.hitboxes = sprite.hitboxes;
		this.bounds = sprite.bounds;
		this.sequences = sprite.sequences;
		this.frameDurations = sprite.frameDurations;
		this.transitions = sprite.transitions;
		this.extraData = sprite.extraData;
	}

	public void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
		this.bottom = this.bottomEdge();
		this.left = this.leftEdge();
		this.top = this.topEdge();
		if (this.visible) {
			this.dirty = true;
		}
	}

	public void placeAt(final int px, final int py) {
		this.setPosition(px - this.offsetX, py - this.offsetY);
	}

	public void moveBy(final int dx, final int dy) {
		this.setPosition(this.x + dx, this.y + dy);
	}

	public void setOffset(final int offsetX, final int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public void alignTo(final int anchor) {
		this.setOffset(Engine.anchorX(this.frameWidth, anchor), Engine.anchorY(this.extraHeight, anchor));
	}

	public void setFlags(final int newFlags) {
		if (this.flags != newFlags) {
			this.flags = newFlags;
			// When mirrored, x marks the frame's right side and leftEdge subtracts frameWidth from
			// it, so x is shifted by frameWidth in either direction.
			if ((this.flags & 0x2) != 0x0) {
				this.x += this.frameWidth;
				this.mirrored = true;
			} else {
				this.x -= this.frameWidth;
				this.mirrored = false;
			}
			if (this.visible) {
				this.dirty = true;
			}
		}
	}

	public int leftEdge() {
		if (!this.mirrored) {
			return this.x + this.bounds[this.currentIndex][0];
		}
		return this.x - this.frameWidth - this.bounds[this.currentIndex][0];
	}

	public int topEdge() {
		return this.y + this.bounds[this.currentIndex][1];
	}

	public int bottomEdge() {
		return this.topEdge() + this.extraHeight;
	}

	public static Sprite createSprite(final int entry, final int imageEntry, final boolean flag) {
		final Sprite sprite = new Sprite();
		try {
			// The cursor must sit at the sprite's entry before loadFrom reads. On failure the
			// error is logged and the partly filled sprite is still returned.
			Engine.resources.seekEntry(entry);
			sprite.loadFrom(Engine.resources);
			sprite.image = Engine.resources.createImage(imageEntry);
		} catch (Exception ex) {
			Engine.logError(ex);
		}
		return sprite;
	}

	public void paint(final Graphics g, final int viewX, final int viewY) {
		final int drawX = this.left - viewX;
		final int drawY = this.top - viewY;
		final int height = this.image.getHeight();
		final short column = this.currentHeader[1];
		final int columnWidth = this.columnOffsets[column + 1] - this.columnOffsets[column];
		g.setClip(0, SpriteView.topMargin, Engine.screenWidth, Engine.screenHeight - SpriteView.topMargin);
		// The clip fields record this frame's area in world coordinates. SpriteView repaints the
		// background over it later and merges it into the area the overlay covers.
		this.clipX = this.left;
		this.clipY = this.top + this.bounds[this.currentIndex][3];
		this.clipWidth = this.frameWidth;
		this.clipHeight = this.extraHeight - this.bounds[this.currentIndex][3];
		switch (this.currentHeader[0]) {
		case 0: {
			g.clipRect(drawX, drawY + this.bounds[this.currentIndex][3], columnWidth, this.clipHeight);
			if (this.mirrored) {
				// Anchor 20 is TOP|LEFT. The flipped strip is placed so that the column's right
				// offset lands at drawX: with width 100, column 20..40 and drawX 10, the image
				// goes to -50 and the column fills 10..30 reversed.
				SpriteView.directGraphics.drawImage(this.image, drawX - this.image.getWidth() + this.columnOffsets[column + 1], drawY, 20, DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
			g.drawImage(this.image, drawX - this.columnOffsets[column], drawY, 20);
			break;
		}
		case 1: {
			if (this.mirrored) {
				final int upperX = drawX + this.frameWidth - columnWidth - this.currentHeader[3];
				g.clipRect(upperX, drawY + this.bounds[this.currentIndex][3], columnWidth, height - this.bounds[this.currentIndex][3]);
				SpriteView.directGraphics.drawImage(this.image, upperX - this.image.getWidth() + this.columnOffsets[column + 1], drawY, 20, DirectGraphics.FLIP_HORIZONTAL);
			} else {
				final int upperX = drawX + this.currentHeader[3];
				g.clipRect(upperX, drawY + this.bounds[this.currentIndex][3], columnWidth, height - this.bounds[this.currentIndex][3]);
				g.drawImage(this.image, upperX - this.columnOffsets[column], drawY, 20);
			}
			final short lowerColumn = this.currentHeader[2];
			final int lowerWidth = this.columnOffsets[lowerColumn + 1] - this.columnOffsets[lowerColumn];
			g.setClip(0, SpriteView.topMargin, Engine.screenWidth, Engine.screenHeight - SpriteView.topMargin);
			if (this.mirrored) {
				final int lowerX = drawX + this.frameWidth - lowerWidth - this.currentHeader[4];
				// The lower half sits one image height below the upper half and is clipped to the
				// image height minus bounds[2].
				g.clipRect(lowerX, drawY + height, lowerWidth, height - this.bounds[this.currentIndex][2]);
				SpriteView.directGraphics.drawImage(this.image, lowerX - this.image.getWidth() + this.columnOffsets[lowerColumn + 1], drawY + height, 20, DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
			final int lowerX = drawX + this.currentHeader[4];
			g.clipRect(lowerX, drawY + height, lowerWidth, height - this.bounds[this.currentIndex][2]);
			g.drawImage(this.image, lowerX - this.columnOffsets[lowerColumn], drawY + height, 20);
			break;
		}
		}
		this.dirty = false;
	}
}
