import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: while the map shows and music is on, the looping tune plays; otherwise it
 * is stopped. onLeave and onReturn only flip the flag, so the game loop never waits on the
 * player.
 */
public class Ticker
extends Thread
implements StateListener {
    public boolean onMap = false;
    public boolean playing = false;
    private Player player;

    public void onLeave() {
        this.onMap = false;
    }

    public void onReturn() {
        this.onMap = true;
    }

    public void run() {
        GameCanvas canvas = GameCanvas.instance;
        while (!canvas.exitRequested) {
            boolean wanted = this.onMap && canvas.musicOn;
            if (wanted && !this.playing) {
                this.playing = true;
                try {
                    InputStream in = this.getClass().getResourceAsStream("/music.mid");
                    this.player = Manager.createPlayer(in, "audio/midi");
                    this.player.setLoopCount(-1);
                    this.player.start();
                } catch (Exception exception) {
                    // No sound device: the tune counts as playing, silently.
                }
            } else if (!wanted && this.playing) {
                this.playing = false;
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException exception) {
            }
        }
    }
}
