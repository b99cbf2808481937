package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's tile map, read from /m_date/pL.DAT: the column count and the row count as shorts,
 * then one byte a tile, row by row. Tile code 3 is solid, codes from 3 up are ground, 4 and 5 are
 * ground the player passes through, and the codes below 3 are open. A tile draws as the cell of
 * its code in the level's tile set.
 */
public final class DataFile {
    public static int tileW = 16;
    public static int tileH = 16;
    public static boolean mapReady;

    private static int cols;
    private static int rows;
    private static byte[] tiles = new byte[0];
    private static Image tileSet;
    private static Image backdrop;

    public static void open(String path) {
        cols = 0;
        rows = 0;
        tiles = new byte[0];
        try {
            DataInputStream in = new DataInputStream(DataFile.class.getResourceAsStream(path));
            cols = in.readShort();
            rows = in.readShort();
            tiles = new byte[cols * rows];
            in.readFully(tiles);
            in.close();
        } catch (Exception e) {
            System.out.println("DataFile: cannot read " + path);
        }
    }

    /** Map width in pixels. */
    public static int width() {
        return cols * tileW;
    }

    /** Map height in pixels. */
    public static int height() {
        return rows * tileH;
    }

    /** The tile at a column and row: open above and below the map; beside it, its edge goes on. */
    public static byte tileAt(int col, int row) {
        if (row < 0 || row >= rows) {
            return 0;
        }
        return tiles[row * cols + Math.max(0, Math.min(cols - 1, col))];
    }

    /** False below the map, where a fall ends; the rows above it are open sky. */
    public static boolean rowValid(int row) {
        return row < rows;
    }

    public static boolean isColumnInside(int col) {
        return col >= 0 && col < cols;
    }

    /** Loads the tile set and the backdrop behind it; the image, null at the one call, is not used. */
    public static void loadTileSet(String tilePath, String backdropPath, Image image) {
        tileSet = Images.loadImage(tilePath);
        backdrop = Images.loadImage(backdropPath);
    }

    public static void clearTiles() {
        tileSet = null;
        backdrop = null;
    }

    /** Draws the backdrop and the tiles in view of a camera at (camX, camY). */
    public static void drawStage(int camX, int camY, Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int y = 0; y < 320; y += backdrop.getHeight()) {
            for (int x = 0; x < 240; x += backdrop.getWidth()) {
                g.drawImage(backdrop, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int row = camY / tileH; row <= (camY + 319) / tileH; ++row) {
            for (int col = camX / tileW; col <= (camX + 239) / tileW; ++col) {
                int code = tileAt(col, row);
                if (code > 0) {
                    g.drawRegion(tileSet, code * tileW, 0, tileW, tileH, 0, col * tileW - camX, row * tileH - camY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
