package main;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import unnamed.DataFile;

/**
 * Every level of the chain, entered in play order the way an exit gate enters it: the start
 * marker places the player, who then stands on ground there; the save slot holds the level; the
 * tutorials of 301, 401 and 901 show once. (Level 407, whose tutorial follows 401's, is reached
 * by no exit and has no object table.)
 */
@RunWith(Parameterized.class)
public class ChainTest {
    static final int[] CHAIN = { 101, 102, 201, 301, 302, 303, 304, 305, 306, 401, 402, 403, 404, 405, 406, 601, 602,
            603, 604, 605, 701, 702, 703, 705, 706, 801, 901, 902, 903, 904, 905 };

    @Parameters(name = "{0}")
    public static List<Object[]> levels() {
        List<Object[]> list = new ArrayList<>();
        for (int level : CHAIN) {
            list.add(new Object[] { level });
        }
        return list;
    }

    @Rule
    public ErrorCollector errors = new ErrorCollector();

    private final int level;

    public ChainTest(int level) {
        this.level = level;
    }

    @BeforeClass
    public static void startNewGame() {
        Phone.newGame();
        Phone.skipScript();
    }

    /** The last active start marker of the object table: it is updated last, so it places the player. */
    static int marker() {
        // Actors update from the top slot down, so with two active markers (705) the first wins.
        for (int r = 0; r < GameState.spriteList.length / GameState.spriteStride; ++r) {
            if (Phone.field(r, 0) == 44 && (Phone.field(r, 2) & 8) != 0) {
                return r;
            }
        }
        return -1;
    }

    /**
     * Enters the level from play with ScriptRunner.loadLevel, as an exit gate does, and returns
     * where the player is in the frame the start marker has placed it (during loading), or null
     * when no marker placed it.
     */
    static int[] enterAndWatchTheMarker(int id) {
        Phone.closeEvents();
        Phone.waitFor(() -> GameState.state == 7);
        short[] old = GameState.spriteList;
        Phone.onGame(() -> ScriptRunner.loadLevel(id));
        int[] placed = null;
        long end = System.currentTimeMillis() + 30000;
        while (placed == null && System.currentTimeMillis() < end) {
            int[] seen = Phone.onGame(() -> {
                if (GameState.spriteList == old || GameState.actors[0].frame < 0) {
                    return null;
                }
                int m = marker();
                if (m < 0 || GameState.actors[m].flags[3]) {
                    return GameState.state == 7 ? new int[0] : null;
                }
                return new int[] { GameState.actors[0].posX >> 8, GameState.actors[0].posY >> 8 };
            });
            if (seen != null) {
                placed = seen.length == 0 ? null : seen;
                break;
            }
            Phone.pause(5);
        }
        Phone.waitFor(() -> GameState.state == 7 && GameState.levelId == id, 30000);
        return placed;
    }

    @Test
    public void levelStartsOnGroundAndIsSaved() {
        int[] placed = null;
        if (level != 101) {
            placed = enterAndWatchTheMarker(level);
        }
        assertEquals(level, GameState.levelId);
        int marker = marker();
        assertTrue("a start marker", marker >= 0);
        int markerX = Phone.field(marker, 7);
        int markerY = Phone.field(marker, 8);
        if (level != 101) {
            errors.checkThat("the start marker at " + markerX + "," + markerY + " places the player (camera "
                    + GameState.camX + "," + GameState.camY + ", player at " + (GameState.actors[0].posX >> 8) + ","
                    + (GameState.actors[0].posY >> 8) + ")", placed != null && placed[0] == markerX && placed[1] == markerY, is(true));
        }
        byte[] save = Phone.save(GameScreen.selectedSlot);
        assertNotNull("the slot holds a save", save);
        errors.checkThat("the slot holds the level entered", Phone.savedLevel(save), is(level));

        int tutorialFlag = level == 301 ? 1 : level == 401 ? 11 : level == 901 ? 3 : -1;
        if (tutorialFlag >= 0) {
            errors.checkThat("the tutorial shows on entry", Phone.waitUntil(() -> GameState.eventActive, 3000), is(true));
            errors.checkThat("its flag is used", (int) GameScreen.flags[tutorialFlag], is(0));
            Phone.closeEvents();
        }
        if (level == 201) {
            // On the first visit the village chief calls the player over and speaks.
            Phone.waitUntil(() -> GameState.eventActive, 10000);
            Phone.closeEvents();
        }
        Phone.skipScript();
        Phone.onGame(GameData::restoreVitals);

        // The intro scripts of 101 and 905 put the player at x 36 themselves; in 201 the village
        // chief makes the player walk up to him.
        int startX = level == 101 || level == 905 ? 36 : markerX;
        String stand = Phone.settle();
        Actor player = GameState.actors[0];
        errors.checkThat("stands still on ground (" + stand + ")", stand.startsWith("ok"), is(true));
        // 404 and 405 start clinging to a wall that their maps do not have, and drop from it; 705
        // holds two start markers and its map stands the player at the other one.
        boolean placedOnce = level != 404 && level != 405 && level != 705;
        if (level != 201 && placedOnce) {
            errors.checkThat("stands where it was placed, x " + startX, player.posX >> 8, is(startX));
        }
        int y = player.posY >> 8;
        if (placedOnce && !Phone.<Boolean>onGame(() -> Actor.isPlayerOnPlatform())) {
            errors.checkThat("stands within two tiles below the marker (y " + y + ", marker " + markerY + ")",
                    y >= markerY && y <= markerY + 32, is(true));
        }
        errors.checkThat("inside the map", y < DataFile.height(), is(true));

        if (tutorialFlag >= 0) {
            Phone.enterLevel(level);
            errors.checkThat("the tutorial does not show again", Phone.waitUntil(() -> GameState.eventActive, 1500), is(false));
            errors.checkThat("the save keeps the used flag", (int) Phone.savedFlag(Phone.save(GameScreen.selectedSlot), tutorialFlag), is(0));
        }
    }
}
