package unnamed;

/**
 * The one font the game draws with, and its metrics.
 */
public interface Font {
    javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
            javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM);
    int lineHeight = font.getHeight();
    int charWidth = font.charWidth('W');
}
