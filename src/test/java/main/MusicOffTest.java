/*
 * Starts the game, answers the music question with the right soft key, and checks that the title
 * menu (state 5) comes up silent with music disabled.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.DialogBox;

public class MusicOffTest {
    @Test
    public void answeringNoLeavesTheGameSilent() {
        Phone.start();
        Phone.waitForMusicQuestion();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 5);
        assertNull(DialogBox.playing);
        assertEquals(false, GameState.musicEnabled);
    }
}
