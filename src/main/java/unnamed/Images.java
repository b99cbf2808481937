package unnamed;

import javax.microedition.lcdui.Image;

public final class Images {
    /** The image at a resource path, or null when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
