import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays the tunes r/7 to r/11. A phone without a sound device plays nothing and the game goes on.
 */
final class Sound {

    private Player player;
    private int playing = -1;
    private boolean on = true;

    /** Plays tune id (loops -1: for ever) unless sound is off or it is already playing. */
    void play(int id, int loops) {
        // The same tune is not restarted. stop() clears playing so it can be played again.
        if (!on || id == playing) {
            return;
        }
        // Only one player is held at a time.
        close();
        playing = id;
        try {
            player = Manager.createPlayer(Resources.stream(id), "audio/midi");
            player.setLoopCount(loops);
            // On failure, playing keeps the id, so the same tune is not tried again until stop().
            player.start();
        } catch (MediaException e1) {
        } catch (IOException e1) {
        }
    }

    /** Stops the tune. */
    void stop() {
        playing = -1;
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e1) {
            }
        }
    }

    /** Stops and frees the player. */
    void close() {
        stop();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    void setOn(boolean soundOn) {
        on = soundOn;
        if (!on) {
            // Turning sound off frees the player. Turning it on plays nothing until the next
            // play().
            close();
        }
    }
}
