import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: difficulty, saved; on the first run the tutorial, then the dialog before stage 1, then stage 1. */
public class NewGameTest {
    @Test
    public void firstGamePlaysTheTutorialThenTheFirstDialogAndStage() throws Exception {
        Game game = Phone.title(true);
        Phone.newGame(2);
        Phone.until(() -> game.state == 6, 5000);
        // Choosing the difficulty writes the 14-byte record.
        assertEquals(14, Phone.record().length);
        // '0' skips the tutorial until state 4, the dialog that shows string 48.
        Phone.pressUntil('0', () -> game.state == 4, 10000);
        Phone.screen(4, 48);
        Phone.toStage();
        assertEquals(2, game.difficulty);
        assertEquals(0, game.stage);
        // At difficulty 2 the game starts with 2 lives and 20 maxHealth.
        assertEquals(2, game.lives);
        assertEquals(20, game.maxHealth);
    }
}
