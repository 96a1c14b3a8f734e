import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, with several actions per file. The file is text: the first line
 * names the image and the frame width and height; each further line is one action, the number
 * of updates a frame shows followed by its frame numbers (frames run left to right, then down).
 */
public class Animation {
    /**
     * Loaded files by path: {Image, int[] {frame width, frame height}, int[][] actions}.
     */
    public static Hashtable cache = new Hashtable();
    public String key;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int[][] actions;
    private int[] ticks;
    private int[] played;
    private boolean[] done;

    public Animation(String path) {
        this.key = path;
        Object[] data = (Object[])Animation.cache.get(path);
        if (data == null) {
            String[] lines = Util.readLines(path);
            String[] head = Util.split(lines[0]);
            int[][] actions = new int[lines.length - 1][];
            for (int i = 1; i < lines.length; ++i) {
                String[] parts = Util.split(lines[i]);
                actions[i - 1] = new int[parts.length];
                for (int j = 0; j < parts.length; ++j) {
                    actions[i - 1][j] = Integer.parseInt(parts[j]);
                }
            }
            data = new Object[]{Util.loadImage(head[0]), new int[]{Integer.parseInt(head[1]), Integer.parseInt(head[2])}, actions};
            Animation.cache.put(path, data);
        }
        this.image = (Image)data[0];
        this.frameWidth = ((int[])data[1])[0];
        this.frameHeight = ((int[])data[1])[1];
        this.actions = (int[][])data[2];
        this.ticks = new int[this.actions.length];
        this.played = new int[this.actions.length];
        this.done = new boolean[this.actions.length];
    }

    /**
     * Draws the action's current frame centred on x, y.
     */
    public void draw(int action, Graphics g, int x, int y) {
        int[] frames = this.actions[action];
        int index = this.ticks[action] / frames[0] + 1;
        if (index >= frames.length) {
            index = frames.length - 1;
        }
        int columns = this.image.getWidth() / this.frameWidth;
        int frame = frames[index];
        Util.drawRegion(g, this.image, x - this.frameWidth / 2, y - this.frameHeight / 2, frame % columns * this.frameWidth, frame / columns * this.frameHeight, this.frameWidth, this.frameHeight, 0);
    }

    /**
     * Advances the action by one update. loops -1 repeats it forever; n plays it n times and then
     * holds the last frame.
     */
    public void update(int action, int loops) {
        if (this.done[action]) {
            return;
        }
        int[] frames = this.actions[action];
        if (++this.ticks[action] >= frames[0] * (frames.length - 1)) {
            ++this.played[action];
            if (loops != -1 && this.played[action] >= loops) {
                this.done[action] = true;
                --this.ticks[action];
            } else {
                this.ticks[action] = 0;
            }
        }
    }

    public boolean isDone(int action) {
        return this.done[action];
    }
}
