import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The hero: stats (indices as in Tables.statNames), bag counts by item id, worn items by slot
 * (-1 empty) and learnt skills (non-zero).
 */
public class Player
extends Actor {
    public int[] stats = new int[21];
    public byte[] itemCounts;
    public byte[] equipment = new byte[7];
    public byte[] skills;

    public Player() {
        this.itemCounts = new byte[Item.items.length];
        this.skills = new byte[Skill.ids.length];
        this.sprite = SpriteStore.get("/sprite/hero.png");
    }

    /**
     * New-game values.
     */
    public void reset() {
        this.stats = new int[21];
        this.stats[0] = 1;
        this.stats[2] = this.stats[3] = 100;
        this.stats[4] = this.stats[5] = 50;
        this.stats[6] = 12;
        this.stats[7] = 8;
        this.stats[8] = 5;
        this.stats[9] = 5;
        this.stats[10] = 5;
        this.stats[15] = 5;
        this.stats[17] = 100;
        this.itemCounts = new byte[Item.items.length];
        this.itemCounts[0] = 1;
        this.itemCounts[5] = 3;
        this.equipment = new byte[]{-1, -1, -1, -1, -1, -1, -1};
        this.skills = new byte[Skill.ids.length];
        this.skills[0] = 1;
        this.skills[1] = 1;
        this.skills[2] = 1;
        this.mode = 0;
        Quest.flags = new byte[Quest.flags.length];
    }

    public void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < this.stats.length; ++i) {
            out.writeInt(this.stats[i]);
        }
        out.write(this.itemCounts);
        out.write(this.equipment);
        out.write(this.skills);
        out.close();
        if (Util.record(false, bytes.toByteArray(), "player") == null) {
            throw new Exception("player not saved");
        }
    }

    /**
     * Throws when there is no save.
     */
    public void load() throws Exception {
        byte[] stored = Util.record(true, null, "player");
        if (stored == null) {
            throw new Exception("no save");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
        for (int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = in.readInt();
        }
        in.readFully(this.itemCounts);
        in.readFully(this.equipment);
        in.readFully(this.skills);
    }

    /**
     * A loaded player stands still in its normal look.
     */
    public void afterLoad() {
        this.moving = false;
        this.mode = 0;
        this.sprite = SpriteStore.get("/sprite/hero.png");
    }

    public void place(int tileX, int tileY, int facing) {
        this.setTile(tileX, tileY);
        this.facing = facing;
    }

    /**
     * Whether n more of the item fit: at most 99 of one item, and the bag grid keeps a cell for
     * every stack of 10 (types 0 and 1) or every piece (type 2).
     */
    public boolean canAdd(int id, int n) {
        if (this.itemCounts[id] + n > 99) {
            return false;
        }
        int cells = 0;
        for (int i = 0; i < this.itemCounts.length; ++i) {
            int count = this.itemCounts[i] + (i == id ? n : 0);
            cells += Item.items[i].type < 2 ? (count + 9) / 10 : count;
        }
        return cells <= Tables.itemCount();
    }

    /**
     * Adds (on) or removes the item's stats 2-16, keeping HP and MP within their maxima.
     */
    public void applyEquip(int id, boolean on) {
        short[] bonus = Item.items[id].stats;
        for (int i = 2; i <= 16; ++i) {
            this.stats[i] += on ? bonus[i] : -bonus[i];
        }
        this.stats[2] = Math.max(0, Math.min(this.stats[2], this.stats[3]));
        this.stats[4] = Math.max(0, Math.min(this.stats[4], this.stats[5]));
    }

    /**
     * Raises the stats for the level just reached and refills HP and MP.
     */
    public void levelUp() {
        this.stats[3] += 20;
        this.stats[5] += 10;
        this.stats[6] += 3;
        this.stats[9] += 2;
        this.stats[10] += 1;
        this.stats[2] = this.stats[3];
        this.stats[4] = this.stats[5];
    }

    /**
     * Held arrows walk; confirm talks to the NPC faced; the positive soft key opens the pause
     * menu. The camera follows.
     */
    public void update() {
        GameCanvas canvas = GameCanvas.instance;
        if (GameCanvas.isPressed(262144)) {
            canvas.beginFadeIn(1);
            return;
        }
        if (!this.moving) {
            if (GameCanvas.isPressed(32768)) {
                Npc npc = Npc.at((this.x >> 4) + Actor.dx[this.facing], (this.y >> 4) + Actor.dy[this.facing]);
                if (npc != null) {
                    canvas.scriptRunner.exec("/npc/" + npc.typeId + ".scr");
                    return;
                }
            }
            if (GameCanvas.isHeld(2048)) {
                this.step(0);
            } else if (GameCanvas.isHeld(16384)) {
                this.step(1);
            } else if (GameCanvas.isHeld(4096)) {
                this.step(2);
            } else if (GameCanvas.isHeld(8192)) {
                this.step(3);
            }
        }
        this.move();
        GameMap map = GameCanvas.map;
        map.cameraX = Math.max(0, Math.min(this.x - 64, map.cols * 16 - 128));
        map.cameraY = Math.max(0, Math.min(this.y - 80, map.rows * 16 - 160));
    }
}
