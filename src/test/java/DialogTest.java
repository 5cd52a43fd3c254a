/*
 * Starts a new game and follows the dialogs before the first two stages: typing, skipping to the
 * 'R' mark, the inserted stage string and the portrait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the dialog before a stage types its text, shows the portrait, takes the stage string. */
public class DialogTest {
    @Test
    public void dialogTypesPagesWithPortraitAndStageString() throws Exception {
        Game game = Phone.title(true);
        Phone.newGame(1);
        Phone.pressUntil('0', () -> game.state == 4, 10000);
        Phone.screen(4, 48);
        String text = game.levelText;
        Phone.until(() -> game.charPos > 3, 3000);
        // Typing has begun but not reached the first 'R', so the fire press below must move
        // charPos straight to it.
        assertTrue(game.charPos < text.indexOf('R'));
        Phone.press(Phone.FIRE);
        Phone.until(() -> game.charPos == text.indexOf('R'), 3000);
        // Another fire moves textPos one past the 'R'.
        Phone.pressUntil(Phone.FIRE, () -> game.textPos == text.indexOf('R') + 1, 3000);
        Phone.toStage();
        Phone.pause(4);
        Phone.pressUntil('0', () -> game.state == 4 && game.stage == 1, 10000);
        String insert = Engine.resources.getString(game.textBase);
        Phone.until(() -> game.levelText.contains("(" + insert + "R)"), 3000);
        // No '|' is left once the stage string is put in its place.
        assertEquals(-1, game.levelText.indexOf('|'));
        Phone.pressUntil(Phone.FIRE, () -> game.portraitShown, 10000);
        // The portrait shown is the picture in entry 119.
        assertEquals(Engine.resources.getImage(119).getWidth(), game.currentImage.getWidth());
        Phone.pressUntil(Phone.FIRE, () -> !game.portraitShown, 10000);
        Phone.pressUntil(Phone.FIRE, () -> game.state == 1, 10000);
    }
}
