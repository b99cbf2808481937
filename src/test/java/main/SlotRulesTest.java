/*
 * Runs GameData's slot table directly. Each test resets the static game to stage 1 with empty
 * slots, adds items with addSlotItem, and then uses, clears, applies or equips them. The table is
 * read back through occupied, which also asserts that the used rows form an unbroken prefix. Rows
 * are compared whole as {state, item, count, mark}, built by row with state 0.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The inventory rules the menus and shops rest on, without the emulator: stacking (addSlotItem
 * modes 0 and 1), using, discarding and compaction, equipping, and the weapon upgrade's cost.
 */
public class SlotRulesTest {
    @Before
    public void newGame() {
        // GameData is static, so each test starts from this reset rather than from what the
        // previous test left.
        GameData.resetState();
        GameData.clearSlots();
        GameData.stage = 1;
    }

    /** Rows {state, item, count, mark} of the occupied slots, which must be the first ones. */
    private static int[][] occupied() {
        int n = 0;
        while (n < GameData.slots.length && GameData.slots[n][0] != -1) {
            ++n;
        }
        for (int i = n; i < GameData.slots.length; ++i) {
            // Compaction rule: once a row's state is -1, every later row must be the empty row
            // {-1, -1, 0, 0}.
            assertArrayEquals("slot " + i + " after the first empty one", new int[] { -1, -1, 0, 0 }, GameData.slots[i]);
        }
        int[][] rows = new int[n][];
        for (int i = 0; i < n; ++i) {
            // These are copies, so later changes to the table do not alter rows already returned.
            rows[i] = GameData.slots[i].clone();
        }
        return rows;
    }

    private static int[] row(int item, int count, int mark) {
        return new int[] { 0, item, count, mark };
    }

    @Test
    public void modeZeroStacksOnTheSameItemAndAppendsOthers() {
        GameData.addSlotItem(0, 3, 2);
        GameData.addSlotItem(0, 0, 1);
        // Item 3 again joins its own row, 2 + 5 = 7, while items 0 and 5 take new rows in the
        // order they came.
        GameData.addSlotItem(0, 3, 5);
        GameData.addSlotItem(0, 5, 1);
        assertArrayEquals(new int[][] { row(3, 7, 0), row(0, 1, 0), row(5, 1, 0) }, occupied());
        assertEquals(3, GameData.countSlotsByType(0));
        assertArrayEquals(new int[] { 0, 1, 2 }, GameData.findSlotsByType(0, 3));
    }

    @Test
    public void modeOneTakesOneSlotPerUnit() {
        GameData.addSlotItem(0, 4, 1);
        // Mode 1 gives each of the two units of item 6 its own row, with count -1 instead of a
        // number.
        GameData.addSlotItem(1, 6, 2);
        GameData.addSlotItem(1, 7, 1);
        assertArrayEquals(new int[][] { row(4, 1, 0), row(6, -1, 0), row(6, -1, 0), row(7, -1, 0) }, occupied());
        assertEquals(1, GameData.countSlotsByType(0));
        assertEquals(3, GameData.countSlotsByType(1));
        assertArrayEquals(new int[] { 1, 2, 3 }, GameData.findSlotsByType(1, 3));
    }

    @Test
    public void usingSomeKeepsTheSlotAndUsingAllRemovesItWithoutAGap() {
        GameData.addSlotItem(0, 0, 3);
        GameData.addSlotItem(0, 1, 2);
        GameData.addSlotItem(1, 6, 1);
        GameData.addSlotItem(0, 2, 4);
        // Using 2 of the 3 in slot 0 leaves 1 in place.
        GameData.useSlotItem(0, 2);
        assertArrayEquals(new int[][] { row(0, 1, 0), row(1, 2, 0), row(6, -1, 0), row(2, 4, 0) }, occupied());
        // Using 5 from a row of 2 removes the row, and the rows after it move up one.
        GameData.useSlotItem(1, 5);
        assertArrayEquals(new int[][] { row(0, 1, 0), row(6, -1, 0), row(2, 4, 0) }, occupied());
        // Equipment goes whole, whatever the amount.
        GameData.useSlotItem(1, 1);
        assertArrayEquals(new int[][] { row(0, 1, 0), row(2, 4, 0) }, occupied());
        // The item moved forward still stacks.
        GameData.addSlotItem(0, 2, 1);
        assertArrayEquals(new int[][] { row(0, 1, 0), row(2, 5, 0) }, occupied());
    }

    @Test
    public void discardingClosesTheGapAndKeepsTheOrder() {
        // Items 0 to 5, with counts 1 to 6.
        for (int item = 0; item < 6; ++item) {
            GameData.addSlotItem(0, item, item + 1);
        }
        GameData.clearSlot(0);
        assertArrayEquals(new int[][] { row(1, 2, 0), row(2, 3, 0), row(3, 4, 0), row(4, 5, 0), row(5, 6, 0) }, occupied());
        // After the first clear the indices shift, so clearSlot(2) removes item 3, and then
        // clearSlot(3) removes item 5, the row now at index 3.
        GameData.clearSlot(2);
        GameData.clearSlot(3);
        assertArrayEquals(new int[][] { row(1, 2, 0), row(2, 3, 0), row(4, 5, 0) }, occupied());
        // Item 0 is new and goes at the end; item 4 stacks, 5 + 1 = 6.
        GameData.addSlotItem(0, 0, 1);
        GameData.addSlotItem(0, 4, 1);
        assertArrayEquals(new int[][] { row(1, 2, 0), row(2, 3, 0), row(4, 6, 0), row(0, 1, 0) }, occupied());
    }

    @Test
    public void aPotionRestoresHpOrManaAndTheLastOneLeaves() {
        GameData.damageHp(0, 100);
        int hp = GameData.getHp(0);
        GameData.addSlotItem(0, 3, 2);
        GameData.addSlotItem(0, 0, 1);
        // Each item 3 adds 20 HP; applySlotItem returns false while units remain and true when it
        // uses the last one and the row goes.
        assertFalse(GameData.applySlotItem(0, 1));
        assertEquals(hp + 20, GameData.getHp(0));
        assertArrayEquals(new int[][] { row(3, 1, 0), row(0, 1, 0) }, occupied());
        assertTrue(GameData.applySlotItem(0, 1));
        assertEquals(hp + 40, GameData.getHp(0));
        assertArrayEquals(new int[][] { row(0, 1, 0) }, occupied());
        // Items 0 to 2 restore mana, up to its maximum of 25 at level 1.
        assertEquals(0, GameData.mana[0]);
        // Item 0 is now in row 0; its 15 mana fits under the cap of 25.
        assertTrue(GameData.applySlotItem(0, 1));
        assertEquals(15, GameData.mana[0]);
        assertEquals(0, occupied().length);
        // HP never passes the maximum.
        GameData.addSlotItem(0, 5, 1);
        GameData.applySlotItem(0, 1);
        assertEquals(GameData.getMaxHp(0), GameData.getHp(0));
    }

    @Test
    public void equippingMarksOneItemAndRaisesTheDefence() {
        GameData.addSlotItem(1, 6, 1);
        GameData.addSlotItem(0, 3, 1);
        GameData.addSlotItem(1, 8, 1);
        // Defence is 5 at level 1 with nothing equipped.
        assertEquals(5, GameData.getDefense(0));
        // Equipping item 6 in row 0 returns false, keeps the row, sets its mark to 2 and adds 10
        // defence.
        assertFalse(GameData.applySlotItem(0, 1));
        assertEquals(2, GameData.slots[0][3]);
        assertEquals(5 + 10, GameData.getDefense(0));
        // Equipping item 8 moves the mark: row 0 drops to 0, row 2 takes 2, and the defence counts
        // only item 8's 50.
        assertFalse(GameData.applySlotItem(2, 1));
        assertEquals(0, GameData.slots[0][3]);
        assertEquals(2, GameData.slots[2][3]);
        assertEquals(5 + 50, GameData.getDefense(0));
        // Equipping removes nothing: all three rows stay, and the potion in row 1 is untouched.
        assertEquals(3, occupied().length);
        assertEquals(3, GameData.slots[1][1]);
    }

    @Test
    public void theWeaponUpgradeCostGrowsWithTheStage() {
        assertEquals(500, GameData.getStageGoal(1));
        assertEquals(1000, GameData.getStageGoal(2));
    }
}
