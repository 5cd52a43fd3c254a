/*
 * Keeps up to ten audio players built from in-memory data, indexed in load order. loadSound
 * realizes and prefetches each player so that play can start it at once. play stops the current
 * sound, rewinds the chosen one and starts it, and current records which sound stopCurrent must
 * stop next. releaseAll closes every loaded player and resets both counters.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public Player[] players;
    public int count;
    public int current;

    public SoundPlayer() {
        this.current = -1;
        this.players = new Player[10];
        this.count = 0;
    }

    public void stopCurrent() {
        if (this.current == -1) {
            return;
        }
        try {
            if (this.players[this.current] != null) {
                this.players[this.current].stop();
            }
        } catch (Exception ex) {
            Engine.logError(ex);
        }
    }

    public int loadSound(byte[] data, int kind) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // Kind 0 is treated as MIDI and any other value as WAV. An eleventh sound overflows
            // the array and is reported through logError.
            this.players[this.count] = Manager.createPlayer(bais, kind == 0 ? "audio/midi" : "audio/x-wav");
            this.players[this.count].realize();
            this.players[this.count].prefetch();
            bais.close();
            this.count++;
        } catch (Exception ex) {
            Engine.logError(ex);
            // A player that could not be realized or prefetched is closed; its slot stays free.
            if (this.count < this.players.length && this.players[this.count] != null) {
                this.players[this.count].close();
            }
        }
        // On success this is the new sound's index; after a failure it is the previous index, or
        // -1 when nothing has loaded yet.
        return this.count - 1;
    }

    public void play(int no, int loops) {
        if (no >= this.count) {
            return;
        }
        this.stopCurrent();
        this.current = no;
        try {
            // Stopping and then setting the media time to 0 makes every play start from the
            // beginning.
            this.players[this.current].stop();
            this.players[this.current].setMediaTime(0);
            this.players[this.current].start();
        } catch (Exception e) {
            Engine.logError(e);
        }
    }

    public void releaseAll() {
        this.current = -1;
        try {
            // Only slots below count hold players, so the loop stops there.
            for (int i = 0; i < this.count; ++i) {
                this.players[i].close();
                this.players[i] = null;
            }
            this.count = 0;
        } catch (Exception ex) {
            Engine.logError(ex);
        }
    }
}
