/*
 * Opens the credits from the menu, checks that their lines scroll up, and leaves them with fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: menu option 6 rolls the credits; fire ends them early. */
public class CreditsTest {
    @Test
    public void creditsRollUntilFire() throws Exception {
        Game game = Phone.title(true);
        Phone.menu();
        Phone.choose(5);
        Phone.screen(7, 28);
        int top = game.lineY;
        Thread.sleep(500);
        // A smaller lineY after half a second means the text moved up.
        assertTrue(game.lineY < top);
        Phone.pressUntil(Phone.FIRE, () -> game.state == 0, 3000);
    }
}
