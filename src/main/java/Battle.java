/*
 * Runs one fight as a small state machine that update advances one frame at a time, while draw
 * paints the enemy, the player's HP and MP, the message lines and, in phase 0 only, the command
 * bar. A chosen command either strikes at once through hit, which moves to phase 1, or hands off
 * to a canvas screen (skills, bag, confirm, purchase); castSkill and afterItem are the entry
 * points that carry the fight on after a skill or an item. Phases 1 and 3 each hold for 20 frames,
 * and win or onBattleEnd closes the fight. The player's stats live in the shared
 * GameCanvas.playerData and are changed in place.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * A turn-based fight with one enemy (a row of the unit table). Phase 0 waits for a command,
 * phase 1 shows the player's action, phase 3 the enemy's; step counts the frames a phase has
 * shown. arg 1 is a story fight: no fleeing, and a win ends it at once.
 */
public class Battle {
    private static final String[] commands = new String[]{"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9003\u8dd1", "\u8865\u8840"};
    public String[] messageLines;
    public int enemyId;
    public boolean won;
    public int phase;
    public int step;
    public int arg;
    public int enemyHp;
    public int menuIndex;
    /**
     * The enemy's row of Unit.stats: 1 is its maximum HP, 3 the base of its blow, 4 what is taken
     * off the player's damage, 5 its agility, 6 and 7 the experience and money it gives.
     */
    private int[] enemy;

    public Battle(int enemy, int arg) {
        this.enemyId = enemy;
        this.arg = arg;
        this.enemy = Unit.stats[enemy];
        // The enemy always starts at its full HP.
        this.enemyHp = this.enemy[1];
        this.messageLines = new String[]{Unit.names[enemy] + "\u51fa\u73b0\u4e86!"};
        // Only a successful flee sets fromBattle again, so a flag left from an earlier fight does
        // not carry over.
        GameCanvas.instance.fromBattle = false;
    }

    public void draw(Graphics g) {
        GameCanvas.fillScreen(0x203040, g);
        Player player = GameCanvas.playerData;
        Util.drawRegion(g, SpriteStore.get(Unit.sprites[this.enemyId]), 56, 30, 0, 0, 16, 16, 0);
        g.setColor(0xFFFFFF);
        g.drawString(Unit.names[this.enemyId] + " " + this.enemyHp + "/" + this.enemy[1], 64, 8, 17);
        g.drawString(Tables.statNames[2] + ":" + player.stats[2] + "/" + player.stats[3], 4, 56, 0);
        g.drawString(Tables.statNames[4] + ":" + player.stats[4] + "/" + player.stats[5], 4, 56 + GameCanvas.lineHeight, 0);
        for (int i = 0; i < this.messageLines.length; ++i) {
            g.drawString(this.messageLines[i], 4, 86 + i * GameCanvas.lineHeight, 0);
        }
        if (this.phase == 0) {
            for (int i = 0; i < Battle.commands.length; ++i) {
                g.setColor(i == this.menuIndex ? 0x0000FF : 0xFFFFFF);
                g.drawString(Battle.commands[i], 4 + i * 24, 144, 0);
            }
        }
    }

    public void update() {
        GameCanvas canvas = GameCanvas.instance;
        Player player = GameCanvas.playerData;
        if (this.phase == 0) {
            if (GameCanvas.isPressed(8192) || GameCanvas.isPressed(2048)) {
                // Steps back with wrap: from 0, (0 + 5 - 1) % 5 = 4, the last command; adding the
                // length first keeps the left operand non-negative.
                this.menuIndex = (this.menuIndex + Battle.commands.length - 1) % Battle.commands.length;
            } else if (GameCanvas.isPressed(16384) || GameCanvas.isPressed(4096)) {
                this.menuIndex = (this.menuIndex + 1) % Battle.commands.length;
            } else if (GameCanvas.isPressed(32768) || GameCanvas.isPressed(262144)) {
                this.command(canvas, player);
            }
        } else if (this.phase == 1) {
            // The player's action message stays up for 20 frames before the outcome is checked.
            if (++this.step < 20) {
                return;
            }
            if (this.enemyHp <= 0) {
                this.win(canvas, player);
            } else {
                this.phase = 3;
                this.step = 0;
                // nextTurn deals the enemy's damage right away, so the HP check at the end of
                // phase 3 already sees it.
                this.nextTurn();
            }
        } else if (this.phase == 3) {
            if (++this.step < 20) {
                return;
            }
            // HP at 0 is a loss; otherwise control returns to the command bar.
            if (player.stats[2] <= 0) {
                canvas.onBattleEnd(false);
            } else {
                this.phase = 0;
            }
        }
    }

    private void command(GameCanvas canvas, Player player) {
        switch (this.menuIndex) {
            case 0: {
                // At least 1 damage: attack 12 against enemy stat 4 of 15 gives max(1, -3) = 1.
                int damage = Math.max(1, player.stats[6] - this.enemy[4]);
                this.hit(damage, "\u653b\u51fb\u9020\u6210" + damage + "\u4f24\u5bb3");
                break;
            }
            case 1: {
                canvas.openSkills(17);
                break;
            }
            case 2: {
                canvas.openBag(17);
                break;
            }
            case 3: {
                if (this.arg == 1) {
                    this.messageLines = new String[]{"\u65e0\u6cd5\u9003\u8dd1!"};
                    break;
                }
                // Each point of agility over the enemy's adds 10 to the even chance.
                if (Util.random(1, 100) <= 50 + 10 * (player.stats[10] - this.enemy[5])) {
                    // Escapes and wins both end with onBattleEnd(true); only an escape sets
                    // fromBattle.
                    canvas.fromBattle = true;
                    canvas.onBattleEnd(true);
                    break;
                }
                // update has no branch for phase 2, so the fight stands still while the confirm
                // box shown next is up.
                this.phase = 2;
                canvas.showConfirm("\u9003\u8dd1\u5931\u8d25!", 1);
                break;
            }
            case 4: {
                this.messageLines = new String[]{"\u6b63\u5728\u53d1\u9001..."};
                // This command leaves the phase at 0 and only hands request 14 to the canvas.
                canvas.requestId = 14;
                canvas.requestPurchase();
            }
        }
    }

    private void hit(int damage, String message) {
        // HP is floored at 0, the value the phase 1 check treats as defeat.
        this.enemyHp = Math.max(0, this.enemyHp - damage);
        this.messageLines = new String[]{message};
        this.phase = 1;
        this.step = 0;
        Battle.tone(72);
    }

    private static void tone(int note) {
        if (!GameCanvas.instance.soundOn) {
            return;
        }
        try {
            // The note is a MIDI note number (60 is middle C, 72 an octave above), played for 100
            // ms at volume 80; errors are swallowed so a device without tone support still fights.
            Manager.playTone(note, 100, 80);
        } catch (Exception exception) {
        }
    }

    /**
     * The enemy's turn: it strikes back.
     */
    public void nextTurn() {
        Player player = GameCanvas.playerData;
        // Same rule as the player's attack: enemy stat 3 minus player stat 9, never below 1.
        int damage = Math.max(1, this.enemy[3] - player.stats[9]);
        player.stats[2] = Math.max(0, player.stats[2] - damage);
        this.messageLines = new String[]{Unit.names[this.enemyId] + "\u9020\u6210" + damage + "\u4f24\u5bb3"};
        Battle.tone(60);
    }

    /**
     * An item was used from the bag: the enemy acts next.
     */
    public void afterItem() {
        this.messageLines = new String[]{"\u4f7f\u7528\u4e86\u7269\u54c1"};
        this.phase = 1;
        this.step = 0;
    }

    /**
     * Pays the skill's costs and strikes with its power on top of attack.
     */
    public void castSkill(int skill) {
        Player player = GameCanvas.playerData;
        // A skill has up to two costs; statIndex maps each cost's stat to an index into stats, and
        // -1 means that cost is absent.
        int index = Tables.statIndex(Skill.costStat[skill]);
        if (index != -1) {
            player.stats[index] -= Skill.cost[skill];
        }
        index = Tables.statIndex(Skill.costStat2[skill]);
        if (index != -1) {
            player.stats[index] -= Skill.cost2[skill];
        }
        // Power adds to attack before enemy stat 4 is taken off: power 10, attack 12 and stat 4 of
        // 5 give 17.
        int damage = Math.max(1, Skill.power[skill] + player.stats[6] - this.enemy[4]);
        this.hit(damage, Skill.names[skill] + "\u9020\u6210" + damage + "\u4f24\u5bb3");
    }

    private void win(GameCanvas canvas, Player player) {
        this.won = true;
        player.stats[1] += this.enemy[6];
        player.stats[17] += this.enemy[7];
        // Loops so one large reward can raise several levels, each pass comparing total experience
        // with the next level's threshold; level 60 is the cap.
        while (player.stats[0] < 60 && player.stats[1] >= Tables.expForLevel(player.stats[0] + 1)) {
            ++player.stats[0];
            player.levelUp();
        }
        this.phase = 4;
        // A story fight ends here without the reward box.
        if (this.arg == 1) {
            canvas.onBattleEnd(true);
            return;
        }
        canvas.showConfirm("\u7ecf\u9a8c+" + this.enemy[6] + " \u91d1\u94b1+" + this.enemy[7], 1);
    }
}
