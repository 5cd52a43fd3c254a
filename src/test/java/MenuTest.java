/*
 * Opens the main menu on a clean start and checks its seven rows, that the selection clamps at row
 * 0 and row 6, and that choosing row 4 leads to state 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: fire on the title opens the seven options; up and down move without wrapping. */
public class MenuTest {
    @Test
    public void selectionStopsAtBothEndsAndFireChooses() throws Exception {
        Game game = Phone.title(true);
        Phone.menu();
        assertEquals(7, game.optionCount);
        assertEquals(0, game.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(0, game.selectedIndex);
        // DOWN held for 300 ms, longer than a press, still moves only one row.
        game.keyPressed(Phone.DOWN);
        Thread.sleep(300);
        game.keyReleased(Phone.DOWN);
        Thread.sleep(100);
        assertEquals("a held key moves one row", 1, game.selectedIndex);
        for (int i = 0; i < 8; i++) Phone.press(Phone.DOWN);
        assertEquals(6, game.selectedIndex);
        Phone.choose(4);
        Phone.until(() -> game.state == 10, 3000);
    }
}
