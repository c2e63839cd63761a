/*
 * Runs one coffee-bar game at a time: the board, three lanes of queuing customers, four game
 * modes, the in-game menus and the saved games, all held in static state. Keys come in through
 * handleKey and time through tick, which advances units, spawns and moves customers, and checks
 * the mode's end rule, while paint draws the same state. The open order of a lane is one array
 * that laneRoutes, the counter's targets and the head customer's partIds all point to, and
 * removeCustomer and readGame depend on that shared reference. customersServed is a lifetime
 * total, so per-level and per-game counts are kept as differences from baselines. saveRunning
 * packs a game into its mode's slot, and saveGame/loadGame carry the totals and every slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  The coffee bar: the board of units, the customers queuing in three
 *  lanes, the game modes, the in-game menus and the saved games.
 */
public final class GameScene implements MoveListener {
    /**
     * Images read in loadAssets; they are shared by every paint call.
     */
    public static Image customerBody, selectionBar, menuTopStrip, menuBottomStrip, pipFull, pipEmpty, checkOn, checkOff, backTile;
    public static Image[] customerHeads = new Image[6], patienceBars = new Image[3], customerOverlays = new Image[20], impatienceFrames = new Image[4], borderImages = new Image[6];
    public static ParticleSystem dust, sparks;

    /**
     * The board as 3 columns by 4 rows, where cell index is row * 3 + col; row 0 holds the three
     * lane counters, and null cells are skipped by the cursor and by drawing.
     */
    public static Unit[] units = new Unit[12];
    public static Unit[] counters = new Unit[3];
    public static Unit bin, storeRoom;
    /**
     * Customers per lane, head first; spawning stops adding once a lane holds 3.
     */
    public static Vector[] laneQueues = {new Vector(), new Vector(), new Vector()};
    /**
     * Per lane, the open order's item array and the counter's assigned array, the same objects as
     * the counter's targets and assigned.
     */
    public static int[][] laneRoutes = new int[3][], laneStacks = new int[3][];
    /**
     * Held items use the board's item codes, with 0 for an empty hand; while pauseTimer is above
     * zero, board keys are ignored.
     */
    public static int leftHand, rightHand, pauseTimer, refillTaken;
    public static boolean refillBlocked, flipped;

    /**
     * customersServed and the per-item counters are lifetime totals that saveGame keeps across
     * games; score, level, elapsed and walkOuts belong to the running game.
     */
    public static int customersServed, customersLost, itemsBinned, walkOuts, level, elapsed, score;
    public static int[] drinksServed = new int[3], pastriesServed = new int[3], refillsFetched = new int[3], upgradeLevels = new int[4];
    public static boolean campaignSaved, sprintSaved, endlessSaved;

    // -1 = no game running, else 0 campaign, 1 sprint, 3 endless
    public static int mode = -1;
    /**
     * achievements is a bit set indexed like NEED, with one bit per entry.
     */
    public static int cursor, timeLeft, servedAtLevelStart, servedAtGameStart, achievements;
    public static boolean levelDone, ended;
    public static int[] spawnTimers = new int[3];
    /**
     * One saved game per mode index, or null; index 2 is never used because the modes are 0, 1 and
     * 3.
     */
    public static byte[][] slots = new byte[4][];

    /**
     * Screen y of each board row, so a cell is drawn at ROW_Y[index / 3].
     */
    private static final int[] ROW_Y = {146, 214, 248, 282};
    private static final int LEVEL_TIME = 90000, SPRINT_TIME = 120000, CUSTOMER_Y = 112;
    /**
     * Thresholds that checkAchievements compares entry by entry against its own list of counters,
     * so the two arrays must stay in the same order.
     */
    private static final int[] NEED = {10, 100, 10, 10, 10, 10, 10, 10, 10, 10};

    /**
     * Reads every image in sequence from one resource stream, so the order of these reads must
     * match the order in which the resource stores them.
     */
    public static void loadAssets() {
        GameScreen.openResource("/o");
        GameScreen.readImages(Unit.images);
        GameScreen.readImages(Unit.altImages);
        customerBody = GameScreen.readImage();
        GameScreen.readImages(customerHeads);
        GameScreen.readImages(patienceBars);
        GameScreen.readImages(customerOverlays);
        GameScreen.readImages(impatienceFrames);
        selectionBar = GameScreen.readImage();
        menuTopStrip = GameScreen.readImage();
        menuBottomStrip = GameScreen.readImage();
        pipFull = GameScreen.readImage();
        pipEmpty = GameScreen.readImage();
        checkOn = GameScreen.readImage();
        checkOff = GameScreen.readImage();
        GameScreen.readImages(borderImages);
        backTile = GameScreen.readImage();
        dust = new ParticleSystem(11, 5, 0, 40);
        dust.frames = new Image[2];
        GameScreen.readImages(dust.frames);
        sparks = new ParticleSystem(16, 5, 0, 40);
        sparks.frames = new Image[5];
        GameScreen.readImages(sparks.frames);
        GameScreen.closeResource();
    }

    public static void buildMainMenu() {
        // The menu lists a resume entry first for each mode with a saved slot, then a new-game
        // entry for each mode, then settings, help and one more text entry.
        UiItem menu = UiItem.createContainer(0, (short)-1, (short)-1, null, -1, -1, null);
        for (int i = 0; i < 3; i++) {
            // Menu positions 0, 1 and 2 map to modes 0, 1 and 3.
            int m = i == 2 ? 3 : i;
            if (slots[m] != null) {
                // A resume entry carries its mode with bit 256 set, so that it differs from the
                // plain mode number carried by a new-game entry.
                menu.addItemLayout(UiItem.createText((short)(6 + i), 7, m | 256, Main.screen), false, 0, 0, Graphics.TOP|Graphics.LEFT);
            }
        }
        for (int i = 0; i < 3; i++) {
            menu.addItemLayout(UiItem.createText((short)(3 + i), 17, i == 2 ? 3 : i, Main.screen), false, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        menu.addItemLayout(UiItem.createLink((short)47, GameScreen.menuSettings, -1, -1, null), false, 0, 0, Graphics.TOP|Graphics.LEFT);
        menu.addItemLayout(UiItem.createLink((short)44, GameScreen.menuHelp, -1, -1, null), false, 0, 0, Graphics.TOP|Graphics.LEFT);
        menu.addItemLayout(UiItem.createText((short)9, 2, -1, Main.screen), false, 0, 0, Graphics.TOP|Graphics.LEFT);
        GameScreen.menuMain = menu;
    }

    /**
     * Draws a menu or dialog in a frame: an optional centred title in font 1, extra lines for the
     * pre-game screen, then the item clipped to the space left inside the frame.
     */
    public static void drawWindow(Graphics g, UiItem item, int x, int y, int w, int h) {
        GameScreen.drawFrame(g, x, y, w, h);
        int prev = GameScreen.selectFont(1);
        int top = y + 8;
        if (item.refs[0] != null) {
            GameScreen.drawText(g, (String)item.refs[0], x + w / 2, top, Graphics.TOP|Graphics.HCENTER);
            // The items start one and a half lines below the title.
            top += GameScreen.fontHeight * 3 / 2;
        }
        GameScreen.selectFont(prev);
        if (item == GameScreen.menuPreGame) {
            // On the pre-game screen, a line chosen by flipped is shown above a hint wrapped to
            // the frame's width minus 24 px of margin.
            GameScreen.drawText(g, GameScreen.strings[flipped ? 20 : 19], x + w / 2, top, Graphics.TOP|Graphics.HCENTER);
            String hint = GameScreen.strings[21];
            short[] lines = GameScreen.wrapText(w - 24, hint);
            GameScreen.drawWrappedLines(g, hint, lines, 0, x + 12, top + GameScreen.fontHeight * 2, w - 24, true);
        }
        item.setClipBounds(x + 8, top, w - 16, y + h - 8 - top);
        item.paint(g);
        // The clip is reset to the whole canvas so that the rest of the frame is not clipped to
        // the window.
        g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
    }

    public static void reset() {
        mode = -1;
        UiItem.coversScreen = false;
    }

    /**
     * Grants each achievement whose bit is still clear once its counter reaches NEED, setting the
     * bit so it is granted only once, and shows all new ones in one dialog under a heading string.
     */
    public static void checkAchievements() {
        // Entries 0 and 1 both read customersServed, with thresholds of 10 and 100; entry 8 sums
        // the refills fetched for all three shelves.
        int[] have = {customersServed, customersServed, drinksServed[0], drinksServed[1], drinksServed[2],
                pastriesServed[0], pastriesServed[1], pastriesServed[2], refillsFetched[0] + refillsFetched[1] + refillsFetched[2], itemsBinned};
        String text = null;
        for (int i = 0; i < NEED.length; i++) {
            if ((achievements & (1 << i)) == 0 && have[i] >= NEED[i]) {
                achievements |= 1 << i;
                text = (text == null ? GameScreen.strings[24] : text) + "\\n" + GameScreen.strings[80 + i];
            }
        }
        if (text != null) {
            UiItem.showDialog(text, 60, -1, false, -1, null);
        }
    }

    /**
     * A resume value of 1 loads the mode's slot when one exists; otherwise the slot is cleared and
     * a fresh game starts at level 0.
     */
    public static void startGame(int newMode, int resume) {
        mode = newMode;
        ended = false;
        // Any open menu and the menu stack are dropped, so that tick is not frozen when play
        // begins.
        UiItem.current = null;
        UiItem.clearStack();
        if (resume == 1 && slots[newMode] != null) {
            try {
                readGame(slots[newMode]);
            } catch (IOException e) {}
        } else {
            setSlot(newMode, null);
            score = level = elapsed = walkOuts = refillTaken = 0;
            refillBlocked = false;
            // The lifetime total is kept as the baseline, so the end-of-game dialog shows only
            // this game's served count.
            servedAtGameStart = customersServed;
            startLevel();
        }
        GameScreen.setScreen(2);
    }

    /**
     * Rebuilds the board for a new level: the three counters, three machines and three shelves,
     * the store room at cell 3 and the bin at cell 5; every other cell stays null.
     */
    private static void startLevel() {
        for (int i = 0; i < 12; i++) {
            units[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            counters[i] = units[i] = new Unit();
            laneQueues[i].removeAllElements();
            laneRoutes[i] = laneStacks[i] = null;
            // The first spawns are staggered: lane 0 at 1000 ms, lane 1 at 3500 ms and lane 2 at
            // 6000 ms.
            spawnTimers[i] = 1000 + i * 2500;
            // brewing machines for items 2, 3, 4 and shelves for 11, 12, 13
            units[Unit.makerOf[2 + i]] = new Unit(2 + i, 2500 + i * 500, 0, 300, 300, 0, 0);
            units[Unit.makerOf[11 + i]] = new Unit(11 + i, 0, 4, 300, 300, 0, 0);
        }
        storeRoom = units[3] = new Unit(0, 3000, 0, 300, 300, 0, 0);
        bin = units[5] = new Unit(0, 0, 0, 0, 0, 0, 0);
        leftHand = rightHand = pauseTimer = 0;
        cursor = 1;
        levelDone = false;
        servedAtLevelStart = customersServed;
        timeLeft = mode == 1 ? SPRINT_TIME : LEVEL_TIME;
    }

    private static void nextLevelIfDone() {
        if (levelDone) {
            level++;
            startLevel();
        }
    }

    /**
     * Customers a campaign level needs: 3 at level 0, rising to 12 at level 9.
     */
    private static int target() {
        return 3 + level;
    }

    /**
     * The game is frozen while no game runs, after it ends, after a finished level, or while a
     * menu or dialog is open; paused time does not count down.
     */
    public static void tick(int ms) {
        if (mode < 0 || ended || levelDone || UiItem.current != null || UiItem.active) {
            return;
        }
        elapsed += ms;
        // The busy timer saturates at 0 instead of going negative.
        pauseTimer = pauseTimer > ms ? pauseTimer - ms : 0;
        for (int i = 0; i < 12; i++) {
            if (units[i] != null) {
                units[i].tick(ms);
            }
        }
        for (int lane = 0; lane < 3; lane++) {
            Vector queue = laneQueues[lane];
            spawnTimers[lane] -= ms;
            if (spawnTimers[lane] <= 0) {
                // The next spawn comes 6000 to 11999 ms later at level 0, since the random value
                // is masked to 0..65535 and then reduced mod 6000; each level takes 400 ms off, so
                // level 9 gives 2400 to 8399 ms.
                spawnTimers[lane] = 6000 + (ParticleSystem.random.nextInt() & 0xffff) % 6000 - level * 400;
                if (queue.size() < 3) {
                    queue.addElement(new Customer(lane));
                }
            }
            // The head customer gets floor 0, and each later customer gets the distance of the one
            // ahead plus 9000 as its floor.
            int floor = 0;
            for (int i = 0; i < queue.size(); i++) {
                Customer customer = (Customer)queue.elementAt(i);
                customer.approach(ms * 8, floor);
                floor = customer.distance + 9000;
            }
            // The loop walks from the back, because an update can remove that customer from the
            // queue, and a removal then does not shift customers not yet visited.
            for (int i = queue.size() - 1; i >= 0; i--) {
                ((Customer)queue.elementAt(i)).update(ms);
            }
        }
        dust.update(ms);
        sparks.update(ms);
        int served = customersServed - servedAtLevelStart;
        if (mode == 3) {
            // In endless mode the level follows the customers served: 37 served gives level 3, and
            // anything from 90 up stays at 9.
            level = served / 10 > 9 ? 9 : served / 10;
            if (walkOuts >= 5) {
                endGame(16);
            }
            // Endless returns before timeLeft is touched, so only walk-outs can end it.
            return;
        }
        timeLeft -= ms;
        // A campaign level is done on reaching its target; the dialog's callback code 2 then opens
        // the level-done menu through onJump.
        if (mode == 0 && served >= target()) {
            levelDone = true;
            if (level == 9) {
                endGame(18);
            } else {
                UiItem.showDialog(GameScreen.strings[15] + "\\n" + GameScreen.strings[10] + ": " + score, 60, -1, false, 2, Main.game);
            }
        } else if (timeLeft <= 0) {
            timeLeft = 0;
            // Running out of time ends a campaign with title 16 and a sprint with title 17.
            endGame(mode == 0 ? 16 : 17);
        }
    }

    /**
     * Marks the game ended and clears its slot so a finished game can't be resumed, then shows a
     * covering result dialog with the score, this game's served count and walk-outs; callback code
     * 1 leads back to the screen through onJump.
     */
    private static void endGame(int title) {
        ended = true;
        setSlot(mode, null);
        UiItem.coversScreen = true;
        UiItem.showDialog(GameScreen.strings[title] + "\\n" + GameScreen.strings[10] + ": " + score + "\\n"
                + GameScreen.strings[14] + ": " + (customersServed - servedAtGameStart) + "\\n" + GameScreen.strings[13] + ": " + walkOuts,
                60, -1, false, 1, Main.game);
    }

    private static int mirrorX(int x) {
        // With a 240 px wide board, the columns at 40, 120 and 200 swap to 200, 120 and 40.
        return flipped ? 240 - x : x;
    }

    /**
     * Codes above 20 are refills: code 22 draws the image of cell 3 offset behind, then the item
     * of code 12.
     */
    private static void drawItem(Graphics g, int item, int x, int y) {
        if (item == 0) {
            return;
        }
        if (item > 20) {
            g.drawImage(Unit.altImages[3], x - 4, y - 4, Graphics.HCENTER|Graphics.VCENTER);
            item -= 10;
        }
        g.drawImage(Unit.altImages[Unit.makerOf[item]], x, y, Graphics.HCENTER|Graphics.VCENTER);
    }

    /**
     * Draws customers, then board cells with brew bars, stock counts, the cursor box and the
     * counters' orders, then the hands, the status lines, the particles and any open window.
     */
    public static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x3a2418);
        g.fillRect(0, 0, 240, 320);
        for (int lane = 0; lane < 3; lane++) {
            Vector queue = laneQueues[lane];
            for (int i = queue.size() - 1; i >= 0; i--) {
                ((Customer)queue.elementAt(i)).render(g, mirrorX(40 + lane * 80), CUSTOMER_Y);
            }
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 12; i++) {
            Unit unit = units[i];
            if (unit == null) {
                continue;
            }
            int x = mirrorX(40 + i % 3 * 80), y = ROW_Y[i / 3];
            g.drawImage(unit.state == 1 ? Unit.altImages[i] : Unit.images[i], x, y, Graphics.HCENTER|Graphics.VCENTER);
            if (unit.state == 1 && unit.brewTime > 0) {
                g.setColor(0xffc526);
                // The bar fills as the brew goes: with brewTime 2500 and timer 1000 it is 32 *
                // 1500 / 2500 = 19 px wide.
                g.fillRect(x - 16, y + 13, 32 * (unit.brewTime - unit.timer) / unit.brewTime, 3);
            }
            if (unit.kind != 0 && unit.stock > 0) {
                GameScreen.drawText(g, "" + unit.stock, x + 15, y + 15, Graphics.BOTTOM|Graphics.RIGHT);
            }
            if (i == cursor) {
                g.setColor(0xffff00);
                g.drawRect(x - 18, y - 18, 35, 35);
            }
            int[] order = i < 3 ? unit.targets : null;
            for (int j = 0; order != null && j < order.length; j++) {
                // Order items are centred on the counter 24 px apart: a two-item order sits at x -
                // 12 and x + 12.
                int ix = x + (j * 2 - order.length + 1) * 12;
                drawItem(g, order[j], ix, 176);
                int before = 0;
                // The pip for entry j is full only if more matching items are assigned than equal
                // entries come before it; for the order {2, 2} with one 2 assigned, the first pip
                // is full and the second empty.
                for (int k = 0; k < j; k++) {
                    if (order[k] == order[j]) before++;
                }
                g.drawImage(Unit.countMatches(unit.assigned, order[j]) > before ? pipFull : pipEmpty, ix, 188, Graphics.TOP|Graphics.HCENTER);
            }
        }
        drawItem(g, leftHand, mirrorX(14), 308);
        drawItem(g, rightHand, mirrorX(226), 308);
        int prev = GameScreen.selectFont(1);
        GameScreen.drawText(g, GameScreen.strings[10] + " " + score, 2, 1, Graphics.TOP|Graphics.LEFT);
        GameScreen.drawText(g, GameScreen.strings[11] + " " + (level + 1), 120, 1, Graphics.TOP|Graphics.HCENTER);
        if (mode != 3) {
            // Adding 999 rounds seconds up, so 1 ms left shows as 1.
            GameScreen.drawText(g, GameScreen.strings[12] + " " + (timeLeft + 999) / 1000, 238, 1, Graphics.TOP|Graphics.RIGHT);
        }
        if (mode == 0) {
            GameScreen.drawText(g, GameScreen.strings[14] + " " + (customersServed - servedAtLevelStart) + "/" + target(), 2, 1 + GameScreen.fontHeight, Graphics.TOP|Graphics.LEFT);
        } else if (mode == 3) {
            GameScreen.drawText(g, GameScreen.strings[13] + " " + walkOuts + "/5", 2, 1 + GameScreen.fontHeight, Graphics.TOP|Graphics.LEFT);
        }
        GameScreen.selectFont(prev);
        dust.render(g);
        sparks.render(g);
        if (UiItem.current != null) {
            drawWindow(g, UiItem.current, 16, 60, 208, 200);
        }
    }

    private static void openMenu(UiItem menu) {
        UiItem.clearStack();
        UiItem.showItem(menu);
    }

    /**
     * Steps from the cursor in the given direction, skipping empty cells, until a unit is found;
     * if the board edge comes first, the cursor stays where it was.
     */
    private static void moveCursor(int dx, int dy) {
        int col = cursor % 3 + dx, row = cursor / 3 + dy;
        while (col >= 0 && col < 3 && row >= 0 && row < 4) {
            if (units[row * 3 + col] != null) {
                cursor = row * 3 + col;
                return;
            }
            col += dx;
            row += dy;
        }
    }

    // the refill that the emptiest shelf takes
    private static int refillKind() {
        // Starts at the first shelf and replaces it only on a strictly lower stock, so ties go to
        // the earlier shelf; shelf kinds 11 to 13 become refill codes 21 to 23.
        int best = Unit.makerOf[11];
        for (int i = 12; i <= 13; i++) {
            if (units[Unit.makerOf[i]].stock < units[best].stock) best = Unit.makerOf[i];
        }
        return units[best].kind + 10;
    }

    /**
     * An open menu takes every key; a SOFT_RIGHT press that it doesn't handle closes it through
     * onStep(5).
     */
    public static void handleKey(int keyCode, int gameKey) {
        if (UiItem.current != null) {
            if (!UiItem.current.handleInput(keyCode, gameKey) && gameKey == -7) {
                Main.game.onStep(5, -1);
            }
            return;
        }
        // Either soft key opens the pause menu, even while the busy timer runs.
        if (gameKey == -6 || gameKey == -7) {
            openMenu(GameScreen.menuPaused);
            return;
        }
        if (pauseTimer > 0) {
            return;
        }
        // When the board is mirrored, left and right are swapped, so the keys move the cursor the
        // same way the cells appear on screen.
        int side = flipped ? -1 : 1;
        switch (gameKey) {
            case -1: moveCursor(0, -1); break;
            case -2: moveCursor(0, 1); break;
            case -3: moveCursor(-side, 0); break;
            case -4: moveCursor(side, 0); break;
            // FIRE works on the unit under the cursor and passes along the refill that the
            // emptiest shelf needs, in case that unit is the store room.
            case -5: units[cursor].interact(refillKind()); break;
            default: break;
        }
    }

    public static void clearLaneRoute(int lane) {
        laneRoutes[lane] = laneStacks[lane] = null;
        // Dropping the targets and assigned arrays closes the counter's open order as well as the
        // lane's record.
        counters[lane].targets = counters[lane].assigned = null;
    }

    public static void addScore(int n) {
        score += n;
    }

    public static void removeCustomer(Customer customer) {
        // The identity check clears the lane only if this customer's own order is the one open and
        // it was not completed.
        if (!customer.finished && laneRoutes[customer.lane] == customer.partIds) {
            clearLaneRoute(customer.lane);
        }
        laneQueues[customer.lane].removeElement(customer);
    }

    public static void emptyHands() {
        leftHand = rightHand = 0;
    }

    /**
     * Runs under the game lock so that tick and paint never see the menu and level changes half
     * done.
     */
    public void onStep(int code, int param) {
        synchronized (Main.lock) {
            // Code 5 closes the menus and moves on to the next level if the current one was
            // finished.
            if (code == 5) {
                UiItem.current = null;
                UiItem.clearStack();
                nextLevelIfDone();
            } else if (code == 3) {
                // Code 3 stores the running game in its slot before the screen moves on.
                saveRunning();
                Main.screen.onStep(14, -1);
            }
        }
    }

    /**
     * Dialog callbacks: each one clears the dialog first, then code 1, after a game ends, hands
     * back to the screen, and code 2 opens the level-done menu.
     */
    public void onJump(int code, int param) {
        UiItem.active = false;
        UiItem.text = null;
        if (code == 1) {
            Main.screen.onStep(14, -1);
        } else if (code == 2) {
            openMenu(GameScreen.menuLevelDone);
        }
    }

    /**
     * Every slot change refreshes the three saved flags and, once the main menu exists, rebuilds
     * it so its resume entries match the slots.
     */
    private static void setSlot(int slotMode, byte[] data) {
        slots[slotMode] = data;
        campaignSaved = slots[0] != null;
        sprintSaved = slots[1] != null;
        endlessSaved = slots[3] != null;
        if (GameScreen.menuMain != null) {
            buildMainMenu();
        }
    }

    // stores the running game in its mode's slot; a finished level is stored as the next one
    private static void saveRunning() {
        if (mode < 0 || ended) {
            return;
        }
        nextLevelIfDone();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The served counts are stored relative to their baselines, so loading against a
            // different lifetime total still gives the same progress.
            int[] state = {level, score, elapsed, timeLeft, customersServed - servedAtLevelStart, walkOuts, leftHand, rightHand,
                    pauseTimer, cursor, spawnTimers[0], spawnTimers[1], spawnTimers[2], customersServed - servedAtGameStart};
            writeInts(out, state);
            // Each cell is written as a presence flag plus the unit's ints, which readGame reads
            // back as 18 values.
            for (int i = 0; i < 12; i++) {
                out.writeBoolean(units[i] != null);
                if (units[i] != null) writeInts(out, units[i].toArray());
            }
            for (int lane = 0; lane < 3; lane++) {
                // Each lane is written as a count followed by each customer's ints, which readGame
                // reads back as 16 values.
                out.writeInt(laneQueues[lane].size());
                for (int i = 0; i < laneQueues[lane].size(); i++) {
                    writeInts(out, ((Customer)laneQueues[lane].elementAt(i)).serialize());
                }
            }
        } catch (IOException e) {}
        setSlot(mode, bytes.toByteArray());
    }

    /**
     * Reads the layout saveRunning writes: startLevel first rebuilds the board, then the saved
     * values overwrite the new one.
     */
    private static void readGame(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int[] state = readInts(in, 14);
        level = state[0];
        startLevel();
        score = state[1];
        elapsed = state[2];
        timeLeft = state[3];
        // This rebuilds the baseline from the current lifetime total: 2 served this level against
        // a total of 50 gives 48.
        servedAtLevelStart = customersServed - state[4];
        walkOuts = state[5];
        leftHand = state[6];
        rightHand = state[7];
        pauseTimer = state[8];
        cursor = state[9];
        System.arraycopy(state, 10, spawnTimers, 0, 3);
        servedAtGameStart = customersServed - state[13];
        for (int i = 0; i < 12; i++) {
            if (!in.readBoolean()) {
                units[i] = null;
            } else {
                units[i].restore(readInts(in, 18));
            }
        }
        for (int lane = 0; lane < 3; lane++) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Customer customer = new Customer(lane);
                customer.restore(readInts(in, 16));
                laneQueues[lane].addElement(customer);
            }
            // the counter's open order belongs to the head of its queue
            Unit counter = counters[lane];
            if (counter.targets != null && count > 0) {
                // Re-linking the counter's targets to the head customer's restored array restores
                // the shared reference that removeCustomer compares by identity.
                counter.targets = laneRoutes[lane] = ((Customer)laneQueues[lane].firstElement()).partIds;
                laneStacks[lane] = counter.assigned;
            }
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in, int count) throws IOException {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /**
     * saveRunning runs first so the running game is included, then the 13 lifetime totals and the
     * four slots are written, each slot as its length, or -1 when empty, followed by its bytes.
     */
    public static void saveGame(DataOutputStream out) throws IOException {
        saveRunning();
        int[] totals = {customersServed, customersLost, itemsBinned, achievements, drinksServed[0], drinksServed[1], drinksServed[2],
                pastriesServed[0], pastriesServed[1], pastriesServed[2], refillsFetched[0], refillsFetched[1], refillsFetched[2]};
        writeInts(out, totals);
        for (int i = 0; i < 4; i++) {
            out.writeInt(slots[i] == null ? -1 : slots[i].length);
            if (slots[i] != null) out.write(slots[i]);
        }
    }

    /**
     * Reads what saveGame writes in the same order; each slot goes through setSlot so the saved
     * flags and the main menu follow it.
     */
    public static void loadGame(DataInputStream in) throws IOException {
        int[] totals = readInts(in, 13);
        customersServed = totals[0];
        customersLost = totals[1];
        itemsBinned = totals[2];
        achievements = totals[3];
        System.arraycopy(totals, 4, drinksServed, 0, 3);
        System.arraycopy(totals, 7, pastriesServed, 0, 3);
        System.arraycopy(totals, 10, refillsFetched, 0, 3);
        for (int i = 0; i < 4; i++) {
            int length = in.readInt();
            byte[] data = null;
            if (length >= 0) {
                data = new byte[length];
                in.readFully(data);
            }
            setSlot(i, data);
        }
    }
}
