/*
 * Checks game rules directly against GameState, GameData, Actor and ScriptRunner without the
 * emulator. Before any test, it loads the 64 animation resources and a fresh actor pool that both
 * actor init and the level-up code reach through GameState. Each test then sets the static state
 * it needs itself.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DataFile;

/** The rules play rests on: tile collision, script groups, damage and level-up arithmetic. */
public class RulesTest {
    @BeforeClass
    public static void loadAnimations() throws Exception {
        // Animation i is read from /anim/i.anim and loaded with its own index.
        GameState.animDefs = new Sprite[64];
        for (int i = 0; i < 64; ++i) {
            DataInputStream in = new DataInputStream(RulesTest.class.getResourceAsStream("/anim/" + i + ".anim"));
            GameState.animDefs[i] = new Sprite();
            GameState.animDefs[i].load(in, i);
            in.close();
        }
        // Every pool slot gets a fresh Actor, since the level-up test reads actors[3].
        GameState.actors = new Actor[Physics.POOL_SIZE];
        for (int i = 0; i < GameState.actors.length; ++i) {
            GameState.actors[i] = new Actor();
        }
    }

    private static Actor enemyAt(int x, int y) {
        // Opens level 101's data so that the collision calls read that map; x and y go in as
        // pixels at positions 7 and 8 of the init row, and posY comes back in units of 1/256
        // pixel.
        DataFile.open("/m_date/p101.DAT");
        Actor actor = new Actor();
        actor.init(new short[] { 45, 0, 12, 0, 0, 0, 0, (short) x, (short) y, 0, 0 }, 0, 10);
        return actor;
    }

    @Test
    public void actorsLandOnSolidTilesAndBesideTheMapItsEdgeGoesOn() {
        // Level 101's ground starts at row 17 (y 272); feet rest one pixel above it.
        Actor actor = enemyAt(100, 280);
        assertTrue(actor.collideVertical(1, false));
        // 280 lies in the ground, which starts at 272, so the actor is pushed up to 271.
        assertEquals(271, actor.posY >> 8);
        actor.posY = 200 << 8;
        assertFalse(actor.collideVertical(1, false));
        assertEquals(200, actor.posY >> 8);
        // Left of the map, 101's open edge column goes on above its ground, and the ground under it.
        actor.posX = -40 << 8;
        actor.posY = 271 << 8;
        assertFalse(actor.collideHorizontal(-1, false));
        actor.posY = 280 << 8;
        assertTrue(actor.collideVertical(1, false));
        assertEquals(271, actor.posY >> 8);
    }

    @Test
    public void aScriptGroupAdvancesOnlyWhenAllItsBlocksAreDone() {
        GameState.script = new short[][] {
                { 17, 0, 0, 0, 0, 0, 2, 0, 0 },
                { 24, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 17, 0, 0, 0, 0, 0, 1, 0, 0 } };
        GameState.scriptPos = 0;
        GameState.scriptRunning = true;
        // While waitFlag is set, the first block writes 99 into its column 7 and the position
        // stays at 0; once the flag clears, blocks 0 and 1 finish together and the position jumps
        // to 2.
        GameState.waitFlag = true;
        ScriptRunner.runScript();
        assertEquals(99, GameState.script[0][7]);
        assertEquals(0, GameState.scriptPos);
        GameState.waitFlag = false;
        ScriptRunner.runScript();
        assertEquals(2, GameState.scriptPos);
        ScriptRunner.runScript();
        assertFalse(GameState.scriptRunning);
    }

    @Test
    public void damageStopsAtZeroAndEachLevelUpRestoresTheNewMaximum() {
        GameData.resetState();
        assertEquals(135, GameData.getMaxHp(0));
        GameData.damageHp(0, 500);
        assertEquals(0, GameData.getHp(0));
        // 100 exp for level 2 and 310 for level 3, with 5 left over.
        GameData.addExp(415);
        assertEquals(3, GameData.getLevel(0));
        assertEquals(5, GameData.getExp(0));
        assertEquals(335, GameData.getHp(0));
        assertEquals(GameData.getMaxHp(0), GameData.getHp(0));
        // The level-up also sets flags[3] of actor 3.
        assertTrue(GameState.actors[3].flags[3]);
    }
}
