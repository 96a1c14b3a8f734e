import javax.microedition.lcdui.Graphics;

/**
 * An entity that faces a way and steps from tile to tile. Facing: 0 up, 1 right, 2 down,
 * 3 left; the sprite sheet has a column per facing and a row per mode.
 */
public abstract class Actor
extends Entity {
    public static final int[] dx = new int[]{0, 1, 0, -1};
    public static final int[] dy = new int[]{-1, 0, 1, 0};
    public int mode;
    public int facing = 2;
    public boolean moving;
    public int targetX;
    public int targetY;

    public void draw(Graphics g) {
        this.drawFrame(g, this.facing, this.mode, this.moving && (this.tick & 2) != 0 ? 1 : 0);
    }

    /**
     * Turns to dir and starts a step when the next tile is walkable.
     */
    public boolean step(int dir) {
        this.facing = dir;
        int tileX = (this.x >> 4) + Actor.dx[dir];
        int tileY = (this.y >> 4) + Actor.dy[dir];
        GameMap map = GameCanvas.map;
        if (tileX < 0 || tileY < 0 || tileX >= map.cols || tileY >= map.rows || map.tiles[tileY][tileX] <= 0) {
            return false;
        }
        this.targetX = (tileX << 4) + 8;
        this.targetY = (tileY << 4) + 8;
        this.moving = true;
        return true;
    }

    /**
     * Moves 4 px toward the target tile.
     */
    public void move() {
        if (!this.moving) {
            return;
        }
        this.x += 4 * Actor.dx[this.facing];
        this.y += 4 * Actor.dy[this.facing];
        if (this.x == this.targetX && this.y == this.targetY) {
            this.moving = false;
        }
    }

    public void setTile(int tileX, int tileY) {
        this.x = (tileX << 4) + 8;
        this.y = (tileY << 4) + 8;
        this.moving = false;
    }
}
