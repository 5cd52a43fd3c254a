import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite sequences, cues and hits, the enemy AI's states, and the view's scroll limits. */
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
        mob.initAnim();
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
            player.advance(player.frameDuration);
            assertEquals("a frame ends only past its time", i, player.frameIndex);
            player.advance(1);
        }
        assertEquals(player.transitions[2][0], player.sequence);
    }

    @Test
    public void cueThatCannotStartNowWaitsForTheSequenceEnd() throws Exception {
        Sprite player = player();
        assertTrue(player.triggerTransition(2, 6, 0));
        assertFalse(player.triggerTransition(2, 6, 2));
        while (player.frameIndex < player.sequences[2].length - 1) player.advance(1000);
        player.advance(1000);
        assertEquals("the queued attack starts", 2, player.sequence);
        assertTrue("with the queued facing", player.mirrored);
        assertFalse(player.triggerTransition(3, -1, 0));
        while (player.sequence == 2) player.advance(1000);
        assertEquals("a dropped cue is not kept", 0, player.sequence);
    }

    @Test
    public void attackBoxHitsABodyOnTheSideTheAttackerFaces() throws Exception {
        Sprite player = player();
        Mob mob = enemy();
        player.setPosition(100, 100);
        player.setSequence(2);
        player.advance(player.frameDuration + 1);
        assertEquals(2, player.currentBounds[0]);
        mob.setPosition(player.left + player.frameWidth - 8, 100);
        assertTrue(player.collidesWith(mob));
        assertFalse("a body does not hit", mob.collidesWith(player));
        player.setFlags(2);
        assertFalse(player.collidesWith(mob));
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
        for (int i = 0; i < 100 && mob.sequence < 2; i++) assertFalse(mob.update(100));
        int first = mob.sequence;
        mob.setSequence(0);
        assertTrue("each attack draws it 2 px closer", mob.midX < mob.posX);
        mob.posX = mob.midX;
        for (int i = 0; i < 100 && mob.sequence < 2; i++) mob.update(100);
        assertEquals("attacks alternate", 5 - first, mob.sequence);
        mob.setMode(1);
        assertEquals(1, mob.state);
        mob.setMode(4);
        assertEquals(6, mob.state);
    }

    @Test
    public void enemiesSortByDistance() {
        Mob[] mobs = {enemy(), enemy(), enemy()};
        mobs[0].sortKey = 30;
        mobs[1].sortKey = 10;
        mobs[2].sortKey = 20;
        for (int i = 0; i < 3; i++) Mob.sortEnemies(mobs, 3);
        assertEquals(10, mobs[0].sortKey);
        assertEquals(30, mobs[2].sortKey);
    }

    @Test
    public void viewScrollStaysOnTheBackground() throws Exception {
        Engine.resources.load("bb", 110180);
        SpriteView view = new SpriteView();
        view.addItem(Backdrop.create(129));
        view.setScroll(-10, -10);
        assertEquals(0, view.scrollX);
        view.setScroll(1000, 0);
        assertEquals(352 - Engine.screenWidth, view.scrollX);
        assertEquals("a background lower than the screen", 208 - Engine.screenHeight, view.scrollY);
        view.needsRedraw = false;
        view.scrollBy(0, 0);
        assertFalse(view.needsRedraw);
    }
}
