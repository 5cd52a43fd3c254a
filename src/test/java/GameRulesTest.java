/*
 * Calls Game's wall pushing, ammo drawing, clock ticking and record writing directly on one Game
 * object, without playing through menus. The playfield tests set stage 1's limits by hand and
 * place an enemy sprite against them; the record test compares the stored bytes with a layout
 * built by record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The playfield's walls, the ammo, the clock and the saved record that the stages rest on. */
public class GameRulesTest {
    /**
     * Shared by every test here, so each test sets the fields it relies on first.
     */
    static Game game;

    @BeforeClass
    public static void quietPhone() throws Exception {
        Phone.quiet();
        game = new Game();
    }

    /**
     * Builds the first enemy's sprite from entries 133 and 134 and moves it so its left and bottom
     * sit at the given coordinates, whatever the frame's offsets.
     */
    static Sprite box(int left, int bottom) {
        Sprite sprite = Sprite.createSprite(133, 134, true);
        sprite.setSequence(0);
        sprite.setPosition(0, 0);
        sprite.moveBy(left - sprite.left, bottom - sprite.bottom);
        return sprite;
    }

    /** Stage 1's playfield: a plain left wall at 0, a right wall slanting from 315 to 350. */
    static void stageOne() {
        game.topLimit = 110;
        game.bottomLimit = 199;
        game.leftLimit = 0;
        game.leftEdge = 0;
        game.noLeftWall = -1;
        game.leftSlopeEndY = 10000;
        game.rightEdge = 315;
        game.rightWallX = 350;
        game.noRightWall = 350;
        // The right wall runs from 315 at the top limit, 110, out to 350 at 141: 35 px across 31
        // rows.
        game.rightSlopeEndY = 141;
    }

    @Test
    public void wallsPushBackIntoThePlayfield() {
        stageOne();
        Sprite inside = box(100, 150);
        assertFalse(game.pushOutOfWalls(inside));
        Sprite left = box(-7, 150);
        assertTrue(game.pushOutOfWalls(left));
        assertEquals(0, left.left);
        Sprite top = box(100, 90);
        // A bottom above topLimit is pushed down to 110; one below bottomLimit is brought up to
        // 199.
        assertTrue(game.pushOutOfWalls(top));
        assertEquals(110, top.bottom);
        Sprite low = box(100, 230);
        game.pushOutOfWalls(low);
        assertEquals(199, low.bottom);
    }

    @Test
    public void rightWallSlantsOutwardDownToItsEnd() {
        stageOne();
        Sprite high = box(330, 110);
        game.pushOutOfWalls(high);
        assertEquals(315, high.left + high.frameWidth);
        Sprite middle = box(330, 126);
        game.pushOutOfWalls(middle);
        // Bottom 126 is 16 rows below 110, so the edge is 315 + 560 / 31 = 315 + 18 = 333 with
        // integer division.
        assertEquals(315 + 35 * 16 / 31, middle.left + middle.frameWidth);
        Sprite below = box(345, 170);
        game.pushOutOfWalls(below);
        // Below rightSlopeEndY the wall stands straight at 350.
        assertEquals(350, below.left + below.frameWidth);
    }

    @Test
    public void ammoComesFromEitherPoolUntilBothAreEmpty() {
        game.primaryAmmo = 0;
        game.secondaryAmmo = 2;
        // With primary empty the round comes from the secondary pool and takeAmmo returns 2; it
        // returns 1 for primary and 0 once both are empty.
        assertEquals(2, game.takeAmmo());
        assertEquals(1, game.secondaryAmmo);
        game.primaryAmmo = 1;
        game.secondaryAmmo = 0;
        assertEquals(1, game.takeAmmo());
        assertEquals(0, game.takeAmmo());
        game.primaryAmmo = 50;
        game.secondaryAmmo = 50;
        int primary = 0;
        for (int i = 0; i < 60; i++) if (game.takeAmmo() == 1) primary++;
        // Sixty draws take 60 rounds in all, and the primary count must lie well inside 0 to 60,
        // so both pools are drawn from.
        assertEquals(60, 100 - game.primaryAmmo - game.secondaryAmmo);
        assertTrue(primary > 10 && primary < 50);
    }

    @Test
    public void clockTakesASecondPerThousandMillisAndBorrows() {
        game.clockDigits = "3:00\"".getBytes();
        game.clockTicks = 999;
        // 999 ticks are short of a second: the digits stay put and the clock still runs.
        assertTrue(game.tickClock());
        assertEquals("3:00", new String(game.clockDigits, 0, 4));
        game.clockTicks = 2500;
        assertTrue(game.tickClock());
        // 2500 ticks take only one second, leaving 1500; 3:00 to 2:59 changes all three digits,
        // bits 1, 2 and 4.
        assertEquals("2:59", new String(game.clockDigits, 0, 4));
        assertEquals(1 | 2 | 4, game.clockChanged);
        assertEquals(1500, game.clockTicks);
        game.clockDigits = "1:10\"".getBytes();
        game.tickClock();
        assertEquals("1:09", new String(game.clockDigits, 0, 4));
        // 1:10 to 1:09 changes only the two seconds digits, bits 1 and 2.
        assertEquals(1 | 2, game.clockChanged);
        game.clockDigits = "0:01\"".getBytes();
        game.clockTicks = 1000;
        assertTrue(game.tickClock());
        game.clockTicks = 1000;
        // Reaching 0:00 still returns true; ticking again at 0:00 returns false.
        assertFalse(game.tickClock());
        assertEquals("0:00", new String(game.clockDigits, 0, 4));
    }

    @Test
    public void savedRecordHoldsTheStageOnlyWhenThereIsASave() throws Exception {
        Engine.soundOn = false;
        game.savedScores = new int[] {1, 2, 3};
        game.hasSave = false;
        game.stage = 3;
        game.saveGame();
        // Without a save the stage ints are left out, even though stage is 3.
        assertArrayEquals(record(false, new int[] {1, 2, 3}, false), Phone.record());
        game.hasSave = true;
        game.lives = 1;
        game.timeBonus = 700;
        game.bonusTotal = 1500;
        game.textBase = 63;
        game.difficulty = 2;
        game.saveGame();
        // With a save, six ints follow: lives, stage, time bonus, bonus total, text base,
        // difficulty.
        assertArrayEquals(record(false, new int[] {1, 2, 3}, true, 1, 3, 700, 1500, 63, 2), Phone.record());
    }

    /**
     * Builds the expected bytes with DataOutputStream: the sound flag, each score as four bytes,
     * the save flag, then any stage ints.
     */
    static byte[] record(boolean sound, int[] scores, boolean save, int... stage) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBoolean(sound);
        for (int score : scores) data.writeInt(score);
        data.writeBoolean(save);
        for (int value : stage) data.writeInt(value);
        return bytes.toByteArray();
    }
}
