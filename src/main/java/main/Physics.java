package main;

import unnamed.DataFile;
import unnamed.Images;

/**
 * The level's actor pool and the camera. Record r of the object table lives in slot r; slot 0 is
 * the player. The pool is fixed and every slot holds an actor, so the spare slots past the
 * records serve the effects and the copies that actors spawn.
 */
public final class Physics {
    static final int POOL_SIZE = 64;
    /** Kinds that actors spawn and that no object table holds: effects and boss 47's rocks. */
    private static final int[] SPAWNED_KINDS = { 46, 50, 63 };

    /** Camera x range: 0 up to the map width less one screen. */
    static int leftLimit;
    static int rightLimit;
    private static int bottomLimit;
    private static int recordCount;

    /** A view held by setView or a pan; the camera follows the target only while neither holds. */
    private static boolean viewHeld;
    private static Actor target;
    private static int viewX;
    private static int viewY;
    private static boolean panning;
    private static boolean panBack;
    private static int panX;
    private static int panY;
    private static int shakeStrength;
    private static int shakeFrames;

    /** Links the sprite images and sets the camera limits to the map. */
    public final void prepare() {
        for (int i = 0; i < SPAWNED_KINDS.length; ++i) {
            if (GameScreen.levelImages[SPAWNED_KINDS[i]] == null) {
                GameScreen.levelImages[SPAWNED_KINDS[i]] = Images.loadImage("/m_s_image/" + SPAWNED_KINDS[i] + ".png");
            }
        }
        for (int i = 0; i < GameState.animDefs.length; ++i) {
            GameState.animDefs[i].reset();
        }
        leftLimit = 0;
        rightLimit = Math.max(0, DataFile.width() - 240);
        bottomLimit = Math.max(0, DataFile.height() - 320);
        viewHeld = false;
        panning = false;
        GameState.cameraPanning = false;
        followTarget();
    }

    /** Receives the length of the object table in shorts. */
    public static void setObjectCount(int shorts) {
        recordCount = shorts / GameState.spriteStride;
        GameState.actorCount = POOL_SIZE;
    }

    /** Creates the level's actors, new each level, from the object table; the slots past it stay inactive. */
    public static void initPhysics() {
        GameState.actors = new Actor[POOL_SIZE];
        short[] blank = new short[GameState.spriteStride];
        for (int i = 0; i < POOL_SIZE; ++i) {
            Actor actor = GameState.actors[i] = i == 0 ? new PlayerSprite() : new Actor();
            if (i >= recordCount) {
                actor.init(blank, 0, i);
            } else if (i == 0) {
                ((PlayerSprite) actor).load(GameState.spriteList, 0, 0);
            } else {
                actor.init(GameState.spriteList, i * GameState.spriteStride, i);
            }
        }
        GameState.selectedActor = 0;
        // The camera looks at the start marker (kind 44) first, so that it is active and places
        // the player, then turns to the player.
        target = GameState.actors[0];
        for (int i = 1; i < recordCount; ++i) {
            if (GameState.actors[i].kind == 44) {
                target = GameState.actors[i];
            }
        }
    }

    /** Updates every actor, then moves the camera. */
    public final void run(boolean updateActors) {
        // From the top slot down, as render draws, so that the actors see a key before the
        // player (slot 0) acts on it: fire beside a villager or a box talks or opens it.
        if (updateActors) {
            for (int i = POOL_SIZE - 1; i >= 0; --i) {
                GameState.actors[i].update();
            }
            // Beside the map its edge goes on, so that boss 49 can run out of view there and come
            // back; the player keeps within the map.
            Actor player = GameState.actors[0];
            player.posX = Math.max(-player.hitBox[0] << 8, Math.min(DataFile.width() - 1 - player.hitBox[2] << 8, player.posX));
        }
        if (panning) {
            stepPan();
        } else if (!viewHeld) {
            followTarget();
        }
        GameState.camX = viewX;
        GameState.camY = viewY;
        if (shakeFrames > 0) {
            --shakeFrames;
            GameState.camY += (shakeFrames & 1) == 0 ? shakeStrength : -shakeStrength;
        }
    }

    /** Draws the active actors, the player last and so on top. */
    public final void render() {
        for (int i = POOL_SIZE - 1; i >= 0; --i) {
            Actor actor = GameState.actors[i];
            if (actor.flags[3] && actor.frame >= 0) {
                actor.draw(GameState.camX, GameState.camY);
            }
        }
        GameState.screenGraphics.setClip(0, 0, 240, 320);
    }

    private static void followTarget() {
        viewX = followX();
        viewY = followY();
    }

    /** The camera position that centres the target, within the map. */
    private static int followX() {
        int x = target == null ? viewX : (target.posX >> 8) - 120;
        return Math.max(leftLimit, Math.min(rightLimit, x));
    }

    private static int followY() {
        int y = target == null ? viewY : (target.posY >> 8) - 200;
        return Math.max(0, Math.min(bottomLimit, y));
    }

    /** Moves the camera 8 pixels a frame toward the pan's point; cameraPanning stays set until it is there. */
    private static void stepPan() {
        int toX = panBack ? followX() : panX;
        int toY = panBack ? followY() : panY;
        viewX += Math.max(-8, Math.min(8, toX - viewX));
        viewY += Math.max(-8, Math.min(8, toY - viewY));
        if (viewX == toX && viewY == toY) {
            panning = false;
            GameState.cameraPanning = false;
            viewHeld = !panBack;
        }
    }

    /**
     * Pans the camera to centre on (x, y), or jumps there when smooth is false. A call while the
     * pan runs, or once the camera holds that point, changes nothing.
     */
    public static void startTransition(int x, int y, boolean smooth) {
        int toX = Math.max(leftLimit, Math.min(rightLimit, x - 120));
        int toY = Math.max(0, Math.min(bottomLimit, y - 160));
        if (panning || viewHeld && viewX == toX && viewY == toY) {
            return;
        }
        panX = toX;
        panY = toY;
        panBack = false;
        if (smooth) {
            panning = true;
            GameState.cameraPanning = true;
        } else {
            viewX = toX;
            viewY = toY;
            viewHeld = true;
        }
    }

    /** Pans the camera back to the target; a call while it runs, or with no held view, does nothing. */
    public static void finishTransition() {
        if (panning || !viewHeld) {
            return;
        }
        panBack = true;
        panning = true;
        GameState.cameraPanning = true;
    }

    public static boolean isTransitionDone(int layer) {
        return !panning;
    }

    public static boolean isWaitOver() {
        return !GameState.waitFlag;
    }

    /** Holds the camera at (x, y) until setCamera(-1, -1). */
    public static void setView(int x, int y) {
        viewX = Math.max(leftLimit, Math.min(rightLimit, x));
        viewY = Math.max(0, Math.min(bottomLimit, y));
        viewHeld = true;
    }

    /** Puts the camera at (x, y); (-1, -1) releases a held view and snaps to the target. */
    public static void setCamera(int x, int y) {
        viewHeld = false;
        if (x < 0 || y < 0) {
            followTarget();
        } else {
            viewX = x;
            viewY = y;
        }
        GameState.camX = viewX;
        GameState.camY = viewY;
    }

    /** Follows actor; snap moves the camera onto it at once. */
    public static void setCameraTarget(boolean snap, Actor actor) {
        target = actor;
        viewHeld = false;
        if (snap) {
            followTarget();
            GameState.camX = viewX;
            GameState.camY = viewY;
        }
    }

    /** Shakes the view by strength pixels for frames frames. */
    public static void shakeScreen(int strength, int frames) {
        shakeStrength = strength;
        shakeFrames = frames;
    }

    /** Moves the camera onto its target at once, within the map. */
    public static void refreshCamera() {
        if (!viewHeld && !panning) {
            followTarget();
        }
        GameState.camX = viewX;
        GameState.camY = viewY;
    }

    /** Hides every actor. */
    public static void clearAll() {
        if (GameState.actors != null) {
            for (int i = 0; i < POOL_SIZE; ++i) {
                GameState.actors[i].flags[3] = false;
            }
        }
    }

    /** Ends the spawned effects (kinds 46 and 63). */
    public static void clearEffects() {
        for (int i = 1; i < POOL_SIZE; ++i) {
            Actor actor = GameState.actors[i];
            if (actor.kind == 46 || actor.kind == 63) {
                actor.flags[3] = false;
            }
        }
    }

    /** Inside the view, with a margin of 40 pixels. */
    public static boolean isOnScreen(Actor actor) {
        return isWithinView(actor, 40, 40);
    }

    /** Near enough the view to be updated: 160 pixels beside it, 120 above and below. */
    public static boolean isActive(Actor actor) {
        return isWithinView(actor, 160, 120);
    }

    private static boolean isWithinView(Actor actor, int marginX, int marginY) {
        int x = actor.posX >> 8;
        int y = actor.posY >> 8;
        return x >= GameState.camX - marginX && x <= GameState.camX + 240 + marginX && y >= GameState.camY - marginY
                && y <= GameState.camY + 320 + marginY;
    }

    /** The first active attacker (kinds 1 to 3) whose attack box reaches actor, or null. */
    public static Actor findTouching(Actor actor) {
        for (int i = 0; i < POOL_SIZE; ++i) {
            Actor other = GameState.actors[i];
            if (other != actor && other.flags[3] && other.kind >= 1 && other.kind <= 3 && actor.isHitBy(other)) {
                return other;
            }
        }
        return null;
    }
}
