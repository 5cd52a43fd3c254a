/*
 * Clears stage 0, starts the MIDlet again and picks continue, then checks that the restored game
 * matches the values saved at the clear.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: a cleared stage is saved; the next start opens the menu on continue, which resumes there. */
public class ContinueTest {
    @Test
    public void nextStartResumesAtTheSavedStage() throws Exception {
        Game game = Phone.stage(0);
        Phone.pause(4);
        Phone.until(() -> game.state == 3, 5000);
        // Read while the clear is shown, before the stage moves on, so the restored game can be
        // compared with what was saved.
        int timeBonus = game.timeBonus, bonusTotal = game.bonusTotal, textBase = game.textBase;
        Phone.pressUntil('0', () -> game.state == 4, 5000);
        Phone.toStage();
        Phone.pause(3);
        Phone.until(() -> Engine.sound.count == 0, 5000);

        Game next = Phone.title(false);
        Phone.menu();
        assertEquals(1, next.selectedIndex);
        Phone.choose(1);
        Phone.until(() -> next.state == 4, 5000);
        assertEquals(1, next.stage);
        assertEquals(2, next.lives);
        assertEquals(0, next.difficulty);
        assertEquals(timeBonus, next.timeBonus);
        assertEquals(bonusTotal, next.bonusTotal);
        assertEquals(textBase, next.textBase);
        // String 49 marks with '|' where the stage string goes; the restored dialog must hold the
        // saved text base's string at that same index.
        int insertAt = Engine.resources.getString(49).indexOf('|');
        Phone.until(() -> next.levelText.indexOf(Engine.resources.getString(textBase)) == insertAt, 3000);
    }
}
