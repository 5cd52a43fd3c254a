/*
 * Drives the engine's key input on a bare GameBase installed as Engine.canvas, with no game
 * running. The tests share that canvas and its key state, so each one first drains it with
 * takeKeyState. They check the push buffer, how presses and releases show across successive reads,
 * and how anyKeyPressed ignores keys outside the mask set by clearKey.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The key buffer, the key state a frame reads, and the key mask that menus and texts wait on. */
public class KeysTest {
    static GameBase canvas;

    /**
     * Runs the MIDlet to its end first, so the device and resources exist, then puts this test's
     * own canvas in Engine.canvas.
     */
    @BeforeClass
    public static void quietPhone() throws Exception {
        Phone.quiet();
        canvas = new GameBase();
        Engine.canvas = canvas;
    }

    @Test
    public void bufferHoldsTwentyCodesAndGivesTheLastFirst() {
        Engine.resetKeys();
        // Twenty-five codes go in but the pops give 20 then 19, so codes past the twentieth are
        // dropped and the newest kept code comes out first.
        for (int key = 1; key <= 25; key++) Engine.pushKey(key);
        assertEquals(20, Engine.popKey());
        assertEquals(19, Engine.popKey());
        Engine.resetKeys();
        // An emptied buffer pops 0x7F7F rather than 0.
        assertEquals(0x7F7F, Engine.popKey());
    }

    @Test
    public void keypadDigitsSetTheSameBitsAsTheArrows() {
        canvas.takeKeyState();
        canvas.keyPressed('4');
        canvas.keyPressed(Phone.DOWN);
        canvas.keyPressed('5');
        assertEquals(0x4 | 0x40 | 0x100, canvas.takeKeyState());
        canvas.keyReleased('4');
        canvas.keyReleased(Phone.DOWN);
        canvas.keyReleased('5');
        // A released key still shows on the first read after its release, so one read is spent
        // before checking for 0.
        canvas.takeKeyState();
        assertEquals(0, canvas.takeKeyState());
    }

    @Test
    public void aTapBetweenTwoReadsIsSeenOnceAndAHeldKeyUntilReleased() {
        canvas.takeKeyState();
        canvas.keyPressed(Phone.FIRE);
        canvas.keyReleased(Phone.FIRE);
        assertEquals(0x100, canvas.takeKeyState());
        assertEquals(0, canvas.takeKeyState());
        canvas.keyPressed(Phone.UP);
        assertEquals(0x2, canvas.takeKeyState());
        assertEquals(0x2, canvas.takeKeyState());
        canvas.keyReleased(Phone.UP);
        assertEquals(0x2, canvas.takeKeyState());
        assertEquals(0, canvas.takeKeyState());
    }

    @Test
    public void maskedKeyHeldWhenTheMaskIsSetMustBeLetGoFirst() {
        canvas.takeKeyState();
        canvas.keyPressed(Phone.FIRE);
        Engine.clearKey(0x100);
        assertFalse(Engine.anyKeyPressed());
        canvas.keyReleased(Phone.FIRE);
        assertFalse(Engine.anyKeyPressed());
        assertFalse(Engine.anyKeyPressed());
        canvas.keyPressed(Phone.LEFT);
        canvas.keyReleased(Phone.LEFT);
        assertFalse("a key outside the mask", Engine.anyKeyPressed());
        canvas.keyPressed(Phone.FIRE);
        canvas.keyReleased(Phone.FIRE);
        assertTrue(Engine.anyKeyPressed());
    }

    @Test
    public void waitingForFireGivesUpAfterItsTimeout() {
        long start = System.currentTimeMillis();
        assertEquals(-1, canvas.pause(300));
        assertTrue(System.currentTimeMillis() - start >= 300);
        Engine.pushKey(53);
        assertEquals(-1, canvas.pause(50));
    }
}
