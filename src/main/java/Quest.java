/**
 * Quest flags (0 not begun, 1 active, 2 done) and their texts, one line a quest in
 * /data/quest.txt.
 */
public final class Quest {
    public static byte[] flags = new byte[40];
    private static String[] texts;

    public static void init() {
        Quest.texts = Util.readLines("/data/quest.txt");
        // Always 40 flags, however many quest lines the file holds.
        Quest.flags = new byte[40];
    }

    /**
     * The active quests' texts, '|'-separated.
     */
    public static String listText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < Quest.texts.length; ++i) {
            // Only active quests, flag 1, are listed.
            if (Quest.flags[i] != 1) continue;
            if (text.length() > 0) {
                text.append('|');
            }
            text.append(Quest.texts[i]);
        }
        // With no quest active, a fixed message is returned instead of an empty string.
        return text.length() > 0 ? text.toString() : "\u6682\u65e0\u4efb\u52a1";
    }

    public static void save() {
        Util.record(false, Quest.flags, "quest");
    }

    public static void load() throws Exception {
        byte[] stored = Util.record(true, null, "quest");
        if (stored == null) {
            throw new Exception("no quest record");
        }
        // The saved array replaces the flags as it is, at the length it was saved with.
        Quest.flags = stored;
    }
}
