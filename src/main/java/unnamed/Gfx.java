package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers for the actors.
 */
public final class Gfx {
    /** The game's transform codes (bit 0 mirror x, bit 1 mirror y, bit 2 swap axes) as MIDP's. */
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270 };

    /** Draws the w x h region at (srcX, srcY) of the image with its top left at (x, y). */
    public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int srcX, int srcY) {
        g.setClip(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        resetClip(g);
    }

    /** Draws the whole image transformed, its top left at (x, y); the caller's clip picks the part. */
    public static void drawTransformed(Graphics g, Image image, int x, int y, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[transform & 7], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setTint(Graphics g, int color) {
        g.setColor(color);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    public static void drawBar(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
}
