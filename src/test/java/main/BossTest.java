package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bosses: level 306's kind 49 with its arena camera and the exit its death opens, then level
 * 905's camera pan and dialogues and the final boss, kind 47, whose death runs the ending script
 * 9051, the story page and the title menu. The bosses' HP (hitPoints) is lowered to 1 so that one hit
 * of the player's own attack kills them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    /** The first level record's slot: the six fixed records come first. */
    static final int BOSS = 6;

    @BeforeClass
    public static void startNewGame() {
        Phone.newGame();
        Phone.skipScript();
    }

    static boolean dead(Actor boss, int kind) {
        return boss.kind != kind || !boss.flags[3] || boss.hitPoints <= 0;
    }

    /**
     * Walks the player up to the boss and strikes with fire until the boss's hitPoints is used up,
     * keeping the player's HP full. The player stands 25 pixels beside the boss (never right of
     * x 200 when keepLeft is set) and strikes only while the boss is low enough to reach.
     * Direction keys are at least 350 ms apart: two within 300 ms make the player run.
     */
    static void fight(Actor boss, int kind, int reachY, boolean keepLeft) {
        Actor player = GameState.actors[0];
        long end = System.currentTimeMillis() + 90000;
        long lastDirection = 0;
        while (!dead(boss, kind)) {
            assertTrue("the boss was hit in time: boss state " + boss.state + " at " + (boss.posX >> 8) + "," + (boss.posY >> 8)
                    + ", player kind " + player.kind + " state " + player.state + " at " + (player.posX >> 8) + "," + (player.posY >> 8),
                    System.currentTimeMillis() < end);
            Phone.onGame(GameData::restoreVitals);
            int bx = boss.posX >> 8;
            int px = player.posX >> 8;
            int side = px < bx && bx - 25 >= 20 ? bx - 25 : bx + 25;
            int target = Math.max(20, Math.min(unnamed.DataFile.width() - 20, keepLeft ? Math.min(side, 200) : side));
            boolean directionFree = System.currentTimeMillis() - lastDirection > 350;
            boolean facing = (bx > px) == player.flags[0];
            if (player.kind == 0 && player.state == 2 && directionFree) {
                // A run goes on until the opposite key makes the player skid.
                Phone.press(player.flags[0] ? Phone.LEFT : Phone.RIGHT);
                lastDirection = System.currentTimeMillis();
                continue;
            }
            boolean ready = player.kind == 0 && (player.state == 0 || player.state == 7 || player.state == 8);
            if (!ready || GameState.eventActive || !directionFree && (Math.abs(px - target) > 12 || !facing)) {
                Phone.pause(40);
            } else if (Math.abs(px - target) > 12) {
                Phone.holdUntil(target > px ? Phone.RIGHT : Phone.LEFT, () -> Math.abs((player.posX >> 8) - target) <= 8 || dead(boss, kind), 300);
                lastDirection = System.currentTimeMillis();
            } else if (!facing) {
                Phone.press(bx > px ? Phone.RIGHT : Phone.LEFT);
                lastDirection = System.currentTimeMillis();
            } else if (boss.posY >> 8 >= reachY) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.pause(40);
            }
        }
    }

    @Test
    public void a_306sBossWaitsForTheArenaThenItsDeathOpensTheExitTo401() {
        Phone.enterLevel(306);
        assertTrue("the arena flag is set on entry", GameState.bossArenaPending);
        for (int i = 0; i < 10; ++i) {
            assertEquals(49, GameState.spriteList[(BOSS + i) * GameState.spriteStride]);
            assertEquals("only the first boss record is active", i == 0, GameState.actors[BOSS + i].flags[3]);
        }
        Actor boss = GameState.actors[BOSS];
        Actor marker = GameState.actors[BOSS + 10];
        Actor exit = GameState.actors[BOSS + 11];
        assertEquals(43, marker.kind);
        assertEquals(25, exit.kind);
        assertEquals(401, exit.variant);
        assertFalse("the exit is closed", exit.flags[3]);

        // Out of view the boss waits where it is.
        Phone.pause(1000);
        assertTrue(GameState.bossArenaPending);
        assertEquals(419, boss.posX >> 8);
        assertEquals(200, boss.posY >> 8);
        assertEquals(0, boss.state);

        Actor player = GameState.actors[0];
        assertTrue("the boss sees the player come into the arena", Phone.holdUntil(Phone.RIGHT, () -> !GameState.bossArenaPending, 15000));
        int[] view = Phone.onGame(() -> new int[] { GameState.camX, player.posX >> 8, (boss.posX >> 8) + boss.hitBox[2] });
        assertTrue("the player is in view", view[1] > view[0] && view[1] < view[0] + 240);
        assertTrue("the boss is in view", view[2] > view[0] && view[2] < view[0] + 240);
        Phone.waitFor(() -> player.kind == 0 && player.state == 0, 5000);
        assertEquals("the camera follows the player again", Math.max(0, Math.min(Physics.rightLimit, (player.posX >> 8) - 120)),
                (int) Phone.onGame(() -> GameState.camX));

        // Back at the start the player keeps within the map, though beside it the map's edge goes
        // on. There the boss, left of the view after a run (60 px past its edge, walls taken up
        // again), leaps up and dives at the player, landing where the player stands.
        Phone.holdUntil(Phone.LEFT, () -> (player.posX >> 8) + player.hitBox[0] < 0, 15000);
        assertEquals("the player keeps within the map", 0, (player.posX >> 8) + player.hitBox[0]);
        Phone.onGame(() -> {
            boss.posX = -57 << 8;
            boss.posY = 279 << 8;
            boss.phase = 3;
        });
        Phone.waitFor(() -> {
            Phone.onGame(GameData::restoreVitals);
            assertTrue("the boss stays in the map's rows", boss.posY >> 8 < unnamed.DataFile.height());
            return boss.phase == 4;
        }, 20000);
        assertTrue("the boss lands at the player", Math.abs(boss.posX - player.posX) >> 8 < 40);
        // Beside the map the boss waits out of reach; the fight goes back into the arena.
        Phone.holdUntil(Phone.RIGHT, () -> player.posX >> 8 >= 400, 15000);

        Phone.onGame(() -> boss.hitPoints = 1);
        fight(boss, 49, 240, false);
        Phone.waitFor(() -> exit.flags[3], 15000);
        assertEquals("the boss becomes its reward", 4, boss.kind);
        assertTrue(marker.flags[3]);

        Phone.onGame(GameData::restoreVitals);
        Phone.holdUntil(exit.posX > player.posX ? Phone.RIGHT : Phone.LEFT, () -> GameState.levelId != 306, 20000);
        assertEquals(401, GameState.levelId);
        Phone.waitFor(() -> GameState.state == 7, 20000);
    }

    @Test
    public void b_905sIntroPansTheCameraThereAndBackBetweenItsDialogues() {
        Phone.closeEvents();
        Phone.enterLevel(905);
        assertTrue(GameState.scriptRunning);
        assertTrue(GameState.bossArenaPending);
        // 291 - 120 = 171 is the pan's x; y stays where it was, at the map's lowest view. A
        // thread watches the camera while the dialogues are answered.
        // pans, reached 171, a point between seen, a pan moved the player or camY, player's x
        int[] seen = new int[5];
        int[] startY = new int[1];
        Thread watch = new Thread(() -> {
            boolean wasBusy = false;
            while (!Thread.currentThread().isInterrupted()) {
                boolean busy = GameState.cameraPanning;
                int x = GameState.camX;
                int px = GameState.actors[0].posX;
                if (busy) {
                    seen[0] += wasBusy ? 0 : 1;
                    seen[4] = wasBusy ? seen[4] : px;
                    startY[0] = wasBusy ? startY[0] : GameState.camY;
                    seen[2] |= x > 0 && x < 171 ? 1 : 0;
                    seen[3] |= GameState.camY != startY[0] || px != seen[4] ? 1 : 0;
                }
                seen[1] |= x == 171 ? 1 : 0;
                wasBusy = busy;
                Thread.onSpinWait();
            }
        });
        watch.start();
        java.util.Set<Integer> events = new java.util.TreeSet<>();
        long end = System.currentTimeMillis() + 120000;
        while (GameState.scriptRunning || GameState.eventActive) {
            assertTrue("the intro ended", System.currentTimeMillis() < end);
            int[] s = Phone.onGame(() -> new int[] { GameState.eventActive ? 1 : 0, GameState.scriptPos });
            if (s[0] == 1) {
                events.add(s[1]);
                Phone.press(Phone.FIRE);
            } else {
                Phone.pause(20);
            }
        }
        watch.interrupt();
        assertEquals("the dialogues of blocks 5, 10 and 12", "[6, 11, 13]", events.toString());
        assertEquals("the camera panned there and back", 2, seen[0]);
        assertEquals("to the pan's point", 1, seen[1]);
        assertEquals("through the points between", 1, seen[2]);
        assertEquals("with the player and the camera's y still", 0, seen[3]);
        Phone.waitFor(() -> !GameState.bossArenaPending, 3000);
        assertEquals("and back to the player", 0, (int) Phone.onGame(() -> GameState.camX));
        assertFalse(GameState.cameraPanning);
    }

    @Test
    public void c_theFinalBossDiesThenTheEndingScriptTheStoryPageAndTheTitleMenu() {
        Actor boss = GameState.actors[BOSS];
        assertEquals(47, boss.kind);
        assertEquals(-1, GameScreen.flags[4]);
        Phone.onGame(() -> boss.hitPoints = 1);
        fight(boss, 47, 0, true);
        if (GameState.actors[0].state == 2) {
            Phone.press(GameState.actors[0].flags[0] ? Phone.LEFT : Phone.RIGHT);
        }
        Phone.waitFor(() -> GameState.scriptRunning && GameState.script.length == 20, 10000);
        assertEquals(0, GameScreen.flags[4]);
        assertFalse("the boss is gone", boss.flags[3]);

        java.util.Set<Integer> events = new java.util.TreeSet<>();
        long end = System.currentTimeMillis() + 120000;
        while (GameState.state == 7) {
            assertTrue("the ending script ran to its story page, at block " + GameState.scriptPos + " with the player at "
                    + (GameState.actors[0].posX >> 8), System.currentTimeMillis() < end);
            int[] s = Phone.onGame(() -> new int[] { GameState.eventActive ? 1 : 0, GameState.scriptPos });
            if (s[0] == 1) {
                events.add(s[1]);
                Phone.press(Phone.FIRE);
            } else {
                Phone.pause(30);
            }
        }
        assertEquals("the dialogues of blocks 8, 11, 14 and 18", "[9, 12, 15, 19]", events.toString());
        assertEquals("the story page", 16, GameState.state);
        assertEquals(GameData.storyTexts[1].substring(0, 10), unnamed.TextLayout.storyLines[0].substring(0, 10));
        Phone.pressUntil(Phone.SOFT_RIGHT, () -> GameState.state != 16);
        assertEquals("then the title menu", 5, GameState.state);
    }
}
