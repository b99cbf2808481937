/*
 * Runs the game's screens as a state machine keyed on the inherited static field state. runLoop
 * repaints no more often than every 60 ms unless skipFrameWait is set, and each repaint calls
 * render. render works out this frame's newly pressed key bits, dispatches on state, then drops
 * its Graphics reference. The screens are the splash, music prompt, load progress, title menu,
 * level loading with a curtain wipe, gameplay with HUD and scripted events, pause, help, shops,
 * the in-game menu, save slots and game over. Images load lazily into static fields and
 * unloadImages drops them; saveGame and loadGame share one field order per slot.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.DataFile;
import unnamed.DialogBox;
import unnamed.Draw;
import unnamed.Font;
import unnamed.Images;
import unnamed.TextLayout;

/**
 * Game screen: renders the title/menu, shops, HUD and dialogue screens and
 * drives the screen state machine.
 */
public final class GameScreen extends GameState implements Font {
    public static boolean bigNum = false;
    public static short shortB = 0;
    public static short nextState = 0;
    public static short hintNum = 0;
    public static boolean playerDown = false;

    /**
     * Live effects created by addEffect, kept in insertion order; updateEffects steps and prunes
     * them each gameplay frame and drawEffects draws those that remain.
     */
    private static Vector effects = new Vector(1, 1);
    public DialogBox musicPlayer = new DialogBox();
    public static Physics sceneManager = new Physics();
    public static PopupMenu menuState = new PopupMenu();
    /**
     * Indexed by sprite image id. loadAnimations sizes it to 64, loadStageImages fills only the
     * entries the current level's spriteList needs, and unloadImages nulls every entry but keeps
     * the array.
     */
    public static Image[] levelImages;
    public static int index8 = 0;
    public static boolean index8Modified = false;

    static Image stageImage;

    /**
     * In this class only index 1 is loaded, by drawNumber; drawStatusPanel also reads that entry
     * directly, after a drawNumber call has loaded it.
     */
    private static Image[] numberImages = new Image[4];
    private static Image menuBgImage = null;
    private static Image[] menuHeaderImages = null;
    public static Image[] menuImages = null;
    public static Image[] spriteImages = null;
    public static Image[] tileImages = null;
    private static Image[] titleImages = null;
    private static Image[] bloodImages = null;
    private static Image boxImage;
    private static Image spImage;
    private static Image kingImage;
    private static Image keyHelpImage;

    static boolean paused = false;
    /**
     * Sub-step of the save slot screen: 0 picks a slot, 1 offers load, save or delete, and 2
     * confirms a delete. Leaving the splash and the title menu also zeroes it.
     */
    private static int menuCursor;
    /**
     * Pause option codes for handlePauseInput and applyPauseOption. Indexes 1 to 4 hold codes 1 to
     * 4, matching pauseMenuItems. The last entry, 36, is taken when at most one option can be
     * chosen, and code 36 acts like code 1.
     */
    private static int[] pauseOptionCodes = new int[] { 39, 1, 2, 3, 4, 35, 36 };
    static boolean hitLanded = false;
    private static int hitCount;
    public static byte airMoves = 0;
    public static boolean comboFacesRight = true;
    /**
     * Points at pauseOptionCodes while the pause menu is open; selIndex indexes into it, and
     * entries with bit 131072 set are treated as hidden.
     */
    private static int[] pauseOptions;
    private static int chosenOption;
    /**
     * Number of unflagged entries among indexes 1 to length - 3, recounted each time the pause
     * menu opens; handlePauseInput branches on it.
     */
    private static int selectableOptions;
    /**
     * Which text the help screen (state 11) lists: 2 shows GameData.guideTexts and 3 shows
     * GameData.creditTexts. The title menu copies selIndex into it, so menu entries 2 and 3 map
     * straight onto these values.
     */
    private static byte subScreen;
    /**
     * Progress of the state 6 loader, one step per frame; the bar under the loading text is 240 *
     * loadStep / 16 pixels wide.
     */
    private static int loadStep;
    private static boolean keyHintsShown = false;

    public static StageView stageView = null;
    private static TitleScreen titleScreen = null;
    private static Image pointImage = null;
    /**
     * Sub-step of the level loader in state 2: 0 resets, 1 draws loading text, 2 loads scripts and
     * images, 6 wipes in, 7 sets up the scene, 8 wipes out and 9 enters gameplay. render has no
     * branch for 3 to 5, because phase 2 jumps straight to 6.
     */
    private int phase;
    /**
     * Width in pixels, from 0 to 16, of each of the 15 black curtain strips; transition raises it
     * while wiping in and lowers it while wiping out.
     */
    private int transitionStep;
    private static int idleCount = 0;
    /**
     * Timestamps of the last two updateDirection calls, compared against its 300 ms window.
     */
    private static long prevTime = 0L;
    private static long lastTime = 0L;
    public static boolean directionRepeated = false;
    public static byte lastMoveDirection = -1;

    /**
     * The slot number is appended to form the record store name, so slot 2 uses saveKeyPrefix +
     * "2". saveGame, loadGame, hasSave and the delete step all build the name this way.
     */
    private static String saveKeyPrefix = "RenYuJ_H_ACT";

    /**
     * Shop sub-screen code: 0 is the option list and 1 or 2 an item list. Times 10 gives the
     * quantity box (10, 20) and times 10 again the confirm prompt (100, 200). Backing out divides
     * by 10 or 100, so a purchase goes 1 to 10 to 100 and back to 1.
     */
    private int menuIndex;
    /**
     * Highlighted row in drawOptionMenu and drawItemMenu, wrapping at both ends; handleMenuInput
     * zeroes it whenever the page changes.
     */
    private int subIndex;
    private String[] buyMenuItems;
    /**
     * Rows of the list on screen: the buy table from GameData.getItemTable, or a copy of slot rows
     * when selling. Buy rows hold the item id in column 0; sell rows hold it in column 1, and
     * column 3 is checked against 2 before a sale. Set to null when the list is left.
     */
    private int[][] shopList;
    /**
     * Amount being bought or sold, at least 1; every confirm, cancel or back sets it to 1 again.
     */
    private short tradeQuantity;
    private String[] sellMenuItems;

    static boolean dialogOpen = false;
    /**
     * Up to 10 pending message boxes; drawMessages shows the lowest non-null entry and nulls it
     * once read.
     */
    private static String[] messages = new String[10];

    /**
     * Page of the in-game menu (state 17): 0 status, 1 and 3 item grids, 2 upgrade and 4 shop
     * submenu. Left and right in handleMenuInput cycle it through 0 to 4.
     */
    private int menuType;
    /**
     * Top y of the in-game menu panels; every panel positions itself relative to it.
     */
    private int menuY;
    /**
     * Set once the player has entered the current panel (an item grid, the upgrade box or a shop
     * list). While set, handleMenuInput ignores the page and back keys so the panel's own handler
     * gets them.
     */
    private boolean menuConfirmed;
    private String[] subMenuItems;
    /**
     * Step inside drawItemList and drawPromotion: 0 browsing, 1 action choice, 3 confirm use and 4
     * confirm discard.
     */
    private int tradeStep;
    /**
     * Index into the slot list that drawItemList shows, laid out 4 per row.
     */
    private int itemCursor;
    /**
     * Number of grid rows scrolled off the top of the item grid, which shows 3 rows of 45 pixels.
     */
    private int itemScroll;
    private int optionCursor;
    /**
     * One flag per save slot, refreshed from hasSave before the slot screen opens and before a
     * continue from game over.
     */
    private boolean[] saveSlotUsed;
    /**
     * drawTitle's music prompt step: 0 waits one frame, 1 asks, and 2 shows only the title image.
     */
    int soundStep;
    static String saveSlotName;
    /**
     * Save slot 0 to 2 picked on the slot screen; continuing from game over reads the same slot.
     */
    static int selectedSlot = 0;
    private static String[] pauseMenuItems = new String[] { "Tr\u1edf v\u1ec1", "Quay l\u1ea1i menu ch\u00ednh", "tr\u1ee3 gi\u00fap",
            "R\u1eddi kh\u1ecfi tr\u00f2 ch\u01a1i" };
    private static boolean confirmExit;

    /**
     * True once a level has begun loading; it decides whether help returns to the pause menu or to
     * the title menu.
     */
    static boolean inGame;
    public static boolean choicePromptOpen = false;
    public static boolean secondChoicePromptOpen = false;
    private int blinkTick;
    /**
     * Key hints for drawKeyHints, one per entry; an entry of 0 or less draws nothing.
     */
    private static int[] digits = new int[4];
    private static int keyHintActor = 0;
    /**
     * Per line, [0] is 1 while the text is active and [1] is its y. drawHud moves it up 2 pixels a
     * frame and frees it once above -20; floatMessages holds the text at the same index.
     */
    private static int[][] floatTexts = new int[10][2];
    private static String[] floatMessages = new String[10];
    /**
     * Set to 3 by handlePauseInput when a choice is made; state 9 acts on chosenOption while it is
     * positive and then zeroes it.
     */
    private static int optionTimer;

    private String[] mainMenuItems;
    /**
     * Frame counter from 0 to 11 driving the bobbing arrows on the title menu.
     */
    private int titleAnim;
    /**
     * When set, the pause screen shows the return-to-menu confirmation instead of the option list.
     */
    private boolean exitPrompt;

    /**
     * Kind of the current event, -1 when none. Together with eventId it stops startEvent from
     * restarting the same event, and after the last line it selects the follow-up action.
     */
    private static int eventKind;
    private static int eventStep;
    /**
     * Tens digit picks the text box layout (0 bottom box, 1 middle box); the ones digit picks the
     * text source in startEvent and the follow-up when the event ends.
     */
    private static int eventId;
    private static String[] eventLines;
    /**
     * One-shot progress flags, -1 meaning not yet seen; checkTutorial advances them, and saveGame
     * writes all 13 as bytes.
     */
    public static byte[] flags = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Frames of flashing left; startFlash sets it to 8.
     */
    private byte flashFrames;

    static {
        // Rectangle table built at class load; it is never stored
        int[][] frameRects = new int[6][];
        frameRects[0] = new int[] { 0, 0, 74, 126 };
        frameRects[1] = new int[] { 75, 0, 55, 126 };
        frameRects[2] = new int[] { 131, 0, 22, 126 };
        frameRects[3] = new int[] { 131, 127, 22, 126 };
        frameRects[4] = new int[] { 75, 127, 55, 126 };
        frameRects[5] = new int[] { 0, 127, 74, 126 };
    }

    /**
     * Creates an effect of the given type at x, y and queues it; it lives until its framesLeft
     * reaches 0.
     */
    public static void addEffect(int type, int x, int y) {
        PopupMenu effect;
        (effect = new PopupMenu()).init(x, y, type);
        effects.addElement(effect);
    }

    /**
     * An effect is removed before it would be stepped, so one whose framesLeft is 0 never steps
     * again.
     */
    private static void updateEffects() {
        for (int i = 0; i < effects.size(); ++i) {
            PopupMenu effect;
            if ((effect = (PopupMenu) effects.elementAt(i)).framesLeft() == 0) {
                // Decrementing i revisits this index, which now holds the next element; without it
                // the element after each removed one would miss a step that frame.
                effects.removeElementAt(i--);
                continue;
            }

            effect.step();
        }
    }

    private static void drawEffects() {
        for (int i = 0; i < effects.size(); ++i) {
            ((PopupMenu) effects.elementAt(i)).draw();
        }

    }

    /**
     * Drops the menu background, header and page images so the next menu draw reloads them;
     * System.gc then asks the VM to reclaim the memory.
     */
    private static void clearImageCache() {
        menuBgImage = null;
        menuHeaderImages = null;
        menuImages = null;
        System.gc();
    }

    /**
     * Draws value from the 6 by 8 digit strip in /menu/num1.png, loading the strip on first use
     * and again after unloadImages clears numberImages.
     */
    public static void drawNumber(int x, int y, int value, int anchor) {
        if (numberImages[1] == null) {
            numberImages[1] = Images.loadImage("/menu/num1.png");
        }

        Draw.drawNumber(screenGraphics, numberImages[1], value, x, y, 6, 8, anchor);
    }

    /**
     * Draws one title from a fixed list at the top of the menu frame: type 0 has three entries,
     * type 1 has seven, and selected indexes into the list.
     */
    private static void drawListOptions(int selected, int x, int type) {
        String[] options = null;
        switch (type) {
        case 0:
            options = new String[] { "tr\u1ee3 gi\u00fap", "th\u00f4ng tin", "\u0110\u1ecdc l\u01b0u tr\u1eef" };
            break;
        case 1:
            options = new String[] { "Thu\u1ed9c t\u00ednh nh\u00e2n v\u1eadt", "Ki\u1ec3m tra thi\u1ebft b\u1ecb", "N\u00e2ng c\u1ea5p v\u0169 kh\u00ed", "Xem \u0111\u1ea1o c\u1ee5", "Mua h\u00e0ng",
                "B\u00e1n \u0111\u1ed3", "C\u1eeda h\u00e0ng" };
            break;
        default:
            break;
        }

        TextLayout.drawText(screenGraphics, options[selected], -1, 19, 16777215, -1, 0);
    }

    /**
     * Paints the full-screen menu backdrop: a solid fill, a border tiled from 24-pixel cells of
     * /menu/g2.png, a title plate, then a title picked by the current state. showHint adds the
     * soft-key labels and the coin count at the bottom.
     */
    private void drawMenuFrame(boolean showHint) {
        if (menuBgImage == null) {
            menuBgImage = Images.loadImage("/menu/g2.png");
        }

        Draw.fillRect(screenGraphics, 16376986, 0, 0, 240, 320);
        Image frame = menuBgImage;
        int height = 320;
        int width = 240;
        int top = 0;
        int left = 0;

        // top and bottom edges
        for (int col = 0; col < width / 24; ++col) {
            Draw.drawRegion(screenGraphics, frame, left + col * 24, top + 24, 24, 0, 24, 24, 36);
            Draw.drawRegion(screenGraphics, frame, left + col * 24, top + height, 24, 48, 24, 24, 36);
        }

        // left and right edges
        for (int row = 0; row < height / 24; ++row) {
            Draw.drawRegion(screenGraphics, frame, left, top + 24 + row * 24, 0, 24, 24, 24, 36);
            Draw.drawRegion(screenGraphics, frame, left + width - 24, top + 24 + row * 24, 48, 24, 24, 24, 36);
        }

        // corners
        Draw.drawRegion(screenGraphics, frame, left, top + 24, 0, 0, 24, 24, 36);
        Draw.drawRegion(screenGraphics, frame, left, top + height, 0, 48, 24, 24, 36);
        Draw.drawRegion(screenGraphics, frame, left + width - 24, top + 24, 48, 0, 24, 24, 36);
        Draw.drawRegion(screenGraphics, frame, left + width - 24, top + height, 48, 48, 24, 24, 36);
        Draw.fillBox(screenGraphics, 16302676, 36, 12, 168, 35);
        Draw.fillBox(screenGraphics, 7281152, 37, 13, 166, 33);
        Draw.drawGradientBox(screenGraphics, -1, 16, 160, 27, 7281152, 7281152);
        int option;
        // In state 3, menuIndex 1, 10 or 100 gives option 1 and title index 4; 2, 20 or 200 gives
        // index 5; the option list itself gives index 3.
        switch (state) {
        case 3:
            switch (menuIndex) {
            case 1:
            case 10:
            case 100:
                option = 1;
                break;
            case 2:
            case 20:
            case 200:
                option = 2;
                break;
            default:
                option = 0;
            }

            drawListOptions(option + 3, 19, 1);
            break;
        case 11:
            // subScreen 2 gives title index 0 and subScreen 3 gives index 1.
            drawListOptions(subScreen - 2, 19, 0);
            break;
        case 17:
            // The shop page maps menuIndex the same way as state 3; every other page uses menuType
            // directly as the title index.
            if (menuType == 4) {
                switch (menuIndex) {
                case 1:
                case 10:
                case 100:
                    drawListOptions(4, 19, 1);
                    break;
                case 2:
                case 20:
                case 200:
                    drawListOptions(5, 19, 1);
                    break;
                default:
                    drawListOptions(6, 19, 1);
                }
            } else {
                drawListOptions(menuType, 19, 1);
            }
            break;
        case 18:
            drawListOptions(2, 19, 0);
            break;
        default:
            break;
        }

        if (showHint) {
            TextLayout.drawOptions(screenGraphics, "OK", "Quay l\u1ea1i");
            TextLayout.drawText(screenGraphics, "V\u00e0ng" + GameData.coins, 120, 320 - lineHeight - 2, 15597476, 6362880, 17);
        }

    }

    /**
     * Handles keys for the in-game menu frame. Back (65536) returns to gameplay and left or right
     * change page. Nothing is read while menuConfirmed is set, so the open panel owns the keys.
     */
    private void handleMenuInput() {
        drawMenuFrame(true);
        if (menuConfirmed) {
            return;
        }

        // Leaving frees the menu art and animation frames with unloadImages(false), reloads the
        // level's tiles and sprite images and resets each animation before state 7 resumes.
        if (isKeyPressed(65536)) {
            TextLayout.reset(false);
            unloadImages(false);
            loadLevelImages(levelId);
            menuType = 0;
            optionCursor = 0;
            for (int i = 0; i < animDefs.length; ++i) {
                animDefs[i].reset();
            }

            state = 7;
            return;
        }

        if (isKeyPressed(49184)) {
            switch (optionCursor) {
            case 0:
                return;
            default:
                return;
            }

        }

        // Left wraps 0 to 4 and right wraps 4 to 0; each change also resets subIndex and the text
        // layout.
        if (isKeyPressed(4112)) {
            --optionCursor;
            if (optionCursor < 0) {
                optionCursor = 4;
            }

            menuType = optionCursor;
            subIndex = 0;
            TextLayout.reset(false);
            return;
        }

        if (isKeyPressed(8256)) {
            ++optionCursor;
            if (optionCursor > 4) {
                optionCursor = 0;
            }

            menuType = optionCursor;
            subIndex = 0;
            TextLayout.reset(false);
        }
    }

    public static void drawBox(int y, int width, int height) {
        Draw.drawGradientBox(screenGraphics, -1, y, width, height, 11489792, 14985061);
    }

    /**
     * Frees images while keeping animation frames, resets the music player, sets DataFile.mapReady
     * and moves to state 19. While mapReady is set, drawHud draws nothing.
     */
    public final void enterLoading() {
        this.unloadImages(true);
        this.musicPlayer.reset();
        DataFile.mapReady = true;
        state = 19;
    }

    /**
     * Called when an actor is hit by the player; hitCount counts hits and state 2 sets it back to 0.
     */
    public static void countHit(int id) {
        hitLanded = true;
        ++hitCount;
    }

    /**
     * Sets the menu strings and defaults, creates the shared stageView and titleScreen bound to
     * this screen, opens the menu music, and loads all 64 animations before the first frame.
     */
    public GameScreen() {
        byte[] levelOrder = new byte[] { 1, 2, 3, 5, 5, 6, 7, 8 };
        String[] shopTitles = new String[] { "C\u00e1c v\u1eadt ph\u1ea9m t\u1ed1t", "(Thi\u1ebfu L\u00e2mII)", "(T\u00ecnh ki\u1ebfm thi\u00ean nhai)" };
        this.buyMenuItems = new String[] { "Mua \u0111\u1ed3", "B\u00e1n \u0111\u1ea1o c\u1ee5", "R\u1eddi kh\u1ecfi c\u1eeda h\u00e0ng" };
        this.tradeQuantity = 1;
        this.sellMenuItems = new String[] { "Trang b\u1ecb th\u0103ng c\u1ea5p", "Mua thi\u1ebft b\u1ecb", "B\u00e1n \u0111\u1ed3", "R\u1eddi kh\u1ecfi c\u1eeda h\u00e0ng" };
        this.menuType = 0;
        this.menuY = 53;
        this.menuConfirmed = false;
        this.subMenuItems = new String[] { "Mua \u0111\u1ed3", "B\u00e1n \u0111\u1ea1o c\u1ee5" };
        this.tradeStep = 0;
        this.itemCursor = 0;
        this.itemScroll = 0;
        this.optionCursor = 0;
        this.saveSlotUsed = new boolean[3];
        this.soundStep = 0;
        this.blinkTick = 0;
        this.mainMenuItems = new String[] { "B\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i", "tr\u1ee3 gi\u00fap", "th\u00f4ng tin", "R\u1eddi kh\u1ecfi tr\u00f2 ch\u01a1i" };
        this.titleAnim = 0;
        this.exitPrompt = false;
        this.flashFrames = 0;
        stageView = new StageView(this);
        titleScreen = new TitleScreen(this);
        this.musicPlayer.open("menu", true, 1);
        this.loadAnimations();
    }

    /**
     * Loads the marker and key-hint images if missing, then the tile set chosen by the hundreds of
     * mapId, then the level's sprite images. For example 401 gives tile set 4 and loads
     * /m_image/level4_tile.png, and 801 gives tile set 2; hundreds with no case give tile set 0.
     */
    private static void loadLevelImages(int mapId) {
        if (pointImage == null) {
            pointImage = Images.loadImage("/point.png");
        }

        if (keyHelpImage == null) {
            keyHelpImage = Images.loadImage("/keyhelp.png");
        }

        int tileSet = 0;
        switch (mapId / 100) {
        case 1:
        case 3:
        case 7:
        case 9:
            tileSet = 1;
            break;
        case 2:
        case 8:
            tileSet = 2;
            break;
        case 4:
            tileSet = 4;
            break;
        case 5:
            tileSet = 5;
            break;
        case 6:
            tileSet = 6;
            break;
        default:
            break;
        }

        // Level 100 skips tiles; the loader shows the title image for it instead.
        if (levelId != 100) {
            DataFile.loadTileSet("/m_image/level" + tileSet + "_tile.png", "/m_image/level1_0_tile.png", null);
        }

        loadStageImages();
    }

    /**
     * Walks spriteList in records of spriteStride ints: the first int is the image id, and bit 64
     * of the third skips loading. Images already present are kept, so a second call only fills
     * gaps.
     */
    private static void loadStageImages() {
        for (int i = 0; i < spriteList.length; i += spriteStride) {
            if ((spriteList[i + 2] & 64) == 0 && levelImages[spriteList[i]] == null) {
                levelImages[spriteList[i]] = Images.loadImage("/m_s_image/" + spriteList[i] + ".png");
            }
        }

    }

    /**
     * Releases every cached image and the tile data. keepData true calls Physics.clearAll and
     * keeps animation frames; false drops each animation's frames and leaves Physics alone.
     */
    private void unloadImages(boolean keepData) {
        clearImageCache();
        spriteImages = null;
        stageImage = null;
        tileImages = null;
        System.gc();

        for (int i = 0; i < levelImages.length; ++i) {
            levelImages[i] = null;
        }

        for (int i = 0; i < numberImages.length; ++i) {
            numberImages[i] = null;
        }

        keyHelpImage = null;
        if (!keepData) {
            for (int i = 0; i < animDefs.length; ++i) {
                animDefs[i].frames = null;
            }
        } else {
            Physics.clearAll();
        }

        DataFile.clearTiles();
        System.gc();
    }

    /**
     * Endless frame loop. In state 1 it first loads the splash images. Then, while not suspended,
     * it repaints synchronously and waits until 60 ms have passed since the frame began, which
     * caps the rate at about 16 frames per second.
     */
    public final void runLoop() {
        Thread.yield();
        if (state == 1) {
            try {
                boxImage = Image.createImage("/box.png");
                spImage = Image.createImage("/sp.png");
                kingImage = Image.createImage("/king86.png");
            } catch (Exception e) {
            }
        }

        while (true) {
            Thread.yield();
            if (!suspended) {
                if (delayTicks > 0) {
                    --delayTicks;
                }

                // serviceRepaints blocks until render has run, so the wait below is measured from
                // before the frame was drawn.
                lastFrame = System.currentTimeMillis();
                cMIDlet.canvas.repaint();
                cMIDlet.canvas.serviceRepaints();
                if (!skipFrameWait) {
                    long elapsed;
                    do {
                        Thread.yield();
                    } while ((elapsed = System.currentTimeMillis() - lastFrame) < 60L && elapsed >= 0L);
                }
            }
        }
    }

    /**
     * Frame entry point called from the canvas paint. keysPressed keeps only bits set now but not
     * last frame, so a press is seen for one frame; keysPrev then holds the current keys for the
     * held-key checks.
     */
    public final void render(Graphics graphics) {
        keysPressed = ~keysPrev & keysRaw;
        keysPrev = keysRaw;
        screenGraphics = graphics;
        Draw.setClip(graphics, 0, 0, 240, 320);

        try {
            // lastState stays frozen while state 20 is shown, so back on that screen restores
            // whichever screen was interrupted.
            if (state != 20) {
                lastState = state;
            }

            switch (state) {
            case 0:
                titleScreen.update();
                break;
            case 1:
                // Splash: frames 1 to 19 show the box image, frames 20 to 39 the sp image, and
                // after that state 8 begins the music prompt.
                ++stateTick;
                if (stateTick < 20) {
                    screenGraphics.setColor(16748544);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    if (boxImage != null) {
                        screenGraphics.drawImage(boxImage, 120, 160, 3);
                    }
                } else if (stateTick < 40) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    if (spImage != null) {
                        screenGraphics.drawImage(spImage, 120, 160, 3);
                    }
                } else if (stateTick < 40) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    if (kingImage != null) {
                        screenGraphics.drawImage(kingImage, 120, 160, 3);
                    }
                } else {
                    state = 8;
                    stateTick = 0;
                    menuCursor = 0;
                }
                break;
            // Gameplay loading/reset
            case 2:
                // Phase 0 resets per-level flags, hides key hints, moves the camera to 0, 0 and
                // frees images, all in one frame.
                if (phase == 0) {
                    this.musicPlayer.reset();
                    stageFlag = 0;
                    paused = false;
                    saveBuf = null;
                    saveCount = 0;
                    hideHud = false;
                    pauseFlag = false;
                    stageCounter = 0;
                    eventKind = -1;
                    inGame = true;
                    confirmExit = false;
                    DataFile.mapReady = false;
                    aiEnabled = true;
                    hitCount = 0;
                    showKeyHints(-1, -1);
                    TextLayout.reset(false);
                    Physics.setCamera(0, 0);
                    if (stateTick == 0) {
                        stateTick = 1;
                    }

                    this.unloadImages(true);
                    phase = 1;
                    break;
                }

                // Phase 1 paints the loading text, or the title image for level 100, so it is on
                // screen while phase 2's heavy loads run in the next frame.
                if (phase == 1) {
                    if (levelId != 100) {
                        Draw.clearScreen(screenGraphics, 0);
                        TextLayout.drawText(screenGraphics, "\u0110ang t\u1ea3i...", -1, 275, 16777215, 0, 20);
                    }

                    if (levelId == 100 && titleImages[0] != null) {
                        Draw.drawImage(screenGraphics, titleImages[0], 0, 0);
                    }

                    phase = 2;
                    break;
                }

                // Phase 2 clears scripts, loads the level script unless this is level 100, loads
                // images and prepares the scene, then jumps to phase 6.
                if (phase == 2) {
                    ScriptRunner.reset();
                    if (levelId != 100) {
                        ScriptRunner.loadLevel(levelId);
                    }

                    loadLevelImages(levelId);
                    sceneManager.prepare();
                    phase = 6;
                    break;
                }

                // Each phase 6 frame widens the curtains one step and runs the scene; transition
                // moves on to phase 7 once the strips pass 16 pixels.
                if (phase == 6) {
                    this.transition(15, 1);
                    sceneManager.run(true);
                    break;
                }

                if (phase == 7) {
                    // Only these three levels are started through ScriptRunner.loadScript at this
                    // point.
                    if (levelId == 101 || levelId == 100 || levelId == 905) {
                        ScriptRunner.loadScript(levelId);
                    }

                    // Phase 7 sets up the stage view and game data while the screen is fully
                    // covered, runs one scene step, then starts the wipe out.
                    stageView.target = null;
                    stageView.reset();
                    GameData.initStage();
                    sceneManager.run(true);
                    phase = 8;
                    break;
                }

                // Phase 8 draws the stage under shrinking curtains. No break follows, so when
                // transition sets phase 9 this same frame falls into the block below and enters
                // gameplay.
                if (phase == 8) {
                    DataFile.drawStage(camX, camY, screenGraphics);
                    sceneManager.render();
                    this.transition(15, 2);
                }

                // Phase 9 clears the loader for the next level, starts the gate music if enabled
                // and hands over to state 7.
                if (phase == 9) {
                    phase = 0;
                    stateTick = 0;
                    if (musicEnabled) {
                        this.musicPlayer.show("gate", true, 1);
                    }

                    DataFile.mapReady = false;
                    state = 7;
                }
                break;
            case 3:
                // Shop reached from an event: 0 shows the option list over the stage, and the
                // other codes follow the menuIndex steps of list, quantity and confirm.
                switch (menuIndex) {
                case 0:
                    DataFile.drawStage(camX, camY, screenGraphics);
                    sceneManager.render();
                    TextLayout.drawOptions(screenGraphics, "Menu", "gamehub.example");
                    this.drawOptionMenu(this.buyMenuItems);
                    break;
                case 1:
                    this.drawMenuFrame(true);
                    this.handleShopList(0);
                    break;
                case 2:
                    this.drawMenuFrame(true);
                    this.handleSellList(0);
                    break;
                case 10:
                    this.drawMenuFrame(true);
                    this.drawShopList(0);
                    this.drawQuantity(0);
                    break;
                case 20:
                    this.drawMenuFrame(true);
                    this.drawSellList(0);
                    this.drawQuantity(1);
                    break;
                case 100:
                    this.drawMenuFrame(true);
                    this.drawShopList(0);
                    this.drawTradeConfirm(0);
                    break;
                case 200:
                    this.drawMenuFrame(true);
                    this.drawSellList(0);
                    this.drawTradeConfirm(1);
                    break;
                default:
                    break;
                }
                break;
            case 5:
                // Title menu. The arrows bob by titleAnim / 3 % 3 pixels, giving 0, 1, 2, 0 over
                // the 12-frame cycle.
                if (titleImages == null) {
                    titleImages = new Image[2];

                    for (int i = 0; i < titleImages.length; ++i) {
                        titleImages[i] = Images.loadImage("/menu/menu" + i + ".png");
                    }
                }

                Draw.clearScreen(screenGraphics, 16711680);
                Draw.setClip(screenGraphics, 0, 0, 240, 320);
                screenGraphics.drawImage(titleImages[0], 0, 0, 20);
                Draw.drawClip(screenGraphics, titleImages[1], 38 - titleAnim / 3 % 3, 267, 13, 20, 0, 0);
                Draw.drawClip(screenGraphics, titleImages[1], 189 + titleAnim / 3 % 3, 267, 13, 20, 13, 0);
                ++titleAnim;
                titleAnim %= 12;
                TextLayout.drawText(screenGraphics, this.mainMenuItems[selIndex - 1], -1, 267, 15597476, 6764371, 20);
                // Entry 1 refreshes the slot flags and opens the save slots, entries 2 and 3 open
                // help with subScreen equal to selIndex, and entry 4 goes to state 0.
                if (isKeyPressed(49184)) {
                    switch (selIndex) {
                    case 1:
                        for (int i = 0; i < this.saveSlotUsed.length; ++i) {
                            this.saveSlotUsed[i] = hasSave(i);
                        }

                        state = 18;
                        titleImages = null;
                        break;
                    case 2:
                    case 3:
                        stateTick = 0;
                        subScreen = (byte) selIndex;
                        state = 11;
                        break;
                    case 4:
                        state = 0;
                        break;
                    default:
                        break;
                    }

                    stateTick = 0;
                    menuCursor = 0;
                }

                // 5140 is left or up and 10560 is right or down; selIndex wraps within 1 to 4.
                if (isKeyPressed(5140)) {
                    --selIndex;
                    if (selIndex < 1) {
                        selIndex = this.mainMenuItems.length;
                    }
                } else if (isKeyPressed(10560)) {
                    ++selIndex;
                    if (selIndex > this.mainMenuItems.length) {
                        selIndex = 1;
                    }
                }
                break;
            case 6:
                Draw.clearScreen(screenGraphics, 0);
                screenGraphics.drawImage(titleImages[0], 0, 0, 20);
                TextLayout.drawText(screenGraphics, "\u0110ang t\u1ea3i...", -1, 267 + (26 - lineHeight >> 1), 15597476, 6362880, 20);
                // Example: at loadStep 2 the bar is 240 * 2 / 16 = 30 pixels wide.
                int progress = 240 * loadStep / 16;
                screenGraphics.setColor(16711680);
                screenGraphics.drawLine(0, 319, 240, 319);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(0, 319, progress, 319);
                // One load step per frame lets the bar and text repaint between steps. Step 1
                // frees the three splash images before step 2 loads the 64 animation files.
                if (loadStep == 0) {
                    ;
                } else if (loadStep == 1) {
                    spImage = null;
                    boxImage = null;
                    kingImage = null;
                    System.gc();
                } else if (loadStep == 2) {
                    this.loadAnimations();
                } else if (loadStep == 3) {
                    // Step 3 picks the first level. Step 4 moves to the title menu without raising
                    // loadStep.
                    levelId = 101;
                } else {
                    stateTick = 1;
                    this.startNewGame();
                    state = 5;
                    break;
                }

                ++loadStep;
                break;
            // Gameplay and HUD
            case 7:
                int flashing;
                // While flashFrames counts down, the screen flashes red on even values and white on
                // odd ones, and nothing else updates. startFlash sets 8, giving 8 frames of
                // flashing.
                if (flashFrames == 0) {
                    flashing = 0;
                } else {
                    if (flashFrames % 2 == 0) {
                        Draw.clearScreen(screenGraphics, 16711680);
                    } else if (flashFrames % 2 == 1) {
                        Draw.clearScreen(screenGraphics, 16777215);
                    }

                    --flashFrames;
                    flashing = 1;
                }

                if (flashing != 0) {
                    ;
                } else if (choicePromptOpen) {
                    if (Draw.drawChoice(screenGraphics, true, 2, 1)) {
                        choicePromptOpen = false;
                        ScriptRunner.runScript();
                    }
                } else if (secondChoicePromptOpen) {
                    if (Draw.drawChoice(screenGraphics, true, 0, 1)) {
                        secondChoicePromptOpen = false;
                        ScriptRunner.runScript();
                    }
                } else if (leaveFlag) {
                    this.unloadImages(true);
                    if (musicEnabled) {
                        this.musicPlayer.show("gate", true, 1);
                    }

                    ScriptRunner.showMessage(GameData.storyTexts[1]);
                    nextScreen = 5;
                } else if (eventActive) {
                    // While an event runs, the stage is drawn without a scene update, with the
                    // event's text box over it.
                    DataFile.drawStage(camX, camY, screenGraphics);
                    sceneManager.render();
                    stageView.draw(0);
                    this.drawHud();
                    if (eventActive) {
                        if (eventId / 10 == 0) {
                            Draw.drawGradientBox(screenGraphics, -1, 249, 240, 71, 8204313, 15452292);
                            Draw.drawGradientBox(screenGraphics, -1, 251, 236, 67, 8204313, 15452292);
                            TextLayout.drawWrapped(screenGraphics, eventLines[eventStep], 0, 8, (71 - (lineHeight << 1) >> 1) + 320 - 71, 232, lineHeight << 1);
                        } else if (eventId / 10 == 1) {
                            Draw.drawGradientBox(screenGraphics, -1, 124, 240, 72, 11489792, 14985061);
                            TextLayout.drawWrapped(screenGraphics, eventLines[eventStep], 16777215, 23, (71 - (lineHeight << 1) >> 1) + 124, 200,
                                    lineHeight << 1);
                        }

                        // Select advances only after the layout reports the line finished, so a
                        // press during typing does nothing.
                        if (isKeyPressed(49184) && TextLayout.isFinished()) {
                            TextLayout.reset(false);
                            ++eventStep;
                            System.gc();
                            // After the last line, the ones digit of eventId picks the follow-up.
                            // Clearing eventKind and eventId lets the same event start again; a
                            // kind left set, such as 11, stays blocked by startEvent's repeat
                            // check.
                            if (eventStep >= eventLines.length) {
                                eventStep = 0;
                                eventActive = false;
                                eventLines = null;
                                switch (eventId % 10) {
                                case 0:
                                    switch (eventKind) {
                                    case 3:
                                        eventKind = -1;
                                        eventStep = -1;
                                        eventId = -1;
                                        // Kind 3 ends by clearing all key state and setting a
                                        // 25-frame delay.
                                        resetInput(25);
                                        break;
                                    case 4:
                                        eventKind = -1;
                                        eventStep = -1;
                                        eventId = -1;
                                        // Kind 4 opens the shop at its option list.
                                        this.menuIndex = 0;
                                        this.subIndex = 0;
                                        state = 3;
                                        break;
                                    case 6:
                                        eventKind = -1;
                                        eventStep = -1;
                                        eventId = -1;
                                        break;
                                    case 11:
                                        winFlag = 1;
                                        break;
                                    default:
                                        break;
                                    }
                                    break;
                                case 3:
                                    switch (eventKind) {
                                    case 0:
                                    case 1:
                                        eventKind = -1;
                                        eventStep = -1;
                                        eventId = -1;
                                        break;
                                    default:
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                } else if (playerDown && GameData.getHp(0) <= 0) {
                    // The game-over screen runs once playerDown is set and actor 0 has hp of 0 or
                    // less.
                    DataFile.drawStage(camX, camY, screenGraphics);
                    sceneManager.render();
                    drawMessages();
                    this.drawGameOver(screenGraphics);
                } else {
                    ScriptRunner.runScript();
                    sceneManager.run(true);
                    updateEffects();
                    ScriptRunner.tick();
                    menuState.update();
                    stageView.update();
                    DataFile.drawStage(camX, camY, screenGraphics);
                    if (state == 7) {
                        sceneManager.render();
                        drawEffects();
                        this.drawKeyHints();
                        this.drawHud();
                        menuState.drawDamageNumbers();
                        stageView.draw(0);
                    }
                }
                break;
            case 8:
                this.drawTitle();
                break;
            case 9:
                // The soft-key labels are drawn only on the first pause frame.
                if (stateTick == 0) {
                    TextLayout.drawOptions(screenGraphics, "OK", "Quay l\u1ea1i");
                    ++stateTick;
                }

                DataFile.drawStage(camX, camY, screenGraphics);
                sceneManager.render();
                if (!exitPrompt) {
                    this.drawMenuItems(pauseMenuItems, selIndex - 1, false, false, -1, 140);
                    // handlePauseInput sets optionTimer when a choice is made, and the choice is
                    // acted on right here in the same frame.
                    this.handlePauseInput();
                    if (optionTimer > 0) {
                        this.applyPauseOption(chosenOption);
                        stateTick = 0;
                        optionTimer = 0;
                    }
                } else {
                    Draw.drawGradientBox(screenGraphics, -1, 130, 240, 60, 16711680, 16777215);
                    TextLayout.drawText(screenGraphics, "Quay l\u1ea1i menu ch\u00ednh", -1, 135, 0, -1, 20);
                    TextLayout.drawText(screenGraphics, "OK", 2, 188, 0, -1, 36);
                    TextLayout.drawText(screenGraphics, "Quay l\u1ea1i", 238, 188, 0, -1, 40);
                    // 65536 cancels the prompt; 32768 confirms and goes back to the title menu
                    // through startNewGame.
                    if (isKeyPressed(65536)) {
                        exitPrompt = false;
                    } else if (isKeyPressed(32768)) {
                        this.startNewGame();
                        exitPrompt = false;
                    }
                }
                break;
            case 11:
                // Back from help or info goes to the title menu when inGame is false, and
                // otherwise to the pause menu.
                if ((keysPressed & 65536) != 0) {
                    if (!inGame) {
                        state = 5;
                    } else {
                        stateTick = 0;
                        state = 9;
                        DataFile.mapReady = false;
                    }

                    TextLayout.closeAll();
                } else {
                    this.drawMenuFrame(false);
                    if (subScreen == 3) {
                        TextLayout.drawList(screenGraphics, GameData.creditTexts, 120, 50, null, null);
                        if (isKeyPressed(5140)) {
                            TextLayout.scrollUp();
                        }

                        if (isKeyPressed(10560)) {
                            TextLayout.scrollDown();
                        }
                    } else if (subScreen == 2) {
                        TextLayout.drawList(screenGraphics, GameData.guideTexts, 120, 50, null, null);
                        if (isKeyPressed(5140)) {
                            TextLayout.scrollUp();
                        }

                        if (isKeyPressed(10560)) {
                            TextLayout.scrollDown();
                        }
                    }
                }
                break;
            case 14:
                // Second shop layout with four options; it drives the type 1 list and sell
                // helpers, and its last option resumes gameplay.
                switch (menuIndex) {
                case 0:
                    this.drawOptionMenu(this.sellMenuItems);
                    break;
                case 1:
                    this.handleSellList(1);
                    break;
                case 2:
                    this.handleShopList(1);
                    break;
                case 3:
                    this.handleSellList(1);
                    break;
                case 20:
                    this.drawShopList(1);
                    this.drawTradeConfirm(2);
                    break;
                case 30:
                    this.drawSellList(1);
                    this.drawTradeConfirm(3);
                    break;
                default:
                    break;
                }
                break;
            // Dialogue
            case 16:
                // When nextScreen is 5, inGame is cleared so later back presses on screen 11
                // return to the title menu.
                if (TextLayout.drawStoryPage(screenGraphics)) {
                    if (nextScreen == 5) {
                        inGame = false;
                    }

                    state = nextScreen;
                } else if (isKeyPressed(65536)) {
                    TextLayout.skip();
                }
                break;
            case 17:
                this.drawGameMenu();
                break;
            case 18:
                this.drawSaveSlots();
                break;
            case 20:
                // Shown after pauseGame; back returns to lastState and restarts the gate music if
                // enabled.
                Draw.clearScreen(screenGraphics, 0);
                TextLayout.drawCaption(screenGraphics, "\u0110\u00ecnh ch\u1ec9", 120, 160, 16777215, 0);
                TextLayout.drawCaption(screenGraphics, "Quay l\u1ea1i", 238, 318, 16777215, 40);
                if (isKeyPressed(65536)) {
                    state = lastState;
                    if (musicEnabled) {
                        ScriptRunner.playMusic("gate", true, 1);
                    }
                }
                break;
            default:
                break;
            }

            // When keyDirty is set, keysRaw is cleared, so those keys read as released on the next
            // frame.
            if (keyDirty != 0) {
                keysRaw = 0;
            }

            keyDirty = 0;
            // screenGraphics is valid only during render; any helper that draws must be called
            // from inside it.
            screenGraphics = null;
        } catch (Exception e) {
            // An exception ends this frame's work but not the loop; the next repaint calls render
            // again.
            e.printStackTrace();
        }

    }

    // Curtain wipe between the loading screen and the stage
    private void transition(int anchor, int direction) {
        // Level 100 shows the title image and changes phase at once, with no wipe. Direction 1
        // ends in phase 7, and any other direction ends in phase 9.
        if (levelId == 100) {
            if (titleImages[0] != null) {
                Draw.drawImage(screenGraphics, titleImages[0], 0, 0);
            }

            if (direction == 1) {
                phase = 7;
            } else {
                phase = 9;
            }

        } else {
            screenGraphics.setColor(0);
            Draw.setClip(screenGraphics, 0, 0, 240, 320);
            if (direction == 1) {
                ++transitionStep;
                if (transitionStep > 16) {
                    phase = 7;
                    return;
                }
            } else {
                --transitionStep;
                if (transitionStep < 0) {
                    phase = 9;
                    return;
                }
            }

            // Fifteen strips 16 pixels apart cover the 240-pixel width. At step 8 each strip is 8
            // pixels wide and half the screen is black; at 16 it is fully covered.
            for (int i = 0; i < 15; ++i) {
                screenGraphics.fillRect(i << 4, 0, transitionStep, 320);
            }

        }
    }

    /**
     * Stops the music, halts runLoop's repaints and marks state 20, whose screen waits for back to
     * restore lastState. resumeGame must run before frames are drawn again.
     */
    public static void pauseGame() {
        ScriptRunner.stopMusic();
        skipFrameWait = true;
        suspended = true;
        state = 20;
    }

    public static void resumeGame() {
        suspended = false;
        skipFrameWait = false;
    }

    /**
     * Drops all key state so nothing pressed earlier reads as new, and sets delayTicks, which
     * runLoop lowers by one each frame.
     */
    public static void resetInput(int ticks) {
        delayTicks = ticks;
        keysPrev = 0;
        keysPressed = 0;
        keysRaw = 0;
    }

    /**
     * Maps a key code to its bit in the key masks. Negative codes share bits with digit keys, so
     * one check matches either: -1 gives 1028, which is 1024 plus key 50's bit 4. Combined masks
     * used elsewhere are unions, for example 5140 = 4112 + 1028. Unknown codes give 0.
     */
    public static int keyToBit(int keyCode) {
        switch (keyCode) {
        case -7:
            return 65536;
        case -6:
            return 32768;
        case -5:
            return 16416;
        case -4:
            return 8256;
        case -3:
            return 4112;
        case -2:
            return 2304;
        case -1:
            return 1028;
        default:
            switch (keyCode) {
            // Codes 48 to 57 are the characters '0' to '9' and map to bits 1 to 512; 35 and 42 are
            // '#' and '*'.
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
            }
        }
    }

    /**
     * Two calls more than 300 ms apart clear directionRepeated. Otherwise directionRepeated follows the last
     * held-key check that fires, compared with lastMoveDirection: 0 for the 4112 bits, 1 for 8256, 2 for
     * 1028 and 3 for 2304. A later check overrides an earlier one.
     */
    public static void updateDirection() {
        prevTime = lastTime;
        lastTime = System.currentTimeMillis();
        // A gap of more than 300 ms since the previous call counts as a fresh press.
        if (lastTime - prevTime > 300L) {
            directionRepeated = false;
            return;
        }

        if (isLeftPressed(false)) {
            if (lastMoveDirection != 0) {
                directionRepeated = false;
            } else {
                directionRepeated = true;
            }
        }

        if (isRightPressed(false)) {
            if (lastMoveDirection != 1) {
                directionRepeated = false;
            } else {
                directionRepeated = true;
            }
        }

        if (isUpPressed(false)) {
            if (lastMoveDirection != 2) {
                directionRepeated = false;
            } else {
                directionRepeated = true;
            }
        }

        if (isDownPressed(false)) {
            if (lastMoveDirection != 3) {
                directionRepeated = false;
                return;
            }

            directionRepeated = true;
        }

    }

    /**
     * True when any bit of keyMask was newly pressed this frame, so a mask such as 49184 (32768
     * plus 16416) accepts either of its keys.
     */
    public static boolean isKeyPressed(int keyMask) {
        if ((keysPressed & keyMask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The gameplay key checks return false while an event or pause is active. newlyPressed reads
     * this frame's new presses; otherwise keysPrev, which render has just set to the current raw
     * keys, gives the held state.
     */
    static boolean isFirePressed(boolean newlyPressed) {
        if (!eventActive && !paused) {
            int keys = newlyPressed ? keysPressed : keysPrev;
            if ((keys & 16416) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    static boolean isDownPressed(boolean newlyPressed) {
        if (!eventActive && !paused) {
            int keys = newlyPressed ? keysPressed : keysPrev;
            if ((keys & 2304) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    static boolean isUpPressed(boolean newlyPressed) {
        if (!eventActive && !paused) {
            int keys = newlyPressed ? keysPressed : keysPrev;
            if ((keys & 1028) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    static boolean isLeftPressed(boolean newlyPressed) {
        if (!eventActive && !paused) {
            int keys = newlyPressed ? keysPressed : keysPrev;
            if ((keys & 4112) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    static boolean isRightPressed(boolean newlyPressed) {
        if (!eventActive && !paused) {
            int keys = newlyPressed ? keysPressed : keysPrev;
            if ((keys & 8256) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Reads new presses of bit 2, which keyToBit gives the '1' key.
     */
    static boolean isUpLeftPressed(boolean newlyPressed) {
        if (!eventActive && !paused) {
            if ((keysPressed & 2) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Reads new presses of bit 8, which keyToBit gives the '3' key.
     */
    static boolean isUpRightPressed(boolean newlyPressed) {
        if (!eventActive && !paused) {
            if ((keysPressed & 8) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes slot data as levelId, then hp, mana, exp and level of actor 0, then GameData.stage,
     * the 13 flag bytes, and bonuses and slots as ints row by row. loadGame reads the same order,
     * so a field added here must go into loadGame at the same position.
     */
    public static void saveGame(int slot) {
        byte[] data = null;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(levelId);
            out.writeInt(GameData.hp[0]);
            out.writeInt(GameData.mana[0]);
            out.writeInt(GameData.exp[0]);
            out.writeInt(GameData.level[0]);
            out.writeInt(GameData.stage);

            // The fixed part is 6 ints and 13 bytes, 37 bytes before the tables.
            for (int i = 0; i < flags.length; ++i) {
                out.writeByte(flags[i]);
            }

            for (int i = 0; i < GameData.bonuses.length; ++i) {
                // Row length comes from row 0, so every row is written at that length.
                for (int j = 0; j < GameData.bonuses[0].length; ++j) {
                    out.writeInt(GameData.bonuses[i][j]);
                }
            }

            for (int i = 0; i < GameData.slots.length; ++i) {
                for (int j = 0; j < GameData.slots[0].length; ++j) {
                    out.writeInt(GameData.slots[i][j]);
                }
            }

            data = buffer.toByteArray();
            buffer.close();
            out.close();
        } catch (Exception e) {
        }

        try {
            // The store is created on demand; its first record holds the save and is overwritten
            // by later saves.
            RecordStore store = RecordStore.openRecordStore(saveKeyPrefix + slot, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Opening with create set to true makes an empty store for a slot that never had one; that
     * slot still reports false.
     */
    private static boolean hasSave(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(saveKeyPrefix + slot, true);
            if (store.getNumRecords() > 0) {
                store.closeRecordStore();
                return true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Reads the record that saveGame wrote back into the same fields, in the same order. Returns
     * true only when a record existed and every read succeeded; fields read before a failure keep
     * their new values.
     */
    private static boolean loadGame(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(saveKeyPrefix + slot, true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream buffer = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(buffer);
                levelId = in.readInt();
                GameData.hp[0] = in.readInt();
                GameData.mana[0] = in.readInt();
                GameData.exp[0] = in.readInt();
                GameData.level[0] = in.readInt();
                GameData.stage = in.readInt();

                for (int i = 0; i < flags.length; ++i) {
                    flags[i] = in.readByte();
                }

                for (int i = 0; i < GameData.bonuses.length; ++i) {
                    for (int j = 0; j < GameData.bonuses[0].length; ++j) {
                        GameData.bonuses[i][j] = in.readInt();
                    }
                }

                for (int i = 0; i < GameData.slots.length; ++i) {
                    for (int j = 0; j < GameData.slots[0].length; ++j) {
                        GameData.slots[i][j] = in.readInt();
                    }
                }

                buffer.close();
                in.close();
                store.closeRecordStore();
                return true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Loads /anim/0.anim through /anim/63.anim, and levelImages gets the same 64 entries, so the
     * spawned kinds 46 and 63 have theirs. The first file that fails stops the loop.
     */
    private void loadAnimations() {
        try {
            animDefs = new Sprite[64];
            levelImages = new Image[64];

            for (int i = 0; i < 64; ++i) {
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/anim/" + i + ".anim"));
                Sprite sprite = new Sprite();
                animDefs[i] = sprite;
                sprite.load(stream, i);
                stream.close();
            }
        } catch (Exception e) {
            System.out.println("Anim_err");
        }

    }

    /**
     * Draws the options in a 160 by 110 box split evenly: three options give 36-pixel rows. Select
     * on the last option frees menu images, resets animations and resumes gameplay; any other
     * option sets menuIndex to subIndex + 1, opening that option's list.
     */
    private void drawOptionMenu(String[] options) {
        int width = 160;
        int height = 110;
        drawBox(125, width, height);
        int rowHeight = height / options.length;

        for (int i = 0; i < options.length; ++i) {
            if (subIndex == i) {
                TextLayout.drawText(screenGraphics, options[i], -1, 135 + i * rowHeight + (22 - lineHeight >> 1), 16711680, 5832748, 20);
            } else {
                TextLayout.drawText(screenGraphics, options[i], -1, 135 + i * rowHeight + (22 - lineHeight >> 1), 16777215, 5832748, 20);
            }
        }

        if (isKeyPressed(49184)) {
            if (subIndex == options.length - 1) {
                clearImageCache();

                for (int i = 0; i < animDefs.length; ++i) {
                    animDefs[i].reset();
                }

                state = 7;
            } else {
                menuIndex = subIndex + 1;
            }
        } else if (isKeyPressed(5140)) {
            --subIndex;
            if (subIndex < 0) {
                subIndex = options.length - 1;
            }
        } else if (isKeyPressed(10560)) {
            ++subIndex;
            if (subIndex >= options.length) {
                subIndex = 0;
            }
        }

    }

    /**
     * Buy list input. Back clears the list and returns to the option list. Select moves to the
     * quantity box by multiplying menuIndex by 10, even when the list is empty. Direction keys
     * move menuState's grid cursor and restart the info text.
     */
    private void handleShopList(int type) {
        this.drawShopList(type);
        if (isKeyPressed(65536)) {
            TextLayout.reset(false);
            menuState.reset();
            DataFile.mapReady = false;
            menuIndex = 0;
            if (menuConfirmed) {
                menuConfirmed = false;
            }

            shopList = null;
            return;
        }

        if (isKeyPressed(49184)) {
            TextLayout.reset(false);
            menuIndex *= 10;
            return;
        }

        if (isKeyPressed(1028)) {
            TextLayout.reset(false);
            menuState.moveUp();
            return;
        }

        if (isKeyPressed(2304)) {
            TextLayout.reset(false);
            menuState.moveDown();
            return;
        }

        if (isKeyPressed(4112)) {
            TextLayout.reset(false);
            menuState.moveLeft();
            return;
        }

        if (isKeyPressed(8256)) {
            TextLayout.reset(false);
            menuState.moveRight();
        }
    }

    private void drawShopList(int type) {
        // Type 0 reloads the buy table every frame and shows the selected item's description only
        // at the list step, where menuIndex is below 10.
        if (type == 0) {
            shopList = GameData.getItemTable();
            menuState.drawItemGrid(shopList, menuY, true);
            if (shopList.length > 0 && menuIndex < 10) {
                menuState.showInfo(GameData.describeItem(shopList[menuState.selected()][0], 0, 0), 170, 70, menuY + 140 + 15);
            }
        } else if (type == 1) {
            menuState.drawItemGrid(null, menuY, true);
            menuState.showInfo(GameData.describeItem(((int[]) null)[1], 1, 0), 170, 70, menuY + 140 + 15);
        }
    }

    /**
     * Like handleShopList, except that select needs a non-empty list and only one key is handled
     * per frame.
     */
    private void handleSellList(int type) {
        this.drawSellList(type);
        if (isKeyPressed(65536)) {
            TextLayout.reset(false);
            menuState.reset();
            DataFile.mapReady = false;
            menuIndex = 0;
            if (menuConfirmed) {
                menuConfirmed = false;
            }

            shopList = null;
            return;
        }

        if (isKeyPressed(49184)) {
            if (shopList.length > 0) {
                TextLayout.reset(false);
                menuIndex *= 10;
            }
        } else if (isKeyPressed(1028)) {
            TextLayout.reset(false);
            menuState.moveUp();
        } else if (isKeyPressed(2304)) {
            TextLayout.reset(false);
            menuState.moveDown();
        } else if (isKeyPressed(4112)) {
            TextLayout.reset(false);
            menuState.moveLeft();
        } else if (isKeyPressed(8256)) {
            TextLayout.reset(false);
            menuState.moveRight();
        }
    }

    private void drawSellList(int type) {
        // Rebuilds shopList every frame, copying columns 0 to 3 of rows 0 to count - 1 of
        // GameData.getSlots, where count is the number of type 0 plus type 1 slots.
        if (type == 0) {
            shopList = new int[GameData.countSlotsByType(0) + GameData.countSlotsByType(1)][4];
            for (int i = 0; i < shopList.length; ++i) {
                for (int j = 0; j < shopList[0].length; ++j) {
                    shopList[i][j] = GameData.getSlots()[i][j];
                }
            }

            menuState.drawItemGrid(shopList, menuY, false);
            if (shopList.length > 0 && menuIndex < 10) {
                menuState.showInfo(GameData.describeItem(shopList[menuState.selected()][1], 0, 1), 170, 70, menuY + 140 + 15);
            }
        }
    }

    /**
     * Quantity box between the list and the confirm prompt. Back returns to the list (menuIndex /
     * 10) and resets the amount; the rest is skipped for an empty list. The total is unit price
     * times tradeQuantity, so price 25 and amount 3 shows 75.
     */
    private void drawQuantity(int type) {
        if (isKeyPressed(65536)) {
            TextLayout.reset(false);
            tradeQuantity = 1;
            menuIndex /= 10;
        }

        if (shopList.length <= 0) {
            return;
        }

        Draw.drawGradientBox(screenGraphics, 32, 130, 176, 60, 6907220, 15580812);
        Draw.drawGradientBox(screenGraphics, 34, 132, 172, 56, 15580812, 16707534);
        screenGraphics.setColor(13549230);
        screenGraphics.fillRect(36, 138, 64, 20);
        screenGraphics.fillRect(101, 138, 101, 20);
        TextLayout.drawText(screenGraphics, "S\u1ed1 l\u01b0\u1ee3ng", 36 + (64 - font.stringWidth("S\u1ed1 l\u01b0\u1ee3ng") >> 1), 138 + (20 - lineHeight >> 1),
                15597476, 7366729, 20);
        TextLayout.drawText(screenGraphics, "< " + String.valueOf(tradeQuantity) + " >",
                101 + (101 - font.stringWidth("< " + String.valueOf(tradeQuantity) + " >") >> 1), 138 + (20 - lineHeight >> 1), 15597476, 6895186, 20);
        if (type == 0) {
            TextLayout.drawText(screenGraphics, "T\u1ed5ng s\u1ed1" + GameData.getItemBuyPrice(shopList[menuState.selected()][0]) * tradeQuantity + "V\u00e0ng", -1, 168,
                    15597476, 6895186, 20);
        } else if (type == 1) {
            TextLayout.drawText(screenGraphics, "T\u1ed5ng s\u1ed1" + GameData.getItemSellPrice(shopList[menuState.selected()][1]) * tradeQuantity + "V\u00e0ng", -1, 168,
                    15597476, 6895186, 20);
        }

        if (isKeyPressed(49184)) {
            TextLayout.reset(false);
            menuIndex *= 10;
            return;
        }

        // 6416 (left or down) lowers the amount but not below 1. 9284 (right or up) raises it,
        // without limit when buying and up to GameData.getSlotValue of the selected row when
        // selling.
        if (isKeyPressed(6416)) {
            if (tradeQuantity > 1) {
                --tradeQuantity;
            }
        } else if (isKeyPressed(9284)) {
            if (type == 0) {
                ++tradeQuantity;
            } else if (type == 1 && tradeQuantity < GameData.getSlotValue(menuState.selected())) {
                ++tradeQuantity;
            }
        }
    }

    private void drawTradeConfirm(int type) {
        // While eventActive is set, this only waits for PopupMenu.noticeClosed and then divides
        // menuIndex by 100 to return to the list. Otherwise askChoice gives 1 for yes, 2 for no
        // and anything else while undecided.
        if (eventActive) {
            if (PopupMenu.noticeClosed(240, 1)) {
                menuIndex /= 100;
            }

        } else {
            if (this.shopList.length <= 0) {
                return;
            }

            if (type == 0) {
                switch (menuState.askChoice("C\u00f3 mua?", "C\u00f3", "Kh\u00f4ng")) {
                case 1:
                    // Coins are checked before spending, and a failed check only shows a notice.
                    // Item ids below 6 go into slot type 0 and the rest into type 1: id 3 gives
                    // type 0, id 7 type 1.
                    int cost = GameData.getItemBuyPrice(this.shopList[menuState.selected()][0]) * this.tradeQuantity;
                    if (GameData.hasCoins(cost)) {
                        GameData.spendCoins(cost);
                        GameData.addSlotItem(this.shopList[menuState.selected()][0] < 6 ? 0 : 1, this.shopList[menuState.selected()][0], this.tradeQuantity);
                        PopupMenu.showNotice("Mua th\u00e0nh c\u00f4ng , nh\u1eadn" + GameData.getItemName(this.shopList[menuState.selected()][0]) + "-" + this.tradeQuantity);
                    } else {
                        PopupMenu.showNotice("Mua th\u1ea5t b\u1ea1i, thi\u1ebfu v\u00e0ng");
                    }

                    this.tradeQuantity = 1;
                    break;
                case 2:
                    this.menuIndex /= 100;
                    this.tradeQuantity = 1;
                    TextLayout.reset(false);
                    break;
                default:
                    break;
                }
            } else if (type == 1) {
                switch (menuState.askChoice("C\u00f3 b\u00e1n hem ?", "C\u00f3", "Kh\u00f4ng")) {
                case 1:
                    // A sell price of 0 or less, or column 3 equal to 2, blocks the sale with a
                    // notice; otherwise coins are added and the slot loses tradeQuantity items.
                    int price = GameData.getItemSellPrice(this.shopList[menuState.selected()][1]) * this.tradeQuantity;
                    if (price > 0) {
                        if (this.shopList[menuState.selected()][3] != 2) {
                            GameData.addCoins(price);
                            GameData.useSlotItem(menuState.selected(), this.tradeQuantity);
                            menuState.reset();
                            PopupMenu.showNotice("B\u00e1n th\u00e0nh c\u00f4ng , nh\u1eadn \u0111\u01b0\u1ee3c" + price + "Ti\u1ec1n xu v\u00e0ng.");
                        } else {
                            PopupMenu.showNotice("V\u1eadt ph\u1ea9m \u0111ang s\u1eed d\u1ee5ng , kh\u00f4ng th\u1ec3 b\u00e1n");
                        }
                    } else {
                        PopupMenu.showNotice("V\u1eadt ph\u1ea9m kh\u00f4ng th\u1ec3 b\u00e1n");
                    }

                    this.tradeQuantity = 1;
                    break;
                case 2:
                    this.menuIndex /= 100;
                    this.tradeQuantity = 1;
                    TextLayout.reset(false);
                    break;
                default:
                    break;
                }
            }

        }
    }

    /**
     * Frees all images and drops animation frames through unloadImages(false).
     */
    public final void releaseResources(int n) {
        this.unloadImages(false);
    }

    /**
     * Shows only the first waiting message each frame. Select pages forward, and on the last page,
     * once typing has finished, the message is cleared so the next one shows on the following
     * frame. With none left, dialogOpen is cleared.
     */
    private static void drawMessages() {
        for (int i = 0; i < messages.length; ++i) {
            if (messages[i] != null) {
                Draw.drawGradientBox(screenGraphics, 0, 145, 240, 30, 16756737, 16354824);
                Draw.drawGradientBox(screenGraphics, 3, 148, 234, 24, 16354824, 9324073);
                // The text x works out to (6 + charWidth) / 2, for example 9 for a 12-pixel
                // character; the height is the largest multiple of lineHeight that fits in 24.
                TextLayout.drawWrapped(screenGraphics, messages[i], 16777215, 240 - (238 - charWidth) + 4 >> 1, 150 + (20 - lineHeight >> 1), 240 - charWidth,
                        lineHeight * (24 / lineHeight));
                if (isKeyPressed(49184)) {
                    if (TextLayout.isLastPage()) {
                        if (!TextLayout.isPageTyping()) {
                            TextLayout.reset(false);
                            messages[i] = null;
                        }
                    } else {
                        TextLayout.nextPage();
                    }
                }

                return;
            }
        }

        dialogOpen = false;
    }

    /**
     * In-game menu (state 17): loads the header and page images on demand, runs the frame and page
     * keys, then draws the arrows and the page for menuType. On menuType 8000, back divides it by
     * 1000 to give 8; the other listed values draw nothing.
     */
    private void drawGameMenu() {
        if (menuHeaderImages == null) {
            menuHeaderImages = new Image[2];

            for (int i = 0; i < menuHeaderImages.length; ++i) {
                menuHeaderImages[i] = Images.loadImage("/menu/h" + i + ".png");
            }
        }

        if (menuImages == null) {
            menuImages = new Image[2];

            for (int i = 0; i < menuImages.length; ++i) {
                if (i == 1) {
                    menuImages[i] = Images.loadImage("/menu/menu1.png");
                } else {
                    menuImages[i] = Images.loadImage("/menu/t" + i + ".png");
                }
            }
        }

        this.handleMenuInput();
        if (menuHeaderImages != null && menuImages != null) {
            int arrowLeftX = 21;
            int arrowRightX = 209;
            Draw.drawRegion(screenGraphics, menuImages[1], arrowLeftX, 35, 0, 0, 12, 20, 36);
            Draw.drawRegion(screenGraphics, menuImages[1], arrowRightX, 35, 12, 0, 12, 20, 36);
            switch (menuType) {
            case 0:
                this.drawStatusPanel();
                break;
            case 1:
                this.drawItemList(1);
                break;
            case 2:
                this.drawPromotion();
                break;
            case 3:
                this.drawItemList(0);
                break;
            case 4:
                this.drawItemMenu(this.subMenuItems);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 40:
            case 70:
            case 71:
            case 80:
            case 81:
            case 400:
            case 700:
            case 800:
            case 7000:
            default:
                break;
            case 8000:
                if (isKeyPressed(65536)) {
                    menuType /= 1000;
                }
            }

        }
    }

    /**
     * Shop submenu page. At menuIndex 0 it lists the entries in a centred box, and select on
     * either of the first two opens list 1 or 2 and sets menuConfirmed so handleMenuInput stops
     * taking the keys. The other menuIndex values repeat the state 3 shop steps.
     */
    private void drawItemMenu(String[] options) {
        switch (menuIndex) {
        case 0:
            // Each row is lineHeight + 20 tall; with lineHeight 16 the two rows take 72 pixels and
            // top is (320 - 72) / 2 = 124.
            int listHeight = (lineHeight + 20) * this.subMenuItems.length;
            int top;
            drawBox((top = (320 - listHeight) / 2) - 10, 160, listHeight);
            int rowHeight = listHeight / options.length;
            int startY = top < 0 ? 320 - options.length * rowHeight >> 1 : top;

            for (int i = 0; i < options.length; ++i) {
                if (subIndex == i) {
                    TextLayout.drawText(screenGraphics, options[i], -1, startY + i * rowHeight + (22 - lineHeight >> 1), 16711680, 5832748, 20);
                } else if (i >= 2) {
                    TextLayout.drawText(screenGraphics, options[i], -1, startY + i * rowHeight + (22 - lineHeight >> 1), 65535, 5832748, 20);
                } else {
                    TextLayout.drawText(screenGraphics, options[i], -1, startY + i * rowHeight + (22 - lineHeight >> 1), 16777215, 5832748, 20);
                }
            }

            if (isKeyPressed(49184)) {
                if (subIndex <= 1) {
                    this.menuIndex = subIndex + 1;
                    if (!this.menuConfirmed) {
                        this.menuConfirmed = true;
                    }
                }
            } else if (isKeyPressed(1028)) {
                --subIndex;
                if (subIndex < 0) {
                    subIndex = options.length - 1;
                }
            } else if (isKeyPressed(2304)) {
                ++subIndex;
                if (subIndex >= options.length) {
                    subIndex = 0;
                }
            }
            break;
        case 1:
            this.drawMenuFrame(true);
            this.handleShopList(0);
            break;
        case 2:
            this.drawMenuFrame(true);
            this.handleSellList(0);
            break;
        case 10:
            this.drawMenuFrame(true);
            this.drawShopList(0);
            this.drawQuantity(0);
            break;
        case 20:
            this.drawMenuFrame(true);
            this.drawSellList(0);
            this.drawQuantity(1);
            break;
        case 100:
            this.drawMenuFrame(true);
            this.drawShopList(0);
            this.drawTradeConfirm(0);
            break;
        case 200:
            this.drawMenuFrame(true);
            this.drawSellList(0);
            this.drawTradeConfirm(1);
            break;
        default:
            break;
        }

    }

    /**
     * Item grid page: 4 columns of 45-pixel cells, 3 rows visible and itemScroll rows hidden
     * above. Type 0 also prints counts. The first select enters the grid, and tradeStep then moves
     * through the action choice and its confirmations.
     */
    private void drawItemList(int type) {
        Draw.drawBox(screenGraphics, 20, this.menuY, 185, 140, 5, 5, 14134103);

        for (int i = 0; i < 12; ++i) {
            Draw.drawFrameRect(screenGraphics, 25 + i % 4 * 45, this.menuY + 5 + i / 4 * 45, 40, 40, 0, 11489792);
        }

        int[] slots = GameData.findSlotsByType(type, GameData.countSlotsByType(type));

        for (int i = 0; i < slots.length; ++i) {
            int y;
            // Only rows scrolled into view are drawn: y from the first visible row down to the
            // third, 90 pixels lower.
            if ((y = this.menuY + 5 + 7 + i / 4 * 45 - this.itemScroll * 45) >= this.menuY + 5 + 7 && y <= this.menuY + 5 + 7 + 90) {
                Draw.drawClip(screenGraphics, menuImages[0], 32 + i % 4 * 45, y, 26, 26, GameData.getSlotItem(slots[i]) * 26, 0);
                if (type == 0) {
                    drawNumber(32 + i % 4 * 45 + 22, y + 21, GameData.getSlotCount(slots[i]), 2);
                }
            }
        }

        Draw.drawGradientBox(screenGraphics, 15, this.menuY + 140 + 5, 210, 92, 11489792, 14134103);
        if (isKeyPressed(49184) && !this.menuConfirmed && slots.length > 0) {
            this.menuConfirmed = true;
        } else if (this.menuConfirmed) {
            Draw.drawFrameRect(screenGraphics, 25 + this.itemCursor % 4 * 45, this.menuY + 5 + this.itemCursor / 4 * 45 - this.itemScroll * 45, 40, 40, 16711680,
                    16711680);
            int item = GameData.getSlotItem(slots[this.itemCursor]);
            if (this.tradeStep == 0) {
                PopupMenu.showTip(GameData.getItemName(item) + "," + GameData.getItemDescription(item) + ".", 170, 70, this.menuY + 140 + 5 + 5);
                // Moving left above the top visible row scrolls up one row; the cursor stops at 0.
                if (isKeyPressed(4112)) {
                    --this.itemCursor;
                    if (this.itemCursor / 4 - this.itemScroll < 0) {
                        --this.itemScroll;
                    }

                    if (this.itemCursor < 0) {
                        this.itemCursor = 0;
                    }

                    TextLayout.reset(false);
                } else if (isKeyPressed(8256)) {
                    // Example: at itemCursor 11 (row 2, no scroll), right gives 12, which is row 3
                    // with 12 % 4 == 0 and 3 - 0 > 2, so itemScroll becomes 1.
                    ++this.itemCursor;
                    if (this.itemCursor > slots.length - 1) {
                        this.itemCursor = slots.length - 1;
                    } else if (this.itemCursor / 4 > 2 && this.itemCursor % 4 == 0 && this.itemCursor / 4 - this.itemScroll > 2) {
                        ++this.itemScroll;
                    }

                    TextLayout.reset(false);
                } else if (isKeyPressed(1028)) {
                    // Up and down move by a whole row of 4, and only when the target index exists.
                    if (this.itemCursor - 4 >= 0) {
                        this.itemCursor -= 4;
                        if (this.itemCursor / 4 - this.itemScroll < 0) {
                            --this.itemScroll;
                        }
                    }

                    TextLayout.reset(false);
                } else if (isKeyPressed(2304)) {
                    if (this.itemCursor + 4 <= slots.length - 1) {
                        this.itemCursor += 4;
                        if (this.itemCursor / 4 > 2 && this.itemCursor / 4 - this.itemScroll > 2) {
                            ++this.itemScroll;
                        }
                    }

                    TextLayout.reset(false);
                } else if (isKeyPressed(49184)) {
                    // Returning at once means the action prompt first draws on the next frame.
                    if (this.tradeStep == 0) {
                        ++this.tradeStep;
                        return;
                    }
                } else if (isKeyPressed(65536) && (this.tradeStep == 0 || this.tradeStep == 1)) {
                    this.menuConfirmed = false;
                    this.itemCursor = 0;
                    this.itemScroll = 0;
                    TextLayout.reset(false);
                    return;
                }
            }

            if (this.tradeStep == 1) {
                // Choice 1 leads to the use confirmation, 2 to the discard confirmation, and 3
                // back to browsing.
                switch (menuState.askThree("S\u1eed d\u1ee5ng", "H\u1ee7y", "Hu\u1ef7")) {
                case 1:
                    this.tradeStep = 3;
                    TextLayout.reset(false);
                    break;
                case 2:
                    this.tradeStep = 4;
                    TextLayout.reset(false);
                    break;
                case 3:
                    this.tradeStep = 0;
                    TextLayout.reset(false);
                    break;
                default:
                    break;
                }
            } else if (this.tradeStep == 3) {
                switch (menuState.askChoice("C\u00f3 s\u1eed d\u1ee5ng" + GameData.getItemName(item) + "? ", "C\u00f3", "Kh\u00f4ng")) {
                case 1:
                    if (type == 0) {
                        // After a type 0 item is used the cursor steps back one; at index 0 the
                        // grid is left once no slots of this type remain.
                        if (GameData.applySlotItem(slots[this.itemCursor], 1)) {
                            if (this.itemCursor > 0) {
                                --this.itemCursor;
                            } else {
                                this.itemCursor = 0;
                                if (GameData.findSlotsByType(type, GameData.countSlotsByType(type)).length == 0) {
                                    this.menuConfirmed = false;
                                }
                            }
                        }
                    } else if (type == 1) {
                        GameData.applySlotItem(slots[this.itemCursor], 1);
                    }

                    menuState.reset();
                    this.tradeStep = 0;
                    TextLayout.reset(false);
                    break;
                case 2:
                    this.tradeStep = 0;
                    TextLayout.reset(false);
                    break;
                default:
                    break;
                }
            } else if (this.tradeStep == 4) {
                switch (menuState.askChoice("C\u00f3 lo\u1ea1i b\u1ecf" + GameData.getItemName(item) + "? ", "C\u00f3", "Kh\u00f4ng")) {
                case 1:
                    // Discarding clears the slot and moves the cursor the same way as using an
                    // item.
                    GameData.clearSlot(slots[this.itemCursor]);
                    if (this.itemCursor > 0) {
                        --this.itemCursor;
                    } else {
                        this.itemCursor = 0;
                        if (GameData.findSlotsByType(type, GameData.countSlotsByType(type)).length == 0) {
                            this.menuConfirmed = false;
                        }
                    }

                    this.tradeStep = 0;
                    menuState.reset();
                    TextLayout.reset(false);
                    break;
                case 2:
                    this.tradeStep = 0;
                    TextLayout.reset(false);
                    break;
                default:
                    break;
                }
            }
        } else {
            TextLayout.drawText(screenGraphics, "/5 \u0111\u1ec3 ch\u1ecdn \u0111\u1ea1o c\u1ee5", -1, this.menuY + 140 + 5 + 15, 16711680, 0, 0);
        }

    }

    /**
     * Upgrade page: shows stage and GameData.computeCompoundValue(100, stage) now and after one
     * more stage. The first select sets menuConfirmed and, reading the same press, moves tradeStep
     * to 1, so the prompt opens at once. Yes spends GameData.getStageGoal(stage) coins when there
     * are enough and calls GameData.nextStage.
     */
    private void drawPromotion() {
        Draw.drawGradientBox(screenGraphics, 70, this.menuY + 5, 100, 36, 0, 14134103);
        TextLayout.drawText(screenGraphics, "Phong ma nh\u1eadn", -1, this.menuY + 10, 16777215, 0, 0);
        int top;
        int infoTop = (top = this.menuY + 47 + 10) + 81;
        Draw.drawBox(screenGraphics, 20, top, 200, 81, 5, 5, 14134103);

        for (int i = 0; i < 2; ++i) {
            Draw.drawFrameRect(screenGraphics, 25, top + 5 + i * 39, 82, 34, 0, 11489792);
        }

        TextLayout.drawText(screenGraphics, "C\u1ea5p", 42, top + 5 + 8, 16777215, 0, 0);
        TextLayout.drawText(screenGraphics, "T\u1ea5n c\u00f4ng", 42, top + 5 + 39 + 8, 16777215, 0, 0);

        for (int i = 0; i < 2; ++i) {
            TextLayout.drawText(screenGraphics, ">", 149, top + 12 + i * 41, 16777215, 0, 0);
        }

        drawNumber(129, top + 18, GameData.getStage(), 2);
        drawNumber(195, top + 18, GameData.getStage() + 1, 2);
        drawNumber(129, top + 18 + 41, GameData.computeCompoundValue(100, GameData.getStage()), 2);
        drawNumber(195, top + 18 + 41, GameData.computeCompoundValue(100, GameData.getStage() + 1), 2);
        Draw.drawGradientBox(screenGraphics, 15, infoTop + 5, 210, 92, 11489792, 14134103);
        if (!this.menuConfirmed) {
            PopupMenu.showTip("C\u1ea7n t\u0103ng l\u00ean c\u1ea5p \u0111\u1ed9 ti\u1ebfp theo" + GameData.getStageGoal(GameData.getStage()) + "Ti\u1ec1n xu v\u00e0ng.", 170, 70,
                    infoTop + 5 + 5);
        }

        if (isKeyPressed(49184) && !this.menuConfirmed) {
            this.menuConfirmed = true;
        }

        // While eventActive, the page waits for the notice to close and then clears menuConfirmed.
        if (eventActive) {
            if (PopupMenu.noticeClosed(240, 1)) {
                this.menuConfirmed = false;
            }

        } else {
            switch (this.tradeStep) {
            case 0:
                if (isKeyPressed(49184)) {
                    this.tradeStep = 1;
                }
                break;
            case 1:
                int choice;
                if ((choice = menuState.askChoice("C\u1ea7n v\u00e0ng \u0111\u1ec3 n\u00e2ng c\u1ea5p" + GameData.getStageGoal(GameData.getStage()) + ".", "C\u00f3",
                        "Kh\u00f4ng")) == 1) {
                    menuState.reset();
                    TextLayout.reset(false);
                    int cost;
                    if (GameData.hasCoins(cost = GameData.getStageGoal(GameData.getStage()))) {
                        GameData.spendCoins(cost);
                        GameData.nextStage();
                        PopupMenu.showNotice("N\u00e2ng c\u1ea5p th\u00e0nh c\u00f4ng.");
                        this.tradeStep = 0;
                    } else {
                        PopupMenu.showNotice("Th\u0103ng c\u1ea5p th\u1ea5t b\u1ea1i, v\u00e0ng kh\u00f4ng \u0111\u1ee7.");
                        this.tradeStep = 0;
                    }
                } else if (choice == 2) {
                    this.tradeStep = 0;
                    this.menuConfirmed = false;
                    TextLayout.reset(false);
                }
                break;
            default:
                break;
            }

        }
    }

    /**
     * Counts the decimal digits of n for laying out value/max numbers: 345 gives 3. Zero and
     * negatives give 1, and anything from 1,000,000 up gives 7.
     */
    private static int digitCount(int n) {
        int hasTens = n / 10 > 0 ? 1 : 0;
        int hasHundreds = n / 100 > 0 ? 1 : 0;
        int hasThousands = n / 1000 > 0 ? 1 : 0;
        int hasTenThousands = n / 10000 > 0 ? 1 : 0;
        int hasHundredThousands = n / 100000 > 0 ? 1 : 0;
        int hasMillions = n / 1000000 > 0 ? 1 : 0;
        if (hasMillions > 0) {
            return 7;
        } else if (hasHundredThousands > 0) {
            return 6;
        } else if (hasTenThousands > 0) {
            return 5;
        } else if (hasThousands > 0) {
            return 4;
        } else if (hasHundreds > 0) {
            return 3;
        } else {
            return hasTens > 0 ? 2 : 1;
        }
    }

    /**
     * Status page: header image and level, then hp and exp each drawn as value, separator and
     * maximum over a bar, then attack, defense and critical below. Row 1 of the upper block is
     * left empty.
     */
    private void drawStatusPanel() {
        Draw.drawImage(screenGraphics, menuHeaderImages[0], 14, menuY);
        drawNumber(65, menuY + 102, GameData.getLevel(0), 2);
        Draw.drawBox(screenGraphics, 129, menuY, 95, 115, 5, 5, 14134103);

        String[] info = new String[] { "Sinh m\u1ec7nh", "", "Kinh nghi\u1ec7m" };

        for (int i = 0; i < 3; ++i) {
            if (i != 1) {
                Draw.drawImage(screenGraphics, menuHeaderImages[1], 136, menuY + 23 + i * 38);
                TextLayout.drawText(screenGraphics, info[i], 136, menuY + 1 + i * 38, 16777215, -1, 0);
            }

            int numDigits;
            switch (i) {
            case 0:
                // numDigits places the separator glyph, the 6-pixel cell at x 60 of the digit
                // strip, right after the value, with the maximum one cell later. hp 120 gives 3
                // digits, the separator at 193 and the maximum at 199. The strip was loaded by the
                // drawNumber call above.
                numDigits = digitCount(GameData.getHp(0));
                drawNumber(175, menuY + 11, GameData.getHp(0), 0);
                Draw.drawClip(screenGraphics, numberImages[1], 175 + numDigits * 6, menuY + 11, 6, 8, 60, 0);
                drawNumber(175 + (numDigits + 1) * 6, menuY + 11, GameData.getMaxHp(0), 0);
                // Bar width scales to 69 pixels: hp 50 of 100 gives 34.
                Draw.drawGradientBox(screenGraphics, 142, menuY + 23 + 3, GameData.getHp(0) * 69 / GameData.getMaxHp(0), 4, 14493009, 14493009);
                Draw.drawGradientBox(screenGraphics, 143, menuY + 23 + 4, GameData.getHp(0) * 68 / GameData.getMaxHp(0), 3, 11537935, 11537935);
                break;
            case 1:
                break;
            default:
                numDigits = digitCount(GameData.getExp(0));
                drawNumber(175, menuY + 11 + 76, GameData.getExp(0), 0);
                Draw.drawClip(screenGraphics, numberImages[1], 175 + numDigits * 6, menuY + 11 + 76, 6, 8, 60, 0);
                drawNumber(175 + (numDigits + 1) * 6, menuY + 11 + 76, GameData.getExpToNextLevel(0), 0);
                Draw.drawGradientBox(screenGraphics, 142, menuY + 23 + 76 + 3, GameData.getExp(0) * 69 / GameData.getExpToNextLevel(0), 4, 7593253, 7593253);
                Draw.drawGradientBox(screenGraphics, 143, menuY + 23 + 76 + 4, GameData.getExp(0) * 68 / GameData.getExpToNextLevel(0), 3, 2994190, 2994190);
            }
        }

        int y = menuY + 115 + 10;
        Draw.drawBox(screenGraphics, 14, y, 212, 92, 5, 5, 14134103);

        for (int i = 0; i < 3; ++i) {
            Draw.drawGradientBox(screenGraphics, 23 + i * 72, y + 10, 51, 52, 15522430, 8470278);
            switch (i) {
            case 0:
                TextLayout.drawText(screenGraphics, "T\u1ea5n c\u00f4ng", 42, y + 20, 2320789, 7662075, 0);
                drawNumber(49, y + 5 + 43, GameData.getAttack(0), 2);
                break;
            case 1:
                TextLayout.drawText(screenGraphics, "Ph\u00f2ng ch\u1ed1ng", 114, y + 20, 2320789, 7662075, 0);
                drawNumber(121, y + 5 + 43, GameData.getDefense(0), 2);
                break;
            default:
                TextLayout.drawText(screenGraphics, "B\u00e3o t\u1ed1", 186, y + 20, 2320789, 7662075, 0);
                drawNumber(193, y + 5 + 43, GameData.getCritical(0), 2);
            }
        }

    }

    /**
     * Save slot screen (state 18): three boxes 54 pixels apart, with the selected one highlighted.
     * menuCursor steps from picking a slot to the action choice to the delete confirmation.
     */
    private void drawSaveSlots() {
        Draw.clearScreen(screenGraphics, 0);
        this.drawMenuFrame(false);

        for (int i = 0; i < 3; ++i) {
            Draw.drawGradientBox(screenGraphics, -1, 97 + i * 54, 162, 52, 16777215, 6505252);
            if (selectedSlot == i) {
                Draw.drawGradientBox(screenGraphics, -1, 100 + i * 54, 156, 46, 3217276, 12681269);
                if (this.saveSlotUsed[i]) {
                    TextLayout.drawText(screenGraphics, "L\u01b0u Tr\u1eef H\u1ed3 S\u01a1" + (i + 1), -1, 83 + (76 - lineHeight >> 1) + i * 54, 15597476, 7553536, 20);
                } else {
                    TextLayout.drawText(screenGraphics, "Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef h\u1ed3 s\u01a1", -1, 83 + (76 - lineHeight >> 1) + i * 54, 15597476, 7553536,
                            20);
                }
            } else {
                Draw.drawGradientBox(screenGraphics, -1, 99 + i * 54, 158, 48, 14593146, 13549230);
                if (this.saveSlotUsed[i]) {
                    TextLayout.drawText(screenGraphics, "L\u01b0u Tr\u1eef H\u1ed3 S\u01a1" + (i + 1), -1, 83 + (76 - lineHeight >> 1) + i * 54, 16776960, 6362880, 20);
                } else {
                    TextLayout.drawText(screenGraphics, "Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef h\u1ed3 s\u01a1", -1, 83 + (76 - lineHeight >> 1) + i * 54, 16776960, 6362880,
                            20);
                }
            }
        }

        switch (menuCursor) {
        case 0:
            // An empty slot starts a new game straight away; a used slot opens the load, save or
            // delete choice.
            if (isKeyPressed(49184)) {
                if (this.saveSlotUsed[selectedSlot]) {
                    TextLayout.reset(false);
                    menuCursor = 1;
                } else {
                    this.resetGameState();
                    TextLayout.reset(false);
                    state = 2;
                }
            } else if (isKeyPressed(65536)) {
                // From state 18, back returns to the title menu; elsewhere it sets menuType to 0.
                if (state == 18) {
                    state = 5;
                } else {
                    menuType = 0;
                }
            }

            if (isKeyPressed(5140)) {
                if (--selectedSlot < 0) {
                    selectedSlot = 2;
                    return;
                }
                break;
            }

            if (isKeyPressed(10560) && ++selectedSlot > 2) {
                selectedSlot = 0;
                return;
            }
            break;
        case 1:
            int action;
            // Loading resets game state before reading, so fields not in the record start fresh;
            // saving writes current data; deleting asks for confirmation first.
            if ((action = menuState.askThree("\u0110\u1ecdc", "L\u01b0u tr\u1eef", "X\u00f3a")) == 1) {
                this.resetGameState();
                loadGame(selectedSlot);
                TextLayout.reset(false);
                state = 2;
            } else if (action == 2) {
                TextLayout.reset(false);
                saveGame(selectedSlot);
                menuCursor = 0;
            } else if (action == 3) {
                TextLayout.reset(false);
                menuCursor = 2;
            }

            if (isKeyPressed(65536)) {
                menuCursor = 0;
                return;
            }
            break;
        case 2:
            int choice;
            if ((choice = menuState.askChoice("C\u00f3 x\u00f3a c\u00e1c l\u01b0u tr\u1eef" + (selectedSlot + 1) + "D\u1eef li\u1ec7u?", "OK", "Quay l\u1ea1i")) == 1) {
                try {
                    // Deleting the whole store empties the slot; if deletion fails, the exception
                    // is ignored and the slot is still shown as empty.
                    RecordStore.deleteRecordStore(saveKeyPrefix + selectedSlot);
                } catch (RecordStoreException e) {
                }

                this.saveSlotUsed[selectedSlot] = false;
                TextLayout.reset(false);
                menuCursor = 0;
            } else if (choice == 2) {
                menuCursor = 0;
                TextLayout.reset(false);
            }

            if (isKeyPressed(65536)) {
                menuCursor = 0;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Until the intro ends, asks whether to play music: 32768 turns music on and 65536 leaves it
     * off, and both go to the state 6 loader. Step 0 only moves to step 1, so the prompt first
     * draws a frame later.
     */
    private void drawTitle() {
        if (titleImages == null) {
            titleImages = new Image[2];

            for (int i = 0; i < titleImages.length; ++i) {
                titleImages[i] = Images.loadImage("/menu/menu" + i + ".png");
            }
        }

        if (!TitleScreen.introEnded) {
            switch (this.soundStep) {
            case 0:
                this.soundStep = 1;
                return;
            case 1:
                Draw.clearScreen(screenGraphics, 0);
                screenGraphics.drawImage(titleImages[0], 0, 0, 20);
                TextLayout.drawText(screenGraphics, "T\u1eaft nh\u1ea1c \u0111\u1ec3 ch\u01a1i m\u01b0\u1ee3t h\u01a1n", -1, 320 - lineHeight - 60, 16770143, 0, 20);
                TextLayout.drawText(screenGraphics, "M\u1edf nh\u1ea1c ch\u1ee9?", -1, 267 + (26 - lineHeight >> 1), 16770143, 0, 20);
                TextLayout.drawOptions(screenGraphics, "C\u00f3", "Kh\u00f4ng");
                if ((keysPressed & 32768) != 0) {
                    state = 6;
                    this.musicPlayer.show("gate", false, 1);
                    musicEnabled = true;
                    this.soundStep = 2;
                    return;
                }

                if ((keysPressed & 65536) == 0) {
                    return;
                }

                state = 6;
                musicEnabled = false;
                this.soundStep = 0;
                return;
            case 2:
                Draw.clearScreen(screenGraphics, 0);
                screenGraphics.drawImage(titleImages[0], 0, 0, 20);
                return;
            default:
                return;
            }
        } else {
            titleScreen.draw();
        }
    }

    /**
     * HUD for state 7, drawn only while DataFile.mapReady is false: floating texts, soft-key
     * labels, level gauge, hp and exp bars, and the menu and pause keys. Events and level 100 stop
     * after the floating texts; pause, a hidden HUD or any other state stops after the labels.
     */
    private void drawHud() {
        if (!DataFile.mapReady) {
            for (int i = 0; i < floatTexts.length; ++i) {
                if (floatTexts[i][0] == 1) {
                    screenGraphics.setClip(0, 0, 240, 60);
                    screenGraphics.setColor(16777215);
                    screenGraphics.setFont(font);
                    screenGraphics.drawString(floatMessages[i], 240 - font.stringWidth(floatMessages[i]), floatTexts[i][1], 20);
                    floatTexts[i][1] -= 2;
                    if (floatTexts[i][1] < -20) {
                        floatTexts[i][0] = 0;
                    }
                }
            }

            if (eventActive || levelId == 100) {
                return;
            }

            TextLayout.drawOptions(screenGraphics, "Menu", "gamehub.example");
            if (paused || hideHud || state != 7) {
                return;
            }

            if (bloodImages == null) {
                bloodImages = new Image[1];
                bloodImages[0] = Images.loadImage("/menu/blood0.png");
            }

            // Blood bar
            Draw.fillRect(screenGraphics, 0, 6, 7, 9, 22);
            Draw.fillRect(screenGraphics, 65280, 6, 29 - 22 * GameData.getLevel(0) / 200, 9, 22 * GameData.getLevel(0) / 200);
            Draw.drawImage(screenGraphics, bloodImages[0], 0, 0);
            drawNumber(10, 36, GameData.getLevel(0), 2);
            // HP bar
            Draw.fillRect(screenGraphics, 16711680, 61, 8, 113 * GameData.getHp(0) / GameData.getMaxHp(0), 4);
            // EXP bar
            Draw.fillRect(screenGraphics, 16776960, 61, 15, 113 * GameData.getExp(0) / GameData.getExpToNextLevel(0), 4);

            // Back opens the in-game menu, state 17.
            if (isKeyPressed(65536)) {
                TextLayout.reset(false);
                state = 17;
                return;
            }

            // 32768 opens the pause menu. Its option codes come from pauseOptionCodes; only indexes 1 to
            // length - 3 can be chosen, and entries with bit 131072 are skipped. With the built-in
            // values, all four entries 1 to 4 can be chosen.
            if (isKeyPressed(32768)) {
                state = 9;
                selIndex = 1;
                pauseOptions = pauseOptionCodes;
                selectableOptions = 0;

                for (int i = 1; i <= pauseOptions.length - 3; ++i) {
                    if ((pauseOptions[i] & 131072) == 0) {
                        ++selectableOptions;
                    }
                }

                // Skip options that are flagged as hidden
                if (selectableOptions > 0) {
                    // The selectableOptions guard keeps this loop from spinning when every entry is
                    // flagged.
                    while ((pauseOptions[selIndex] & 131072) != 0) {
                        if (++selIndex > pauseOptions.length - 3) {
                            selIndex = 1;
                        }
                    }
                }

                optionTimer = 0;
                chosenOption = -1;
                stateTick = 0;
                this.musicPlayer.reset();
            }

        }
    }

    // Splits a value into its four decimal digits; a negative value hides them
    public static void showKeyHints(int value, int actor) {
        // A negative value is stored in all four entries, which drawKeyHints skips, and hints are
        // turned off.
        if (value < 0) {
            digits[0] = value;
            digits[1] = value;
            digits[2] = value;
            digits[3] = value;
            keyHintsShown = false;
            return;
        } else {
            keyHintActor = 0;
            // digits[0] is the ones place, so 1234 gives 4, 3, 2, 1. The thousands place is not
            // reduced mod 10, so 12345 puts 12 there. keyHintActor returns to 0, so the hints are
            // placed around actors[0].
            digits[0] = value % 10;
            digits[1] = value / 10 % 10;
            digits[2] = value / 100 % 10;
            digits[3] = value / 1000;
            keyHintsShown = true;
        }
    }

    // Blinking key hints drawn around the actor
    private void drawKeyHints() {
        // Draws one blinking 18-pixel hint per positive digit around the actor. Positions are
        // fixed point with 8 fractional bits, so posX >> 8 gives pixels. For actor 0, digit 1 sits
        // above, 2 to the left, 4 to the right, and other digits at the hitbox offset. Level 610
        // shows none.
        if (keyHintsShown && state == 7 && levelId != 610) {
            int baseX = (actors[keyHintActor].posX >> 8) - camX - 9;
            int baseY = (actors[keyHintActor].posY >> 8) - camY - 18;

            for (int i = 0; i < digits.length; ++i) {
                if (digits[i] > 0) {
                    int x;
                    int y;
                    if (keyHintActor == 0) {
                        switch (digits[i]) {
                        case 1:
                            x = baseX;
                            y = baseY - 18 + actors[0].hitBox[1];
                            break;
                        case 2:
                            x = baseX - 18;
                            y = baseY - 14;
                            break;
                        case 4:
                            x = baseX + 18;
                            y = baseY - 14;
                            break;
                        default:
                            x = baseX;
                            y = baseY + actors[0].hitBox[1];
                            break;
                        }
                    } else {
                        x = baseX;
                        y = baseY + actors[keyHintActor].hitBox[1];
                    }

                    screenGraphics.setClip(x, y, 18, 18);

                    // blinkTick % 6 < 3 switches between two looks every 3 frames: the frame drawn
                    // from x or from 18 pixels further left, and the icon taken from row y or 12
                    // pixels higher.
                    if (blinkTick % 6 < 3) {
                        screenGraphics.drawImage(keyHelpImage, x, y - 24, 20);
                        // The icon for digit d is the (d - 1)th 12-pixel cell, shifted left so it
                        // lands in the 12 by 12 clip; digit 4 shifts 36 pixels.
                        int frame = digits[i] - 1;
                        int iconY = y + 3;
                        int iconX = x + 3;
                        screenGraphics.setClip(iconX, iconY, 12, 12);
                        screenGraphics.drawImage(keyHelpImage, iconX - frame * 12, iconY, 20);
                    } else {
                        screenGraphics.drawImage(keyHelpImage, x - 18, y - 24, 20);
                        int frame = digits[i] - 1;
                        int iconY = y + 3;
                        int iconX = x + 3;
                        screenGraphics.setClip(iconX, iconY, 12, 12);
                        screenGraphics.drawImage(keyHelpImage, iconX - frame * 12, iconY - 12, 20);
                    }
                }
            }

            ++blinkTick;
        }
    }

    /**
     * Centres the items vertically in a 140-pixel block: the four pause items get 35-pixel rows
     * starting at (320 - 140) >> 1 = 90. The selected row is drawn in a different colour.
     */
    private void drawMenuItems(String[] items, int selected, boolean highlight, boolean wrap, int color, int height) {
        int rowHeight = 140 / items.length;
        int startY = 320 - items.length * rowHeight >> 1;

        for (int i = 0; i < items.length; ++i) {
            if (selected == i) {
                TextLayout.drawText(screenGraphics, items[i], -1, startY + i * rowHeight + (22 - lineHeight >> 1), 16711680, 5832748, 20);
            } else {
                TextLayout.drawText(screenGraphics, items[i], -1, startY + i * rowHeight + (22 - lineHeight >> 1), 16777215, 5832748, 20);
            }
        }

    }

    private void drawGameOver(Graphics graphics) {
        // The overlay text is drawn once TextLayout.drawGameOverOverlay reports it is ready.
        if (TextLayout.drawGameOverOverlay(graphics)) {
            TextLayout.drawText(graphics, "Tr\u00f2 ch\u01a1i th\u1ea5t b\u1ea1i", -1, 160, 6362880, 15597476, 0);
            TextLayout.drawText(graphics, "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", 0, 320, 6362880, 15597476, 36);
            TextLayout.drawText(graphics, "R\u1eddi kh\u1ecfi tr\u00f2 ch\u01a1i", 240, 320, 6362880, 15597476, 40);
        }

        // 32768 continues: from the selected slot if it holds a save, otherwise as a fresh start.
        // 65536 quits to the title menu. Both clear playerDown, which leaves the game-over branch.
        if (TextLayout.isOverlayDark()) {
            if (isKeyPressed(32768)) {
                for (int i = 0; i < this.saveSlotUsed.length; ++i) {
                    this.saveSlotUsed[i] = hasSave(i);
                }

                if (this.saveSlotUsed[selectedSlot]) {
                    this.resetGameState();
                    if (loadGame(selectedSlot)) {
                        loadGame(selectedSlot);
                        TextLayout.reset(false);
                        TextLayout.clearAll();
                        TextLayout.clearPages();
                        GameData.clearSlots();
                        state = 2;
                        playerDown = false;
                    }
                } else {
                    this.resetGameState();
                    GameData.clearSlots();
                    TextLayout.reset(false);
                    state = 2;
                    playerDown = false;
                    titleImages = null;
                    TextLayout.clearAll();
                    TextLayout.clearPages();
                }
            } else if (isKeyPressed(65536)) {
                this.resetGameState();
                this.startNewGame();
                TextLayout.reset(false);
                state = 5;
                playerDown = false;
                titleImages = null;
                TextLayout.clearAll();
                TextLayout.clearPages();
            }

        }
    }

    /**
     * Returns to the title menu: frees images, resets the menu selection and pause choice, clears
     * inGame so help goes back to the title, and sets the loader back to phase 0.
     */
    private void startNewGame() {
        this.unloadImages(true);
        stateTick = 0;
        selIndex = 1;
        inGame = false;
        chosenOption = -1;
        this.phase = 0;
        state = 5;
    }

    /**
     * Sets up a new game at level 101 and stage 1, with no script running, no coins and every flag
     * at -1. It leaves state and images unchanged.
     */
    private void resetGameState() {
        levelId = 101;
        aiEnabled = true;
        confirmExit = false;
        leaveFlag = false;
        eventActive = false;
        winFlag = 0;
        this.phase = 0;
        dialogOpen = false;
        keyHintsShown = false;
        scriptRunning = false;
        this.blinkTick = 0;
        GameData.resetState();
        GameData.clearSlots();
        GameData.stage = 1;
        GameData.coins = 0;

        for (int i = 0; i < flags.length; ++i) {
            flags[i] = -1;
        }

        GameData.coins = 0;
    }

    /**
     * Acts on a pause code while in state 9. Masking with 0xffff drops the hidden flag 131072,
     * which lies above the low 16 bits. Codes 1 and 36 resume, with images reloaded, animations
     * reset and music restarted or stopped. 2 opens the exit confirmation, 3 opens help, which
     * returns to pause because inGame is set, and 4 goes to state 0.
     */
    private void applyPauseOption(int option) {
        switch (state) {
        case 9:
            switch (option & 0xffff) {
            case 1:
            case 36:
                state = 7;
                stateTick = 0;
                this.unloadImages(false);
                loadLevelImages(levelId);

                for (int i = 0; i < animDefs.length; ++i) {
                    animDefs[i].reset();
                }

                if (musicEnabled) {
                    if (levelId == 101) {
                        this.musicPlayer.show("gate", true, 1);
                        return;
                    } else {
                        this.musicPlayer.show("gate", true, 1);
                        return;
                    }
                } else {
                    this.musicPlayer.reset();
                    return;
                }
            case 2:
                this.exitPrompt = true;
                return;
            case 3:
                state = 11;
                subScreen = 2;
                return;
            case 4:
                state = 0;
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * With more than one option that can be chosen, movement wraps over 1 to length - 3 and skips
     * flagged entries; the do-while ends because at least two entries are unflagged. A choice sets
     * optionTimer to 3 so state 9 acts on it. With one or no such option the last entry is taken
     * directly, and with none it is acted on at once.
     */
    private void handlePauseInput() {
        if (selectableOptions > 1) {
            if ((keysPressed & 5140) != 0) {
                do {
                    if (--selIndex <= 0) {
                        selIndex = pauseOptions.length - 3;
                    }
                } while ((pauseOptions[selIndex] & 131072) != 0);

                stateTick = 0;
            } else if ((keysPressed & 10560) != 0) {
                do {
                    if (++selIndex > pauseOptions.length - 3) {
                        selIndex = 1;
                    }
                } while ((pauseOptions[selIndex] & 131072) != 0);

                stateTick = 0;
            }

            if (((keysPressed & 16416) != 0 || (keysPressed & 32768) != 0) && selectableOptions > 1) {
                chosenOption = pauseOptions[selIndex];
                optionTimer = 3;
            }
        } else {
            chosenOption = pauseOptions[pauseOptions.length - 1];
            optionTimer = 3;
            if (selectableOptions == 0) {
                this.applyPauseOption(chosenOption);
            }
        }
    }

    /**
     * Starts an event unless one is running or the same kind and id is already current. Ones digit
     * 0 takes its lines from GameText.dialogues by kind and 3 from GameText.getHintGroup; render
     * shows the lines and carries out the follow-up.
     */
    public static void startEvent(int kind, int id) {

        if (kind == eventKind && eventId == id) {
            return;
        }

        if (!eventActive) {
            eventId = id;
            eventStep = 0;
            eventKind = kind;
            eventActive = true;
            TextLayout.reset(false);
            switch (eventId % 10) {
            case 0:
                eventLines = GameText.dialogues[eventKind];
                break;
            case 3:
                eventLines = GameText.getHintGroup(eventKind);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Starts each level's one-time event on first entry during gameplay and marks its flag. Level
     * 407's event needs flags[11] at 0, which level 401's event sets, so it can only follow 401.
     * Level 201 has no event here.
     */
    public static void checkTutorial() {
        if (state != 7) {
            return;
        }

        switch (levelId) {
        case 201:
            return;
        case 301:
            if (flags[1] == -1) {
                startEvent(6, 0);
                flags[1] = 0;
            }
            break;
        case 401:
            if (flags[11] == -1) {
                startEvent(17, 0);
                flags[11] = 0;
            }
            break;
        case 407:
            if (flags[11] == 0) {
                startEvent(18, 0);
                flags[11] = 1;
            }
            break;
        case 501:
            if (flags[10] == -1) {
                startEvent(19, 0);
                flags[10] = 0;
            }
            break;
        case 901:
            if (flags[3] == -1) {
                startEvent(8, 0);
                flags[3] = 0;
            }
            break;
        default:
            break;
        }

    }

    final void startFlash() {
        this.flashFrames = 8;
    }
}
