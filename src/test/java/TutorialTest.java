/*
 * Runs the tutorial from the title menu, sampling the player's move sequence and facing every 20
 * ms and pressing 5 at each stop in the text. It then checks that the game reached state 0 after
 * sequences 2, 3 and 4 and a mirrored turn were seen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 6: the tutorial types its text while the player does the cued moves; 5 turns a page. */
public class TutorialTest {
    @Test
    public void playerDoesTheCuedMovesWhileTheTextTypes() throws Exception {
        Game game = Phone.title(true);
        Phone.menu();
        Phone.choose(3);
        Phone.screen(6, 29);
        String text = game.levelText;
        Set<Integer> moves = new HashSet<Integer>();
        boolean turnedLeft = false;
        // A 60-second cap ends the loop even if state 6 never ends.
        long end = System.currentTimeMillis() + 60000;
        while (game.state == 6 && System.currentTimeMillis() < end) {
            moves.add(game.player.sequence);
            turnedLeft |= game.player.mirrored;
            // Presses 5 once typing has passed the end of the text or sits on an 'R'.
            if (game.charPos >= text.length() || text.charAt(game.charPos) == 'R') Phone.press('5');
            Thread.sleep(20);
        }
        assertEquals(0, game.state);
        assertTrue(moves.toString(), moves.contains(2) && moves.contains(3) && moves.contains(4));
        assertTrue(turnedLeft);
    }
}
