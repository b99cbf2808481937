package main;

/**
 * The view of the actor a stage points at. Loading clears target and nothing sets it, so there
 * is nothing to follow or draw.
 */
public final class StageView {
    Actor target;

    StageView(GameScreen screen) {
    }

    final void reset() {
    }

    final void update() {
    }

    final void draw(int y) {
    }
}
