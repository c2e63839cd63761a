/*
 * Runs the MIDlet lifecycle. startApp builds the shared game scene and screen, shows the screen
 * and starts its thread. pauseApp and destroyApp hand off to GameScreen, and destroy also stops
 * music and saves records.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Display display;
    public static Main instance;
    public static GameScreen screen;
    public static GameScene game;
    public static Object lock = new Object();

    public void startApp() {
        // The instance check skips rebuilding everything when startApp runs again after a pause.
        if (instance == null) {
            Main.instance = this;
            Main.display = Display.getDisplay(this);
            Main.game = new GameScene();
            Main.screen = new GameScreen();
            Main.display.setCurrent(Main.screen);
            Main.screen.startup();
            Main.screen.repaint();
            Main.screen.startThread();
        }
    }

    public void pauseApp() {
        GameScreen.pause();
        this.notifyPaused();
    }

    public void destroyApp(final boolean b) {
        GameScreen.paused = true;
        GameScreen.quitRequested = true;
        MusicCanvas.stopMusic();
        GameScreen.saveRecords();
        Main.instance = null;
        this.notifyDestroyed();
    }
}
