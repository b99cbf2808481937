package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the levels and bosses rest on: platforms carry the player, crushers fall and rise, a
 * treasure box fills its gauge with repeated fire and then restores HP, the game loop paces its
 * frames.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MechanismsTest {
    /** The player: actors are made anew for each level. */
    static Actor player() {
        return GameState.actors[0];
    }

    @BeforeClass
    public static void startNewGame() {
        Phone.newGame();
        Phone.skipScript();
    }

    /**
     * Puts the player standing at (x, y), as after a landing, and lets the camera follow it. The
     * player is made immune to knock-backs (its hit cooldown never runs out), so that enemies
     * nearby do not push it away.
     */
    static void place(int x, int y) {
        Phone.onGame(() -> {
            player().changeKind(0, 0);
            player().posX = x << 8;
            player().posY = y << 8;
            player().lastX = player().posX;
            player().lastY = player().posY;
            player().hitDown = 3;
            player().cooldown = 1 << 20;
            GameData.restoreVitals();
        });
    }

    /** The y the player stands at on the first ground at or below y under x. */
    static int ground(int x, int y) {
        int row = y / 16;
        while (unnamed.DataFile.tileAt(x / 16, row) < 3) {
            ++row;
        }
        return row * 16 - 1;
    }

    static int[] sample(Actor a) {
        return Phone.onGame(() -> new int[] { player().posX >> 8, player().posY >> 8, a.posX >> 8, a.posY >> 8, a.linked ? 1 : 0,
                player().state, a.state });
    }

    @Test
    public void a_thePlayerLandsOnAFloatingPlatform42AndStaysOnIt() {
        Phone.enterLevel(102);
        Actor platform = GameState.actors[Phone.record(42)];
        int x = platform.posX >> 8;
        int y = platform.posY >> 8;
        place(x, y - 22);
        Phone.waitFor(() -> platform.linked && player().state == 0, 5000);
        for (int i = 0; i < 5; ++i) {
            int[] s = sample(platform);
            assertEquals("on the platform's top, 22 pixels above its origin", y - 22, s[1]);
            assertEquals(x, s[0]);
            Phone.pause(60);
        }
    }

    /** A player left standing where there is no ground, its last contact said ground, falls. */
    @Test
    public void a_thePlayerStandingWhereThereIsNoGroundFalls() {
        int x = (GameState.actors[Phone.record(42)].posX >> 8) - 80;
        int y = ground(x, 0);
        place(x, y - 40);
        Phone.waitFor(() -> player().posY >> 8 == y && player().state == 0, 5000);
    }

    @Test
    public void b_aMovingPlatform30CarriesThePlayerAlongItsPath() {
        Phone.enterLevel(901);
        Phone.waitUntil(() -> GameState.eventActive, 2000);
        Phone.closeEvents();
        int r = -1;
        for (int i = 0; i < GameState.spriteList.length / GameState.spriteStride && r < 0; ++i) {
            if (Phone.field(i, 0) == 30 && Phone.field(i, 1) == 1) {
                r = i;
            }
        }
        Actor platform = GameState.actors[r];
        place(platform.posX >> 8, (platform.posY >> 8) - 16);
        Phone.waitFor(() -> platform.linked && player().state == 0, 5000);
        int[] first = sample(platform);
        int[] last = first;
        int travelled = 0;
        for (int i = 0; i < 40; ++i) {
            Phone.pause(50);
            int[] s = sample(platform);
            assertEquals("still carried", 1, s[4]);
            assertEquals("16 pixels above the platform", s[3] - 16, s[1]);
            assertEquals("the player keeps its place on the platform", first[0] - first[2], s[0] - s[2]);
            travelled += Math.abs(s[2] - last[2]);
            last = s;
        }
        assertTrue("the platform moved: " + travelled, travelled > 40);
        assertTrue("between its limits", last[2] >= (platform.minX >> 8) - 2 && last[2] <= (platform.maxX >> 8) + 2);
    }

    /**
     * Walking off the edge of 901's first pit after the checkpoint flag: one fall costs 5% of max
     * HP, and the player comes back at the flag and stays there (the fall's forward step ends).
     */
    @Test
    public void b_bAFallFromAnEdgeRespawnsAtTheFlagOnce() {
        Phone.enterLevel(901);
        Phone.closeEvents();
        Actor flag = GameState.actors[Phone.record(41)];
        int x = (flag.posX >> 8) + 16;
        place(x, ground(x, flag.posY >> 8));
        Phone.waitUntil(() -> GameState.eventActive, 2000);
        Phone.closeEvents();
        assertEquals(flag.posX, player().lastX);
        int hp = GameData.getHp(0);
        assertTrue(Phone.holdUntil(Phone.RIGHT, () -> player().state == 10, 5000));
        Phone.waitFor(() -> GameData.getHp(0) < hp, 10000);
        Phone.pause(3000);
        assertEquals(hp - GameData.getMaxHp(0) * 5 / 100, GameData.getHp(0));
        assertEquals(flag.posX >> 8, player().posX >> 8);
        assertEquals(0, player().state);
    }

    /**
     * The crushers of 403 and 604 (the first of each): one falls until it meets ground, rests,
     * rises until it meets the ceiling, waits and falls again. It falls to the floor under its
     * middle.
     */
    @Test
    public void c_aCrusherFallsToTheFloorAndRisesAgain() {
        StringBuilder faults = new StringBuilder();
        for (int level : new int[] { 403, 604 }) {
            Phone.enterLevel(level);
            for (int r = Phone.record(40); r >= 0 && r < GameState.spriteList.length / GameState.spriteStride; ++r) {
                if (Phone.field(r, 0) == 40) {
                    faults.append(crusherCycle(level, GameState.actors[r]));
                }
            }
        }
        assertEquals("", faults.toString());
    }

    /**
     * Whether the crusher is in the state, keeping the camera on it and the player alive (a
     * respawn would turn the camera back to the player).
     */
    static boolean inState(Actor crusher, int state, int x, int y) {
        return Phone.onGame(() -> {
            GameData.restoreVitals();
            Physics.setView(x - 120, y - 120);
            return crusher.state == state;
        });
    }

    /** What went wrong in one cycle of the crusher, or "". */
    static String crusherCycle(int level, Actor crusher) {
        int group = crusher.state / 4 * 4;
        int x = crusher.posX >> 8;
        int top = crusher.posY >> 8;
        int row = top / 16 + 1;
        while (unnamed.DataFile.tileAt(x / 16, row) < 3) {
            ++row;
        }
        int floor = row * 16 - 1;
        String where = level + "'s crusher at " + x + "," + top;
        try {
            if (!Phone.waitUntil(() -> inState(crusher, group + 3, x, top), 10000)) {
                return where + " does not land: state " + crusher.state + " at y " + (crusher.posY >> 8) + ". ";
            }
            int bottom = crusher.posY >> 8;
            if (!Phone.waitUntil(() -> inState(crusher, group + 2, x, top), 10000)) {
                return where + " does not rise to the top: state " + crusher.state + " at y " + (crusher.posY >> 8) + ". ";
            }
            int risen = crusher.posY >> 8;
            if (!Phone.waitUntil(() -> inState(crusher, group, x, top), 10000)) {
                return where + " does not fall again: state " + crusher.state + " at y " + (crusher.posY >> 8) + ". ";
            }
            return (bottom == floor ? "" : where + " falls to y " + bottom + ", not to the floor under its middle at " + floor + ". ")
                    + (risen < bottom ? "" : where + " does not rise: " + risen + ". ");
        } finally {
            Phone.onGame(() -> Physics.setCamera(-1, -1));
        }
    }

    /** The player stands touching the left side of the box (the box pushes it out to there). */
    static boolean touching(Actor box) {
        return player().posX >= box.posX + ((box.hitBox[0] - 10 - 1) << 8) && player().posX < box.posX;
    }

    /**
     * Walking into the box with fire starts the pumping; each fire adds 5 to the gauge, and a full
     * gauge (59) opens the box and restores HP.
     */
    @Test
    public void d_aTreasureBoxFillsItsGaugeWithRepeatedFireThenRestoresHp() {
        Phone.enterLevel(403);
        Actor box = GameState.actors[Phone.record(21)];
        place((box.posX >> 8) - 60, ground((box.posX >> 8) - 60, (box.posY >> 8) - 40));
        Phone.waitFor(() -> player().state == 0, 5000);
        Phone.onGame(() -> GameData.damageHp(0, GameData.getMaxHp(0) / 2));
        int hp = GameData.getHp(0);
        assertTrue(hp < GameData.getMaxHp(0));
        // The first touch shows the box's hint once.
        Phone.holdUntil(Phone.RIGHT, () -> GameState.eventActive, 5000);
        Phone.closeEvents();
        Phone.waitFor(() -> player().state == 0, 5000);
        cMIDlet.canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor(() -> player().state == 1 && touching(box), 5000);
        cMIDlet.canvas.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> box.state == 1, 2000);
        Phone.release(Phone.FIRE);
        Phone.release(Phone.RIGHT);
        assertEquals("the player pumps", 30, player().state);
        // Five presses a second: the gauge loses 5 only after 7 frames (420 ms) without a press.
        int[] most = new int[1];
        Thread watch = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                most[0] = Math.max(most[0], GameScreen.gauge);
                Thread.onSpinWait();
            }
        });
        watch.start();
        long end = System.currentTimeMillis() + 15000;
        int presses = 0;
        while (box.state == 1 && System.currentTimeMillis() < end) {
            Phone.press(Phone.FIRE);
            ++presses;
        }
        watch.interrupt();
        assertTrue("the box opened after 12 presses, 5 a second, not " + (box.state == 1 ? "within " : "after ") + presses
                + " (the gauge reached " + most[0] + " of 59)", box.state != 1 && presses <= 13);
        assertEquals("then is emptied", 0, GameScreen.gauge);
        assertEquals("HP restored", GameData.getMaxHp(0), GameData.getHp(0));
        Phone.waitFor(() -> box.state == 4, 5000);
    }

    /** Every loop of GameScreen.runLoop paints one frame and waits until 60 ms have passed. */
    @Test
    public void e_framesFollowEach60Milliseconds() {
        long end = System.currentTimeMillis() + 1500;
        long last = GameState.lastFrame;
        int frames = 0;
        int quick = 0;
        while (System.currentTimeMillis() < end) {
            long now = GameState.lastFrame;
            if (now != last) {
                ++frames;
                quick += now - last < 50 ? 1 : 0;
                last = now;
            }
            Thread.onSpinWait();
        }
        assertEquals("frames that followed the one before in under 50 ms, of " + frames, 0, quick);
    }
}
