/*
 * Exercises saving and restoring progress across app restarts: a campaign stopped mid-order, a new
 * game replacing a saved campaign, save-and-quit between levels, a finished game clearing its
 * slot, a milestone announced only once, and the two record stores. Tests run in name order and
 * share static state, so later tests build on earlier ones; for instance, b expects the campaign
 * save that a leaves behind. The class setup calls Phone.keepRecords before reaching the main
 * menu, and every restore check expects saved records to survive Phone.restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGamesTest {
    /**
     * Runs once for the whole class, so only the first test starts from the main menu reached
     * here; later tests start wherever the previous one left the app.
     */
    @BeforeClass
    public static void mainMenu() {
        Phone.keepRecords();
        Phone.toMainMenu();
    }

    @Test
    public void a_aCampaignEndedMidOrderContinuesAfterARestart() throws Exception {
        // Game state is changed directly while holding Main.lock, so no other code that
        // synchronizes on the same lock can interleave with these steps.
        synchronized (Main.lock) {
            PlayTest.play(0);
            // Setting the level directly checks that the save records whatever level is current.
            GameScene.level = 2;
            PlayTest.customer(0, new int[] {2, 11, 3});
            PlayTest.fire(0);
            PlayTest.fire(4);
            PlayTest.fire(0);
            PlayTest.fire(6);
            GameScene.tick(2500);
            PlayTest.fire(6);
            PlayTest.fire(9);
            // The order is left unfinished, with unit 9 part-way through a timed step.
            GameScene.tick(1000);
        }
        // Read before shutdown so they can be compared with the restored game.
        int score = GameScene.score, elapsed = GameScene.elapsed, timeLeft = GameScene.timeLeft;
        Main.instance.destroyApp(true);
        Phone.restart();
        // With a campaign saved, the main menu gains Continue campaign ahead of Campaign, and FIRE
        // on that first entry resumes it.
        assertTrue(Phone.texts(GameScreen.menuMain).startsWith("Continue campaign|Campaign|"));
        synchronized (Main.lock) {
            Phone.key(Phone.FIRE);
            assertEquals(2, GameScreen.screenState);
            assertEquals(2, GameScene.level);
            assertEquals(score, GameScene.score);
            assertEquals(elapsed, GameScene.elapsed);
            assertEquals(timeLeft, GameScene.timeLeft);
            assertEquals(2, GameScene.leftHand);
            assertEquals(0, GameScene.rightHand);
            assertEquals(1, GameScene.units[9].state);
            assertEquals(2000, GameScene.units[9].timer);
            Customer head = (Customer) GameScene.laneQueues[0].firstElement();
            assertArrayEquals(new int[] {2, 11, 3}, head.partIds);
            // Identity, not just equal contents: the restore must relink the customer's array into
            // the lane route and the counter targets, not give each its own copy.
            assertSame(head.partIds, GameScene.laneRoutes[0]);
            assertSame(head.partIds, GameScene.counters[0].targets);
            assertSame(GameScene.counters[0].assigned, GameScene.laneStacks[0]);
            // Finishing the order uses only restored state: tick(2000) matches the 2000 left on
            // unit 9's timer, and the head customer then counts as served, taking customersServed
            // from 0 to 1.
            PlayTest.fire(0);
            GameScene.tick(2000);
            PlayTest.fire(9);
            PlayTest.fire(0);
            assertTrue(head.finished);
            assertEquals(1, GameScene.customersServed);
        }
    }

    @Test
    public void b_aNewGameInASavedModeAsksBeforeErasingTheSave() {
        synchronized (Main.lock) {
            Main.screen.onStep(14, -1);
            assertTrue(GameScene.campaignSaved);
            // DOWN then FIRE picks Campaign, the second entry after Continue campaign, which shows
            // the strings[2] prompt instead of starting at once.
            Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
            assertEquals(GameScreen.strings[2], UiItem.text);
            // Answering the prompt starts the new game and erases the save: the flag drops and
            // slot 0 is emptied.
            Phone.keys(new int[] {Phone.LEFT, Phone.FIRE, Phone.FIRE});
            assertEquals(2, GameScreen.screenState);
            assertFalse(GameScene.campaignSaved);
            assertNull(GameScene.slots[0]);
        }
    }

    @Test
    public void c_saveAndQuitBetweenLevelsContinuesAtTheNextLevel() {
        synchronized (Main.lock) {
            PlayTest.play(0);
            GameScene.score = 9;
            // Putting the level-start count three below the total counts three customers as served
            // in the current level before the tick.
            GameScene.servedAtLevelStart = GameScene.customersServed - 3;
            GameScene.tick(50);
            // FIRE, two DOWNs and FIRE choose the third entry of the menu that the first FIRE
            // opens, which ends in state 5 with Continue campaign offered.
            Phone.keys(new int[] {Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE});
            assertEquals(5, GameScreen.screenState);
            assertEquals("Continue campaign|Campaign|Sprint|Endless|Options|Help|Exit", Phone.texts(GameScreen.menuMain));
            // Continuing keeps the score but not lane 0's customers, and the clock reads 90000.
            Phone.key(Phone.FIRE);
            assertEquals(1, GameScene.level);
            assertEquals(9, GameScene.score);
            assertEquals(90000, GameScene.timeLeft);
            assertEquals(0, GameScene.laneQueues[0].size());
        }
    }

    @Test
    public void d_aGameThatEndsErasesItsSlot() throws Exception {
        synchronized (Main.lock) {
            PlayTest.play(1);
            // Saving into a throwaway in-memory stream is enough to set sprintSaved; nothing is
            // read back from it.
            GameScene.saveGame(new java.io.DataOutputStream(new java.io.ByteArrayOutputStream()));
            assertTrue(GameScene.sprintSaved);
            // 120000 ms of game time ends the sprint, which clears the flag, so the menu reached
            // by FIRE no longer offers to continue it.
            GameScene.tick(120000);
            assertFalse(GameScene.sprintSaved);
            Phone.key(Phone.FIRE);
            assertEquals(-1, Phone.texts(GameScreen.menuMain).indexOf("Continue sprint"));
        }
    }

    @Test
    public void e_aMilestoneIsAnnouncedOnceAlsoAfterARestart() throws Exception {
        synchronized (Main.lock) {
            // Starting from 9, serving the one customer placed in lane 2 reaches 10, the count the
            // achievement text names.
            GameScene.customersServed = 9;
            PlayTest.play(3);
            PlayTest.customer(2, new int[] {12});
            PlayTest.fire(2);
            PlayTest.fire(7);
            PlayTest.fire(2);
            Main.screen.onStep(14, -1);
            // The backslash-n pair is literal text in the expected string, not a line break.
            assertEquals("Achievement unlocked:\\nRegular: 10 customers served", UiItem.text);
            Phone.key(Phone.FIRE);
            // A second check right after dismissing shows the milestone is not announced again.
            Main.screen.onStep(14, -1);
            assertFalse(UiItem.active);
        }
        Main.instance.destroyApp(true);
        Phone.restart();
        // Both the count and the fact that the milestone was already shown survive the restart,
        // since the check after it stays silent.
        assertEquals(10, GameScene.customersServed);
        synchronized (Main.lock) {
            Main.screen.onStep(14, -1);
            assertFalse(UiItem.active);
        }
    }

    @Test
    public void f_theRecordsAlternateAndTheNewestIsRead() throws Exception {
        // Two saves with different values let the restart show which one was loaded: 2 means the
        // later save won.
        GameScene.itemsBinned = 1;
        GameScreen.saveRecords();
        Thread.sleep(20);
        GameScene.itemsBinned = 2;
        GameScreen.saveRecords();
        String[] stores = RecordStore.listRecordStores();
        assertEquals(2, stores.length);
        Main.instance.destroyApp(true);
        Phone.restart();
        assertEquals(2, GameScene.itemsBinned);
    }

    @Test
    public void g_aSingleSlotIsReadToo() throws Exception {
        // Both stores are removed so the single-slot save below starts from nothing.
        RecordStore.deleteRecordStore("BARISTA");
        RecordStore.deleteRecordStore("BARISTABACKUP");
        GameScreen.useBackupSlot = false;
        GameScene.itemsBinned = 5;
        GameScreen.saveRecords();
        Main.instance.destroyApp(false);
        // Deleting the backup store again after shutdown leaves exactly one store, so the restart
        // must load from it alone.
        RecordStore.deleteRecordStore("BARISTABACKUP");
        Phone.restart();
        assertEquals(5, GameScene.itemsBinned);
    }
}
