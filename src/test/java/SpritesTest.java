/*
 * Tests Sprite, Mob and SpriteView objects built straight from the packs, without a running game.
 * The player comes from table entry 1 and an enemy from entry 133, copied into a Mob and
 * configured; the tests step them with advance and update and read back sequence, frame, position
 * and state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite sequences, cues and hits, the enemy AI's states, sorting, and the view's scroll and
 * overlay.
 */
public class SpritesTest {
    @BeforeClass
    public static void quietPhone() throws Exception {
        Phone.quiet();
    }

    static Sprite player() throws Exception {
        Engine.resources.load("bbfijo", 25644);
        Sprite player = Sprite.createSprite(1, 2, true);
        player.setSequence(0);
        return player;
    }

    static Mob enemy() {
        Engine.resources.load("bb", 110180);
        Mob mob = new Mob();
        mob.copyFrom(Sprite.createSprite(133, 134, true));
        mob.configure();
        mob.setSequence(0);
        return mob;
    }

    @Test
    public void sequenceRunsItsFramesThenFollowsColumnZero() throws Exception {
        Sprite player = player();
        player.setSequence(2);
        int frames = player.sequences[2].length;
        for (int i = 0; i < frames; i++) {
            assertEquals(2, player.sequence);
            assertEquals(player.sequences[2][i], player.currentIndex);
            // Advancing by exactly frameDuration keeps the frame and one more unit moves on, so
            // each frame lasts just over frameDuration.
            player.advance(player.frameDuration);
            assertEquals("a frame ends only past its time", i, player.frameIndex);
            player.advance(1);
        }
        // After the last frame the sprite moves to the sequence in column 0 of its transition row.
        assertEquals(player.transitions[2][0], player.sequence);
    }

    @Test
    public void cueThatCannotStartNowWaitsForTheSequenceEnd() throws Exception {
        Sprite player = player();
        // A cue that can start at once returns true and starts sequence 2; the same cue with a
        // last argument of 2 while it runs returns false and is held.
        assertTrue(player.triggerTransition(2, 6, 0));
        assertFalse(player.triggerTransition(2, 6, 2));
        while (player.frameIndex < player.sequences[2].length - 1) player.advance(1000);
        // The advance past the last frame ends the sequence, and the held cue starts instead of
        // the column-0 transition to 0.
        player.advance(1000);
        assertEquals("the queued attack starts", 2, player.sequence);
        assertTrue("with the queued facing", player.mirrored);
        // A cue refused with a last argument of 0 is not held, so the attack ends in sequence 0.
        assertFalse(player.triggerTransition(3, -1, 0));
        while (player.sequence == 2) player.advance(1000);
        assertEquals("a dropped cue is not kept", 0, player.sequence);
    }

    @Test
    public void sequenceThatEndsHiddenStaysHidden() throws Exception {
        Sprite player = player();
        // A transition of -2 hides the sprite when the sequence ends, and the sequence number
        // stays 2.
        player.transitions[2][0] = -2;
        player.setSequence(2);
        for (int i = 0; i < 5; i++) player.advance(1000);
        assertFalse(player.visible);
        assertEquals(2, player.sequence);
    }

    @Test
    public void hiddenSpriteShownAgainIsRedrawnAtItsFramesSize() throws Exception {
        Sprite player = player();
        player.setSequence(-2);
        player.dirty = false;
        player.setSequence(0);
        assertTrue("hidden by a transition", player.dirty);
        player.setFrame(4);
        player.setFrame(-1);
        player.dirty = false;
        player.setFrame(0);
        assertTrue("hidden by its frame", player.dirty);
        assertEquals(player.columnOffsets[1] - player.columnOffsets[0], player.frameWidth);
    }

    @Test
    public void attackBoxHitsABodyOnTheSideTheAttackerFaces() throws Exception {
        Sprite player = player();
        Mob mob = enemy();
        player.setPosition(100, 100);
        player.setSequence(2);
        player.advance(player.frameDuration + 1);
        assertEquals(2, player.currentBounds[0]);
        // The enemy stands 8 px inside the right edge of the attacking frame, so the two frames
        // overlap.
        mob.setPosition(player.left + player.frameWidth - 8, 100);
        assertTrue(player.collidesWith(mob));
        assertFalse("a body does not hit", mob.collidesWith(player));
        player.setFlags(2);
        assertFalse(player.collidesWith(mob));
        // After setFlags(2) the right-side overlap no longer hits, and a 4 px overlap on the left
        // does.
        mob.setPosition(player.left - mob.frameWidth + 4, 100);
        assertTrue(player.collidesWith(mob));
    }

    @Test
    public void enemyClosesInWaitsAndAttacksInTurn() {
        Mob mob = enemy();
        assertEquals(mob.extraData[1], mob.health);
        mob.state = 1;
        mob.setMode(0);
        assertEquals(0, mob.state);
        mob.dirX = 1;
        mob.dirY = -1;
        mob.posX = 40;
        mob.posY = 10;
        // update returns true while the enemy moves, and the step goes left and down toward posX
        // 40, posY 10.
        int x = mob.x, y = mob.y;
        assertTrue(mob.update(80));
        assertTrue("toward the player", mob.x < x && mob.y > y);
        mob.posX = mob.midX - 1;
        mob.posY = 0;
        mob.update(80);
        assertEquals(8, mob.state);
        mob.update(80);
        assertEquals(3, mob.state);
        mob.posX = mob.midX;
        // With posX on midX the enemy waits, update returning false, until it starts an attack
        // sequence of 2 or above.
        for (int i = 0; i < 100 && mob.sequence < 2; i++) assertFalse(mob.update(100));
        int first = mob.sequence;
        mob.setSequence(0);
        assertTrue("each attack draws it 2 px closer", mob.midX < mob.posX);
        mob.posX = mob.midX;
        for (int i = 0; i < 100 && mob.sequence < 2; i++) mob.update(100);
        // Attacks alternate: if the first was sequence 2 the next is 3, and the other way round.
        assertEquals("attacks alternate", 5 - first, mob.sequence);
        mob.setMode(1);
        assertEquals(1, mob.state);
        mob.setMode(4);
        assertEquals(6, mob.state);
    }

    @Test
    public void enemyWithoutExtraDataComesBackFromTheFarRight() {
        Mob mob = enemy();
        mob.extraData = null;
        mob.configure();
        // Without extraData, a posX one past twice turnRightX sends the enemy to state 5, and
        // update still reports movement.
        mob.posX = mob.turnRightX * 2 + 1;
        mob.update(80);
        assertEquals(5, mob.state);
        assertTrue(mob.update(80));
        mob.posX = mob.midX - 1;
        mob.update(80);
        assertEquals(1, mob.state);
    }

    @Test
    public void spritesAndEnemiesSortInOnePass() {
        Sprite[] sprites = {new Sprite(), new Sprite(), new Sprite()};
        sprites[0].bottom = 2;
        sprites[1].bottom = 3;
        sprites[2].bottom = 1;
        // Sorts the first 3 sprites ascending by bottom; checking two places fixes the third.
        Engine.sortSprites(sprites, 3);
        assertEquals(1, sprites[0].bottom);
        assertEquals(2, sprites[1].bottom);
        Mob[] mobs = {enemy(), enemy(), enemy()};
        mobs[0].sortKey = 30;
        mobs[1].sortKey = 20;
        mobs[2].sortKey = 10;
        Mob.sortEnemies(mobs, 3);
        assertEquals(10, mobs[0].sortKey);
        assertEquals(20, mobs[1].sortKey);
    }

    @Test
    public void viewScrollStaysOnTheBackground() throws Exception {
        Engine.resources.load("bb", 110180);
        SpriteView view = new SpriteView();
        view.addItem(Backdrop.loadMap(129));
        // Negative scrolls clamp to 0 and large ones to 352 minus the screen width, the right edge
        // of map 129.
        view.setScroll(-10, -10);
        assertEquals(0, view.scrollX);
        view.setScroll(1000, 0);
        assertEquals(352 - Engine.screenWidth, view.scrollX);
        // Asked for 0, y becomes 208 minus the screen height, so the screen's bottom meets the
        // map's bottom.
        assertEquals("a background lower than the screen", 208 - Engine.screenHeight, view.scrollY);
        view.needsRedraw = false;
        view.scrollBy(0, 0);
        assertFalse(view.needsRedraw);
    }

    @Test
    public void overlayKeepsOutOfTheTopMarginWhenScrolledDown() {
        SpriteView view = new SpriteView();
        // A white 176 by 320 px background of 16-px tiles and a red overlay of the same size,
        // scrolled down 40 px.
        view.addItem(plain(11, 20, 0xffffff));
        view.setOverlay(plain(11, 20, 0xff0000));
        view.setScroll(0, 40);
        view.needsRedraw = false;
        SpriteView.topMargin = 16;
        Sprite sprite = new Sprite();
        sprite.visible = false;
        sprite.clipX = 20;
        sprite.clipY = 45;
        sprite.clipWidth = 30;
        sprite.clipHeight = 40;
        view.addItem(sprite);
        Image screen = Image.createImage(Engine.screenWidth, Engine.screenHeight);
        view.paint(screen.getGraphics());
        // topMargin is static and reset before the checks, so a failed assertion does not leave a
        // 16 px margin for other tests.
        SpriteView.topMargin = 0;
        int[] margin = new int[Engine.screenWidth * 16];
        screen.getRGB(margin, 0, Engine.screenWidth, 0, 0, Engine.screenWidth, 16);
        for (int pixel : margin) assertEquals(0xffffff, pixel & 0xffffff);
        int[] below = new int[1];
        screen.getRGB(below, 0, 1, 30, 16, 1, 1);
        assertEquals("the overlay is drawn below the margin", 0xff0000, below[0] & 0xffffff);
    }

    /**
     * Builds a backdrop whose every cell holds tile 0, the only tile, a 16 by 16 square of one
     * colour.
     */
    static Backdrop plain(int columns, int rows, int colour) {
        Backdrop backdrop = new Backdrop();
        backdrop.tilesetImage = Image.createImage(16, 16);
        Graphics g = backdrop.tilesetImage.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 16, 16);
        backdrop.tiles = new short[columns][rows][];
        for (short[][] column : backdrop.tiles) for (int row = 0; row < rows; row++) column[row] = new short[1];
        backdrop.tileWidth = 16;
        backdrop.tileHeight = 16;
        return backdrop;
    }
}
