/*
 * Opens the pause menu from a stage with the soft key, through pauseApp and through hideNotify. It
 * checks that the clock stands still while paused and loses at most a second on resume, then
 * leaves to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: a soft key or the phone's pause opens the pause menu; resume keeps the clock; menu leaves. */
public class PauseTest {
    @Test
    public void pauseMenuResumesWithoutLosingTimeAndLeavesToTheMenu() throws Exception {
        Game game = Phone.stage(1);
        Phone.pressUntil(Phone.SOFT, () -> game.textShown && game.text == game.helpText, 3000);
        assertEquals(5, game.optionCount);
        String clock = new String(game.clockDigits);
        Thread.sleep(2500);
        assertEquals(clock, new String(game.clockDigits));
        Phone.choose(0);
        Thread.sleep(300);
        assertTrue("at most a second after the pause", seconds(clock) - seconds(new String(game.clockDigits)) <= 1);

        game.midlet.pauseApp();
        Phone.until(() -> game.textShown && game.text == game.helpText, 3000);
        Phone.choose(0);
        game.hideNotify();
        Phone.until(() -> game.textShown && game.text == game.helpText, 3000);
        Phone.choose(2);
        Phone.until(() -> game.state == 0, 3000);
    }

    /**
     * Reads clock digits of the form m:ss as seconds, so "2:59" gives 2*60 + 5*10 + 9 = 179.
     */
    static int seconds(String clock) {
        return (clock.charAt(0) - '0') * 60 + (clock.charAt(2) - '0') * 10 + clock.charAt(3) - '0';
    }
}
