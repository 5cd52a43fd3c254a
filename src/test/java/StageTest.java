import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the entrance, walking, the three attacks, enemies that come and fight, the clock. */
public class StageTest {
    @Test
    public void playerMovesAndFightsTheEnemiesAsTheClockRuns() throws Exception {
        Game game = Phone.title(true);
        Phone.newGame(1);
        Phone.toStage();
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
        Phone.pressUntil('9', () -> game.player.sequence == 3, 2000);
        Phone.until(() -> game.player.sequence == 0, 2000);
        Phone.pressUntil('5', () -> game.player.sequence == 4, 2000);
        Phone.until(() -> game.player.sequence == 0, 2000);
        Phone.pressUntil('1', () -> game.player.sequence == 2 && game.player.mirrored, 2000);
        Phone.until(() -> new String(game.clockDigits, 0, 4).compareTo("2:59") <= 0, 3000);

        // Face the nearest enemy and punch until one is hurt, while they come and hit back.
        long end = System.currentTimeMillis() + 40000;
        while (!(hurt(game) && game.player.health < game.maxHealth)) {
            assertTrue("no fight within 40 s", System.currentTimeMillis() < end);
            Mob near = game.sprites[0];
            for (int i = 0; i < game.spriteCount; i++) {
                if (Math.abs(game.sprites[i].left - game.player.left) < Math.abs(near.left - game.player.left)) near = game.sprites[i];
            }
            Phone.press(near.left < game.player.left ? '1' : '3');
        }
    }

    static boolean hurt(Game game) {
        for (int i = 0; i < game.spriteCount; i++) {
            if (game.sprites[i].health < game.sprites[i].extraData[1]) return true;
        }
        return false;
    }
}
