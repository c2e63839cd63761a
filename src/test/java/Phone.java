import java.io.File;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless runner and drives it by keys. */
public final class Phone {
    /**
     * These are the same values GameScene.handleKey receives as gameKey.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Records live only in memory unless keepRecords switches to files.
     */
    private static String rms = "memory";

    private static void launch() {
        // The 240 x 320 device matches the size the game paints.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--resizableDevice", "240", "320", "--propertiesjad", "target/Barista.jad", "Main"});
    }

    public static void start() {
        launch();
        waitFor(4);
    }

    /** Records kept in files under a new folder of target, as a phone keeps them across starts. */
    public static void keepRecords() {
        // A new folder per call means each test starts with no records. Call this before start.
        File home = new File("target/phone-" + System.currentTimeMillis());
        System.setProperty("user.home", home.getAbsolutePath());
        rms = "file";
    }

    /** Starts the MIDlet again after destroyApp, with the statics a new process has, to the main menu. */
    public static void restart() throws InterruptedException {
        Thread.sleep(300);
        // The runner stays in this JVM, so the statics are reset to what a new process would have.
        GameScreen.firstRun = true;
        GameScreen.langChosen = false;
        GameScreen.stageIndex = GameScreen.stageTime = 0;
        GameScreen.skipRequested = false;
        GameScreen.frameImages = new Image[5];
        GameScene.slots = new byte[4][];
        GameScene.campaignSaved = GameScene.sprintSaved = GameScene.endlessSaved = false;
        GameScene.customersServed = GameScene.achievements = GameScene.score = GameScene.level = 0;
        GameScene.mode = -1;
        launch();
        // the old canvas, hidden, paused the game: a key resumes it, another skips the intro
        for (int i = 0; i < 400 && GameScreen.screenState != 5; i++) {
            if (GameScreen.paused || GameScreen.screenState == 8) key(FIRE);
            Thread.sleep(50);
        }
        waitFor(5);
    }

    /** First start: English, sound on, intro skipped, main menu shown. */
    public static void toMainMenu() {
        start();
        key(FIRE);
        waitFor(1);
        key(SOFT_LEFT);
        waitFor(8);
        key(FIRE);
        waitFor(5);
    }

    public static void key(int code) {
        // Holds Main.lock, as onStep and paint here do, so a key never interleaves with them.
        synchronized (Main.lock) {
            Main.screen.keyPressed(code);
        }
    }

    public static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    public static void waitFor(int screenState) {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s, failing with the screen actually reached.
        while (Main.screen == null || GameScreen.screenState != screenState) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + GameScreen.screenState + " instead of " + screenState);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The menu entry texts of the menu shown, in order. */
    public static String texts(UiItem menu) {
        java.util.Vector items = (java.util.Vector) menu.refs[1];
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            UiItem item = (UiItem) items.elementAt(i);
            // Literal text in refs[0] takes precedence over the string-table index.
            Object text = item.refs[0] instanceof String ? item.refs[0] : GameScreen.strings[item.textIndex];
            out.append(i == 0 ? "" : "|").append(text);
        }
        return out.toString();
    }

    public static Image paint() {
        // Paints into an offscreen 240 x 320 image while holding the lock.
        Image image = Image.createImage(240, 320);
        synchronized (Main.lock) {
            Main.screen.paint(image.getGraphics());
        }
        return image;
    }
}
