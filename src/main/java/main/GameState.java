package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and game-loop thread that GameScreen extends, and the state that the screens, the
 * actors and the scripts share through static fields.
 */
public abstract class GameState extends Canvas implements Runnable {
    /** True once the game loop runs; a second startApp then only calls showNotify. */
    static boolean running = false;

    /** Screen state: 1 splash, 2 loading, 5 title menu, 7 play, 16 dialogue, 20 suspended. */
    public static int state = 1;
    static int lastState;
    static int nextScreen;
    static int stateTick;
    static int selIndex = 1;
    static int levelId;
    public static Graphics screenGraphics;

    static int keysRaw;
    public static int keysPressed;
    static int keysPrev;
    static int keyDirty;
    static int delayTicks;
    static boolean suspended;
    static boolean skipFrameWait;
    static long lastFrame;

    static boolean eventActive;
    static boolean leaveFlag;
    static int winFlag;
    static boolean musicEnabled;
    static int stageFlag;
    static byte[] saveBuf;
    static int saveCount;
    static boolean hideHud;
    static boolean pauseFlag;
    static int stageCounter;
    /** Read by the enemy AI; set at each load and new game. */
    static boolean aiEnabled;
    static boolean inputLocked;
    static boolean bossArenaPending;
    static int gauge;
    static int gaugeTimer;
    static int targetLockTimer;

    static int camX;
    static int camY;
    static Actor[] actors;
    static int actorCount;
    static int selectedActor;
    static Sprite[] animDefs;
    /** The level's object table, spriteStride shorts a record. */
    static short[] spriteList = new short[0];
    static int spriteStride = 11;

    static short[][] script;
    static int scriptPos;
    static boolean scriptRunning;
    /** A camera transition runs. */
    static boolean cameraPanning;
    static boolean targetLock;
    static boolean waitFlag;

    protected GameState() {
        setFullScreenMode(true);
    }

    public abstract void runLoop();

    public abstract void render(Graphics graphics);

    protected void paint(Graphics graphics) {
        render(graphics);
    }

    public void run() {
        running = true;
        runLoop();
    }

    protected void keyPressed(int keyCode) {
        if (delayTicks > 0) {
            return;
        }
        keysRaw |= GameScreen.keyToBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyDirty = 1;
    }

    public void showNotify() {
        GameScreen.resumeGame();
    }

    public void hideNotify() {
        GameScreen.pauseGame();
    }
}
