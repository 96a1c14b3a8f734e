import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Anything placed on the map. x and y are in pixels; a tile's centre is tile * 16 + 8.
 */
public abstract class Entity {
    public int x;
    public int y;
    public int typeId;
    public Image sprite;
    public int tick;

    /**
     * Draws the 16x16 frame of the sprite sheet chosen by column and row, centred on x, y.
     */
    public void drawFrame(Graphics g, int column, int row, int lift) {
        if (this.sprite == null) {
            return;
        }
        int rows = this.sprite.getHeight() / 16;
        g.setClip(0, 0, 128, 160);
        Util.drawRegion(g, this.sprite, this.x - 8 - GameCanvas.map.cameraX, this.y - 8 - lift - GameCanvas.map.cameraY, column * 16, row % rows * 16, 16, 16, 0);
    }

    public abstract void draw(Graphics g);

    public abstract void update();

    public void animate() {
        ++this.tick;
    }

    public void remove() {
        GameCanvas.entities.removeElement(this);
    }
}
