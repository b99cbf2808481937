package main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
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

    /**
     * Presses a key, holds it until a frame has taken it (or the game dropped every key), then
     * releases it and waits until it is gone, so the game sees it exactly once.
     */
    static void press(int keyCode) {
        int bit = GameScreen.keyToBit(keyCode);
        waitFor(() -> (GameState.keysRaw & bit) == 0 && (GameState.keysPrev & bit) == 0);
        keyDown(keyCode);
        waitFor(() -> (GameState.keysPrev & bit) == bit || (GameState.keysRaw & bit) == 0, 10000);
        release(keyCode);
    }

    /**
     * Releases the key and waits until the game has dropped it. A release that lands while a
     * frame ends is lost (the frame clears keyDirty after testing it), so it is repeated.
     */
    static void release(int keyCode) {
        int bit = GameScreen.keyToBit(keyCode);
        // A key that ended the MIDlet is never taken away by another frame.
        Condition gone = () -> (GameState.keysRaw & bit) == 0 && (GameState.keysPrev & bit) == 0
                || MIDletBridge.getMIDletContext(cMIDlet.instance) == null;
        for (int i = 0; i < 20; ++i) {
            cMIDlet.canvas.keyReleased(keyCode);
            if (waitUntil(gone, 500)) {
                return;
            }
        }
        waitFor(gone, 1);
    }

    /** Waits for the music question, which takes keys from its second frame on. */
    static void waitForMusicQuestion() {
        waitFor(() -> GameState.state == 8 && cMIDlet.canvas.soundStep == 1);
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
        release(keyCode);
        pause(130);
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
        waitForMusicQuestion();
        pressUntil(SOFT_RIGHT, () -> GameState.state != 8);
        waitFor(() -> GameState.state == 5);
        pressUntil(FIRE, () -> GameState.state == 18);
        pressUntil(FIRE, () -> GameState.state != 18);
        waitFor(() -> GameState.state == 7 && GameState.levelId == 101 && GameState.actors[0].flags[3]);
    }

    /** Answers the prompts and dialogue lines with fire until the level's script has ended. */
    static void skipScript() {
        long end = System.currentTimeMillis() + 180000;
        while (GameState.scriptRunning || GameState.eventActive || GameScreen.choicePromptOpen || GameScreen.secondChoicePromptOpen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the script did not end, at block " + GameState.scriptPos);
            }
            press(FIRE);
        }
    }

    /**
     * Goes to a level the way an exit gate does, in play, and waits for play in it. An open event
     * text is closed first: the loading keeps it open into the new level.
     */
    static void enterLevel(int id) {
        closeEvents();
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
     * Event texts that open meanwhile are closed with fire, and HP is kept full. Returns "ok" and
     * the position, or what the player did instead.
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
                GameData.restoreVitals();
                return new int[] { a.kind, a.state, a.posX >> 8, a.posY >> 8, a.hitDown, Actor.isPlayerOnPlatform() ? 1 : 0 };
            });
            seen = "kind " + p[0] + " state " + p[1] + " at " + p[2] + "," + p[3] + " ground " + p[4] + " on a platform " + p[5];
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

    /**
     * Holds a key down until the condition holds or the time is up, then releases it. The game
     * drops every held key at the end of a frame in which any key was released, so the key is
     * pressed again whenever the game has dropped it, as if it were still held.
     */
    static boolean holdUntil(int keyCode, Condition condition, long millis) {
        int bit = GameScreen.keyToBit(keyCode);
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            if ((GameState.keysRaw & bit) == 0 && GameState.keyDirty == 0 && GameState.delayTicks == 0) {
                cMIDlet.canvas.keyPressed(keyCode);
            }
            pause(5);
        }
        release(keyCode);
        return condition.holds();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
