/**
 * Monsters. /data/unit.txt is also the enemy table: name, sprite, then level, HP, MP, attack,
 * defence, agility, experience and money. A unit wanders over walkable tiles; touching the
 * player starts a battle with it and removes it.
 */
public class Unit
extends Actor {
    public static String[] names;
    public static String[] sprites;
    /**
     * Per row: {level, HP, MP, attack, defence, agility, experience, money}.
     */
    public static int[][] stats;
    public int startX;
    public int startY;
    public boolean stopped;

    public static void init() {
        String[] lines = Util.readLines("/data/unit.txt");
        Unit.names = new String[lines.length];
        Unit.sprites = new String[lines.length];
        Unit.stats = new int[lines.length][8];
        for (int i = 0; i < lines.length; ++i) {
            String[] parts = Util.split(lines[i]);
            Unit.names[i] = parts[0];
            Unit.sprites[i] = parts[1];
            for (int j = 0; j < 8; ++j) {
                Unit.stats[i][j] = Integer.parseInt(parts[j + 2]);
            }
        }
    }

    public static int indexOf(String name) {
        return Util.indexOf(Unit.names, name);
    }

    public static Unit create(String name, int tileX, int tileY) {
        Unit unit = new Unit();
        unit.typeId = Unit.indexOf(name);
        unit.setTile(tileX, tileY);
        unit.startX = unit.x;
        unit.startY = unit.y;
        unit.sprite = SpriteStore.get(Unit.sprites[unit.typeId]);
        return unit;
    }

    public void stop() {
        this.stopped = true;
    }

    /**
     * Back to its first tile, wandering again.
     */
    public void reset() {
        this.x = this.startX;
        this.y = this.startY;
        this.moving = false;
        this.stopped = false;
    }

    public void update() {
        GameCanvas canvas = GameCanvas.instance;
        Player player = GameCanvas.playerData;
        // A fight just ended leaves the player two seconds before the next one.
        if (Math.abs(this.x - player.x) < 12 && Math.abs(this.y - player.y) < 12 && System.currentTimeMillis() - canvas.lastFightTime > 2000L) {
            canvas.openBattle(this.typeId, 0);
            this.remove();
            return;
        }
        if (!this.stopped && !this.moving && Util.random(0, 15) == 0) {
            this.step(Util.random(0, 3));
        }
        this.move();
    }
}
