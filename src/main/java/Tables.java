/**
 * Stat names and the level table.
 */
public final class Tables {
    public static String[] statNames = new String[]{"\u7b49\u7ea7", "\u7ecf\u9a8c", "\u751f\u547d", "\u751f\u547d\u4e0a\u9650", "\u6cd5\u529b", "\u6cd5\u529b\u4e0a\u9650", "\u653b\u51fb", "\u6cd5\u653b", "\u547d\u4e2d", "\u9632\u5fa1", "\u654f\u6377", "\u6cd5\u9632", "\u95ea\u907f", "\u529b\u91cf", "\u4f53\u8d28", "\u5e78\u8fd0", "\u609f\u6027", "\u91d1\u94b1", "\u5356\u4ef7", "\u4e70\u4ef7", "\u9700\u8981\u7b49\u7ea7"};

    public static int statIndex(String name) {
        return Util.indexOf(Tables.statNames, name);
    }

    /**
     * Total experience needed to reach the level.
     */
    public static int expForLevel(int level) {
        return level * level * 10;
    }

    /**
     * Bag grid cells: 10 rows of 5.
     */
    public static int itemCount() {
        return 50;
    }
}
