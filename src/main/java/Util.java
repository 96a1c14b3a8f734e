import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: random numbers, text wrapping, images, RMS records and data files.
 */
public final class Util {
    private static final Random rand = new Random();

    /**
     * A number from min to max, both included.
     */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (Util.rand.nextInt() >>> 1) % (max - min + 1);
    }

    /**
     * Breaks text into lines no wider than width; '|' forces a break.
     */
    public static String[] wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '|') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * One record store per name holding one record. Reading returns it or null; writing replaces
     * it and returns the data written (null on failure).
     */
    public static byte[] record(boolean read, byte[] data, String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, !read);
            if (read) {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            }
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            return data;
        } catch (Exception exception) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Draws a region with a MIDP transform, its top-left corner at x, y.
     */
    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        if (image == null) {
            return;
        }
        g.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * White text with a black outline.
     */
    public static void drawOutlined(Graphics g, String text, int x, int y, int anchor) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Reads a UTF-8 data file as its lines, leaving out empty lines and lines starting with '#'.
     * Returns null when the file is missing.
     */
    public static String[] readLines(String path) {
        try {
            InputStream in = Util.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
                start = end + 1;
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The index of name in names, or -1.
     */
    public static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits a line on spaces; runs of spaces count as one.
     */
    public static String[] split(String line) {
        Vector parts = new Vector();
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end == -1) {
                end = line.length();
            }
            if (end > start) {
                parts.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
