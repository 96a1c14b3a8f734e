import javax.microedition.lcdui.Graphics;

/**
 * The concrete canvas: full screen, so the soft keys reach keyPressed.
 */
public class MainCanvas
extends GameCanvas {
    public MainCanvas() {
        this.setFullScreenMode(true);
    }

    /**
     * Hands the map's state changes on to the music.
     */
    public void onLoaded() {
        this.callback = GameCanvas.ticker;
    }

    /**
     * State 18: the decoration, then the animation image rising from animY.
     */
    public void drawOverlay(Graphics graphics) {
        if (this.state != 18) {
            return;
        }
        if (this.decorImage != null) {
            graphics.drawImage(this.decorImage, 0, 0, 0);
        }
        if (this.animImage != null) {
            graphics.drawImage(this.animImage, 64, this.animY, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
