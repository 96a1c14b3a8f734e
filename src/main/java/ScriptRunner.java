/**
 * Runs plain-text scripts, one command a line, words split by spaces; a text is the rest of its
 * line. A command that opens a screen sets skippable, and the script waits until the screen
 * clears it. Labels are lines ":name"; "if v|n|q index op value label" jumps when vars, Npc.flags
 * or Quest.flags compares (op one of = ! < >).
 */
public class ScriptRunner {
    /**
     * Twenty script variables, written by "set v" and read by "if v".
     */
    public int[] vars = new int[20];
    /**
     * While true, update runs no lines; exec clears it.
     */
    public boolean skippable;
    private GameCanvas canvas;
    private String[] lines;
    /**
     * Index of the next line to run.
     */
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
        // Runs lines back to back in one call until one opens a screen, the script is stopped by
        // map, title or end (lines set to null), or the file runs out.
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
            // Skips runs of spaces: rest("help  x hello world", 2) passes the double space and "x"
            // and returns "hello world"; spaces inside the returned text stay as written.
            while (text.charAt(index) == ' ') {
                ++index;
            }
        }
        return text.substring(index);
    }

    private void run(String text) {
        String[] words = Util.split(text);
        String command = words[0];
        if (command.equals("say") || command.equals("talk")) {
            // Both commands show the text; the last argument is true only for "say".
            this.canvas.showText(ScriptRunner.rest(text, 1), command.equals("say"));
            this.skippable = true;
        } else if (command.equals("close")) {
            this.canvas.closeText();
        } else if (command.equals("popup")) {
            this.canvas.showPopup(ScriptRunner.rest(text, 1));
            this.skippable = true;
        } else if (command.equals("help")) {
            // The second word goes to showHelp on its own, and the text starts after it.
            this.canvas.showHelp(ScriptRunner.rest(text, 2), 3, words[1]);
            this.skippable = true;
        } else if (command.equals("skip")) {
            this.canvas.showSkippable(ScriptRunner.rest(text, 1), 3, true);
            this.skippable = true;
        } else if (command.equals("center")) {
            this.canvas.showCenteredText(ScriptRunner.rest(text, 1), 3);
            this.skippable = true;
        } else if (command.equals("anim")) {
            this.canvas.animImage = Util.loadImage(words[1]);
            this.canvas.decorImage = words.length > 2 ? Util.loadImage(words[2]) : null;
            this.canvas.animY = 80;
            this.canvas.nextState = 3;
            // In state 18, MainCanvas.drawOverlay draws the decoration and the animation image at
            // animY, starting at 80.
            this.canvas.setState(18);
            this.skippable = true;
        } else if (command.equals("effect")) {
            this.canvas.startEffect(ScriptRunner.number(words[1]), ScriptRunner.number(words[2]), ScriptRunner.number(words[3]), words[4]);
            this.skippable = true;
        } else if (command.equals("scroll")) {
            // No wait here: the script goes straight on to the next line.
            this.canvas.openScrollText(ScriptRunner.rest(text, 1));
        } else if (command.equals("battle")) {
            this.canvas.openBattle(ScriptRunner.number(words[1]), ScriptRunner.number(words[2]));
            this.skippable = true;
        } else if (command.equals("buy")) {
            this.canvas.openBuy(ScriptRunner.number(words[1]), ScriptRunner.number(words[2]));
            this.skippable = true;
        } else if (command.equals("sell")) {
            this.canvas.openSell();
            this.skippable = true;
        } else if (command.equals("map")) {
            this.canvas.setSpawn(ScriptRunner.number(words[1]), ScriptRunner.number(words[2]), ScriptRunner.number(words[3]), ScriptRunner.number(words[4]), ScriptRunner.number(words[5]), ScriptRunner.number(words[6]));
            // setSpawn is followed by stopping this script.
            this.lines = null;
        } else if (command.equals("move")) {
            GameCanvas.moveNpc(words[1], ScriptRunner.number(words[2]), ScriptRunner.number(words[3]));
        } else if (command.equals("hide")) {
            GameCanvas.disableNpc(words[1]);
        } else if (command.equals("stop")) {
            GameCanvas.stopUnit(words[1]);
        } else if (command.equals("resetunits")) {
            GameCanvas.resetUnits();
        } else if (command.equals("unit")) {
            GameCanvas.spawnUnit(words[1], ScriptRunner.number(words[2]), ScriptRunner.number(words[3]));
        } else if (command.equals("mode")) {
            GameCanvas.setNpcState(words[1], ScriptRunner.number(words[2]));
        } else if (command.equals("npc")) {
            GameCanvas.addNpc(words[1], ScriptRunner.number(words[2]), ScriptRunner.number(words[3]), ScriptRunner.number(words[4]));
        } else if (command.equals("place")) {
            GameCanvas.placePlayer(ScriptRunner.number(words[1]), ScriptRunner.number(words[2]), ScriptRunner.number(words[3]));
        } else if (command.equals("title")) {
            this.canvas.beginFadeIn(2);
            this.lines = null;
        } else if (command.equals("set")) {
            // "n" picks Npc.flags and any other kind Quest.flags, but "v" writes vars instead;
            // flag values are cast to byte, so 300 is stored as 44.
            byte[] flags = words[1].equals("n") ? Npc.flags : Quest.flags;
            if (words[1].equals("v")) {
                this.vars[ScriptRunner.number(words[2])] = ScriptRunner.number(words[3]);
            } else {
                flags[ScriptRunner.number(words[2])] = (byte)ScriptRunner.number(words[3]);
            }
        } else if (command.equals("if")) {
            int index = ScriptRunner.number(words[2]);
            // Any kind other than "v" or "n" reads Quest.flags.
            int value = words[1].equals("v") ? this.vars[index] : words[1].equals("n") ? Npc.flags[index] : Quest.flags[index];
            int other = ScriptRunner.number(words[4]);
            // Only the first character of the operator counts; "if q 3 = 2 done" jumps to ":done"
            // when Quest.flags[3] is 2.
            char op = words[3].charAt(0);
            if (op == '=' && value == other || op == '!' && value != other || op == '<' && value < other || op == '>' && value > other) {
                this.jump(words[5]);
            }
        } else if (command.equals("goto")) {
            this.jump(words[1]);
        } else if (command.equals("loaded")) {
            this.canvas.loading = true;
        } else if (command.equals("end")) {
            this.lines = null;
        }
    }

    /**
     * Takes the first matching label and resumes after it; an unknown label leaves line unchanged,
     * so the script simply goes on. A label line reached in order matches no command and does
     * nothing.
     */
    private void jump(String label) {
        for (int i = 0; i < this.lines.length; ++i) {
            if (this.lines[i].equals(":" + label)) {
                this.line = i + 1;
                return;
            }
        }
    }
}
