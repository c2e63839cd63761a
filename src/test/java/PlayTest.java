/*
 * Plays the game by keys and direct ticks while holding the game's lock, with no customer arriving
 * unless a test adds one. The helpers set up a fresh game, place an arrived customer, and press
 * FIRE on a chosen cell once the busy timer has run out. The tests cover serving through the keys,
 * orders, machines, shelves and refills, the bin, walk-outs, the mirrored board, the pause menu,
 * and each mode's end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test holds the game's lock, so only its own keys and ticks move the game. */
public class PlayTest {
    @BeforeClass
    public static void mainMenu() {
        // Every test starts from the main menu that this reaches once for the whole class.
        Phone.toMainMenu();
    }

    /** A new game of the mode as the pre-game screen starts it, with no customer coming on its own. */
    static void play(int mode) {
        UiItem.active = false;
        // Step 7 with the mode is the same step the pre-game screen takes to start a game.
        Main.screen.onStep(7, mode);
        for (int lane = 0; lane < 3; lane++) {
            GameScene.laneQueues[lane].removeAllElements();
            // A spawn timer of 2^30 ms (over twelve days of ticks) keeps every lane empty unless a
            // test adds a customer.
            GameScene.spawnTimers[lane] = 1 << 30;
        }
        GameScene.flipped = false;
    }

    /** A customer with this order, arrived at the lane's counter. */
    static Customer customer(int lane, int[] order) {
        Customer customer = new Customer(lane);
        customer.partIds = order;
        GameScene.laneQueues[lane].addElement(customer);
        // 5000 ms of walking brings a new customer to the counter, as the assertion checks.
        GameScene.tick(5000);
        assertEquals(0, customer.distance);
        return customer;
    }

    static void fire(int unit) {
        // Ticking out the busy timer first matters because handleKey ignores board keys while
        // pauseTimer is above zero.
        GameScene.tick(GameScene.pauseTimer);
        GameScene.cursor = unit;
        Phone.key(Phone.FIRE);
    }

    @Test
    public void campaignStartsFromThePreGameScreenWhereLeftRightSwapSides() {
        synchronized (Main.lock) {
            // Step 14 leads back to the main menu, whose first entry then opens the pre-game
            // screen.
            Main.screen.onStep(14, -1);
            Phone.keys(new int[] {Phone.FIRE});
            assertEquals(9, GameScreen.screenState);
            GameScene.flipped = false;
            Phone.key(Phone.RIGHT);
            assertTrue(GameScene.flipped);
            Phone.key(Phone.LEFT);
            assertFalse(GameScene.flipped);
            Phone.key(Phone.FIRE);
            assertEquals(2, GameScreen.screenState);
            assertEquals(0, GameScene.mode);
            assertNull(UiItem.current);
        }
    }

    @Test
    public void aCustomerIsServedThroughTheKeys() {
        synchronized (Main.lock) {
            play(0);
            int served = GameScene.customersServed;
            Customer customer = customer(0, new int[] {2});
            // From cell 1, LEFT reaches counter 0 and FIRE takes the order; DOWN, DOWN then goes
            // through the store room at 3 to the machine at 6.
            Phone.keys(new int[] {Phone.LEFT, Phone.FIRE});
            assertSame(customer.partIds, GameScene.laneRoutes[0]);
            assertSame(customer.partIds, GameScene.counters[0].targets);
            Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE});
            assertEquals(1, GameScene.units[6].state);
            Phone.key(Phone.UP);
            assertEquals("keys wait while busy", 6, GameScene.cursor);
            // The 2500 ms brew of item 2 ends here, so the next FIRE puts the item in the left
            // hand.
            GameScene.tick(2500);
            Phone.key(Phone.FIRE);
            assertEquals(2, GameScene.leftHand);
            GameScene.tick(300);
            Phone.keys(new int[] {Phone.UP, Phone.UP, Phone.FIRE});
            assertTrue(customer.finished);
            assertEquals(served + 1, GameScene.customersServed);
            assertTrue(GameScene.score > 0);
            assertEquals(0, GameScene.leftHand);
            assertNull(GameScene.laneRoutes[0]);
            assertNull(GameScene.counters[0].targets);
            // The served customer leaves the queue within 1100 ms.
            GameScene.tick(1100);
            assertEquals(0, GameScene.laneQueues[0].size());
        }
    }

    @Test
    public void theCounterTakesAnArrivedCustomersOrderAndTheLastItemFinishesIt() {
        synchronized (Main.lock) {
            play(0);
            Customer walking = new Customer(1);
            GameScene.laneQueues[1].addElement(walking);
            // A customer still walking has not arrived, so the counter takes no order.
            fire(1);
            assertNull(GameScene.laneRoutes[1]);
            GameScene.laneQueues[1].removeAllElements();
            Customer customer = customer(1, new int[] {2, 11});
            fire(1);
            assertSame(customer.partIds, GameScene.laneRoutes[1]);
            GameScene.leftHand = 3;
            GameScene.rightHand = 11;
            // Only the ordered item 11 is taken; item 3, which is not in the order, stays held.
            fire(1);
            assertEquals("not ordered: kept", 3, GameScene.leftHand);
            assertEquals(0, GameScene.rightHand);
            assertFalse(customer.finished);
            GameScene.leftHand = 2;
            fire(1);
            assertTrue(customer.finished);
        }
    }

    @Test
    public void aMachineBrewsOnlyWhileAnOpenOrderStillNeedsItsItem() {
        synchronized (Main.lock) {
            play(0);
            // With no open order needing item 3, the machine at cell 9 won't start.
            fire(9);
            assertEquals("no order", 2, GameScene.units[9].state);
            customer(2, new int[] {3});
            fire(2);
            GameScene.rightHand = 3;
            fire(9);
            assertEquals("already held", 2, GameScene.units[9].state);
            GameScene.rightHand = 0;
            fire(9);
            assertEquals(1, GameScene.units[9].state);
            GameScene.tick(3000);
            fire(9);
            assertEquals(3, GameScene.leftHand);
            assertEquals(0, GameScene.units[9].stock);
        }
    }

    @Test
    public void anEmptyShelfRefillsOnlyFromTheStoreRoomWithBothHands() {
        synchronized (Main.lock) {
            play(0);
            // The shelf at cell 7 gives item 12 four times before it is empty.
            for (int i = 0; i < 4; i++) {
                fire(7);
                assertEquals(12, GameScene.leftHand);
                GameScene.leftHand = 0;
            }
            fire(7);
            assertEquals("empty", 0, GameScene.leftHand);
            GameScene.rightHand = 13;
            // The store room fetches the refill for the emptiest shelf, shelf 12, as code 22.
            fire(3);
            assertEquals("fetches for the emptiest shelf", 22, GameScene.storeRoom.kind);
            GameScene.tick(3000);
            fire(3);
            // With a hand still holding an item, the first FIRE only clears the hands, and the
            // second gives the refill in both.
            assertEquals("a hand is full: the held items go back", 0, GameScene.rightHand);
            fire(3);
            assertEquals(22, GameScene.leftHand);
            assertEquals(22, GameScene.rightHand);
            fire(7);
            assertEquals(4, GameScene.units[7].stock);
            assertEquals(0, GameScene.leftHand + GameScene.rightHand);
        }
    }

    @Test
    public void theBinDropsOnlyHeldItemsThatNoOrderNeeds() {
        synchronized (Main.lock) {
            play(0);
            customer(0, new int[] {11});
            fire(0);
            int binned = GameScene.itemsBinned;
            // Item 4 is in no order and is binned, while item 11 is in the open order and is kept.
            GameScene.leftHand = 4;
            GameScene.rightHand = 11;
            fire(5);
            assertEquals(0, GameScene.leftHand);
            assertEquals(11, GameScene.rightHand);
            assertEquals(binned + 1, GameScene.itemsBinned);
        }
    }

    @Test
    public void aCustomerWhoWaitsTooLongWalksOutAndTheirOrderIsCleared() {
        synchronized (Main.lock) {
            play(3);
            Customer customer = customer(0, new int[] {4, 13});
            fire(0);
            // A patience of 1 runs out in the next tick, and 1100 ms more takes the customer out
            // of the lane.
            customer.patience = 1;
            GameScene.tick(5050);
            GameScene.tick(1100);
            assertFalse(GameScene.laneQueues[0].contains(customer));
            assertEquals(1, GameScene.walkOuts);
            assertNull(GameScene.laneRoutes[0]);
            assertNull(GameScene.counters[0].targets);
            assertNull(GameScene.laneStacks[0]);
        }
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void aFlippedBoardIsDrawnAndSteeredMirrored() {
        synchronized (Main.lock) {
            play(0);
            GameScene.flipped = true;
            GameScene.cursor = 1;
            // With the board mirrored, RIGHT moves toward column 0 and LEFT toward column 2.
            Phone.key(Phone.RIGHT);
            assertEquals(0, GameScene.cursor);
            Phone.keys(new int[] {Phone.LEFT, Phone.LEFT});
            assertEquals(2, GameScene.cursor);
            Image image = Phone.paint();
            // Mirrored, the store room at cell 3 is drawn at x 200 and the bin at cell 5 at x 40.
            assertEquals("the store room", 0x556b2f, pixel(image, 200, 214));
            assertEquals("the bin", 0x707070, pixel(image, 40, 214));
            GameScene.flipped = false;
        }
    }

    @Test
    public void theSoftKeyPausesContinueResumesAndQuitReturnsToTheMenu() {
        synchronized (Main.lock) {
            play(1);
            Phone.key(Phone.SOFT_LEFT);
            assertSame(GameScreen.menuPaused, UiItem.current);
            int time = GameScene.timeLeft;
            // While the pause menu is open, tick leaves the timer alone.
            GameScene.tick(1000);
            assertEquals(time, GameScene.timeLeft);
            Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
            assertNull(UiItem.current);
            GameScene.tick(1000);
            assertEquals(time - 1000, GameScene.timeLeft);
            // Quitting asks first: the confirm dialog's text must be string 1, and LEFT, FIRE
            // confirms it.
            Phone.keys(new int[] {Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE});
            assertEquals(GameScreen.strings[1], UiItem.text);
            Phone.keys(new int[] {Phone.LEFT, Phone.FIRE});
            assertEquals(5, GameScreen.screenState);
            assertSame(GameScreen.menuMain, UiItem.current);
            assertEquals(-1, GameScene.mode);
        }
    }

    /**
     * Checks the covering result dialog and its title, then dismisses it, pressing FIRE a second
     * time if a dialog is still active, and expects the main menu.
     */
    static void result(String title) {
        assertTrue(UiItem.active);
        assertTrue(UiItem.coversScreen);
        assertTrue(UiItem.text, UiItem.text.startsWith(title + "\\nScore: "));
        Phone.key(Phone.FIRE);
        if (UiItem.active) Phone.key(Phone.FIRE);
        assertEquals(5, GameScreen.screenState);
        assertSame(GameScreen.menuMain, UiItem.current);
    }

    @Test
    public void aCampaignLevelEndsCompleteOnItsTargetAndInGameOverOnTime() {
        synchronized (Main.lock) {
            play(0);
            // Moving the baseline back 3 makes level 0 look finished, since its target is 3.
            GameScene.servedAtLevelStart = GameScene.customersServed - 3;
            GameScene.tick(50);
            assertEquals(GameScreen.strings[15] + "\\nScore: 0", UiItem.text);
            Phone.key(Phone.FIRE);
            assertSame(GameScreen.menuLevelDone, UiItem.current);
            // The fourth entry of the level-done menu continues at level 1 with a full 90 s.
            Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
            assertNull(UiItem.current);
            assertEquals(1, GameScene.level);
            assertEquals(90000, GameScene.timeLeft);
            GameScene.tick(90000);
            result("Game over");
        }
    }

    @Test
    public void sprintEndsOnTimeAndEndlessOnTheFifthWalkOut() {
        synchronized (Main.lock) {
            play(1);
            customer(0, new int[] {11});
            // The customer's order is taken at counter 0, item 11 comes from the shelf at cell 4,
            // and it is delivered back at the counter.
            fire(0);
            fire(4);
            fire(0);
            // Together with the earlier ticks this leaves under a second of the 120 s sprint,
            // which the next 1000 ms runs out.
            GameScene.tick(114000);
            assertFalse(UiItem.active);
            GameScene.tick(1000);
            assertTrue(UiItem.text.endsWith("\\nServed: 1\\nWalked out: 0"));
            result("Time is up!");
            play(3);
            // Ten minutes pass without an end, since endless has no clock; the fifth walk-out then
            // ends it.
            GameScene.tick(600000);
            GameScene.walkOuts = 4;
            customer(1, new int[] {2}).patience = 1;
            GameScene.tick(50);
            GameScene.tick(1100);
            result("Game over");
        }
    }
}
