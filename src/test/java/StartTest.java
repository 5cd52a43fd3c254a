/*
 * Starts the MIDlet on clean stores and follows the intro, state 11 with text entry 25, to the
 * title, state 0 with entry 30, its image and music player 0 started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 1: the loading picture, the intro text a block a key, then the title with prompt and music. */
public class StartTest {
    @Test
    public void introLeadsToTheTitleWithItsPromptAndMusic() throws Exception {
        Game game = Phone.start(true);
        Phone.until(() -> game.state == 11 && game.levelText != null, 10000);
        assertEquals(Engine.resources.getString(25), game.levelText);
        Phone.until(() -> game.scrollEnd > 0, 2000);
        int firstBlockEnd = game.scrollEnd;
        // FIRE moves textPos to the end of the first block, as recorded from scrollEnd.
        Phone.pressUntil(Phone.FIRE, () -> game.textPos == firstBlockEnd, 3000);
        Phone.pressUntil('0', () -> game.state == 0, 5000);
        assertEquals(Engine.resources.getString(30), game.levelText);
        assertTrue(game.currentImage.getWidth() > 0);
        Phone.until(() -> Engine.sound.players[0].getState() == Player.STARTED, 3000);
        // timer climbing past 1000 and dropping back shows it runs in a repeating cycle.
        Phone.until(() -> game.timer > 1000, 3000);
        Phone.until(() -> game.timer <= 1000, 3000);
    }
}
