package main;

import static org.junit.Assert.assertFalse;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

/**
 * Test helpers beside Phone: repeated key presses, access to GameScreen's private fields, and a
 * watch on standard error, where render prints the stack trace of any exception that ends a
 * frame.
 */
final class Probe {
    private static final StringBuffer errors = new StringBuffer();
    private static boolean watching;

    /**
     * From the start to the title menu. The music prompt (state 8) ignores keys in its first
     * frame (soundStep 0), so the answer waits for soundStep 1. Left soft key "Có" turns the
     * music on, the right soft key "Không" leaves it off.
     */
    static void toTitleMenu(boolean music) {
        watchErrors();
        Phone.start();
        Phone.waitForMusicQuestion();
        Phone.press(music ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 5);
    }

    /** Taps a key count times. */
    static void tap(int keyCode, int count) {
        for (int i = 0; i < count; ++i) {
            Phone.press(keyCode);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        for (Class<?> c = GameScreen.class; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A GameScreen field, static or of the canvas. */
    static Object get(String name) {
        try {
            return field(name).get(cMIDlet.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean getBool(String name) {
        return (Boolean) get(name);
    }

    /** From now on, copies standard error so that takeErrors can report what render printed. */
    static synchronized void watchErrors() {
        if (watching) {
            return;
        }
        watching = true;
        PrintStream original = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                original.write(b);
                errors.append((char) b);
            }

            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                errors.append(new String(b, off, len));
            }
        }, true));
    }

    /** Everything written to standard error since the last call. */
    static String takeErrors() {
        synchronized (errors) {
            String text = errors.toString();
            errors.setLength(0);
            return text;
        }
    }

    /** No frame since the last check printed an exception. */
    static void noRenderErrors() {
        String errors = takeErrors();
        assertFalse(errors, errors.contains("Exception"));
    }
}
