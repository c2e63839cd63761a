/*
 * Walks the app from a first start through the language and sound questions, the options and help
 * menus, painting of each kind of menu item, exit and restart, and the music fade when sound is
 * turned off. Tests run in name order and each continues from the menu position and language the
 * previous one left. From b onward the texts are German, and key counts depend on where the cursor
 * was left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_firstStartAsksLanguageAndSoundThenShowsTheMainMenu() {
        // Records are kept so that the exit in e can be checked by a restart.
        Phone.keepRecords();
        Phone.start();
        assertEquals("English|Deutsch|Espa\u00f1ol|Fran\u00e7ais|Svenska|Italiano", Phone.texts(GameScreen.menuLanguage));
        // FIRE takes the first language, English, after which the sound question appears.
        Phone.key(Phone.FIRE);
        Phone.waitFor(1);
        assertEquals("Enable sound?", GameScreen.strings[23]);
        // SOFT_LEFT accepts sound; the flag lives in a one-element int array, the same shape a
        // checkbox item is built on.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, GameScreen.musicEnabled[0]);
        Phone.waitFor(8);
        Phone.key(Phone.FIRE);
        Phone.waitFor(5);
        assertEquals(GameScreen.menuMain, UiItem.current);
        assertEquals("Campaign|Sprint|Endless|Options|Help|Exit", Phone.texts(GameScreen.menuMain));
    }

    @Test
    public void b_optionsToggleMusicAndSwitchTheLanguage() {
        // Three DOWNs move from Campaign to Options, the fourth entry.
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
        assertEquals(GameScreen.menuSettings, UiItem.current);
        // Toggling the first settings entry turns off both the music flag and the sound flag at
        // once.
        Phone.key(Phone.FIRE);
        assertEquals(0, GameScreen.musicEnabled[0]);
        assertEquals(0, GameScreen.soundEnabled[0]);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
        assertEquals(GameScreen.menuLanguage, UiItem.current);
        // The second language, Deutsch, is index 1, the value e expects to find after a restart,
        // and choosing it returns to the main menu with every label translated.
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
        assertEquals(GameScreen.menuMain, UiItem.current);
        assertEquals("Kampagne|Sprint|Endlos|Optionen|Hilfe|Beenden", Phone.texts(GameScreen.menuMain));
        assertEquals("Musik|Sprache", Phone.texts(GameScreen.menuSettings));
    }

    @Test
    public void c_helpShowsHowToPlayControlsAndAboutWithTheVersion() {
        // Four DOWNs from Kampagne reach Hilfe.
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
        assertEquals(GameScreen.menuHelp, UiItem.current);
        // Each FIRE on an entry opens its text and the next FIRE closes it, so FIRE, DOWN, FIRE
        // steps on to the next entry: first controls, then about.
        Phone.key(Phone.FIRE);
        assertTrue(UiItem.active);
        assertEquals(GameScreen.strings[36], UiItem.text);
        Phone.keys(new int[] {Phone.FIRE, Phone.DOWN, Phone.FIRE});
        assertTrue(UiItem.text.startsWith("Pfeile oder 2, 4, 6, 8"));
        Phone.keys(new int[] {Phone.FIRE, Phone.DOWN, Phone.FIRE});
        // The backslash-n pairs are literal characters in the expected text, not line breaks.
        assertEquals("Barista\\nVersion 1.0.0\\n\\nServiere den Kaffee, bevor deine Gäste gehen!", UiItem.text);
        Phone.key(Phone.FIRE);
        assertFalse(UiItem.active);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(GameScreen.menuMain, UiItem.current);
    }

    /**
     * Copies the whole 240x320 image into one int per pixel and masks off the alpha byte, so only
     * RGB is compared; it returns at the first match.
     */
    private static boolean has(Image image, int rgb) {
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == rgb) return true;
        }
        return false;
    }

    @Test
    public void d_everyKindOfMenuItemPaintsWithTheLoadedArt() throws Exception {
        // no frame of the screen's own meanwhile: the selected font is shared
        GameScreen.paused = true;
        // The pause gives a frame already under way time to end before the test draws with the
        // shared font.
        Thread.sleep(300);
        // One item of each kind, so every item painter runs once on the same window.
        UiItem menu = UiItem.createContainer(0, (short) -1, (short) 47, null, -1, -1, null);
        menu.addItem(UiItem.createText((short) 69, -1, -1, null), false);
        menu.addItem(UiItem.createLink((short) 44, GameScreen.menuHelp, -1, -1, null), false);
        menu.addItem(UiItem.createCheckbox((short) 63, new int[] {1}, -1, -1, null), false);
        menu.addItem(UiItem.createCheckbox((short) 63, new int[] {0}, -1, -1, null), false);
        menu.addItem(UiItem.createSelector((short) 11, new int[] {3}, -1, -1, null), false);
        menu.addItem(UiItem.createImageItem("Barista", 7, 2, Unit.images[5], -1, -1, null), false);
        // The offscreen size matches the buffer that has reads.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        GameScene.drawWindow(g, menu, 0, 0, 240, 320);
        int[] art = {0xbf680d, 0x40c040, 0x803030, 0xffc526, 0x604020, 0x707070, 0x5a3a22, 0xd8b070, 0xffffff, 0xffd040};
        for (int i = 0; i < art.length; i++) {
            // Each colour must appear somewhere, and the hex message names any colour that is
            // missing.
            assertTrue(Integer.toHexString(art[i]), has(image, art[i]));
        }
        GameScreen.paused = false;
    }

    @Test
    public void e_exitAsksThenEndsWithRecordsSavedAndTheNextStartSkipsTheQuestions() throws Exception {
        // One DOWN from Hilfe, where c left the cursor, reaches Beenden, whose question is
        // strings[68].
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
        assertEquals(GameScreen.strings[68], UiItem.text);
        Phone.keys(new int[] {Phone.LEFT, Phone.FIRE});
        assertNull(Main.instance);
        // The restart skips both first-start questions, since language index 1 and the German
        // labels are read back from the records.
        Phone.restart();
        assertEquals(1, GameScreen.langIndex[0]);
        assertEquals("Kampagne|Sprint|Endlos|Optionen|Hilfe|Beenden", Phone.texts(GameScreen.menuMain));
    }

    @Test
    public void f_loweringTheSoundWhileMusicPlaysFadesItOutThenStopsIt() {
        StringBuffer calls = new StringBuffer();
        // The proxy records the name of each Player method called and returns null, so the test
        // sees exactly which calls the fade makes.
        MusicCanvas.player = (Player) java.lang.reflect.Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] {Player.class}, (proxy, method, args) -> { calls.append(method.getName() + " "); return null; });
        // Starts at full volume 100 with sound switched off, so each update should lower it.
        MusicCanvas.volume = MusicCanvas.targetVol = 100;
        GameScreen.soundEnabled[0] = 0;
        MusicCanvas.update(300);
        MusicCanvas.update(300);
        // Two 300 ms updates take 100 to 80, 10 per call, and eight more at that rate reach 0.
        assertEquals(80, MusicCanvas.volume);
        for (int i = 0; i < 8; i++) MusicCanvas.update(300);
        // By then the only Player calls made are stop followed by close, and the player field is
        // cleared.
        assertEquals("stop close ", calls.toString());
        assertNull(MusicCanvas.player);
    }
}
