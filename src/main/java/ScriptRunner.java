/**
 * Runs plain-text scripts, one command a line, words split by spaces; a text is the rest of its
 * line. A command that opens a screen sets skippable, and the script waits until the screen
 * clears it. Labels are lines ":name"; "if v|n|q index op value label" jumps when vars, Npc.flags
 * or Quest.flags compares (op one of = ! < >).
 */
public class ScriptRunner {
    public int[] vars = new int[20];
    public boolean skippable;
    private GameCanvas canvas;
    private String[] lines;
    private int line;

    public ScriptRunner(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public synchronized void exec(String path) {
        this.lines = Util.readLines(path);
        this.line = 0;
        this.skippable = false;
    }

    public synchronized void update() {
        while (!this.skippable && this.lines != null && this.line < this.lines.length) {
            this.run(this.lines[this.line++]);
        }
    }

    private static int number(String word) {
        return Integer.parseInt(word);
    }

    /**
     * The words after the first n, joined by spaces as written.
     */
    private static String rest(String text, int n) {
        int index = 0;
        for (int i = 0; i < n; ++i) {
            index = text.indexOf(' ', index) + 1;
            while (text.charAt(index) == ' ') {
                ++index;
            }
        }
        return text.substring(index);
    }

    private void run(String text) {
        String[] p = Util.split(text);
        String command = p[0];
        GameCanvas canvas = this.canvas;
        if (command.equals("say") || command.equals("talk")) {
            canvas.showText(ScriptRunner.rest(text, 1), command.equals("say"));
            this.skippable = true;
        } else if (command.equals("close")) {
            canvas.closeText();
        } else if (command.equals("popup")) {
            canvas.showPopup(ScriptRunner.rest(text, 1));
            this.skippable = true;
        } else if (command.equals("help")) {
            canvas.showHelp(ScriptRunner.rest(text, 2), 3, p[1]);
            this.skippable = true;
        } else if (command.equals("skip")) {
            canvas.showSkippable(ScriptRunner.rest(text, 1), 3, true);
            this.skippable = true;
        } else if (command.equals("center")) {
            canvas.showCenteredText(ScriptRunner.rest(text, 1), 3);
            this.skippable = true;
        } else if (command.equals("anim")) {
            canvas.animImage = Util.loadImage(p[1]);
            canvas.decorImage = p.length > 2 ? Util.loadImage(p[2]) : null;
            canvas.animY = 80;
            canvas.nextState = 3;
            canvas.setState(18);
            this.skippable = true;
        } else if (command.equals("effect")) {
            canvas.startEffect(ScriptRunner.number(p[1]), ScriptRunner.number(p[2]), ScriptRunner.number(p[3]), p[4]);
            this.skippable = true;
        } else if (command.equals("scroll")) {
            canvas.openScrollText(ScriptRunner.rest(text, 1));
        } else if (command.equals("battle")) {
            canvas.openBattle(ScriptRunner.number(p[1]), ScriptRunner.number(p[2]));
            this.skippable = true;
        } else if (command.equals("buy")) {
            canvas.openBuy(ScriptRunner.number(p[1]), ScriptRunner.number(p[2]));
            this.skippable = true;
        } else if (command.equals("sell")) {
            canvas.openSell();
            this.skippable = true;
        } else if (command.equals("map")) {
            canvas.setSpawn(ScriptRunner.number(p[1]), ScriptRunner.number(p[2]), ScriptRunner.number(p[3]), ScriptRunner.number(p[4]), ScriptRunner.number(p[5]), ScriptRunner.number(p[6]));
            this.lines = null;
        } else if (command.equals("move")) {
            GameCanvas.moveNpc(p[1], ScriptRunner.number(p[2]), ScriptRunner.number(p[3]));
        } else if (command.equals("hide")) {
            GameCanvas.disableNpc(p[1]);
        } else if (command.equals("stop")) {
            GameCanvas.stopUnit(p[1]);
        } else if (command.equals("resetunits")) {
            GameCanvas.resetUnits();
        } else if (command.equals("unit")) {
            GameCanvas.spawnUnit(p[1], ScriptRunner.number(p[2]), ScriptRunner.number(p[3]));
        } else if (command.equals("mode")) {
            GameCanvas.setNpcState(p[1], ScriptRunner.number(p[2]));
        } else if (command.equals("npc")) {
            GameCanvas.addNpc(p[1], ScriptRunner.number(p[2]), ScriptRunner.number(p[3]), ScriptRunner.number(p[4]));
        } else if (command.equals("place")) {
            GameCanvas.placePlayer(ScriptRunner.number(p[1]), ScriptRunner.number(p[2]), ScriptRunner.number(p[3]));
        } else if (command.equals("title")) {
            canvas.beginFadeIn(2);
            this.lines = null;
        } else if (command.equals("set")) {
            byte[] flags = p[1].equals("n") ? Npc.flags : Quest.flags;
            if (p[1].equals("v")) {
                this.vars[ScriptRunner.number(p[2])] = ScriptRunner.number(p[3]);
            } else {
                flags[ScriptRunner.number(p[2])] = (byte)ScriptRunner.number(p[3]);
            }
        } else if (command.equals("if")) {
            int index = ScriptRunner.number(p[2]);
            int value = p[1].equals("v") ? this.vars[index] : p[1].equals("n") ? Npc.flags[index] : Quest.flags[index];
            int other = ScriptRunner.number(p[4]);
            char op = p[3].charAt(0);
            if (op == '=' && value == other || op == '!' && value != other || op == '<' && value < other || op == '>' && value > other) {
                this.jump(p[5]);
            }
        } else if (command.equals("goto")) {
            this.jump(p[1]);
        } else if (command.equals("loaded")) {
            canvas.loading = true;
        } else if (command.equals("end")) {
            this.lines = null;
        }
    }

    private void jump(String label) {
        for (int i = 0; i < this.lines.length; ++i) {
            if (this.lines[i].equals(":" + label)) {
                this.line = i + 1;
                return;
            }
        }
    }
}
