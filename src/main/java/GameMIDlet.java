/*
 * Keeps the one MIDlet instance and owns the canvas: the first startApp builds it and starts the
 * game, later calls only clear its pause flag, and pauseApp sets it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas on the first startApp and pauses or resumes it afterwards.
 */
public class GameMIDlet
extends MIDlet {
    public static GameMIDlet instance;
    public MainCanvas canvas;

    public GameMIDlet() {
        GameMIDlet.instance = this;
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas();
            this.canvas.startGame(0);
            Display.getDisplay(this).setCurrent(this.canvas);
        } else {
            this.canvas.paused = false;
        }
    }

    protected void pauseApp() {
        if (this.canvas != null) {
            this.canvas.paused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
    }
}
