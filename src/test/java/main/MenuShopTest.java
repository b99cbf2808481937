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
 * With the music on: an interruption (hideNotify, showNotify) at the title; a save of level 201
 * loaded from slot 2; an interruption in play and in the menu; the in-game menu (state 17) with
 * its five tabs; and the merchant's shop (state 3) of level 201.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuShopTest {
    private static Actor player;

    @BeforeClass
    public static void toTitleMenuWithMusic() {
        Probe.toTitleMenu(true);
        assertEquals("gate", DialogBox.playing);
    }

    static int menuType() {
        return Probe.getInt("menuType");
    }

    static int menuIndex() {
        return Probe.getInt("menuIndex");
    }

    static boolean confirmed() {
        return Probe.getBool("menuConfirmed");
    }

    static int quantity() {
        return Probe.getInt("buyQuantity");
    }

    /** Rows {state, item, count, mark} of the first n slots. */
    static int[][] firstSlots(int n) {
        int[][] rows = new int[n][];
        for (int i = 0; i < n; ++i) {
            rows[i] = GameData.slots[i].clone();
        }
        return rows;
    }

    static int[] row(int item, int count, int mark) {
        return new int[] { 0, item, count, mark };
    }

    /** Moves the list cursor of the shop lists to the first entry. */
    static void cursorHome() {
        for (int i = 0; i < 3 && GameScreen.menuState.selected() >= 4; ++i) {
            Phone.press(Phone.UP);
        }
        while (GameScreen.menuState.selected() > 0) {
            Phone.press(Phone.LEFT);
        }
    }

    /** Hides and shows the canvas as the platform does, then goes back with the right soft key. */
    static void interruptAndResume(int runningState) {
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
        Phone.waitFor(() -> GameState.lastFrame != frame, 5000);
        Phone.pause(300);
        assertEquals(20, GameState.state);
        assertNull(DialogBox.playing);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == runningState, 5000);
        assertEquals("gate", DialogBox.playing);
    }

    @Test
    public void a_anInterruptionAtTheTitleSuspendsAndTheRightSoftKeyReturns() {
        interruptAndResume(5);
        // The title menu still works.
        Phone.press(Phone.DOWN);
        assertEquals(2, GameState.selIndex);
        Phone.press(Phone.UP);
        assertEquals(1, GameState.selIndex);
        Probe.noRenderErrors();
    }

    @Test
    public void b_aSaveOfLevel201LoadsFromTheSecondSlot() throws Exception {
        // A fresh level-1 game standing at level 201, saved by the game's own saveGame.
        GameData.resetState();
        GameData.clearSlots();
        GameData.stage = 1;
        GameState.levelId = 201;
        GameScreen.saveGame(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 18);
        assertArrayEquals(new boolean[] { false, true, false }, (boolean[]) Probe.get("saveSlotUsed"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 7 && GameState.levelId == 201 && GameState.actors[0].flags[3]);
        player = GameState.actors[0];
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
        Phone.waitFor(() -> player.kind == 0 && player.state == 0);
        assertEquals("gate", DialogBox.playing);
        Probe.noRenderErrors();
    }

    @Test
    public void c_anInterruptionInPlayReturnsToPlayWithItsMusic() {
        interruptAndResume(7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 17, 5000);
        interruptAndResume(17);
        Probe.noRenderErrors();
    }

    @Test
    public void d_theMenuOpensOnStatusAndLeftRightSwitchTheFiveTabs() {
        assertEquals(17, GameState.state);
        assertEquals(0, menuType());
        // Status: level 1, HP 135/135, EXP 0/100, attack 115, defence 5, critical 2.
        assertEquals(1, GameData.getLevel(0));
        assertEquals(135, GameData.getMaxHp(0));
        assertEquals(GameData.getMaxHp(0), GameData.getHp(0));
        assertEquals(0, GameData.getExp(0));
        assertEquals(100, GameData.getExpToNextLevel(0));
        assertEquals(115, GameData.getAttack(0));
        assertEquals(5, GameData.getSellValue(0));
        assertEquals(2, GameData.getDodgeChance(0));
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
    public void e_theShopTabBuysWithQuantityAndConfirmation() {
        GameData.coins = 1000;
        Phone.press(Phone.RIGHT);
        assertEquals(4, menuType());
        assertEquals(0, menuIndex());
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
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        assertEquals(3, quantity());
        Phone.press(Phone.FIRE);
        assertEquals(100, menuIndex());
        Phone.press(Phone.FIRE);
        assertEquals(880, GameData.coins);
        assertArrayEquals(new int[][] { row(3, 3, 0) }, firstSlots(1));
        assertTrue("a notice", GameState.eventActive);
        Phone.press(Phone.FIRE);
        assertFalse(GameState.eventActive);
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
    public void f_theShopTabSellsUpToTheCountHeld() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, menuIndex());
        cursorHome();
        Phone.press(Phone.FIRE);
        assertEquals(20, menuIndex());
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
    public void g_theItemsTabUsesAPotion() {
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
        assertArrayEquals(new int[][] { row(6, -1, 0), { -1, -1, 0, 0 } }, firstSlots(2));
        assertEquals(0, Probe.getInt("tradeStep"));
        assertFalse("no items left", confirmed());
        assertEquals(3, menuType());
        Probe.noRenderErrors();
    }

    @Test
    public void h_theEquipmentTabPutsTheCloakInUse() {
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(1, menuType());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameData.slots[0][3]);
        assertEquals(5 + 10, GameData.getSellValue(0));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(confirmed());
        assertEquals(17, GameState.state);
        Probe.noRenderErrors();
    }

    @Test
    public void i_anItemInUseCannotBeSold() {
        Probe.tap(Phone.RIGHT, 3);
        assertEquals(4, menuType());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, menuIndex());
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
    public void j_discardAsksYesOrNo() {
        Probe.tap(Phone.LEFT, 3);
        assertEquals(1, menuType());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, Probe.getInt("tradeStep"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Probe.getInt("tradeStep"));
        assertEquals(6, GameData.slots[0][1]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(-1, GameData.slots[0][0]);
        assertEquals(0, GameData.countSlotsByType(1));
        assertEquals(5, GameData.getSellValue(0));
        assertFalse(confirmed());
        Probe.noRenderErrors();
    }

    @Test
    public void k_theWeaponUpgradeNeedsItsCoins() {
        Phone.press(Phone.RIGHT);
        assertEquals(2, menuType());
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
    public void l_theRightSoftKeyGoesBackToPlay() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 7, 5000);
        assertEquals(0, menuType());
        Phone.pause(300);
        Probe.noRenderErrors();
    }

    @Test
    public void m_theMenuOpensAgainOnStatusAndRightGoesToEquipment() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 17, 5000);
        assertEquals(0, menuType());
        Phone.press(Phone.RIGHT);
        int tab = menuType();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameState.state == 7, 5000);
        assertEquals("the tab after Status", 1, tab);
    }

    static Actor merchant() {
        for (Actor a : GameState.actors) {
            if (a != null && a.flags[3] && a.kind == 19) {
                return a;
            }
        }
        throw new AssertionError("no merchant in level " + GameState.levelId);
    }

    @Test
    public void n_fireWhileWalkingPastTheMerchantOpensTheShop() {
        Actor merchant = merchant();
        Phone.waitFor(() -> player.kind == 0 && player.state == 0);
        assertFalse("no talk prompt away from the merchant", Probe.getBool("showNumbers"));
        int key = merchant.posX < player.posX ? Phone.LEFT : Phone.RIGHT;
        cMIDlet.canvas.keyPressed(key);
        Phone.waitFor(() -> Probe.getBool("showNumbers") && player.state == 1, 10000);
        cMIDlet.canvas.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> GameState.eventActive, 3000);
        Phone.release(Phone.FIRE);
        Phone.release(key);
        long end = System.currentTimeMillis() + 60000;
        while (GameState.state != 3) {
            assertTrue("the merchant's words ended", System.currentTimeMillis() < end);
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, menuIndex());
        assertEquals(0, Probe.getInt("subIndex"));
        Probe.noRenderErrors();
    }

    @Test
    public void o_theMerchantSellsWithQuantityAndConfirmation() {
        GameData.coins = 300;
        Phone.press(Phone.FIRE);
        assertEquals(1, menuIndex());
        cursorHome();
        // Item 0 (70 coins) twice.
        Phone.press(Phone.FIRE);
        assertEquals(10, menuIndex());
        Phone.press(Phone.RIGHT);
        assertEquals(2, quantity());
        Phone.press(Phone.FIRE);
        assertEquals(100, menuIndex());
        Phone.press(Phone.FIRE);
        assertEquals(160, GameData.coins);
        assertArrayEquals(new int[][] { row(0, 2, 0) }, firstSlots(1));
        assertTrue(GameState.eventActive);
        Phone.press(Phone.FIRE);
        assertEquals(1, menuIndex());
        // Item 2 costs 300: not enough.
        Probe.tap(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(GameState.eventActive);
        assertEquals(160, GameData.coins);
        Phone.press(Phone.FIRE);
        // Back from the quantity and from the list.
        Phone.press(Phone.FIRE);
        assertEquals(10, menuIndex());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, menuIndex());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuIndex());
        assertEquals(3, GameState.state);
        Probe.noRenderErrors();
    }

    @Test
    public void p_theMerchantBuysBack() {
        Phone.press(Phone.DOWN);
        assertEquals(1, Probe.getInt("subIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(2, menuIndex());
        cursorHome();
        Phone.press(Phone.FIRE);
        assertEquals(20, menuIndex());
        Phone.press(Phone.FIRE);
        assertEquals(200, menuIndex());
        Phone.press(Phone.FIRE);
        assertEquals(160 + 35, GameData.coins);
        assertArrayEquals(new int[][] { row(0, 1, 0) }, firstSlots(1));
        Phone.press(Phone.FIRE);
        assertEquals(2, menuIndex());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuIndex());
        Probe.noRenderErrors();
    }

    @Test
    public void q_leavingTheShopReturnsToPlay() {
        Phone.press(Phone.DOWN);
        assertEquals(2, Probe.getInt("subIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 7, 5000);
        Phone.pause(300);
        assertEquals(201, GameState.levelId);
        Probe.noRenderErrors();
    }

    @Test
    public void r_fireStandingBesideTheMerchantOpensTheShopToo() {
        Actor merchant = merchant();
        Phone.waitFor(() -> player.kind == 0 && player.state == 0, 5000);
        player.posX = merchant.posX + (12 << 8);
        Phone.waitFor(() -> Probe.getBool("showNumbers"), 5000);
        assertEquals(0, player.state);
        Phone.press(Phone.FIRE);
        boolean talked = Probe.within(() -> GameState.eventActive || GameState.state == 3, 2000);
        String after = "player kind " + player.kind + " state " + player.state;
        boolean second = false;
        if (!talked) {
            // A second fire, from the combat stance, attacks again (kind 2 state 0).
            Probe.within(() -> player.kind == 0 && player.state == 7, 3000);
            Phone.press(Phone.FIRE);
            second = Probe.within(() -> GameState.eventActive || GameState.state == 3, 2000);
        }
        assertTrue("the first fire standing beside the merchant did not talk (then " + after
                + "); a second fire from the combat stance talked: " + second, talked);
    }
}
