import javax.microedition.lcdui.Image;

/**
 * People on the map. The table /data/npc.txt has a row per NPC: name, sprite, portrait (- for
 * none). Talking to one runs /npc/<typeId>.scr; flags hold each NPC's story progress.
 */
public class Npc
extends Actor {
    public static String[] names;
    public static byte[] flags;
    /**
     * Each NPC's table row: {name, sprite, portrait}.
     */
    public static String[][] table;
    /**
     * The tile value under the NPC before it was marked occupied.
     */
    public int savedTile;

    public static void init() {
        String[] lines = Util.readLines("/data/npc.txt");
        Npc.names = new String[lines.length];
        Npc.table = new String[lines.length][];
        for (int i = 0; i < lines.length; ++i) {
            Npc.table[i] = Util.split(lines[i]);
            Npc.names[i] = Npc.table[i][0];
        }
        Npc.flags = new byte[Npc.table.length];
    }

    public static int indexOf(String name) {
        return Util.indexOf(Npc.names, name);
    }

    /**
     * The named NPC's portrait, or null when it has none. \u4e3b\u89d2 is the hero.
     */
    public static Image portrait(String name) {
        int index = Npc.indexOf(name);
        if (index < 0 || Npc.table[index][2].equals("-")) {
            return null;
        }
        return SpriteStore.get(Npc.table[index][2]);
    }

    public static Npc create(String name, int tileX, int tileY, int facing) {
        Npc npc = new Npc();
        npc.typeId = Npc.indexOf(name);
        npc.setTile(tileX, tileY);
        npc.facing = facing;
        npc.sprite = SpriteStore.get(Npc.table[npc.typeId][1]);
        return npc;
    }

    /**
     * The NPC standing on the tile, or null.
     */
    public static Npc at(int tileX, int tileY) {
        for (int i = 0; i < GameCanvas.entities.size(); ++i) {
            Object entity = GameCanvas.entities.elementAt(i);
            if (entity instanceof Npc && ((Npc)entity).x >> 4 == tileX && ((Npc)entity).y >> 4 == tileY) {
                return (Npc)entity;
            }
        }
        return null;
    }

    public void update() {
    }

    public static void saveFlags() {
        Util.record(false, Npc.flags, "npc");
    }

    public static void loadFlags() throws Exception {
        byte[] stored = Util.record(true, null, "npc");
        if (stored == null) {
            throw new Exception("no npc record");
        }
        Npc.flags = new byte[Npc.table.length];
        System.arraycopy(stored, 0, Npc.flags, 0, Math.min(stored.length, Npc.flags.length));
    }
}
