import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map read from /map/<id>.txt: its title, cols and rows, a line of digits per row (0 blocked,
 * 1 walkable, 2 walkable under a top layer drawn over the entities), then its people
 * ("npc name x y facing") and monsters ("unit name x y").
 */
public class GameMap {
    /**
     * [row][col]: > 0 walkable, 0 blocked; bit 31 marks a tile an NPC stands on.
     */
    public int[][] tiles;
    public int cols;
    public int rows;
    public int cameraX;
    public int cameraY;
    /**
     * The map area above the text box.
     */
    public int viewHeight = 115;
    public String title;
    public int id;

    public void enter(int id) {
        this.id = id;
        String[] lines = Util.readLines("/map/" + id + ".txt");
        this.title = lines[0];
        String[] size = Util.split(lines[1]);
        this.cols = Integer.parseInt(size[0]);
        this.rows = Integer.parseInt(size[1]);
        this.tiles = new int[this.rows][this.cols];
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                this.tiles[row][col] = lines[2 + row].charAt(col) - '0';
            }
        }
        for (int i = 2 + this.rows; i < lines.length; ++i) {
            String[] parts = Util.split(lines[i]);
            if (parts[0].equals("npc")) {
                GameCanvas.addNpc(parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
            } else {
                GameCanvas.spawnUnit(parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            }
        }
    }

    public void drawGround(Graphics g) {
        this.drawTiles(g, false);
    }

    public void drawTop(Graphics g) {
        this.drawTiles(g, true);
    }

    private void drawTiles(Graphics g, boolean top) {
        Image ground = SpriteStore.get("/map/ground.png");
        Image wall = SpriteStore.get("/map/wall.png");
        Image roof = SpriteStore.get("/map/top.png");
        g.setClip(0, 0, 128, 160);
        for (int row = Math.max(0, this.cameraY >> 4); row <= this.cameraY + 160 >> 4 && row < this.rows; ++row) {
            for (int col = Math.max(0, this.cameraX >> 4); col <= this.cameraX + 128 >> 4 && col < this.cols; ++col) {
                int tile = this.tiles[row][col] & 0x7FFFFFFF;
                if (top != (tile == 2)) continue;
                g.drawImage(top ? roof : tile > 0 ? ground : wall, (col << 4) - this.cameraX, (row << 4) - this.cameraY, 0);
            }
        }
    }

    /**
     * Map id, camera and the player's tile and facing.
     */
    public void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Player player = GameCanvas.playerData;
        out.writeInt(this.id);
        out.writeInt(this.cameraX);
        out.writeInt(this.cameraY);
        out.writeInt(player.x >> 4);
        out.writeInt(player.y >> 4);
        out.writeInt(player.facing);
        out.close();
        if (Util.record(false, bytes.toByteArray(), "map") == null) {
            throw new Exception("map not saved");
        }
    }

    /**
     * Reads the saved position back into the canvas's spawnInfo.
     */
    public static void loadState() throws Exception {
        byte[] stored = Util.record(true, null, "map");
        if (stored == null) {
            throw new Exception("no map record");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
        int[] spawn = new int[6];
        for (int i = 0; i < 6; ++i) {
            spawn[i] = in.readInt();
        }
        GameCanvas.instance.spawnInfo = spawn;
    }
}
