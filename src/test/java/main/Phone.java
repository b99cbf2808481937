package main;

import org.microemu.app.Headless;

/**
 * Starts cMIDlet in MicroEmulator without a display, as the phone would, and presses its keys.
 * Each test class runs in a JVM of its own, since the game keeps its state in static fields.
 */
final class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    interface Condition {
        boolean holds();
    }

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "main.cMIDlet" });
        waitFor(() -> cMIDlet.canvas != null && GameState.running);
    }

    /** Presses and releases a key, then lets two frames pass so the game sees it once. */
    static void press(int keyCode) {
        waitFor(() -> GameState.delayTicks == 0);
        cMIDlet.canvas.keyPressed(keyCode);
        pause(70);
        cMIDlet.canvas.keyReleased(keyCode);
        pause(130);
    }

    /** Holds a key down for a while. */
    static void hold(int keyCode, long millis) {
        cMIDlet.canvas.keyPressed(keyCode);
        pause(millis);
        cMIDlet.canvas.keyReleased(keyCode);
        pause(130);
    }

    /** From the start to the title menu, with the music off. */
    static void toTitleMenu() {
        start();
        waitFor(() -> GameState.state == 8);
        press(SOFT_RIGHT);
        waitFor(() -> GameState.state == 5);
    }

    /** Waits up to 20 seconds for the condition. */
    static void waitFor(Condition condition) {
        waitFor(condition, 20000);
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Actor player = GameState.actors == null ? null : GameState.actors[0];
                throw new AssertionError("timed out in state " + GameState.state
                        + (player == null ? "" : ", player kind " + player.kind + " state " + player.state + " at " + (player.posX >> 8) + "," + (player.posY >> 8)));
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
