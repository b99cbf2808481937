/*
 * Drives the running game through key presses, from loading a save of level 201 to the in-game
 * menu and back to play, and checks the game's static state after each step. The tests run in name
 * order and share one game, so each starts where the one before stopped: b leaves the menu open
 * for c, d ends on the shop tab that e opens again, and coins, slots and stats carry over from
 * test to test. The small helpers read menu fields through Probe by name and put the shop cursor
 * on a known row. Removing or reordering one test shifts the starting point of every later one.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogBox;

/**
 * With the music on: a save of level 201 loaded from slot 2; an interruption (hideNotify,
 * showNotify) in play and in the menu; and the in-game menu (state 17) with its five tabs, whose
 * shop runs the buy and sell code of the merchant's shop (state 3).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuShopTest {
    /**
     * Runs once before the first test; the argument true and the check that "gate" plays put every
     * later test in a game with music on.
     */
    @BeforeClass
    public static void toTitleMenuWithMusic() {
        Probe.toTitleMenu(true);
        assertEquals("gate", DialogBox.playing);
    }

    /**
     * The open tab: 0 is Status, 1 equipment, 2 the weapon upgrade, 3 items and 4 the shop, as the
     * tests below select them.
     */
    static int menuType() {
        return Probe.getInt("menuType");
    }

    /**
     * The shop step: 0 the tab's own list, 1 the buy list, 10 the buy quantity, 100 the buy
     * question, 2 the sell list, 20 the sell quantity and 200 the sell question.
     */
    static int menuIndex() {
        return Probe.getInt("menuIndex");
    }

    static boolean confirmed() {
        return Probe.getBool("menuConfirmed");
    }

    /**
     * The quantity being chosen; it starts at 1 and, when selling, cannot exceed the count held.
     */
    static int quantity() {
        return Probe.getInt("tradeQuantity");
    }

    /** Rows {state, item, count, mark} of the first n slots. */
    static int[][] firstSlots(int n) {
        // Each row is cloned, so the snapshot keeps the values of the moment it was taken even if
        // the game later changes its slots.
        int[][] rows = new int[n][];
        for (int i = 0; i < n; ++i) {
            rows[i] = GameData.slots[i].clone();
        }
        return rows;
    }

    /**
     * An expected slot row in state 0, the state bought items have; an empty slot reads {-1, -1,
     * 0, 0}, as in f.
     */
    static int[] row(int item, int count, int mark) {
        return new int[] { 0, item, count, mark };
    }

    /** Moves the list cursor of the shop lists to the first entry. */
    static void cursorHome() {
        // UP is pressed while the selection is 4 or more, but at most three times, so this loop
        // ends even if UP does not lower the selection; LEFT then steps back until the first entry
        // is selected.
        for (int i = 0; i < 3 && GameScreen.menuState.selected() >= 4; ++i) {
            Phone.press(Phone.UP);
        }
        while (GameScreen.menuState.selected() > 0) {
            Phone.press(Phone.LEFT);
        }
    }

    /** Hides and shows the canvas as the platform does, then goes back with the right soft key. */
    static void interruptAndResume(int runningState) {
        // Hiding before the awaited state is reached would suspend a different screen, so the
        // helper waits until the game reports runningState as its last state.
        Phone.waitFor(() -> GameState.lastState == runningState);
        cMIDlet.canvas.hideNotify();
        assertTrue(GameState.suspended);
        assertEquals(20, GameState.state);
        assertNull(DialogBox.playing);
        // Nothing is drawn while suspended: the loop stops stamping its frames.
        Phone.pause(150);
        long frame = GameState.lastFrame;
        Phone.pause(300);
        assertEquals(frame, GameState.lastFrame);
        cMIDlet.canvas.showNotify();
        assertFalse(GameState.suspended);
        // Frames come back after showNotify, but the game stays on the suspend screen (state 20)
        // with no music until the right soft key.
        Phone.waitFor(() -> GameState.lastFrame != frame, 5000);
        Phone.pause(300);
        assertEquals(20, GameState.state);
        assertNull(DialogBox.playing);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == runningState, 5000);
        assertEquals("gate", DialogBox.playing);
    }

    /**
     * After this test the game is in play (state 7) in level 201, with the chief's greeting over.
     */
    @Test
    public void a_aSaveOfLevel201LoadsFromTheSecondSlot() throws Exception {
        // A fresh level-1 game standing at level 201, saved by the game's own saveGame.
        GameData.resetState();
        // saveGame(1) writes slot index 1, the second of three, as the saveSlotUsed check shows;
        // fire on the title menu then opens the slot screen (state 18).
        GameData.clearSlots();
        GameData.stage = 1;
        GameState.levelId = 201;
        GameScreen.saveGame(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 18);
        assertArrayEquals(new boolean[] { false, true, false }, (boolean[]) Probe.get("saveSlotUsed"));
        // DOWN moves to the second slot, and the two FIREs load it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 7 && GameState.levelId == 201 && GameState.actors[0].flags[3]);
        Actor player = GameState.actors[0];
        assertEquals(1, GameScreen.selectedSlot);
        // The village chief greets the player on the first visit.
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.flags[12] != 1 || GameState.eventActive || GameScreen.paused) {
            assertTrue("the greeting ended", System.currentTimeMillis() < end);
            if (GameState.eventActive) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.pause(50);
            }
        }
        // Kind 0 with state 0 is the player standing idle, the same test settle in Phone uses.
        Phone.waitFor(() -> player.kind == 0 && player.state == 0);
        assertEquals("gate", DialogBox.playing);
        Probe.noRenderErrors();
    }

    @Test
    public void b_anInterruptionInPlayReturnsToPlayWithItsMusic() {
        // The interruption is checked in play (7) and, after the right soft key opens the menu, in
        // the menu (17); the menu stays open for c.
        interruptAndResume(7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 17, 5000);
        interruptAndResume(17);
        Probe.noRenderErrors();
    }

    @Test
    public void c_theMenuOpensOnStatusAndLeftRightSwitchTheFiveTabs() {
        assertEquals(17, GameState.state);
        assertEquals(0, menuType());
        // Status: level 1, HP 135/135, EXP 0/100, attack 115, defence 5, critical 2.
        assertEquals(1, GameData.getLevel(0));
        assertEquals(135, GameData.getMaxHp(0));
        assertEquals(GameData.getMaxHp(0), GameData.getHp(0));
        assertEquals(0, GameData.getExp(0));
        assertEquals(100, GameData.getExpToNextLevel(0));
        assertEquals(115, GameData.getAttack(0));
        assertEquals(5, GameData.getDefense(0));
        assertEquals(2, GameData.getCritical(0));
        // Four RIGHT presses step through tabs 1 to 4; a fifth wraps to Status and LEFT wraps back
        // from 0 to 4, leaving the items tab (3) for d.
        for (int tab = 1; tab <= 4; ++tab) {
            Phone.press(Phone.RIGHT);
            assertEquals(tab, menuType());
        }
        Phone.press(Phone.RIGHT);
        assertEquals(0, menuType());
        Phone.press(Phone.LEFT);
        assertEquals(4, menuType());
        Phone.press(Phone.LEFT);
        assertEquals(3, menuType());
        Probe.noRenderErrors();
    }

    @Test
    public void d_theShopTabBuysWithQuantityAndConfirmation() {
        // Coins are set directly so the prices below give exact totals: 1000 − 3 × 40 = 880, then
        // 880 − 500 = 380.
        GameData.coins = 1000;
        Phone.press(Phone.RIGHT);
        assertEquals(4, menuType());
        assertEquals(0, menuIndex());
        // Fire on the tab's first row opens the buy list (1); e reaches the sell list (2) with
        // DOWN first.
        Phone.press(Phone.FIRE);
        assertEquals(1, menuIndex());
        assertTrue(confirmed());
        cursorHome();
        // Item 3 (40 coins) three times: 120.
        Probe.tap(Phone.RIGHT, 3);
        assertEquals(3, GameScreen.menuState.selected());
        assertEquals(4, menuType());
        Phone.press(Phone.FIRE);
        assertEquals(10, menuIndex());
        assertEquals(1, quantity());
        // Three RIGHTs and one LEFT from 1 give 1 + 3 − 1 = 3.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        assertEquals(3, quantity());
        Phone.press(Phone.FIRE);
        assertEquals(100, menuIndex());
        // The second fire answers yes; the purchase takes effect at once, before the notice is
        // closed.
        Phone.press(Phone.FIRE);
        assertEquals(880, GameData.coins);
        assertArrayEquals(new int[][] { row(3, 3, 0) }, firstSlots(1));
        assertTrue("a notice", GameState.eventActive);
        Phone.press(Phone.FIRE);
        assertFalse(GameState.eventActive);
        // Closing the notice returns to the buy list with the quantity back at 1, and the
        // selection stays on item 3 for the next RIGHT presses.
        assertEquals(1, menuIndex());
        assertEquals(1, quantity());
        // Item 6, a cloak for 500.
        Probe.tap(Phone.RIGHT, 3);
        assertEquals(6, GameScreen.menuState.selected());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(380, GameData.coins);
        assertArrayEquals(new int[][] { row(3, 3, 0), row(6, -1, 0) }, firstSlots(2));
        Phone.press(Phone.FIRE);
        // Item 8 costs 2500: the purchase fails with a notice.
        Probe.tap(Phone.RIGHT, 2);
        assertEquals(8, GameScreen.menuState.selected());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(GameState.eventActive);
        assertEquals(380, GameData.coins);
        assertEquals(2, GameData.countSlotsByType(0) + GameData.countSlotsByType(1));
        Phone.press(Phone.FIRE);
        assertEquals(1, menuIndex());
        // "Không" at the question and back at the quantity buy nothing.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(100, menuIndex());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, menuIndex());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, menuIndex());
        assertEquals(380, GameData.coins);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuIndex());
        assertFalse(confirmed());
        assertEquals(17, GameState.state);
        Probe.noRenderErrors();
    }

    @Test
    public void e_theShopTabSellsUpToTheCountHeld() {
        // DOWN then fire opens the sell list (2) instead of the buy list.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, menuIndex());
        cursorHome();
        Phone.press(Phone.FIRE);
        assertEquals(20, menuIndex());
        // Three RIGHTs from 1 stop at 3, the count of item 3 held; LEFT then makes it 2.
        Probe.tap(Phone.RIGHT, 3);
        assertEquals("no more than the 3 held", 3, quantity());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(200, menuIndex());
        Phone.press(Phone.FIRE);
        // Two at 20 each.
        assertEquals(420, GameData.coins);
        assertArrayEquals(new int[][] { row(3, 1, 0), row(6, -1, 0) }, firstSlots(2));
        Phone.press(Phone.FIRE);
        assertEquals(2, menuIndex());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuIndex());
        Probe.noRenderErrors();
    }

    @Test
    public void f_theItemsTabUsesAPotion() {
        // The player loses 50 HP first, so the 20 HP the potion gives can be seen below the
        // maximum.
        GameData.damageHp(0, 50);
        int hp = GameData.getHp(0);
        Phone.press(Phone.LEFT);
        assertEquals(3, menuType());
        Phone.press(Phone.FIRE);
        assertTrue(confirmed());
        Phone.press(Phone.FIRE);
        assertEquals(1, Probe.getInt("tradeStep"));
        Phone.press(Phone.FIRE);
        assertEquals(3, Probe.getInt("tradeStep"));
        Phone.press(Phone.FIRE);
        assertEquals(hp + 20, GameData.getHp(0));
        // The last potion is gone and the cloak moves up from slot 1 to slot 0; with nothing left
        // to use, the items tab is no longer confirmed.
        assertArrayEquals(new int[][] { row(6, -1, 0), { -1, -1, 0, 0 } }, firstSlots(2));
        assertEquals(0, Probe.getInt("tradeStep"));
        assertFalse("no items left", confirmed());
        assertEquals(3, menuType());
        Probe.noRenderErrors();
    }

    @Test
    public void g_theEquipmentTabPutsTheCloakInUse() {
        // Two LEFTs from the items tab (3) reach equipment (1); the four FIREs set the cloak's
        // mark to 2 and raise defence from 5 to 15.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(1, menuType());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameData.slots[0][3]);
        assertEquals(5 + 10, GameData.getDefense(0));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(confirmed());
        assertEquals(17, GameState.state);
        Probe.noRenderErrors();
    }

    @Test
    public void h_anItemInUseCannotBeSold() {
        // Three RIGHTs from equipment reach the shop tab (4).
        Probe.tap(Phone.RIGHT, 3);
        assertEquals(4, menuType());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, menuIndex());
        // The three FIREs take the path that sold the potion in e, but a notice opens instead and
        // the coins and the cloak's slot stay as they were.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(GameState.eventActive);
        assertEquals(420, GameData.coins);
        assertEquals(6, GameData.slots[0][1]);
        Phone.press(Phone.FIRE);
        assertEquals(2, menuIndex());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuIndex());
        Probe.noRenderErrors();
    }

    @Test
    public void i_discardAsksYesOrNo() {
        // Three LEFTs from the shop go back to the equipment tab.
        Probe.tap(Phone.LEFT, 3);
        assertEquals(1, menuType());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // DOWN picks the second entry of the cloak's menu, and fire there opens the discard
        // question (tradeStep 4).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, Probe.getInt("tradeStep"));
        // The right soft key answers no: tradeStep returns to 0 and the cloak stays.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Probe.getInt("tradeStep"));
        assertEquals(6, GameData.slots[0][1]);
        Phone.press(Phone.FIRE);
        // This time fire answers yes: slot 0 becomes empty and defence falls back to 5 without the
        // cloak.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(-1, GameData.slots[0][0]);
        assertEquals(0, GameData.countSlotsByType(1));
        assertEquals(5, GameData.getDefense(0));
        assertFalse(confirmed());
        Probe.noRenderErrors();
    }

    @Test
    public void j_theWeaponUpgradeNeedsItsCoins() {
        Phone.press(Phone.RIGHT);
        assertEquals(2, menuType());
        // The first upgrade costs 500, more than the 420 coins held.
        assertEquals(500, GameData.getStageGoal(GameData.getStage()));
        // 420 coins are not enough.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(GameState.eventActive);
        assertEquals(1, GameData.getStage());
        assertEquals(420, GameData.coins);
        Phone.press(Phone.FIRE);
        assertFalse(GameState.eventActive);
        assertFalse(confirmed());
        // "Không" leaves it.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(confirmed());
        assertEquals(17, GameState.state);
        // With 520 coins the upgrade goes through: 520 − 500 = 20 coins, stage 2, and attack moves
        // from 115 to 121.
        GameData.addCoins(100);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameData.getStage());
        assertEquals(20, GameData.coins);
        assertEquals(15 + 106, GameData.getAttack(0));
        Phone.press(Phone.FIRE);
        assertFalse(GameState.eventActive);
        Probe.noRenderErrors();
    }

    @Test
    public void k_theRightSoftKeyGoesBackToPlay() {
        // Leaving the menu for play also resets the tab to Status, as the check on menuType shows.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 7, 5000);
        assertEquals(0, menuType());
        Phone.pause(300);
        Probe.noRenderErrors();
    }

    @Test
    public void l_theMenuOpensAgainOnStatusAndRightGoesToEquipment() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 17, 5000);
        assertEquals(0, menuType());
        Phone.press(Phone.RIGHT);
        // The tab is read before going back to play and checked only afterwards, so even a failure
        // leaves the game in play.
        int tab = menuType();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 7, 5000);
        assertEquals("the tab after Status", 1, tab);
    }
}
