/*
 * Saves three scores, starts again, and checks that the high-score screen holds them and goes back
 * to state 0 on fire.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Job 14: menu option 5 shows the stored best score of each difficulty. */
public class HighScoresTest {
    @Test
    public void storedScoresAreShown() throws Exception {
        Game game = Phone.title(true);
        game.savedScores = new int[] {120, 4500, 9000};
        game.saveGame();
        Phone.exit();

        Game next = Phone.title(false);
        Phone.menu();
        Phone.choose(4);
        Phone.until(() -> next.state == 10, 3000);
        // The new Game read these from the record written before exit.
        assertArrayEquals(new int[] {120, 4500, 9000}, next.savedScores);
        Phone.pressUntil(Phone.FIRE, () -> next.state == 0, 3000);
    }
}
