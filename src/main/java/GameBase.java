/*
 * Canvas that turns key events into a held-key bitmask and also queues each raw code in Engine.
 * The bits are 0x0002 up, 0x0040 down, 0x0004 left, 0x0020 right and 0x0100 fire, set by the keys
 * 2, 8, 4, 6 and 5 or by the matching game action. keyPressed, keyReleased and takeKeyState share
 * the two masks and are synchronized on the canvas.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameBase extends FullCanvas implements Runnable {

    public int keysDown = 0;
    public int keysReleased = 0;

    public void run() {
    }

    public void paint(Graphics g) {
    }

    public final void pauseGame() {
        // Also runs when the canvas is hidden; queues code -6 as if that key had been pressed.
        Engine.pushKey(-6);
    }

    public final synchronized int takeKeyState() {
        int state = keysDown;
        // A key pressed and released between two reads is still reported once: its bit stays in
        // keysDown until this read, and only then do the recorded releases clear it.
        keysDown &= ~keysReleased;
        keysReleased = 0;
        return state;
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final synchronized void keyPressed(int key) {
        int action = 0;
        try {
            // getGameAction can throw for codes it does not know; action then stays 0, which
            // matches no game action.
            action = getGameAction(key);
        } catch (Exception ex) {
            // ignored
        }
        if (key == Canvas.KEY_NUM2 || action == Canvas.UP) {
            keysDown |= 0x0002;
        }
        if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            keysDown |= 0x0040;
        }
        if (key == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            keysDown |= 0x0004;
        }
        if (key == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            keysDown |= 0x0020;
        }
        if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            keysDown |= 0x0100;
        }
        // The raw code is queued too, for popKey and waitKey.
        Engine.pushKey(key);
    }

    public final synchronized void keyReleased(int key) {
        int action = 0;
        try {
            action = getGameAction(key);
        } catch (Exception ex) {
            // ignored
        }
        if (key == Canvas.KEY_NUM2 || action == Canvas.UP) {
            keysReleased |= 0x0002;
        }
        if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            keysReleased |= 0x0040;
        }
        if (key == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            keysReleased |= 0x0004;
        }
        if (key == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            keysReleased |= 0x0020;
        }
        if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            keysReleased |= 0x0100;
        }
    }

    public final int pause(int timeout) {
        int result = -1;
        int pressed = takeKeyState();
        int current = 0;
        Engine.resetTimer();
        Engine.resetKeys();
        // Waits until fire is newly down or the 5 code is popped, returning KEY_NUM5, or until the
        // timeout runs out, returning -1. Fire already held at the start must be released first. A
        // timeout of 0 never expires. A positive one shrinks by the measured elapsed time, and
        // landing exactly on 0 is pushed to -1 so it ends instead of becoming unlimited.
        while (timeout >= 0 && ((pressed & 0x0100) != 0 || (current & 0x0100) == 0)) {
            Engine.sleep(10);
            current = takeKeyState();
            if ((pressed & 0x0100) != 0 && (current & 0x0100) == 0) {
                pressed = 0;
            }
            int key = Engine.popKey();
            if (key == Canvas.KEY_NUM5) {
                result = Canvas.KEY_NUM5;
                break;
            }
            if (timeout != 0) {
                timeout = (int) (timeout - Engine.elapsedMillis());
                if (timeout == 0) {
                    timeout--;
                }
            }
        }
        if ((pressed & 0x0100) == 0 && (current & 0x0100) != 0) {
            result = Canvas.KEY_NUM5;
        }
        return result;
    }
}
