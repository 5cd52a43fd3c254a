import java.io.File;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the phone does, and presses keys on its
 * canvas as a player does. The record stores live under user.home, which the build points at
 * target/phone-home.
 */
final class Phone {
    /**
     * Arrows, fire and the soft key are negative codes. Digits are sent as their characters, '0'
     * to '9'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    interface Condition {
        boolean holds();
    }

    static Game game;

    /** Starts the MIDlet; clean drops the record stores first, as on a phone that never ran it. */
    static Game start(boolean clean) throws Exception {
        // MicroEmulator keeps the record stores under this folder.
        if (clean) delete(new File(System.getProperty("user.home"), ".microemulator"));
        // Cleared so the wait below sees the new MIDlet's canvas, not one from an earlier start.
        Engine.canvas = null;
        // "--rms file" keeps the stores on disk, so a start with clean false reads what the last
        // run saved.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "BarraBrava"});
        until(() -> Engine.canvas != null, 5000);
        game = (Game) Engine.canvas;
        return game;
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file. Children go first because a folder must be empty to
        // be deleted.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        // The sleeps give the game's own thread time to read the press and then the release.
        Thread.sleep(120);
        game.keyReleased(key);
        Thread.sleep(120);
    }

    static void until(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // It fails only if the condition still fails after the deadline; it polls every 10 ms.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Presses key, then waits up to 700 ms for condition, and again until millis have passed. */
    static void pressUntil(int key, Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out pressing " + key);
            press(key);
            // 70 × 10 ms gives a 700 ms wait, so a press that already worked is not repeated.
            for (int i = 0; i < 70 && !condition.holds(); i++) Thread.sleep(10);
        }
    }

    /** Starts the MIDlet and skips the intro to the title screen. */
    static Game title(boolean clean) throws Exception {
        start(clean);
        // '0' skips the intro. A non-null levelText means the title text is in place.
        pressUntil('0', () -> game.state == 0 && game.levelText != null, 15000);
        return game;
    }

    /** Fire on the title opens the main menu. */
    static void menu() throws InterruptedException {
        pressUntil(FIRE, () -> game.textShown && game.text == game.menuTitle, 5000);
    }

    /** Moves the open menu's selection to option and fires; returns once the menu has closed. */
    static void choose(int option) throws InterruptedException {
        // Menus are compared by reference, so the call returns once game.text is a different
        // object.
        String menu = game.text;
        choose(option, () -> game.text != menu);
    }

    /** Moves the open menu's selection to option and fires until then holds. */
    static void choose(int option, Condition then) throws InterruptedException {
        while (game.selectedIndex != option) press(game.selectedIndex < option ? DOWN : UP);
        pressUntil(FIRE, then, 3000);
    }

    /** From the title: a new game at the given difficulty, up to the given state. */
    static void newGame(int difficulty) throws InterruptedException {
        menu();
        choose(0);
        // Choosing a new game opens the difficulty menu.
        until(() -> game.textShown, 3000);
        choose(difficulty);
    }

    /** Leaves the tutorial (first run) and the dialog before a stage with 0, up to the stage. */
    static void toStage() throws InterruptedException {
        pressUntil('0', () -> game.state == 1, 20000);
        Thread.sleep(300);
    }

    /** Waits for a screen: its state, once the text it shows is in place. */
    static void screen(int state, int text) throws InterruptedException {
        String expected = Engine.resources.getString(text);
        until(() -> game.state == state && expected.equals(game.levelText), 10000);
    }

    /** A new game from a first start, up to its first stage. */
    static Game stage(int difficulty) throws Exception {
        title(true);
        newGame(difficulty);
        toStage();
        return game;
    }

    /** Beats every enemy of the running stage, with no ammo left for more. */
    static void beatEveryone() throws InterruptedException {
        // With no ammo left, beaten enemies do not come back, so the stage can end.
        game.primaryAmmo = 0;
        game.secondaryAmmo = 0;
        long end = System.currentTimeMillis() + 5000;
        while (game.state == 1) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the stage goes on");
            for (int i = 0; i < game.spriteCount; i++) {
                // Puts every enemy in sequence 13 again until the game leaves state 1.
                if (game.sprites[i].sequence != 13) game.sprites[i].setSequence(13);
            }
            Thread.sleep(10);
        }
    }

    /** A phone that ran the MIDlet to its end: the device, resources and stores stay, no game runs. */
    static void quiet() throws Exception {
        title(true);
        // Leaves Engine's resources and record stores set up while no game is running.
        exit();
    }

    /** A soft key in a stage opens the pause menu; option is then chosen. */
    static void pause(int option) throws InterruptedException {
        pressUntil(SOFT, () -> game.textShown && game.text == game.helpText, 3000);
        choose(option);
    }

    /** Ends the MIDlet from the main menu and waits until it has released its sounds. */
    static void exit() throws InterruptedException {
        menu();
        // Option 6 ends the MIDlet.
        choose(6);
        until(() -> Engine.sound.count == 0, 5000);
        Thread.sleep(300);
    }

    /** The game's one record, as saveGame leaves it. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("st", false);
        // saveGame keeps everything in record 1 of store "st".
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
