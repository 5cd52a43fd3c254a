import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: at 0:00 the time up message, then the game ends as when the last life is lost. */
public class TimeUpTest {
    @Test
    public void clockRunningOutEndsTheGame() throws Exception {
        Game game = Phone.stage(1);
        // Set high so this short run's score is lower and must leave it unchanged.
        game.savedScores[1] = 999999;
        // Sets the clock to 0:02 so it runs out within the waits below.
        game.clockDigits[0] = '0';
        game.clockDigits[2] = '0';
        game.clockDigits[3] = '2';
        Phone.until(() -> game.selectedIndex == 500, 5000);
        assertEquals("0:00", new String(game.clockDigits, 0, 4));
        Phone.until(() -> game.state == 8, 6000);
        Phone.pressUntil(Phone.FIRE, () -> game.state == 0, 3000);
        assertEquals("a lower score keeps the best", 999999, game.savedScores[1]);
    }
}
