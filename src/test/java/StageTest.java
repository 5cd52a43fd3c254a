/*
 * Plays a stage through the running MIDlet by pressing keys and setting fields. It checks that the
 * player walks, that keypad keys start the three attack sequences and that the clock counts down,
 * then fights until an enemy and the player are both hurt and until an enemy is beaten.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the entrance, walking, the three attacks, enemies that come and fight, the clock. */
public class StageTest {
    @Test
    public void playerMovesAndFightsTheEnemiesAsTheClockRuns() throws Exception {
        Game game = Phone.stage(1);
        // The stage starts with six enemies; the player moves only after its entrance ends in
        // sequence 0.
        assertEquals(6, game.spriteCount);
        Phone.until(() -> game.player.sequence == 0, 3000);
        int x = game.player.x;
        game.keyPressed(Phone.RIGHT);
        Thread.sleep(400);
        game.keyReleased(Phone.RIGHT);
        assertTrue(game.player.x > x);
        int y = game.player.y;
        game.keyPressed(Phone.DOWN);
        Thread.sleep(400);
        game.keyReleased(Phone.DOWN);
        assertTrue(game.player.y > y);
        // '9' starts sequence 3, '5' sequence 4 and '1' a mirrored sequence 2; each waits for the
        // return to 0.
        Phone.pressUntil('9', () -> game.player.sequence == 3, 2000);
        Phone.until(() -> game.player.sequence == 0, 2000);
        Phone.pressUntil('5', () -> game.player.sequence == 4, 2000);
        Phone.until(() -> game.player.sequence == 0, 2000);
        Phone.pressUntil('1', () -> game.player.sequence == 2 && game.player.mirrored, 2000);
        // Compares the first four clock characters as text, which orders m:ss times, so the clock
        // has reached 2:59 or less.
        Phone.until(() -> new String(game.clockDigits, 0, 4).compareTo("2:59") <= 0, 3000);

        // Face the nearest enemy and punch until one is hurt, while they come and hit back.
        long end = System.currentTimeMillis() + 40000;
        while (!(hurt(game) && game.player.health < game.maxHealth)) {
            assertTrue("no fight within 40 s", System.currentTimeMillis() < end);
            Mob near = nearest(game);
            // Punches toward the nearest enemy: '1' when it stands to the left, '3' otherwise.
            Phone.press(near.left < game.player.left ? '1' : '3');
        }
        // Each point of damage taken costs the stage bonus 2000 / (3 x maxHealth) points.
        Phone.until(() -> game.bonusPoints == 2000 - (game.maxHealth - game.player.health) * (2000 / 72), 1000);

        // A beaten enemy is marked by the cursor and comes back from the stage's ammo.
        int ammo = game.primaryAmmo + game.secondaryAmmo;
        // One-health enemies and a 1000-health player let a punch beat an enemy before the player
        // falls.
        for (int i = 0; i < game.spriteCount; i++) game.sprites[i].health = 1;
        game.player.health = 1000;
        boolean marked = false;
        end = System.currentTimeMillis() + 40000;
        while (!(marked && game.primaryAmmo + game.secondaryAmmo < ammo)) {
            assertTrue("no enemy beaten within 40 s", System.currentTimeMillis() < end);
            // The cursor's sequence 1 may last only a moment, so it is remembered once seen.
            marked |= Engine.cursor.sequence == 1;
            Mob near = nearest(game);
            Phone.press(near.left < game.player.left ? '1' : '3');
        }
    }

    static Mob nearest(Game game) {
        Mob near = game.sprites[0];
        for (int i = 0; i < game.spriteCount; i++) {
            // Only enemies below sequence 12 count; sprites[0] is the start and is replaced by any
            // counted enemy when it does not count itself.
            if (game.sprites[i].sequence < 12 && (near.sequence >= 12 || distance(game, game.sprites[i]) < distance(game, near))) near = game.sprites[i];
        }
        return near;
    }

    static int distance(Game game, Mob mob) {
        return Math.abs(mob.left - game.player.left) + Math.abs(mob.bottom - game.player.bottom);
    }

    static boolean hurt(Game game) {
        for (int i = 0; i < game.spriteCount; i++) {
            if (game.sprites[i].health < game.sprites[i].extraData[1]) return true;
        }
        return false;
    }
}
