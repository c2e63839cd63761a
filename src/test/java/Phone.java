import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless runner and drives it by keys. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad", "target/Barista.jad", "Main"});
        waitFor(4);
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
            Object text = item.refs[0] instanceof String ? item.refs[0] : GameScreen.strings[item.textIndex];
            out.append(i == 0 ? "" : "|").append(text);
        }
        return out.toString();
    }

    public static Image paint() {
        Image image = Image.createImage(240, 320);
        synchronized (Main.lock) {
            Main.screen.paint(image.getGraphics());
        }
        return image;
    }
}
