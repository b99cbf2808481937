package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers for the screens. An x of -1 centres a box on the 240-pixel screen.
 */
public final class Draw {
    /** Limits drawing to the area. */
    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void fillBox(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, 6, 6);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH, int color) {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    /** A frame of two one-pixel borders, outer then inner. */
    public static void drawFrameRect(Graphics g, int x, int y, int w, int h, int inner, int outer) {
        g.setColor(outer);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(inner);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** A box shaded from the top colour to the bottom colour. */
    public static void drawGradientBox(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        if (x == -1) {
            x = 240 - w >> 1;
        }
        for (int i = 0; i < h; ++i) {
            g.setColor(blend(top, bottom, i, h));
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    private static int blend(int a, int b, int i, int n) {
        int r = (a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * i / n;
        int gr = (a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * i / n;
        int bl = (a & 255) + ((b & 255) - (a & 255)) * i / n;
        return r << 16 | gr << 8 | bl;
    }

    /** Top left at (x, y). */
    public static void drawImage(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The w x h cell at (srcX, srcY) of the image, its top left at (x, y). */
    public static void drawClip(Graphics g, Image image, int x, int y, int w, int h, int srcX, int srcY) {
        drawRegion(g, image, x, y, srcX, srcY, w, h, Graphics.TOP | Graphics.LEFT);
    }

    /** The w x h cell at (srcX, srcY) of the image, placed by a Graphics anchor at (x, y). */
    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        g.drawRegion(image, srcX, srcY, w, h, 0, x, y, anchor);
    }

    /**
     * A number from a strip of digit cells w x h: anchor 0 puts its left edge at x, 2 centres it
     * on x.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int w, int h, int anchor) {
        String text = String.valueOf(Math.max(value, 0));
        if (anchor == 2) {
            x -= text.length() * w >> 1;
        }
        for (int i = 0; i < text.length(); ++i) {
            drawClip(g, digits, x + i * w, y, w, h, (text.charAt(i) - '0') * w, 0);
        }
    }

    /**
     * The choice prompt that a script raises over play: the scene stays drawn, a box holds the
     * soft key labels, and the prompt is answered by either soft key or fire. True once answered.
     * The two numbers are the script's own codes and do not change the prompt.
     */
    public static boolean drawChoice(Graphics g, boolean boxed, int question, int answer) {
        if (boxed) {
            drawGradientBox(g, -1, 130, 240, 60, 11489792, 14985061);
        }
        fillRect(g, 0, 0, 318 - Font.lineHeight, 240, Font.lineHeight + 2);
        TextLayout.drawOptions(g, "OK", "Quay l\u1ea1i");
        return (main.GameState.keysPressed & (32768 | 65536 | 16416)) != 0;
    }
}
