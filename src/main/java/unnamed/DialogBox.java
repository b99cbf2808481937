package unnamed;

/**
 * Stand-in for the phone's sound device, which this machine lacks (no audio API is served for
 * MIDP here). It is the music player: every instance shares one state, the track that plays, and
 * each start and stop is printed as one line on standard output instead of sounding.
 */
public final class DialogBox {
    /** The track that plays, or null while silent. */
    public static String playing;

    /** Readies a track without playing it. */
    public void open(String track, boolean loop, int count) {
    }

    /** Plays a track; loop repeats it. */
    public void show(String track, boolean loop, int count) {
        playing = track;
        System.out.println("DialogBox: play " + track + (loop ? " (loop)" : ""));
    }

    /** Stops the music. */
    public void hide() {
        if (playing != null) {
            System.out.println("DialogBox: stop " + playing);
        }
        playing = null;
    }

    public void reset() {
        hide();
    }
}
