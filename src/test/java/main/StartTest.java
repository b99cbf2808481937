/*
 * Drives the emulated MIDlet through start-up with key presses, checking the game state fields and
 * the playing track name after each step. One emulator is started once, and tests run in name
 * order, each starting from the menu position the previous one left.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.DialogBox;

/** Start with music, the title menu, its help and info screens, and the exit, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void a_startShowsSplashThenMusicPromptThenTitleMenu() {
        Phone.waitForMusicQuestion();
        assertNull(DialogBox.playing);
        Phone.press(Phone.SOFT_LEFT);
        // The left soft key answers yes to music; the test waits here for the title state, 5.
        Phone.waitFor(() -> GameState.state == 5);
        assertEquals(1, GameState.selIndex);
    }

    @Test
    public void b_answeringYesPlaysGate() {
        assertEquals("gate", DialogBox.playing);
    }

    @Test
    public void c_titleMenuWrapsBothWays() {
        // From index 1, UP wraps to 4 and DOWN wraps back to 1; codes 56 and 52 then move down and
        // up.
        Phone.press(Phone.UP);
        assertEquals(4, GameState.selIndex);
        Phone.press(Phone.DOWN);
        Phone.press(56);
        assertEquals(2, GameState.selIndex);
        Phone.press(52);
        assertEquals(1, GameState.selIndex);
    }

    @Test
    public void d_helpAndInfoOpenTheFramedScreenAndGoBack() {
        // From index 1 this selects entry 2, whose screen is state 11.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(11, GameState.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, GameState.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(11, GameState.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, GameState.state);
        // Index 3 carries into the next test, where one DOWN reaches exit at index 4.
        assertEquals(3, GameState.selIndex);
    }

    @Test
    public void e_exitEndsTheMidletAndTheMusic() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Exit is complete once the emulator holds no context for the MIDlet.
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(cMIDlet.instance) == null);
        assertNull(DialogBox.playing);
    }
}
