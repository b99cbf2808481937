package main;

/**
 * State 0, entered by "Rời khỏi trò chơi": the player has confirmed the exit, so the MIDlet ends.
 */
public final class TitleScreen {
    /** Set once the title intro has played; the title screen then draws itself. */
    static boolean introEnded = false;

    private final GameScreen screen;

    TitleScreen(GameScreen screen) {
        this.screen = screen;
    }

    final void update() {
        screen.musicPlayer.reset();
        cMIDlet.instance.exitGame();
    }

    final void draw() {
        unnamed.Draw.clearScreen(GameState.screenGraphics, 0);
    }
}
