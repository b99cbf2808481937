package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text on the 240x320 screen: outlined labels, soft key labels, typed and paged text for events,
 * messages and the story page, the scrolling list of the help and info screens, and the game-over
 * overlay. An x of -1 centres a label; an outline colour of -1 draws none.
 */
public final class TextLayout implements Font {
    /** The lines of the story page. */
    public static String[] storyLines;

    /** Characters typed so far on the current page, and the page shown. */
    private static int typed;
    private static int page;
    private static int pageCount;
    private static int holdTicks;
    private static boolean pageTyped;
    private static boolean skipped;
    private static int scroll;
    private static int overlay;

    /** Restarts typing at the first page. */
    public static void reset(boolean keepPage) {
        typed = 0;
        holdTicks = 0;
        pageTyped = false;
        skipped = false;
        if (!keepPage) {
            page = 0;
        }
    }

    public static void clearAll() {
        reset(false);
        overlay = 0;
    }

    public static void clearPages() {
        storyLines = null;
        pageCount = 0;
    }

    public static void closeAll() {
        scroll = 0;
        reset(false);
    }

    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (x == -1) {
            x = 120;
            anchor = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE) | Graphics.HCENTER;
        }
        g.setFont(font);
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** A label without outline; anchor 0 centres it on (x, y). */
    public static void drawCaption(Graphics g, String s, int x, int y, int color, int anchor) {
        if (anchor == 0) {
            y -= lineHeight >> 1;
            anchor = Graphics.TOP | Graphics.HCENTER;
        }
        drawText(g, s, x, y, color, -1, anchor);
    }

    /** The soft key labels in the bottom corners. */
    public static void drawOptions(Graphics g, String left, String right) {
        g.setClip(0, 0, 240, 320);
        drawText(g, left, 2, 318, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
        drawText(g, right, 238, 318, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Splits text into lines of at most width pixels, at spaces where it can. */
    private static String[] split(String s, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < s.length() && s.charAt(end) != '\n' && font.substringWidth(s, start, end - start + 1) <= width) {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                ++end;
            }
            if (end < s.length() && s.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start && s.charAt(end) != '\n') {
                ++end;
            }
            lines.addElement(s.substring(start, end).trim());
            start = end < s.length() && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Splits text into lines of at most chars characters. */
    public static String[] wrap(String s, int chars) {
        return split(s, chars * charWidth);
    }

    /**
     * Types the text into a box of width x height pixels, two characters a frame, a page of
     * height / lineHeight lines at a time. A typed page that is not the last turns by itself after
     * a pause, or at once by nextPage.
     */
    public static void drawWrapped(Graphics g, String s, int color, int x, int y, int width, int height) {
        String[] lines = split(s, width);
        int perPage = Math.max(1, height / lineHeight);
        pageCount = (lines.length + perPage - 1) / perPage;
        if (page >= pageCount) {
            page = Math.max(0, pageCount - 1);
        }
        int left = typed += 2;
        for (int i = page * perPage; i < lines.length && i < (page + 1) * perPage && left > 0; ++i) {
            String line = lines[i].length() > left ? lines[i].substring(0, left) : lines[i];
            left -= lines[i].length();
            drawText(g, line, x, y + (i - page * perPage) * lineHeight, color, -1, Graphics.TOP | Graphics.LEFT);
        }
        pageTyped = left >= 0;
        if (pageTyped && page < pageCount - 1 && ++holdTicks > 25) {
            nextPage();
        }
    }

    /** True once the last page is typed. */
    public static boolean isFinished() {
        return page >= pageCount - 1 && pageTyped;
    }

    /** True while the current page is still being typed. */
    public static boolean isPageTyping() {
        return !pageTyped;
    }

    /** True on the last page. */
    public static boolean isLastPage() {
        return page >= pageCount - 1;
    }

    public static void nextPage() {
        ++page;
        typed = 0;
        holdTicks = 0;
        pageTyped = false;
    }

    /**
     * The story page: the lines of text appear one by one on black and stay a moment. True once
     * they have all been shown, or after skip.
     */
    public static boolean drawStoryPage(Graphics g) {
        Draw.clearScreen(g, 0);
        if (skipped) {
            return true;
        }
        int shown = ++typed / 8;
        int top = Math.max(0, shown - (300 / lineHeight));
        for (int i = top; i < storyLines.length && i < shown; ++i) {
            drawText(g, storyLines[i], -1, 10 + (i - top) * lineHeight, 16777215, -1, Graphics.TOP);
        }
        drawOptions(g, "", "Quay l\u1ea1i");
        return shown > storyLines.length + 6;
    }

    public static void skip() {
        skipped = true;
    }

    /** Draws the list lines centred on x from y down inside the menu frame, from the scroll line. */
    public static void drawList(Graphics g, String[] lines, int x, int y, String left, String right) {
        int rows = (290 - y) / lineHeight;
        if (scroll > Math.max(0, lines.length - rows)) {
            scroll = Math.max(0, lines.length - rows);
        }
        for (int i = 0; i < rows && scroll + i < lines.length; ++i) {
            drawText(g, lines[scroll + i], x, y + i * lineHeight, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
        }
        drawOptions(g, left == null ? "" : left, right == null ? "Quay l\u1ea1i" : right);
    }

    public static void scrollUp() {
        if (scroll > 0) {
            --scroll;
        }
    }

    public static void scrollDown() {
        ++scroll;
    }

    /** Darkens the screen over a few frames; true once it is dark and the words can show. */
    public static boolean drawGameOverOverlay(Graphics g) {
        if (overlay < 16) {
            ++overlay;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        for (int y = 0; y < 320; y += 16) {
            g.fillRect(0, y, 240, overlay);
        }
        return overlay >= 16;
    }

    /** True once the game-over overlay takes keys. */
    public static boolean isOverlayDark() {
        return overlay >= 16;
    }
}
