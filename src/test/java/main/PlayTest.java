/*
 * Drives one new game through the emulator with tests run in name order, a_ to e_, each one
 * starting from the screen and player state the previous test left, so none of them can run alone.
 * startNewGame goes from the title through the slot screen into a new game. Each test then sends
 * keys through Phone and reads the GameState, GameData and GameScreen statics to check the intro
 * script, movement, the way into level 102 and its combat, talks in 201, and the game-over
 * choices. Actor positions are fixed point with 8 fraction bits, so 16 << 8 is 16 pixels.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game: the intro of level 101, play, the way to level 102 and its fights, the villagers of
 * level 201, and death.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * The player is element 0 of the shared actor pool, and every test reads it through this call.
     */
    private static Actor player() {
        return GameState.actors[0];
    }

    @BeforeClass
    public static void startNewGame() {
        Probe.toTitleMenu(false);
        // FIRE on the title opens the slot screen, state 18; the second FIRE confirms its selected
        // slot, which starts the new game.
        Phone.press(Phone.FIRE);
        assertEquals(18, GameState.state);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_newGameRunsTheIntroScriptThenPlay() {
        Phone.waitFor(() -> GameState.state == 7 && GameState.scriptRunning);
        assertEquals(101, GameState.levelId);
        boolean dialogue = false;
        boolean choice = false;
        // A deadline of 180000 ms, three minutes, fails the test if FIRE never gets the intro past
        // its dialogue and choice prompt.
        long end = System.currentTimeMillis() + 180000;
        // Each round records whether a dialogue event or the choice prompt was open before FIRE
        // advances it, so both must have shown at least once by the time all three flags clear.
        while (GameState.scriptRunning || GameState.eventActive || GameScreen.choicePromptOpen) {
            dialogue |= GameState.eventActive;
            choice |= GameScreen.choicePromptOpen;
            assertTrue("the intro ended", System.currentTimeMillis() < end);
            Phone.press(Phone.FIRE);
        }
        assertTrue(dialogue);
        assertTrue(choice);
        // flags[3] is the flag that the later waits and nearestEnemyX treat as the actor being
        // active.
        assertTrue(player().flags[3]);
        assertEquals(7, GameState.state);
    }

    @Test
    public void b_thePlayerWalksJumpsCrouchesAttacksAndStopsAtTheEdge() {
        // State 0 is the rest state that each move below waits to return to before the next one.
        Phone.waitFor(() -> player().kind == 0 && player().state == 0);
        int x = player().posX;
        int y = player().posY;
        Phone.hold(Phone.RIGHT, 800);
        assertTrue(player().posX > x);
        // flags[0] is true after moving or jumping right and false after jumping left, so it
        // follows the facing.
        assertTrue(player().flags[0]);
        Phone.waitFor(() -> player().state == 0);
        // A double tap runs; a tap the other way skids to a stop.
        for (int i = 0; i < 5 && player().state != 2; ++i) {
            Phone.waitFor(() -> player().state == 0, 5000);
            Phone.keyDown(Phone.RIGHT);
            Phone.release(Phone.RIGHT);
            Phone.pause(100);
            Phone.keyDown(Phone.RIGHT);
            Phone.pause(300);
            Phone.release(Phone.RIGHT);
        }
        assertEquals(2, player().state);
        // LEFT is pressed until state 2 ends, the skid, and then the player must settle back to 0.
        Phone.pressUntil(Phone.LEFT, () -> player().state != 2);
        Phone.waitFor(() -> player().state == 0, 5000);
        // 1 and 3 jump to the left and to the right.
        Phone.pressUntil(49, () -> player().state != 0);
        assertFalse(player().flags[0]);
        Phone.waitFor(() -> player().state == 0, 5000);
        Phone.pressUntil(51, () -> player().state != 0);
        assertTrue(player().flags[0]);
        Phone.waitFor(() -> player().state == 0, 5000);
        Phone.keyDown(Phone.UP);
        // Holding UP must lift the feet more than 16 pixels, 4096 units, above where they stood; a
        // smaller y is higher on screen.
        Phone.waitFor(() -> player().posY < y - (16 << 8), 3000);
        Phone.release(Phone.UP);
        // The landing must return to exactly the starting y.
        Phone.waitFor(() -> player().posY == y && player().state == 0, 5000);
        Phone.keyDown(Phone.DOWN);
        // Holding DOWN gives state 4, and UP then takes the player back to state 0.
        Phone.waitFor(() -> player().state == 4, 2000);
        Phone.release(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.waitFor(() -> player().state == 0, 5000);
        // Four seconds to the left reach the map's left edge, where x must stay in [0, 40 pixels)
        // and the camera stays at 0.
        Phone.hold(Phone.LEFT, 4000);
        assertTrue(player().posX >= 0 && player().posX < 40 << 8);
        assertEquals(0, GameState.camX);
        // The attack leaves the player in state 7, which c_ starts from and walkTo later undoes.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> player().kind == 0 && player().state == 7, 5000);
    }

    @Test
    public void c_theExitLeadsToLevel102WhoseEnemiesFight() {
        Phone.keyDown(Phone.RIGHT);
        // Holding RIGHT walks the player off the level's exit; the level change may take up to 20
        // s.
        Phone.waitFor(() -> GameState.levelId == 102, 20000);
        Phone.release(Phone.RIGHT);
        Phone.waitFor(() -> GameState.state == 7 && player().flags[3]);
        int hp = GameData.getHp(0);
        // The enemies come at the player walking toward them and hit.
        for (int i = 0; i < 60 && GameData.getHp(0) == hp; ++i) {
            Phone.hold(Phone.RIGHT, 150);
            Phone.pause(250);
        }
        assertTrue(GameData.getHp(0) < hp);
        // The player walks on toward the nearest one, striking, until one dies.
        for (int i = 0; i < 60 && GameData.getExp(0) == 0; ++i) {
            // When no enemy is active, nearestEnemyX returns the player's own x, which is not
            // less, so the step goes right.
            Phone.hold(nearestEnemyX() < player().posX ? Phone.LEFT : Phone.RIGHT, 150);
            Phone.press(Phone.FIRE);
            Phone.pause(250);
        }
        assertTrue("an enemy died", GameData.getExp(0) > 0);
    }

    /** The x of the nearest active walking enemy (kind 45). */
    private static int nearestEnemyX() {
        // Starts at the player's own x, which is the answer when no active kind-45 actor is found.
        int x = player().posX;
        int best = Integer.MAX_VALUE;
        for (Actor a : GameState.actors) {
            // Distances are compared in fixed-point units; on a tie the earlier actor in the pool
            // wins, because the test is strictly less.
            if (a.flags[3] && a.kind == 45 && Math.abs(a.posX - player().posX) < best) {
                best = Math.abs(a.posX - player().posX);
                x = a.posX;
            }
        }
        return x;
    }

    @Test
    public void d_inLevel201TheChiefAndTheMerchantTalkOnFire() {
        // Jumps straight to level 201 without walking there, then waits for play with the player
        // active.
        ScriptRunner.loadLevel(201);
        Phone.waitFor(() -> GameState.state == 7 && player().flags[3]);
        // On the first visit the player walks to the village chief, who speaks.
        Phone.waitFor(() -> GameState.eventActive, 10000);
        while (GameState.eventActive) {
            Phone.press(Phone.FIRE);
        }
        // The level's objects start at objectBase: the merchant there, kind 19, and the chief
        // after it, kind 20.
        Actor chief = GameState.actors[ScriptRunner.objectBase + 1];
        assertEquals(20, chief.kind);
        walkTo(chief);
        assertTrue("the chief's name is drawn", nameDrawn(chief));
        // FIRE beside the chief, repeated until an event opens, starts his talk.
        Phone.pressUntil(Phone.FIRE, () -> GameState.eventActive);
        while (GameState.eventActive) {
            Phone.press(Phone.FIRE);
        }
        Actor merchant = GameState.actors[ScriptRunner.objectBase];
        assertEquals(19, merchant.kind);
        walkTo(merchant);
        assertTrue("the merchant's name is drawn", nameDrawn(merchant));
        Phone.pressUntil(Phone.FIRE, () -> GameState.eventActive);
        while (GameState.eventActive) {
            Phone.press(Phone.FIRE);
        }
        // The merchant's talk ends in state 3; UP, then FIRE until state 7, takes the game back to
        // play.
        assertEquals(3, GameState.state);
        Phone.press(Phone.UP);
        Phone.pressUntil(Phone.FIRE, () -> GameState.state == 7);
    }

    /**
     * Whether drawing the actor alone on black leaves white pixels, its name above it: the clip
     * that its sprite's parts set must not cut the name away.
     */
    private static boolean nameDrawn(Actor actor) {
        // The actor's draw writes to GameState.screenGraphics, so it points at a black 240 by 320
        // image for this one call and is set back before the scan, leaving later frames on the
        // real screen.
        return Phone.onGame(() -> {
            Image image = Image.createImage(240, 320);
            Graphics screen = GameState.screenGraphics;
            GameState.screenGraphics = image.getGraphics();
            GameState.screenGraphics.setColor(0);
            GameState.screenGraphics.fillRect(0, 0, 240, 320);
            actor.draw(GameState.camX, GameState.camY);
            GameState.screenGraphics = screen;
            int[] rgb = new int[240 * 320];
            image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            for (int pixel : rgb) {
                // Alpha is masked off; one pure white pixel is enough.
                if ((pixel & 0xffffff) == 0xffffff) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void walkTo(Actor actor) {
        // An attack leaves the player in the combat stance; a jump ends it.
        if (player().state == 7) {
            Phone.pressUntil(Phone.UP, () -> player().state != 7);
            Phone.waitFor(() -> player().state == 0, 5000);
        }
        // At most 40 steps of 60 ms, each followed by 250 ms, until the player is within 8 pixels
        // (2048 units) of the actor.
        for (int i = 0; i < 40 && Math.abs(player().posX - actor.posX) > 8 << 8; ++i) {
            Phone.hold(player().posX < actor.posX ? Phone.RIGHT : Phone.LEFT, 60);
            Phone.pause(250);
        }
        Phone.waitFor(() -> player().state == 0, 5000);
    }

    @Test
    public void e_noHpShowsGameOverLeftSoftKeyContinuesRightSoftKeyGoesToTheTitle() {
        // d_ can leave the player at rest or in stance 7; either one will do for taking all its
        // HP.
        Phone.waitFor(() -> player().kind == 0 && (player().state == 0 || player().state == 7), 5000);
        // Damage equal to the current HP brings it to exactly 0.
        GameData.damageHp(0, GameData.getHp(0));
        Phone.waitFor(() -> GameScreen.playerDown, 10000);
        Phone.pause(1500);
        // The left soft key continues from the save, which the asserts show is level 201 with HP
        // above 0.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> GameState.state == 7 && GameState.actors[0].flags[3]);
        assertEquals(201, GameState.levelId);
        assertTrue(GameData.getHp(0) > 0);
        // The save was made on entering 201, before the chief spoke, so he speaks again.
        Phone.waitFor(() -> GameState.eventActive, 10000);
        // The chief's repeated talk is closed before the second death.
        Phone.closeEvents();
        GameData.damageHp(0, GameData.getHp(0));
        Phone.waitFor(() -> GameScreen.playerDown, 10000);
        Phone.pause(1500);
        // The right soft key goes to state 5, the title menu that Probe.toTitleMenu also waits
        // for.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, GameState.state);
    }
}
