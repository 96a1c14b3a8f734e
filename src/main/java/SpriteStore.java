/*
 * Loads each image path once and shares it. A failed load returns null and is not cached, so the
 * next call for that path tries again.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Entity images shared by path.
 */
public final class SpriteStore {
    public static Hashtable cache = new Hashtable();

    public static Image get(String path) {
        Image image = (Image)SpriteStore.cache.get(path);
        if (image == null && (image = Util.loadImage(path)) != null) {
            SpriteStore.cache.put(path, image);
        }
        return image;
    }
}
