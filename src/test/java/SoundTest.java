/*
 * Flips sound from the main menu's row 2 and the pause menu's row 1, checking that the first label
 * and music player 0 follow it. The last choice made before exit, off, is still in force on a
 * start that keeps the record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 5: menu option 3 and pause option 2 flip the sound; the choice survives a restart. */
public class SoundTest {
    @Test
    public void soundFlipsFromBothMenusAndIsKept() throws Exception {
        Game game = Phone.title(true);
        Phone.until(() -> Engine.sound.players[0].getState() == Player.STARTED, 3000);
        Phone.menu();
        Phone.choose(2, () -> !Engine.soundOn);
        assertEquals(game.soundOffLabel, game.labels[0]);
        assertTrue(Engine.sound.players[0].getState() != Player.STARTED);
        // After each flip the menu comes back with the selection still on row 2.
        Phone.until(() -> game.textShown && game.selectedIndex == 2, 3000);
        Phone.choose(2, () -> Engine.soundOn);
        assertEquals(game.soundOnLabel, game.labels[0]);
        Phone.until(() -> Engine.sound.players[0].getState() == Player.STARTED, 3000);
        Phone.until(() -> game.textShown && game.selectedIndex == 2, 3000);
        Phone.choose(2, () -> !Engine.soundOn);
        Phone.until(() -> game.textShown, 3000);
        // Row 6 ends the MIDlet; the restart waits until every sound has been released.
        Phone.choose(6, () -> Engine.sound.count == 0);
        Thread.sleep(300);

        Game next = Phone.title(false);
        assertFalse(Engine.soundOn);
        Phone.newGame(1);
        Phone.toStage();
        Phone.pressUntil(Phone.SOFT, () -> next.textShown && next.text == next.helpText, 3000);
        Phone.choose(1, () -> Engine.soundOn);
        Phone.until(() -> next.textShown, 3000);
        assertEquals(next.soundOnLabel, next.labels[0]);
        assertEquals(1, next.selectedIndex);
    }
}
