package main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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
        keyDown(keyCode);
        pause(70);
        cMIDlet.canvas.keyReleased(keyCode);
        pause(130);
    }

    /** Puts a key down once the game takes keys again. */
    static void keyDown(int keyCode) {
        waitFor(() -> GameState.delayTicks == 0);
        cMIDlet.canvas.keyPressed(keyCode);
    }

    /** Presses a key until the condition holds, at most ten times: a press can fall between frames. */
    static void pressUntil(int keyCode, Condition condition) {
        for (int i = 0; i < 10 && !condition.holds(); ++i) {
            press(keyCode);
        }
        waitFor(condition, 2000);
    }

    /** Holds a key down for a while. */
    static void hold(int keyCode, long millis) {
        keyDown(keyCode);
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

    /**
     * Runs the code on the thread that paints the canvas, between two frames (the game's whole
     * frame runs in paint), and returns its result.
     */
    static <T> T onGame(Supplier<T> code) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> fault = new AtomicReference<>();
        Display.getDisplay(cMIDlet.instance).callSerially(() -> {
            try {
                result.set(code.get());
            } catch (Throwable t) {
                fault.set(t);
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("the game thread did not run the call");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (fault.get() != null) {
            throw new AssertionError(fault.get());
        }
        return result.get();
    }

    static void onGame(Runnable code) {
        onGame(() -> {
            code.run();
            return null;
        });
    }

    /** A new game in the selected slot: the title menu, the slot screen, fire on an empty slot. */
    static void newGame() {
        start();
        waitFor(() -> GameState.state == 8);
        pressUntil(SOFT_RIGHT, () -> GameState.state != 8);
        waitFor(() -> GameState.state == 5);
        pressUntil(FIRE, () -> GameState.state == 18);
        pressUntil(FIRE, () -> GameState.state != 18);
        waitFor(() -> GameState.state == 7 && GameState.levelId == 101 && GameState.actors[0].flags[3]);
    }

    /** Answers the prompts and dialogue lines with fire until the level's script has ended. */
    static void skipScript() {
        long end = System.currentTimeMillis() + 180000;
        while (GameState.scriptRunning || GameState.eventActive || GameScreen.musicOn || GameScreen.effectsOn) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the script did not end, at block " + GameState.scriptPos);
            }
            press(FIRE);
        }
    }

    /** Goes to a level the way an exit gate does, in play, and waits for play in it. */
    static void enterLevel(int id) {
        waitFor(() -> GameState.state == 7);
        onGame(() -> ScriptRunner.loadLevel(id));
        waitFor(() -> GameState.state == 7 && GameState.levelId == id && GameState.actors[0].flags[3], 30000);
    }

    /** The index of the first record of the kind in the level's object table, or -1. */
    static int record(int kind) {
        short[] table = GameState.spriteList;
        for (int r = 0; r < table.length / GameState.spriteStride; ++r) {
            if (table[r * GameState.spriteStride] == kind) {
                return r;
            }
        }
        return -1;
    }

    static short field(int record, int field) {
        return GameState.spriteList[record * GameState.spriteStride + field];
    }

    /** The record saveGame wrote to the slot, or null. */
    static byte[] save(int slot) {
        return onGame(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("RenYuJ_H_ACT" + slot, false);
                try {
                    return store.getNumRecords() > 0 ? store.getRecord(1) : null;
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** The level code of a save record: its first int. */
    static int savedLevel(byte[] record) {
        try {
            return new DataInputStream(new ByteArrayInputStream(record)).readInt();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Byte i of the 13 flag bytes of a save record, which follow its six ints. */
    static byte savedFlag(byte[] record, int i) {
        return record[24 + i];
    }

    /** Waits up to millis for the condition; false if it did not come. */
    static boolean waitUntil(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    /** Closes the open event text with fire. */
    static void closeEvents() {
        long end = System.currentTimeMillis() + 60000;
        while (GameState.eventActive) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the event did not close");
            }
            press(FIRE);
        }
    }

    /**
     * Waits up to 8 seconds until the player stands: kind 0, idle or in the combat stance, on
     * ground (the last downward probe met ground) or on a platform, at the same y for 6 frames.
     * Event texts that open meanwhile are closed with fire. Returns "ok" and the position, or
     * what the player did instead.
     */
    static String settle() {
        long end = System.currentTimeMillis() + 8000;
        int same = 0;
        int lastY = Integer.MIN_VALUE;
        String seen = "";
        while (System.currentTimeMillis() < end) {
            if (GameState.eventActive) {
                press(FIRE);
                same = 0;
                continue;
            }
            int[] p = onGame(() -> {
                Actor a = GameState.actors[0];
                return new int[] { a.kind, a.state, a.posX >> 8, a.posY >> 8, a.hitDown, a.linked ? 1 : 0 };
            });
            seen = "kind " + p[0] + " state " + p[1] + " at " + p[2] + "," + p[3] + " ground " + p[4] + " linked " + p[5];
            boolean standing = p[0] == 0 && (p[1] == 0 || p[1] == 7) && (p[4] >= 3 || p[5] == 1);
            same = standing && p[3] == lastY ? same + 1 : 0;
            lastY = p[3];
            if (same >= 6) {
                return "ok " + seen;
            }
            pause(60);
        }
        return seen;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
