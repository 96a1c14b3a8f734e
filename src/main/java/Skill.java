/*
 * Loads the skill table once into parallel static arrays that share one row index, then serves
 * icons and descriptions by that index. init fills names, ids, power, both costs and the texts,
 * and describe reads them. The icons array is separate: each of its slots is filled on first
 * request by icon.
 */
import javax.microedition.lcdui.Image;

/**
 * The skill table, read from /data/skill.txt: name, power, cost and its stat, second cost and
 * its stat (\u65e0 for none), text.
 */
public final class Skill {
    public static String[] names;
    public static int[] ids;
    public static Image[] icons;
    public static int[] power;
    public static int[] cost;
    public static String[] costStat;
    public static int[] cost2;
    public static String[] costStat2;
    private static String[] texts;

    public static void init() {
        String[] lines = Util.readLines("/data/skill.txt");
        int n = lines.length;
        Skill.names = new String[n];
        Skill.ids = new int[n];
        Skill.power = new int[n];
        Skill.cost = new int[n];
        Skill.costStat = new String[n];
        Skill.cost2 = new int[n];
        Skill.costStat2 = new String[n];
        Skill.texts = new String[n];
        for (int i = 0; i < n; ++i) {
            String[] parts = Util.split(lines[i]);
            // A skill's id is its position among the file's kept lines. Empty lines and lines
            // starting with '#' are skipped, so inserting a data line renumbers every skill after
            // it.
            Skill.ids[i] = i;
            Skill.names[i] = parts[0];
            Skill.power[i] = Integer.parseInt(parts[1]);
            Skill.cost[i] = Integer.parseInt(parts[2]);
            Skill.costStat[i] = parts[3];
            Skill.cost2[i] = Integer.parseInt(parts[4]);
            Skill.costStat2[i] = parts[5];
            Skill.texts[i] = parts[6];
        }
    }

    public static Image icon(int i) {
        // The image is loaded on first request and then kept in this slot. If the load fails the
        // slot stays null, so the next call tries again.
        if (Skill.icons[i] == null) {
            Skill.icons[i] = Util.loadImage("/game.png");
        }
        return Skill.icons[i];
    }

    public static String describe(int i) {
        StringBuffer text = new StringBuffer(Skill.texts[i]);
        // A cost is shown only when its stat name is in Tables.statNames. The '|' makes Util.wrap
        // break the line. With cost 10, the text becomes "text|stat:10". The none marker from the
        // file is not in statNames, so nothing is appended for it.
        if (Tables.statIndex(Skill.costStat[i]) != -1) {
            text.append("|").append(Skill.costStat[i]).append(":").append(Skill.cost[i]);
        }
        if (Tables.statIndex(Skill.costStat2[i]) != -1) {
            text.append("|").append(Skill.costStat2[i]).append(":").append(Skill.cost2[i]);
        }
        return text.toString();
    }
}
