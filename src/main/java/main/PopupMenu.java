package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Draw;
import unnamed.Font;
import unnamed.Images;
import unnamed.Rng;
import unnamed.TextLayout;

/**
 * Three things the screens pop up: a particle of a hit or a kill (init, step, draw), the damage
 * numbers that rise over the actors (addDamageNumber, update, drawDamageNumbers), and the item grid and the
 * choice boxes of the shop and the menus.
 */
public final class PopupMenu implements Font {
    // A particle: type 0 a gold coin, 1 a spark; position and speed in pixels, frames left.
    private int type;
    private int x;
    private int y;
    private int speedX;
    private int speedY;
    private int life;

    /** Damage numbers: {x, y, value, frames left} each. */
    private final int[][] numbers = new int[10][4];

    private int[][] list;
    private int cursor;
    private int choice;
    private static Image icons;
    private static String notice;

    public final void init(int x, int y, int type) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.speedX = Rng.nextInt(9) - 4;
        this.speedY = -2 - Rng.nextInt(6);
        this.life = 16;
    }

    /** Frames left; 0 once the particle is gone. */
    public final int framesLeft() {
        return life;
    }

    public final void step() {
        if (life > 0) {
            --life;
            x += speedX;
            y += speedY++;
        }
    }

    public final void draw() {
        Graphics g = GameState.screenGraphics;
        g.setColor(type == 0 ? 16766720 : 16777215);
        g.fillRect(x - GameState.camX - 2, y - GameState.camY - 2, 4, 4);
    }

    /** Shows a damage number rising from (x, y) in the map. */
    public final void addDamageNumber(int x, int y, int value) {
        for (int i = 0; i < numbers.length; ++i) {
            if (numbers[i][3] <= 0) {
                numbers[i][0] = x;
                numbers[i][1] = y;
                numbers[i][2] = value;
                numbers[i][3] = 15;
                return;
            }
        }
    }

    public final void update() {
        for (int i = 0; i < numbers.length; ++i) {
            if (numbers[i][3] > 0) {
                --numbers[i][3];
                numbers[i][1] -= 2;
            }
        }
    }

    public final void drawDamageNumbers() {
        for (int i = 0; i < numbers.length; ++i) {
            if (numbers[i][3] > 0) {
                TextLayout.drawText(GameState.screenGraphics, String.valueOf(numbers[i][2]), numbers[i][0] - GameState.camX,
                        numbers[i][1] - GameState.camY, 16711680, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the item grid at y: four 45-pixel columns and three rows of icons from t0.png. A row
     * of a buying list starts with the item id; a row of a selling list is an inventory slot,
     * {state, item, count, mark}.
     */
    public final void drawItemGrid(int[][] rows, int y, boolean buying) {
        this.list = rows;
        if (icons == null) {
            icons = Images.loadImage("/menu/t0.png");
        }
        Graphics g = GameState.screenGraphics;
        Draw.drawBox(g, 20, y, 185, 140, 5, 5, 14134103);
        int count = rows.length;
        int scroll = selected() / 12 * 3;
        for (int i = 0; i < 12; ++i) {
            int cellX = 25 + i % 4 * 45;
            int cellY = y + 5 + i / 4 * 45;
            int index = scroll * 4 + i;
            Draw.drawFrameRect(g, cellX, cellY, 40, 40, index == cursor ? 16711680 : 0, index == cursor ? 16711680 : 11489792);
            if (index < count) {
                int item = buying ? rows[index][0] : rows[index][1];
                Draw.drawClip(g, icons, cellX + 7, cellY + 7, 26, 26, item * 26, 0);
                if (!buying) {
                    TextLayout.drawText(g, String.valueOf(rows[index][2]), cellX + 38, cellY + 38, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /** The selected row of the list. */
    public final int selected() {
        if (cursor >= list.length) {
            cursor = Math.max(0, list.length - 1);
        }
        return cursor;
    }

    public final void moveUp() {
        if (cursor >= 4) {
            cursor -= 4;
        }
    }

    public final void moveDown() {
        if (cursor + 4 < list.length) {
            cursor += 4;
        }
    }

    public final void moveLeft() {
        if (cursor > 0) {
            --cursor;
        }
    }

    public final void moveRight() {
        if (cursor + 1 < list.length) {
            ++cursor;
        }
    }

    /** Types text into a box width x height pixels whose top is at y, centred. */
    public final void showInfo(String text, int width, int height, int y) {
        showTip(text, width, height, y);
    }

    public static void showTip(String text, int width, int height, int y) {
        TextLayout.drawWrapped(GameState.screenGraphics, text, 16777215, 240 - width >> 1, y, width, height);
    }

    /** A yes/no box: 1 for the left soft key or fire, 2 for the right soft key, 0 until then. */
    public final int askChoice(String question, String yes, String no) {
        Graphics g = GameState.screenGraphics;
        Draw.drawGradientBox(g, -1, 130, 200, 60, 16711680, 16777215);
        TextLayout.drawWrapped(g, question, 0, 30, 135, 180, lineHeight << 1);
        TextLayout.drawOptions(g, yes, no);
        if (GameScreen.isKeyPressed(49184)) {
            return 1;
        }
        if (GameScreen.isKeyPressed(65536)) {
            return 2;
        }
        return 0;
    }

    /** A box of three options: up and down move, confirm gives 1 to 3, 0 until then. */
    public final int askThree(String first, String second, String third) {
        String[] options = { first, second, third };
        Graphics g = GameState.screenGraphics;
        Draw.drawGradientBox(g, -1, 110, 140, 100, 11489792, 14985061);
        for (int i = 0; i < 3; ++i) {
            TextLayout.drawText(g, options[i], -1, 118 + i * 30, i == choice ? 16711680 : 16777215, 5832748, Graphics.TOP);
        }
        if (GameScreen.isKeyPressed(5140)) {
            choice = (choice + 2) % 3;
        } else if (GameScreen.isKeyPressed(10560)) {
            choice = (choice + 1) % 3;
        } else if (GameScreen.isKeyPressed(49184)) {
            int picked = choice + 1;
            choice = 0;
            return picked;
        }
        return 0;
    }

    public final void reset() {
        cursor = 0;
        choice = 0;
    }

    /** Shows a notice until it is confirmed; eventActive holds meanwhile. */
    public static void showNotice(String text) {
        notice = text;
        GameState.eventActive = true;
        TextLayout.reset(false);
    }

    /** Draws the notice; true, with eventActive cleared, once it is confirmed. */
    public static boolean noticeClosed(int width, int lines) {
        Graphics g = GameState.screenGraphics;
        Draw.drawGradientBox(g, -1, 130, width, 20 + lines * (lineHeight << 1), 11489792, 14985061);
        TextLayout.drawWrapped(g, notice, 16777215, 10, 140, width - 20, lines * (lineHeight << 1));
        if (GameScreen.isKeyPressed(49184)) {
            GameState.eventActive = false;
            TextLayout.reset(false);
            return true;
        }
        return false;
    }
}
