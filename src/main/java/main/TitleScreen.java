package main;

/**
 * State 0, entered by "Rời khỏi trò chơi": the player has confirmed the exit, so the MIDlet ends.
 */
public final class TitleScreen {
    /** Skips the music question when set; nothing sets it, so the question always runs. */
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
