/*
 * Saves a game at stage 4, starts again and continues it, then beats the stage and walks through
 * the last dialog, the credits, the closing dialog and the results to the score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: after stage 5, the last dialog, the credits, the closing dialog and the results. */
public class EndingTest {
    @Test
    public void lastStageLeadsThroughTheEndingToTheResults() throws Exception {
        Game game = Phone.title(true);
        // Writes a save that the next start, after exit, continues from, so the run begins on the
        // last stage.
        game.hasSave = true;
        game.stage = 4;
        game.lives = 1;
        game.difficulty = 0;
        game.textBase = 59;
        game.saveGame();
        Phone.exit();

        Game last = Phone.title(false);
        Phone.menu();
        Phone.choose(1);
        Phone.until(() -> last.state == 4 && last.levelText.contains(Engine.resources.getString(62)), 3000);
        Phone.toStage();
        Phone.beatEveryone();
        Phone.screen(3, 47);
        Phone.pressUntil('0', () -> last.state == 4, 3000);
        Phone.screen(4, 53);
        Phone.pressUntil('0', () -> last.state == 7, 3000);
        Phone.pressUntil(Phone.FIRE, () -> last.state == 4, 3000);
        Phone.screen(4, 54);
        assertEquals(88, last.dialogX);
        Phone.until(() -> last.portraitShown, 3000);
        assertEquals(Engine.resources.getImage(168).getHeight(), last.currentImage.getHeight());
        Phone.pressUntil('0', () -> last.state == 9, 3000);
        // The final score is the time bonus plus the bonus total plus 5000.
        assertEquals(last.timeBonus + last.bonusTotal + 5000, last.score);
        Phone.pressUntil(Phone.FIRE, () -> last.state == 8, 3000);
        // With difficulty 0 the score lands in the first saved slot.
        assertEquals(last.score, last.savedScores[0]);
    }
}
