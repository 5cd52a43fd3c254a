import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: knocked down with no health the player dies; past the last life, results and game over. */
public class LosingTest {
    @Test
    public void deathsTakeLivesThenTheGameEndsWithTheScoreStored() throws Exception {
        Game game = Phone.stage(1);
        weaken(game);
        // A death with a life left costs one life and refills health to maxHealth.
        Phone.until(() -> game.player.sequence == 12, 60000);
        assertEquals(1, game.lives);
        assertEquals(game.maxHealth, game.player.health);

        // With no lives left, the next death ends the game, and the time bonus and bonusTotal go
        // into the score.
        game.lives = 0;
        game.timeBonus = 500;
        weaken(game);
        Phone.until(() -> game.state == 9, 60000);
        assertEquals(500 + game.bonusTotal, game.score);
        Phone.pressUntil(Phone.FIRE, () -> game.state == 8, 3000);
        // The final score is stored in slot 1.
        assertEquals(game.score, game.savedScores[1]);
        Phone.pressUntil(Phone.FIRE, () -> game.state == 0, 3000);
    }

    /** One more hit knocks the player down with no health left. */
    static void weaken(Game game) {
        game.player.health = 1;
        game.player.energy = 1;
    }
}
