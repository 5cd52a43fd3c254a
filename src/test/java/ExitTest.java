/*
 * Checks that exiting from the title releases the sound players and leaves another MIDlet current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 16: menu option 7 releases the sounds and ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitReleasesTheSoundsAndEndsTheMidlet() throws Exception {
        Game game = Phone.title(true);
        // Seven players are loaded at the title; after exit the first slot is null.
        assertEquals(7, Engine.sound.count);
        Phone.exit();
        assertEquals(null, Engine.sound.players[0]);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
