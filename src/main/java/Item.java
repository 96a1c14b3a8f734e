/*
 * Loads the item table once into the static items array, where an item's id is its line number,
 * and serves icons and stat text by that id. Each line is split into words; the words from the
 * fifth on are "stat=value" pairs stored in a 21-slot stats array, which describe turns into
 * display lines.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The item table, read from /data/item.txt: name, type, slot, text, then stat=value pairs.
 */
public class Item {
    public static Item[] items;
    public static Hashtable iconCache = new Hashtable();
    public String name;
    /**
     * 0 misc (slot 0 unusable, slot 1 droppable), 1 consumable, 2 equipment.
     */
    public int type;
    public int slot;
    public String text;
    public short[] stats = new short[21];

    public static void init() {
        String[] lines = Util.readLines("/data/item.txt");
        Item.items = new Item[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            String[] parts = Util.split(lines[i]);
            Item item = new Item();
            item.name = parts[0];
            item.type = Integer.parseInt(parts[1]);
            item.slot = Integer.parseInt(parts[2]);
            item.text = parts[3];
            for (int j = 4; j < parts.length; ++j) {
                int eq = parts[j].indexOf('=');
                // "6=15" sets stats[6] to 15; stats the line does not list stay 0.
                item.stats[Integer.parseInt(parts[j].substring(0, eq))] = Short.parseShort(parts[j].substring(eq + 1));
            }
            Item.items[i] = item;
        }
    }

    public static Image icon(int id) {
        Integer key = new Integer(id);
        Image image = (Image)Item.iconCache.get(key);
        // Every id loads the same image; the id only keys the cache, and a failed load is not
        // cached, so it is tried again on the next call.
        if (image == null && (image = Util.loadImage("/game.png")) != null) {
            Item.iconCache.put(key, image);
        }
        return image;
    }

    /**
     * Fields 0-8 are the item's stats 2-10 (non-zero only), 9 the sell price, 10 the buy price,
     * 11 its text.
     */
    public static String[] describe(int id, int[] fields) {
        Item item = Item.items[id];
        Vector lines = new Vector();
        for (int i = 0; i < fields.length; ++i) {
            int field = fields[i];
            if (field <= 8) {
                // Field 0 reads stat 2 and field 8 reads stat 10; stats of zero are left out.
                short value = item.stats[field + 2];
                if (value != 0) {
                    // Positive values get a "+", negative ones already carry their minus, giving
                    // e.g. "+5" or "-3".
                    lines.addElement(Tables.statNames[field + 2] + (value > 0 ? "+" : "") + value);
                }
            } else if (field == 9) {
                // Prices are listed even when they are 0.
                lines.addElement(Tables.statNames[18] + ":" + item.stats[18]);
            } else if (field == 10) {
                lines.addElement(Tables.statNames[19] + ":" + item.stats[19]);
            } else if (field == 11) {
                lines.addElement(item.text);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
