package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The save slots of the title (state 18) and the pause menu (state 9), on one running game: a new
 * game on an empty slot, saved at once, the pause options, back to the title, save, delete and
 * load of every field of the save layout, and the exit.
 *
 * Saves are kept in MicroEmulator's memory record stores here (Phone starts it with --rms memory),
 * so they last as long as this JVM; a test closes and reopens a store to see the record survive.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotsPauseTest {
    private static final String PREFIX = "RenYuJ_H_ACT";
    /** levelId, hp, mana, exp, level and stage, 13 flags, 3 x 6 bonuses, 100 x 4 slots. */
    private static final int RECORD_LENGTH = 6 * 4 + 13 + 3 * 6 * 4 + 100 * 4 * 4;

    private static int[][] savedSlots;
    private static byte[] savedFlags;
    private static int[][] savedBonuses;

    @BeforeClass
    public static void toTitleMenu() {
        Probe.toTitleMenu(false);
    }

    /** The records of a slot's store: -1 if there is no store. */
    static int records(int slot) throws RecordStoreException {
        for (String name : storeNames()) {
            if (name.equals(PREFIX + slot)) {
                RecordStore store = RecordStore.openRecordStore(PREFIX + slot, false);
                int n = store.getNumRecords();
                store.closeRecordStore();
                return n;
            }
        }
        return -1;
    }

    private static String[] storeNames() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }

    static byte[] record(int slot) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(PREFIX + slot, false);
        try {
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The saved record as {levelId, hp, mana, exp, level, stage}. */
    static int[] head(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        int[] head = new int[6];
        for (int i = 0; i < head.length; ++i) {
            head[i] = in.readInt();
        }
        return head;
    }

    /** The saved slot table. */
    static int[][] slots(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.skipBytes(6 * 4 + 13 + 3 * 6 * 4);
        int[][] slots = new int[100][4];
        for (int[] row : slots) {
            for (int j = 0; j < 4; ++j) {
                row[j] = in.readInt();
            }
        }
        return slots;
    }

    static boolean[] slotUsed() {
        return (boolean[]) Probe.get("saveSlotUsed");
    }

    static int menuCursor() {
        return Probe.getInt("menuCursor");
    }

    static void openPauseMenu() {
        Actor player = GameState.actors[0];
        Phone.waitFor(() -> GameState.state == 7 && !GameState.eventActive && player.kind == 0 && player.flags[3]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> GameState.state == 9, 5000);
        assertEquals(1, GameState.selIndex);
    }

    @Test
    public void a_theSlotScreenShowsThreeEmptySlotsAndWraps() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 18);
        assertEquals(0, menuCursor());
        assertEquals(0, GameScreen.selectedSlot);
        assertArrayEquals(new boolean[3], slotUsed());
        for (int slot = 0; slot < 3; ++slot) {
            assertTrue(records(slot) <= 0);
        }
        Phone.press(Phone.UP);
        assertEquals(2, GameScreen.selectedSlot);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameScreen.selectedSlot);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameScreen.selectedSlot);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameScreen.selectedSlot);
        // Back returns to the title, and the title opens the slot screen again.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, GameState.state);
        Phone.press(Phone.FIRE);
        assertEquals(18, GameState.state);
        Probe.noRenderErrors();
    }

    @Test
    public void b_confirmOnAnEmptySlotStartsANewGameThatIsSavedAtOnce() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 7 && GameState.levelId == 101);
        assertEquals(0, GameScreen.selectedSlot);
        assertEquals(1, records(0));
        byte[] record = record(0);
        assertEquals(RECORD_LENGTH, record.length);
        int[] head = head(record);
        assertEquals(101, head[0]);
        assertEquals(1, head[4]);
        assertEquals(1, head[5]);
        assertTrue(records(1) <= 0);
        assertTrue(records(2) <= 0);
        // The pause menu is tried in level 102, past the intro.
        Phone.skipScript();
        Phone.enterLevel(102);
    }

    @Test
    public void c_pauseReturnGoesBackToPlay() {
        openPauseMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 7, 5000);
        assertEquals(102, GameState.levelId);
    }

    @Test
    public void d_pauseHelpShowsTheGuideAndBackReturnsToThePauseMenu() {
        openPauseMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(3, GameState.selIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 11, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 9, 5000);
        // The menu wraps: up from the first option reaches the last.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(4, GameState.selIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameState.selIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 7, 5000);
        Probe.noRenderErrors();
    }

    @Test
    public void e_pauseMainMenuAsksThenReturnsToTheTitle() {
        openPauseMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Probe.getBool("exitPrompt"));
        // The right soft key cancels, leaving the pause menu.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Probe.getBool("exitPrompt"));
        assertEquals(9, GameState.state);
        Phone.press(Phone.FIRE);
        assertTrue(Probe.getBool("exitPrompt"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> GameState.state == 5, 5000);
        assertFalse(Probe.getBool("exitPrompt"));
        assertEquals(1, GameState.selIndex);
        Probe.noRenderErrors();
    }

    @Test
    public void f_saveOnAUsedSlotStoresTheGameInMemory() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 18);
        assertArrayEquals(new boolean[] { true, false, false }, slotUsed());
        assertEquals(0, GameScreen.selectedSlot);
        Phone.press(Phone.FIRE);
        assertEquals(1, menuCursor());
        // Back leaves the three options.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuCursor());
        assertEquals(18, GameState.state);
        // The game in memory gets some progress, flags, bonuses, items and coins.
        GameData.exp[0] = 42;
        GameData.level[0] = 4;
        GameData.mana[0] = 12;
        GameData.stage = 3;
        for (int i = 0; i < 13; ++i) {
            GameScreen.flags[i] = (byte) (i % 3 - 1);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 6; ++j) {
                GameData.bonuses[i][j] = i * 10 + j;
            }
        }
        savedFlags = GameScreen.flags.clone();
        savedBonuses = new int[3][];
        for (int i = 0; i < 3; ++i) {
            savedBonuses[i] = GameData.bonuses[i].clone();
        }
        GameData.clearSlots();
        GameData.addSlotItem(0, 4, 3);
        GameData.addSlotItem(1, 7, 1);
        GameData.applySlotItem(1, 1);
        GameData.coins = 321;
        savedSlots = new int[100][];
        for (int i = 0; i < 100; ++i) {
            savedSlots[i] = GameData.slots[i].clone();
        }
        Phone.press(Phone.FIRE);
        assertEquals(1, menuCursor());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, menuCursor());
        assertEquals(18, GameState.state);
        // The record, read through a store opened again after saveGame closed it.
        byte[] record = record(0);
        assertArrayEquals(new int[] { 102, GameData.hp[0], 12, 42, 4, 3 }, head(record));
        assertArrayEquals(savedSlots, slots(record));
        RecordStore store = RecordStore.openRecordStore(PREFIX + 0, false);
        store.closeRecordStore();
        assertArrayEquals(record, record(0));
        Probe.noRenderErrors();
    }

    @Test
    public void g_deleteAsksThenRemovesTheSave() throws Exception {
        GameScreen.saveGame(2);
        // The slot flags are read again when the title opens the slot screen.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, GameState.state);
        Phone.press(Phone.FIRE);
        assertEquals(18, GameState.state);
        assertArrayEquals(new boolean[] { true, false, true }, slotUsed());
        Phone.press(Phone.UP);
        assertEquals(2, GameScreen.selectedSlot);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, menuCursor());
        // "Quay lại" keeps the save.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuCursor());
        assertEquals(1, records(2));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(2, menuCursor());
        Phone.press(Phone.FIRE);
        assertEquals(0, menuCursor());
        assertTrue(records(2) <= 0);
        assertArrayEquals(new boolean[] { true, false, false }, slotUsed());
        try {
            RecordStore.openRecordStore(PREFIX + 2, false).closeRecordStore();
            // A store left behind must at least be empty.
            assertEquals(0, records(2));
        } catch (RecordStoreNotFoundException e) {
            // deleted
        }
        assertEquals(18, GameState.state);
        Probe.noRenderErrors();
    }

    @Test
    public void h_readLoadsTheSaveAndPlays() throws Exception {
        // Whatever the read brings back comes from the save: the game in memory is cleared first.
        GameState.levelId = 101;
        GameData.resetState();
        GameData.clearSlots();
        GameData.stage = 1;
        java.util.Arrays.fill(GameScreen.flags, (byte) -1);
        // The game was left in its intro: the read must not run that script on.
        ScriptRunner.loadScript(101);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameScreen.selectedSlot);
        Phone.press(Phone.FIRE);
        assertEquals(1, menuCursor());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 7 && GameState.levelId == 102);
        assertFalse(GameState.scriptRunning);
        assertEquals(42, GameData.getExp(0));
        assertEquals(4, GameData.getLevel(0));
        assertEquals(12, GameData.mana[0]);
        assertEquals(3, GameData.getStage());
        assertArrayEquals(savedFlags, GameScreen.flags);
        assertArrayEquals(savedBonuses, GameData.bonuses);
        assertArrayEquals(savedSlots, GameData.slots);
        // Defence: 5 per level, the equipped item 7, and bonus column 3.
        assertEquals(5 * 4 + 20 + 3, GameData.getDefense(0));
        // Loading saved again on entering the level.
        assertArrayEquals(savedSlots, slots(record(0)));
        Probe.noRenderErrors();
    }

    @Test
    public void i_pauseExitEndsTheMidlet() {
        openPauseMenu();
        Phone.press(Phone.UP);
        assertEquals(4, GameState.selIndex);
        cMIDlet.canvas.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(cMIDlet.instance) == null);
        Phone.release(Phone.FIRE);
        assertEquals(null, unnamed.DialogBox.playing);
    }
}
