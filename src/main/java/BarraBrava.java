/*
 * MIDlet entry point: the first startApp builds the Game, links it back to this MIDlet, shows it
 * and runs it on its own thread, while later calls reuse it. Any failure during setup ends the
 * application, and pauseApp forwards to the game's pauseGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BarraBrava extends MIDlet {
    public Game game = null;

    public void startApp() {
        if (game == null) {
            try {
                game = new Game();
                game.midlet = this;
                Display.getDisplay(this).setCurrent(game);
                new Thread(game).start();
            } catch(Exception e) {
                Engine.logError(e);
                destroyApp(false);
                notifyDestroyed();
            } catch(Error e) {
                e.printStackTrace();
                destroyApp(false);
                notifyDestroyed();
            }
        }
    }

    public void pauseApp() {
        game.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
