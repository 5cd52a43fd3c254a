/*
 * Plays stage 1 until every enemy is beaten, then checks the bonuses, a started sound player, the
 * saved record and the step on to the next stage's dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 10: every enemy beaten with no ammo left clears the stage: bonuses, save, text, next stage. */
public class ClearTest {
    @Test
    public void beatingEveryEnemySavesAndMovesOn() throws Exception {
        Game game = Phone.stage(1);
        Phone.beatEveryone();
        Phone.screen(3, 43);
        assertEquals(1, game.stage);
        assertEquals(2000, game.bonusTotal);
        assertTrue(game.timeBonus >= 1780 && game.timeBonus <= 1800);
        assertEquals(Player.STARTED, Engine.sound.players[1].getState());
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record()));
        // The record opens with the sound flag and three score ints, 13 bytes in all; then come
        // the save flag, the lives (2) and the stage (1).
        saved.skipBytes(13);
        assertTrue(saved.readBoolean());
        assertEquals(2, saved.readInt());
        assertEquals(1, saved.readInt());
        Phone.pressUntil(Phone.FIRE, () -> game.state == 4, 10000);
        assertEquals(1, game.stage);
        assertNull("the stage's foreground stays behind", game.viewport.overlay);
        Phone.toStage();
    }
}
