/*
 * Runs a phone game's main canvas on the MIDP platform. Startup loads two bitmap fonts, the saved
 * settings and a localized string table, then picks the first screen. A background thread paces
 * frames to about 50 ms and runs updateState for the current screenState, mostly under Main.lock.
 * paint hands off to renderScreen for the same state, and keyPressed remaps keys and routes them
 * by state to UiItem menus, GameScene or the intro sequence. Menu actions come back through onStep
 * and onJump, and settings plus game data are saved to two record stores, written in turn. The
 * file also holds a text engine that wraps, measures and draws text with either bitmap glyph fonts
 * or a platform Font.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends MusicCanvas implements Runnable, MoveListener {
    /**
     * Logical drawing size that the render code works in. setScreen forces 240x320 for state 2;
     * every other state uses the device size once updateSize has capped it to at most 240x320.
     */
    public static int canvasWidth = 240, canvasHeight = 320;
    /**
     * Device size clamped to 240x320. It stays 0 until the first paint or sizeChanged runs
     * updateSize, and renderFrame uses the 0 as its cue to measure.
     */
    public static int nativeWidth= 0, nativeHeight= 0;
    /**
     * frameDelta is the gap in ms between two passes of the run loop. Several methods reset
     * frameTime after a long blocking load, so the next delta does not count the load time.
     */
    public static long frameTime, lastFrameTime, frameDelta;
    /**
     * Argument stored by onStep case 17. Its low byte is the mode checked against saved games, and
     * the whole value is later passed to onStep(7), which splits it into param & 255 and param >>
     * 8.
     */
    public static int pendingArg= 0;
    /**
     * Starts at -1 until startup chooses a screen. The same numbers are switched on in
     * updateState, renderScreen and keyPressed, so a new state must be added to all three.
     */
    public static int screenState = -1;
    public static UiItem menuMain = null, menuSettings = null, menuHelp = null, menuPreGame = null;
    public static boolean paused = false;
    public static boolean quitRequested = false;
    /**
     * Filled by loadStrings in the order the entries appear in the language resource. Every other
     * method reads entries by fixed index.
     */
    public static String[] strings = new String[125];
    /**
     * Handshake between the loader and paint: renderScreen case 7 copies paintStep into
     * lastPaintStep, and waitForPaint spins until the two match.
     */
    public static int paintStep, lastPaintStep;
    /**
     * Loading progress count, held at 289 or below by tickLoading. drawProgressBar scales it so
     * that 289 fills the bar.
     */
    public static int frameCounter = 0;
    public static boolean isCoffeeShop = false;
    /**
     * Long.MIN_VALUE plus 300 stays far below any real clock value without overflow, so the first
     * tickLoading call always repaints.
     */
    static long lastRepaintTime = Long.MIN_VALUE;
    /**
     * Parallel to languageResources and languageCodes: index i in all three arrays means the same
     * language, and that index is what langIndex stores.
     */
    public static final String[] languageNames = {
       "English", "Deutsch", "Espa\u00f1ol", "Fran\u00e7ais", "Svenska", "Italiano"
    };
    /**
     * Resource path of each language's string table, read by loadStrings.
     */
    public static final String[] languageResources = {
       "/1","/0","/2","/5","/n","/g"
    };
    /**
     * Codes compared with the lower-cased DefaultLang application property in loadRecords.
     */
    public static final String[] languageCodes = {
       "en","de","es","fr","sv","it"
    };
    /**
     * Maps a language menu position to a language index. buildLanguageMenu fills it, and
     * languageCount counts the entries.
     */
    public static byte[] languageIds = new byte[languageCodes.length];
    public static byte languageCount = 0;
    public static UiItem menuLanguage;
    /**
     * Sample bytes, some above 0x7F, that detectCharset decodes under each candidate encoding name
     * to test whether the platform accepts that name.
     */
    private static byte[] probeBytes = new byte[] {
        (byte)'a', (byte)'b', (byte)'c', (byte)(0xE5), (byte)(0xE4), (byte)(0xF6)
    };
    /**
     * Alternate spellings of the same encoding, tried in order. The first one that new String
     * accepts becomes charsetName.
     */
    private static String[] encodingNames = new String[] {
        "ISO8859-1", "ISO8859_1", "ISO-8859-1",
        "ISO_8859_1",
        "8859_1",
        "8859-1"
    };
    /**
     * Set by any code that changed what is shown. run clears it and calls repaint only when it is
     * set.
     */
    public static boolean needsRepaint = true;
    public static boolean useAltOption = false;
    public static UiItem menuPaused = null;
    public static UiItem menuLevelDone = null;
    public static Image bgTile;
    public static Image barImage;
    public static Image[] spriteImages = new Image[3];
    public static Image stripeImage;
    public static Image cupImage;
    public static Image steamImage;
    public static Image steamImageAlt;
    public static Image[] frameImages = new Image[5];
    public static ParticleSystem animation;
    public static boolean skipRequested = false;
    public static int stageIndex, stageTime;
    /**
     * Length in ms of intro stages 0 to 10. Stage 0 needs 20 frames of 50 ms. renderStage divides
     * stageTime by the current entry to get the stage's progress.
     */
    public static int[] stageDurations = {
        1000,
        1500,
        1000,
        1500,
        1000, 1500, 1000, 1000, 2000, 1000, 1000
    };
    /**
     * Milliseconds handed to advanceTimer. The value is reset to 0 at the end of each call.
     */
    public static int accumulatedTime = 0;
    /**
     * Chooses which record store saveRecords writes next. Each save flips it, so the two stores
     * alternate; loadRecords sets it so the next save overwrites the older one.
     */
    public static boolean useBackupSlot = false;
    /**
     * Settings are kept in one-element arrays so they can be passed by reference, as
     * addMusicCheckbox does with musicEnabled.
     */
    public static int[] langIndex={0}, unusedCounter= {1};
    public static boolean firstRun=true;
    /**
     * soundEnabled is saved and must be above 0 before music plays. onStep case 9 sets it to 100
     * or 0. musicEnabled is not saved: chooseStartScreen derives it from soundEnabled at startup.
     */
    public static int[] soundEnabled={50},
                        musicEnabled={0},
                        vibrateEnabled={50},
                        flagSlot={0};
    public static boolean langChosen=false;
    /**
     * The one shared resource stream used by loadFont and readImage. openResource replaces it, so
     * only one resource can be read at a time, and closeResource must follow.
     */
    public static DataInputStream resourceStream;
    /**
     * Reusable decode buffer for readImage. It grows to the largest image read and is dropped by
     * closeResource.
     */
    private static byte[] readBuffer = null;
    private static final byte[][] digitKeyCodes = {
        {'0','+'},
        {'1'},
        {'2'},
        {'3'},
        {'4'},
        {'5'},
        {'6'},
        {'7'},
        {'8'},
        {'9'}
    };
    /**
     * Fallback used by selectFont when a platform-font slot has no Font of its own.
     */
    private static Font defaultFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    /**
     * Overwritten by detectCharset before strings load. A null value makes loadStrings use the
     * platform default encoding.
     */
    public static String charsetName = "ISO8859_15";
    /**
     * Per-font mode: loadFont sets -1 for bitmap fonts. selectFont treats any value of 0 or more
     * as a platform-font colour.
     */
    private static int[] fontFlags;
    private static Font[] fonts;
    /**
     * Per-font tables indexed by font number, sized by allocFontTables and filled by loadFont.
     * selectFont copies the selected font's entries into the active fields below.
     */
    public static Image[][] glyphImages;
    private static byte[][] charMaps;
    private static byte[][] glyphWidths;
    private static byte[][] glyphOrder;
    private static byte[] fontHeights;
    private static byte[] fontBaselines;
    private static byte[] fontSpacings;
    private static byte[] fontAccents;
    private static byte[] fontGlyphCounts;
    private static byte[][] kerning;
    /**
     * Starts at -1 so the first selectFont call always loads a font's tables.
     */
    public static int currentFont = -1;
    /**
     * Active font state copied by selectFont, so the measuring and drawing code reads plain fields
     * instead of indexing the per-font arrays on every character.
     */
    private static Image[] activeImages;
    private static byte[] charToIndex;
    private static byte[] charWidths;
    private static byte[] charYOffsets;
    public static byte fontHeight, fontBaseline;
    private static byte fontSpacing;
    private static byte accentOffset;
    private static int accentStart;
    private static byte[] accentMap;
    private static int fontColor;
    private static Font activeFont;
    /**
     * True when the selected font draws through the platform Font; false for bitmap glyphs.
     */
    public static boolean useDirect;
    /**
     * Vertical space between text blocks, recomputed by selectFont from fontHeight.
     */
    public static int lineGap;

    static {
        // Multi-tap key character tables (built but not referenced)
        byte[][][] numericKeyMaps = {digitKeyCodes, digitKeyCodes};
        byte[][][] letterKeyMaps = {{{43, 48, 47, 92, 38, 61, 64, 36, -93, 37}, {32, 46, 44, 63, 33, 49, 45, 95, 58, 59, 40, 41},
                {97, 98, 99, 50, -27, -28}, {100, 101, 102, 51, -23}, {103, 104, 105, 52}, {106, 107, 108, 53},
                {109, 110, 111, 54, -10}, {112, 113, 114, 115, 55}, {116, 117, 118, 56, -4}, {119, 120, 121, 122, 57}},
                {{43, 48, 47, 92, 38, 61, 64, 36, -93, 37}, {32, 46, 44, 63, 33, 49, 45, 95, 58, 59, 40, 41},
                {65, 66, 67, 50, -59, -60}, {68, 69, 70, 51, -55}, {71, 72, 73, 52}, {74, 75, 76, 53},
                {77, 78, 79, 54, -42}, {80, 81, 82, 83, 55}, {84, 85, 86, 56, -36}, {87, 88, 89, 90, 57}}};
    }

	/**
	 * Every field is static, so the constructor resets the shared run flags and screen state that
	 * a previous instance may have left set.
	 */
	public GameScreen() {
        frameCounter = 0;
        screenState = -1;
        paused = false;
        quitRequested = false;
    }
	/**
	 * The order here matters. Font tables must exist before loadFont, and each loadFont reads the
	 * stream opened just before it. selectFont(0) sets fontHeight, which the menus use for layout.
	 * loadRecords runs before buildLanguageMenu and loadStrings, so langIndex comes from the save
	 * or from DefaultLang.
	 */
	public final void startup() {
        try {
            // A missing property makes getAppProperty return null; the exception is caught and
            // isCoffeeShop stays false.
            isCoffeeShop = Main.instance.getAppProperty("CoffeeShop").trim().toLowerCase().equals("true");
        } catch (Exception ex) {}
        allocFontTables(2);
        openResource("/4");
        loadFont(0);
        closeResource();
        openResource("/3");
        loadFont(1);
        closeResource();
        // Selects font 0 so that fontHeight and lineGap are valid before any menu is built.
        selectFont(0);
        loadRecords();
        buildLanguageMenu();
        loadStrings(langIndex[0]);
        resetState();
        // buildLanguageMenu always adds six entries, so languageCount is above 1 here and only
        // langChosen decides whether the language menu (state 4) is shown first.
        if(((languageCount > 1) && (!langChosen))){
            setScreen(4);
            return;
        }
        chooseStartScreen();
    }
    /**
     * On first run this goes to state 1, whose keys set the sound options. Otherwise it turns
     * music on when soundEnabled is nonzero, starts it, and goes to state 7, which loads the
     * intro.
     */
    private static void chooseStartScreen(){
        int target;
        if(firstRun){
            target=1;
        } else {
            if(!firstRun) {
                if(soundEnabled[0] !=0) {
                    musicEnabled[0] =1;
                }
                playTrack();
            }
            target=7;
        }
        setScreen(target);
    }
    /**
     * Called after every readImage, on the loading thread. It repaints and calls serviceRepaints
     * at most every 300 ms, plus once when the count reaches its cap, so progress shows while
     * loading blocks the frame loop.
     */
    private static void tickLoading() {
        frameCounter++;
        if (frameCounter > 289) {
            frameCounter = 289;
        }
        long now = System.currentTimeMillis();
        if (frameCounter == 289 || (lastRepaintTime+300L) < now ) {
            needsRepaint=true;
            ((Canvas) Main.screen).repaint();
            ((Canvas) Main.screen).serviceRepaints();
            lastRepaintTime=now;
        }
    }
    /**
     * Adds one text item per language. Each item carries code 16 and its language index, the
     * values onStep case 16 handles by calling loadStrings(param).
     */
    private static void buildLanguageMenu() {
        menuLanguage = UiItem.createContainer(0, (short)45,(short)45, null, -1, -1,null);
        languageCount = 0;
        languageIds[languageCount++] = 0;
        menuLanguage.addItemLayout( UiItem.createStringText( languageNames[0], 16, 0, Main.screen),false,0,0,Graphics.TOP|Graphics.HCENTER);
        languageIds[languageCount++] = 1;
        menuLanguage.addItemLayout( UiItem.createStringText( languageNames[1], 16, 1, Main.screen),false,0,0,Graphics.TOP|Graphics.HCENTER);
        languageIds[languageCount++] = 2;
        menuLanguage.addItemLayout( UiItem.createStringText( languageNames[2], 16, 2, Main.screen),false,0,0,Graphics.TOP|Graphics.HCENTER);
        languageIds[languageCount++] = 3;
        menuLanguage.addItemLayout( UiItem.createStringText( languageNames[3], 16, 3, Main.screen),false,0,0,Graphics.TOP|Graphics.HCENTER);
        languageIds[languageCount++] = 4;
        menuLanguage.addItemLayout( UiItem.createStringText( languageNames[4], 16, 4, Main.screen),false,0,0,Graphics.TOP|Graphics.HCENTER);
        languageIds[languageCount++] = 5;
        menuLanguage.addItemLayout( UiItem.createStringText( languageNames[5], 16, 5, Main.screen),false,0,0,Graphics.TOP|Graphics.HCENTER);
        // Resets frameTime so the time spent building the menu is not counted as a frame gap.
        frameTime = System.currentTimeMillis();
    }
    /**
     * new String throws for an encoding name the platform does not support. The first accepted
     * name is kept; if none is accepted, charsetName becomes null.
     */
    private static void detectCharset() {
        for (int i = 0; i < encodingNames.length; ++i) {
            try {
                new String(probeBytes, encodingNames[i]);
                charsetName = encodingNames[i];
                return;
            }
            catch (Throwable e) {}
        }
        charsetName = null;
    }
    /**
     * The resource holds 125 entries, each a short byte length followed by that many bytes. Any
     * exception while reading a language other than 0 retries with language 0, which also sets
     * langIndex to 0. Some entries are then patched: 37 is replaced on pointer devices, 38 when
     * isCoffeeShop is set, and 38 also gets the MIDlet version appended before entry 39.
     */
    private void loadStrings(final int lang) {
        detectCharset();
        langIndex[0] =lang;
		byte[] charBuffer = new byte[1000];
        try {
            // A missing resource gives a null stream, so the first readShort fails and the
            // language 0 fallback runs.
            DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream(languageResources[lang]));
            for(int i=0;i<125;i++) {
                short length=stream.readShort();
                // The buffer starts at 1000 bytes and only grows, so it is reused across all 125
                // entries.
                if(charBuffer.length<length) {
                    charBuffer=new byte[length];
                }
                stream.readFully(charBuffer,0,length);
                strings[i] = (charsetName != null) ? new String(charBuffer, 0, length, charsetName) : new String(charBuffer, 0, length);
            }
            stream.close();
        } catch (java.lang.Exception e) {
            if (lang != 0) {
                loadStrings(0);
            }
        }
        // hasPointerEvents is the platform Canvas query; on touch devices entry 41 is used in
        // place of entry 37.
        if(hasPointerEvents()) {
            strings[37]=strings[41];
        }
        if(isCoffeeShop) {
            strings[38]=strings[40];
        }
        try {
            // A missing MIDlet-Version property throws here; the catch leaves entry 38 without the
            // version.
            String ver=Main.instance.getAppProperty("MIDlet-Version").trim();
            strings[38]=strings[38]+ver+strings[39];
        } catch (Exception e) {}
        // Resets frameTime so the load is not seen as a long frame gap, which run would treat as a
        // suspend and pause on.
        frameTime = System.currentTimeMillis();
    }
    public final void startThread() {
        Thread thr;
        thr = new Thread(this);
        thr.start();
        needsRepaint=true;
    }
    /**
     * State 2 draws on a fixed 240x320 area that renderFrame shifts into view. Every other state
     * draws at the device size once it is known, and keeps the previous size before that.
     */
    public static void setScreen(final int newScreen) {
        if (newScreen == 2) {
            canvasHeight = 320;
            canvasWidth = 240;
        } else {
            if (nativeHeight != 0) {
                canvasHeight = nativeHeight;
            }
            if (nativeWidth != 0) {
                canvasWidth = nativeWidth;
            }
        }
        screenState = newScreen;
        needsRepaint = true;
    }
    /**
     * Each pass measures frameDelta and sleeps for whatever is left of a 50 ms slot, or yields
     * when the frame took 50 ms or more. It then updates and repaints once. While paused it sleeps
     * in 100 ms steps without updating. Throwables from a pass are dropped and the loop goes on
     * until quitRequested.
     */
    public final void run() {
        frameTime = System.currentTimeMillis();
        do {
            try {
                lastFrameTime = frameTime;
                frameTime = System.currentTimeMillis();
                frameDelta = frameTime - lastFrameTime;
                // a very long gap between frames means the device was suspended
                if ((frameDelta % 60000L > 5000L) && !paused) {
                    // The remainder is taken modulo 60000. A 7000 ms gap pauses, while a 61000 ms
                    // gap leaves 1000 and does not.
                    pause();
                    repaint();
                }
                long sleepTime = 0L;
                boolean ready;
                // With a 30 ms frame this is 20, so the loop sleeps 20 ms before updating. With a
                // 70 ms frame it is negative, so the loop yields and updates at once.
                long delta = 50L - frameDelta;
                if (delta <= 0L) {
                    Thread.yield();
                    ready = true;
                } else {
                    sleepTime = delta;
                    ready = false;
                }
                while (true) {
                    if (ready) {
                        if (paused && !quitRequested) {
                            sleepTime = 100L;
                            ready = false;
                            continue;
                        }
                        // State 8 updates outside Main.lock. Its update waits on waitForPaint and
                        // loads assets, so code that takes Main.lock meanwhile (onStep, pause,
                        // resumeGame) is not held back.
                        if (screenState == 8) {
                            if (!paused) updateState(screenState);
                        } else {
                            synchronized (Main.lock) {
                                if (!paused) updateState(screenState);
                            }
                        }
                        // An active dialog with a footer forces a repaint every frame, even when
                        // nothing else changed.
                        if (UiItem.active && UiItem.hasFooter) needsRepaint = true;
                        if (!paused) {
                            if (needsRepaint) {
                                needsRepaint = false;
                                repaint();
                            }
                            // Makes the requested paint finish before the next frame starts, so
                            // updates and paints strictly alternate.
                            serviceRepaints();
                        }
                        break;
                    }
                    sleepFor(sleepTime);
                    ready = true;
                }
            }
            catch (Throwable t) {}
        } while (!quitRequested);
    }
    /**
     * Advances the state by frameDelta. States 2, 4, 5, 8 and 9 request a repaint every frame.
     * State 7 is a one-shot load that moves on to state 8, and music advances in every state while
     * enabled.
     */
    private static void updateState(final int state) {
        switch (state) {
            case 2:
                advanceTimer(frameDelta);
                needsRepaint = true;
                break;
            case 4:
                menuLanguage.animate(frameDelta);
                needsRepaint = true;
              break;
            case 5:
                UiItem.current.animate(frameDelta);
                needsRepaint = true;
              break;
            // Loads the intro images, starting with a waitForPaint after paintStep is set to 0.
            // frameTime is then reset so the load time does not count as the first intro frame's
            // delta.
            case 7:
                loadImages();
                if ((musicEnabled[0] != 0)&&(soundEnabled[0] > 0)) playTrack();
                frameTime = System.currentTimeMillis();
                setScreen(8);
                break;
            case 8:
                {
                    // Stage timing: stageTime gathers ms until it reaches the stage's duration,
                    // then resets as the stage advances, capped at 10. With a 1000 ms stage and 50
                    // ms frames, the stage changes after 20 frames.
                    final int stageLen = stageDurations[stageIndex];
                    stageTime += frameDelta;
                    if (stageTime >= stageLen) {
                        stageTime = 0;
                        if (stageIndex < 10) ++stageIndex;
                    }
                    // A skip request jumps straight to stage 10 unless the intro already reached
                    // it.
                    if (skipRequested && stageIndex < 10) {
                        stageTime = 0;
                        stageIndex = 10;
                    }
                    // Stage 10 is the hand-off. The intro images are released and stage 11 is set,
                    // so renderScreen draws the progress bar while enterStage loads the game.
                    // onStep(14) then moves to the main menu (state 5).
                    if (stageIndex == 10) {
                        waitForPaint();
                        releaseAssets();
                        stageIndex = 10 + 1;
                        enterStage();
                        frameTime = System.currentTimeMillis();
                        Main.screen.onStep(14, -1);
                    }
                    animation.update((int)frameDelta);
                    needsRepaint = true;
                    break;
                }
            case 9:
                needsRepaint = true;
              break;
            default:
                break;
        }
        // Music is advanced by the frame delta in every state while musicEnabled is set.
        if (musicEnabled[0] != 0) {
            MusicCanvas.update(frameDelta);
        }
    }
    /**
     * Drops the references to the intro-only images before the game assets load, so they can be
     * collected. spriteImages[2], the two steam images and the particle system stay referenced.
     */
    private static void releaseAssets() {
         bgTile = (spriteImages[0] = (spriteImages[1] = barImage = stripeImage = cupImage = null));
        frameImages = null;
        System.gc();
        // The first completed intro clears firstRun and saves it at once, so the state 1 prompt is
        // not shown on the next start.
        if (firstRun) {
            firstRun = false;
            saveRecords();
        }
    }
    /**
     * The cap keeps nativeWidth and nativeHeight at or below the 240x320 layout size; a larger
     * screen is centred by renderFrame instead. State 2 keeps its fixed canvas size.
     */
    private void updateSize() {
        nativeWidth = getWidth();
        nativeHeight = getHeight();
        if (nativeWidth > 240) nativeWidth = 240;
        if (nativeHeight > 320) nativeHeight = 320;
        if (screenState != 2) {
            canvasWidth = nativeWidth;
            canvasHeight = nativeHeight;
        }
    }
    
    public final void paint(final Graphics g) {renderFrame(g);}
    /**
     * setFullScreen runs first, because it can change getWidth and getHeight, which are then read.
     */
    private void renderFrame(final Graphics g) {
        setFullScreen();
        if (nativeWidth == 0) updateSize();
        final int width = getWidth(), height = getHeight();
        // The translation is reset to the origin first. In state 2 the fixed 240x320 scene is
        // shifted by the native size minus 240x320: on a 176x208 screen the shift is (-64,-112),
        // so the scene's bottom-right corner meets the screen's.
        if (screenState == 2) g.translate(-g.getTranslateX()+(nativeWidth- 240), -g.getTranslateY()+(nativeHeight- 320));
        else g.translate(-g.getTranslateX(), -g.getTranslateY());
        // If the screen is larger than the capped size, the drawing is centred. A 360x640 screen
        // caps to 240x320 and gets offset (60,160).
        if (width != nativeWidth || height != nativeHeight) g.translate((width - nativeWidth) / 2, (height - nativeHeight) / 2);
        renderScreen(g, screenState);
        // While paused, a hatch of 45-degree black lines every 2 px is drawn from the top edge and
        // from the left edge over the frame, with entry 32 centred on top.
        if (paused) {
            g.setColor(0);
            for (int x = 0; x < nativeWidth; x += 2) g.drawLine(x, 0, x + 1000, 1000);
            for (int y = 0; y < canvasHeight; y += 2) g.drawLine(0, y, 1000, y + 1000);
            drawText(g, strings[32], canvasWidth / 2, (canvasHeight - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
    /**
     * Draws one screen state. Whatever the state, an active dialog is painted last, over the top
     * of it.
     */
    private static void renderScreen(final Graphics g, final int state) {
        switch (state) {
            // Black screen with entry 23 centred and two labels in the bottom corners, inset by
            // half a line from the sides.
            case 1:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    drawText(g, strings[23], canvasWidth / 2, canvasHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
                    drawText(g, strings[124], fontHeight / 2, canvasHeight - fontHeight * 3 / 2, Graphics.TOP | Graphics.LEFT);
                    drawText(g, strings[58], canvasWidth - fontHeight / 2, canvasHeight - fontHeight * 3 / 2, Graphics.TOP | Graphics.RIGHT);
                }
                break;
            case 2:
                try {
                    // When a dialog covers the whole screen, the game scene is not drawn at all.
                    if (UiItem.active && UiItem.coversScreen) {
                        break;
                    }
                    GameScene.paint(g);
                    break;
                } catch (Exception e) {
                    break;
                }
            case 4:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    menuLanguage.setClipBounds(0, fontHeight, canvasWidth, canvasHeight - fontHeight*2);
                    menuLanguage.paint(g);
                }
                break;
            case 5:
                {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    final int stripWidth = GameScene.menuTopStrip.getWidth();
                    int x = 0;
                    while (x < canvasWidth) {
                        g.drawImage(GameScene.menuTopStrip, x, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(GameScene.menuBottomStrip, x, canvasHeight - GameScene.menuBottomStrip.getHeight(), Graphics.TOP | Graphics.LEFT);
                        x += stripWidth;
                    }
                    int size = canvasHeight < canvasWidth ? canvasHeight : canvasWidth;
                    GameScene.drawWindow(g, UiItem.current, 0, canvasHeight / 2 - size / 2, 
                                    canvasWidth, size);
                }
                break;
            case 7:
                {
                    // At step 0 the whole area, plus a 100 px margin for translated origins, is
                    // cleared to black. Recording lastPaintStep tells waitForPaint that this paint
                    // has happened.
                    if (paintStep == 0) {
                        g.setColor(0);
                        g.fillRect(-100, -100, canvasWidth + 200, canvasHeight + 200);
                    }
                    lastPaintStep = paintStep;
                }
                break;
            case 8:
                // Stage 11 only exists while enterStage loads the game, so the progress bar is
                // drawn instead of the intro.
                if (stageIndex == 11) {
                    drawProgressBar(g);
                    break;
                }
                renderStage(g);
                break;
            case 9:
                renderScreen(g, 5);
                break;
            default:
                break;
        }
        if (UiItem.active) UiItem.paintDialog(g);
    }
    /**
     * Draws the intro inside a horizontal band 9/8 the height of the stripe image, centred
     * vertically. It scrolls a tiled background, then runs a wipe between sprites that follows the
     * moving stripe or cup image. From stage 7 it adds rising images, and from stage 8 a progress
     * bar with particles.
     */
    private static void renderStage(final Graphics g) {
        int bandHeight = stripeImage.getHeight() * 9 / 8;
        int bandTop = (canvasHeight - bandHeight) / 2;
        g.setClip(0, bandTop, canvasWidth, bandHeight);
        final int tw = bgTile.getWidth(), th = bgTile.getHeight();

        int x, y;
        // Scroll offsets from frameTime: one tile height every 3000 ms vertically and one tile
        // width every 2475 ms horizontally. The mask keeps the product non-negative before the
        // modulo, so the first tile starts at or above the band's top-left corner.
        y = bandTop - (int) (frameTime * th / 3000L & 0xFFFFFFFL) % th;
        while (y < bandTop + bandHeight) {
            x = 0 - (int) (frameTime * tw / 2475L & 0xFFFFFFFL) % tw;
            while (x < 0 + canvasWidth) {
                g.drawImage(bgTile, x, y, Graphics.TOP | Graphics.LEFT);
                x += tw;
            }
            y += th;
        }
        // The wiping image travels totalWidth during one stage, from -stripeWidth to
        // canvasWidth+stripeWidth. With a 240 px canvas and a 60 px stripe image, stripeWidth is
        // 40 and totalWidth is 320.
        int stripeWidth = stripeImage.getWidth() * 2 / 3;
        int totalWidth = canvasWidth + stripeWidth * 2;
        Image topSprite = null;
        Image bottomSprite = null;
        Image stripeSprite = null;
        int dirConst = 100;
        int stripeX = 0;
        switch (stageIndex) {
            case 1:
                bottomSprite = spriteImages[0];
                stripeSprite = stripeImage;
                topSprite = null;
                dirConst = 1;
                // Left to right: at 750 of the 1500 ms of stage 1 this gives -40 + 750*320/1500 =
                // 120, the centre of a 240 px canvas.
                stripeX = -stripeWidth + stageTime * totalWidth / stageDurations[stageIndex];
                break;
            case 2:
                topSprite = spriteImages[0];
                break;
            case 3:
                topSprite = spriteImages[0];
                bottomSprite = spriteImages[1];
                stripeSprite = cupImage;
                dirConst = -1;
                // Right to left, mirroring stage 1, with the cup image as the wiping edge.
                stripeX = canvasWidth + stripeWidth - stageTime * totalWidth / stageDurations[stageIndex];
                break;
            case 4:
                topSprite = spriteImages[1];
                break;
            case 5:
                topSprite = spriteImages[1];
                stripeSprite = stripeImage;
                bottomSprite = null;
                dirConst = 1;
                stripeX = -stripeWidth + stageTime * totalWidth / stageDurations[stageIndex];
                break;
            case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    topSprite = null;
                break;
            default:
                break;
        }

        if (topSprite != null) {
            if (stripeSprite != null) {
                // With dirConst 1 the clip covers [stripeX, stripeX+2w), so the top sprite stays
                // right of the stripe; with -1 it covers [stripeX-2w, stripeX). With no wiping
                // image, dirConst stays 100 and the top sprite is clipped only by the band.
                g.setClip(0 + stripeX - canvasWidth + canvasWidth * dirConst, bandTop, canvasWidth * 2, bandHeight);
            }
         g.drawImage(topSprite, 0 + canvasWidth / 2, bandTop + bandHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
        // The bottom sprite gets the opposite side of stripeX, so the stripe reveals it as it
        // passes: in stage 1 to its left, in stage 3 to its right.
        if (bottomSprite != null) {
            g.setClip(0 + stripeX - canvasWidth - canvasWidth * dirConst, bandTop, canvasWidth * 2, bandHeight);
         g.drawImage(bottomSprite, 0 + canvasWidth / 2, bandTop + bandHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
        g.setClip(0, bandTop, canvasWidth, bandHeight);
        // The image's bottom sits on the band's bottom edge plus a bob taken from
        // ParticleSystem.sinTable. The index is the low 8 bits of stageTime, so the motion repeats
        // every 256 ms.
        if (stripeSprite != null) g.drawImage(stripeSprite, stripeX, bandTop + bandHeight + ((ParticleSystem.sinTable[stageTime & 0x00FF]+256) * bandHeight) / 4096, Graphics.HCENTER | Graphics.BOTTOM);
        // From stage 7 the centre image rises over stage 7, as phase goes from 0 to 64, and then
        // stays at phase 64. (phase + 256) & 255 equals phase, so table entries 0 to 64 are read.
        if (stageIndex >= 7) {
            int steamHeight = steamImage.getHeight() + 32;
            int phase = stageTime * 64 / stageDurations[stageIndex];
            if (stageIndex != 7) phase = 64;
            int offset = (steamHeight - (steamHeight * ParticleSystem.sinTable[(phase + 256) & 0x00FF]) / 256);
            g.drawImage(spriteImages[2], canvasWidth / 2, bandTop + bandHeight + offset, Graphics.HCENTER | Graphics.BOTTOM);
            // The two side images run 200 ms ahead of the centre one and are capped at phase 64,
            // so they finish rising first.
            phase = (stageTime + 200) * 64 / stageDurations[stageIndex];
            if (stageIndex != 7) phase = 64;
            if (phase > 64) phase = 64;
            offset = (steamHeight - (steamHeight * ParticleSystem.sinTable[(phase + 256) & 0x00FF]) / 256);
            g.drawImage(steamImage, canvasWidth / 2 - spriteImages[2].getWidth() / 2, bandTop + bandHeight + offset, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawImage(steamImageAlt, canvasWidth / 2 + spriteImages[2].getWidth() / 2, bandTop + bandHeight + offset, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // From stage 8 a black strip is drawn under the band, and the bar image is shown through a
        // clip of width progressWidth, growing over stage 8 and full afterwards.
        if (stageIndex >= 8) {
            // With a 120 px bar image and stage 8 lasting 2000 ms, 500 ms into the stage this
            // gives 30 px.
            int progressWidth = barImage.getWidth() * stageTime / stageDurations[stageIndex];
            if (stageIndex != 8) progressWidth = barImage.getWidth();
            final int barLeft = canvasWidth / 2 - barImage.getWidth() / 2;
            g.setClip(0, bandTop, canvasWidth, bandHeight * 2);
            g.setColor(0);
            g.fillRect(0, bandTop + bandHeight, canvasWidth, bandHeight);
            g.setClip(barLeft, bandTop, progressWidth, bandHeight * 2);
            g.drawImage(barImage, canvasWidth / 2, bandTop + bandHeight, Graphics.HCENTER | Graphics.VCENTER);
            g.setClip(0, bandTop, canvasWidth, bandHeight * 2);

            if (stageIndex == 8) {
                // During stage 8 particles are emitted at the bar's leading edge, 1 +
                // frameDelta/30 per frame: 2 for a 50 ms frame.
                animation.emit(1 + (int) (frameDelta) / 30, barLeft + progressWidth, bandTop + bandHeight, 2000, 50000, 0, 0, 5000, 5000, 600, 200, 0, 6, 0);
            }

            // Particles are not drawn after a skip request, although animation.update still runs.
            if (!skipRequested) animation.render(g);
            g.setClip(0, bandTop, canvasWidth, bandHeight);
        }
    }
    /**
     * Menu and dialog events, handled under Main.lock. Codes 2, 15 and 17 open confirmation
     * dialogs whose answers come back through onJump as 100, 101 and 102. Code 7 starts a game
     * with the low byte as mode and the high byte as a second argument. Code 14 returns to the
     * main menu, and code 16 applies a language choice.
     */
    public final void onStep(final int code, final int param) {
        synchronized (Main.lock) {
            switch (code) {
                case 2:
                    UiItem.showDialog(strings[68], 124, 58, false, 100, Main.screen);
                    break;
                case 7:
                    UiItem.current = null;
                    GameScene.startGame(param & 255, param >> 8);
                    break;
                case 8:
                    UiItem.showDialog(strings[36 + param], 60, -1, false, -1, Main.screen);
                    break;
                case 9:
                    if(musicEnabled[0] ==0) {
                        stopSound();
                        soundEnabled[0] =0;
                    } else {
                        playTrack();
                        soundEnabled[0] =MusicCanvas.targetVol = 100;
                    }
                    break;
                case 13:
                    UiItem.popItem(menuMain);
                    break;
                case 14:
                    UiItem.current = null;
                    UiItem.clearStack();
                    UiItem.showItem(menuMain);
                    GameScene.checkAchievements();
                    GameScene.reset();
                    setScreen(5);
                    break;
                case 15:
                    UiItem.showDialog(strings[1], 124, 58, false, 101, Main.screen);
                    break;
                // Reloads the strings in the chosen language. If a language was already chosen,
                // the menus are rebuilt with the new strings and the main menu is shown; otherwise
                // startup goes on through chooseStartScreen. langChosen is set only afterwards, so
                // the branch sees its old value.
                case 16:
                    loadStrings(param);
                    UiItem.clearStack();
                    if(langChosen) {
                        buildMenus();
                        Main.screen.onStep(14,-1);
                    } else {
                        chooseStartScreen();
                    }
                    langChosen=true;
                    break;
                case 17:
                    {
                        pendingArg=param;
                        int mode=pendingArg&255;
                        // A saved game for mode 3, 1 or 0 first asks for confirmation, with answer
                        // code 102. Any other mode, or one without a save, goes straight to
                        // onJump(102,0) and the pre-game menu.
                        if((mode==3&&GameScene.endlessSaved)||(mode==1&&GameScene.sprintSaved)||(mode==0&&GameScene.campaignSaved)) {
                            UiItem.showDialog(strings[2],124,58,false,102,Main.screen);
                            break;
                        }
                        onJump(102,0);
                        break;
                    }
                default:
                    break;
            }
        }
    }
    // Maps QWERTY key codes onto keypad digits and soft/direction key codes
    private static int mapKeyCode(final int k) {
        switch (k) {
            // Uppercase and lowercase codes map to the same value: 'E' (69) and 'e' (101) both
            // give '1' (49), while space gives '0' (48).
            case 32:
                return 48;
            case 33:
            case 47:
            case 49:
            case 81:
            case 87:
            case 113:
            case 119:
                return -6;
            case 50:
            case 84:
            case 89:
            case 90:
            case 116:
            case 121:
            case 122:
                return -1;
            case 51:
            case 58:
            case 63:
            case 79:
            case 80:
            case 111:
            case 112:
                return -7;
            case 52:
            case 68:
            case 70:
            case 100:
            case 102:
                return -3;
            case 53:
            case 71:
            case 72:
            case 103:
            case 104:
                return -5;
            case 54:
            case 74:
            case 75:
            case 106:
            case 107:
                return -4;
            case 56:
            case 66:
            case 86:
            case 98:
            case 118:
                return -2;
            case 69:
            case 82:
            case 101:
            case 114:
                return 49;
            case 73:
            case 85:
            case 105:
            case 117:
                return 51;
            default:
                return k;
        }
    }
    /**
     * Keys are routed by priority: any key while paused only resumes; an active dialog receives
     * the mapped key; otherwise screenState decides. A repaint is requested after each handled
     * key.
     */
    protected  final void keyPressed( final int k) {
        if (paused) {
            resumeGame();
            return;
        }
        final int key = mapKeyCode(k);
        if (UiItem.active) {
            UiItem.handleKey(key);
            return;
        }
        switch (screenState) {
            case 1:
                // Mapped -7 or -4 turns every sound option off, saves, and moves on to the intro.
                if ((key == -7) || (key == -4)) {
                    vibrateEnabled[0] = 0;
                    soundEnabled[0] = 0;
                    flagSlot[0] = 0;
                    musicEnabled[0] = 0;
                    saveRecords();
                    setScreen(7);
                    break;
                }
                if ((key != -6) && (key != -3)) {
                    break;
                }
                // Mapped -6 or -3 turns music on. useAltOption decides whether flagSlot is set or
                // vibrateEnabled is cleared; soundEnabled keeps its loaded value.
                musicEnabled[0] = 1;
                if (useAltOption) {
                    flagSlot[0] = 1;
                } else {
                    vibrateEnabled[0] = 0;
                }
                setScreen(7);
                break;
            case 2:
                GameScene.handleKey(k, key);
                break;
            case 4:
                {
                    menuLanguage.handleInput(k, key);
                }
                break;
            case 5:
                UiItem.current.handleInput(k, key);
                break;
            case 8:
                // Only mapped -5 requests the skip; the next state 8 update acts on it.
                if (key == -5) skipRequested = true;
                break;
            case 9:
                // In the pre-game menu, -3 or -4 toggles GameScene.flipped, -6 or -5 starts the
                // game with pendingArg, and -7 returns to the main menu.
                if ((key == -3)||(key == -4)) GameScene.flipped = !GameScene.flipped;
                else if ((key == -6)||(key == -5)) onStep(7,pendingArg);
                else if (key == -7) onStep(14,-1);
                break;
            default:
                break;
        }
        needsRepaint = true;
    }
    protected  final void keyReleased( final int keyCode) {
        if (UiItem.active) {
            return;
        }
    }
    public  final void sizeChanged( final int w,  final int h) {
        updateSize();
    }
    /**
     * Hiding the canvas pauses and stops the music. showNotify does nothing, so play resumes only
     * on the next key press.
     */
    public final void hideNotify() {
        pauseGame();
    }
    private static void pauseGame() {
        pause();
    }
    public  final void showNotify() {}
    /**
     * Restarts music only when both flags allow it. frameTime is reset so the paused time is not
     * counted as frameDelta, which would make run pause again.
     */
    private static void resumeGame() {
        synchronized (Main.lock) {
            if (paused) {
                if ((musicEnabled[0] != 0)&&(soundEnabled[0] > 0)) playTrack();
                frameTime = System.currentTimeMillis();
                needsRepaint = true;
                paused = false;
            }
        }
    }
    /**
     * Does nothing when already paused, so repeated hide events stop the music only once.
     */
    public static void pause() {
        synchronized (Main.lock) {
            if (!paused) {
                paused = true;
                if (musicEnabled[0] != 0) MusicCanvas.stopMusic();
            }
        }
    }
    public final void pointerPressed( int  x,  int  y) {
    }
    public final void pointerReleased( int  x,  int  y) {
    }
    public final void pointerDragged( int  x,  int  y) {
    }

    /**
     * Clears the current menu, the music flag, flagSlot and any dialog before the first screen is
     * chosen.
     */
    private static void resetState(){
        UiItem.current = null;
        musicEnabled[0] = 0;
        flagSlot[0] = 0;
        UiItem.active=false;
    }
    /**
     * Requests a repaint, then sleeps in 20 ms steps until paint has copied paintStep into
     * lastPaintStep. Only renderScreen case 7 writes lastPaintStep, and paintStep is only ever set
     * to 0, so once a state 7 frame has painted, later calls return after one sleep.
     */
    private static void waitForPaint() {
            int step = paintStep;
            ((Canvas) Main.screen).repaint();
            ((Canvas) Main.screen).serviceRepaints();
            do {
                sleepFor(20L);
            } while (step != lastPaintStep);
    }
    /**
     * Waits until a black frame has been painted, then loads the intro images. loadImage returns
     * null for any image it cannot load.
     */
    private static void loadImages() {
        paintStep = 0;
        waitForPaint();
        spriteImages[2] = loadImage("/9");
        bgTile = loadImage("/6");
        spriteImages[0] = loadImage("/a");
        spriteImages[1] = loadImage("/d");
        // The coffee-shop build uses a different bar image resource.
        barImage = loadImage(isCoffeeShop? "/e" : "/f");
        stripeImage = loadImage("/7");
        cupImage = loadImage("/b");
        steamImage = loadImage("/8");
        steamImageAlt = loadImage("/c");
        frameImages[0] = loadImage("/i");
        frameImages[1] = loadImage("/j");
        frameImages[2] = loadImage("/k");
        frameImages[3] = loadImage("/l");
        frameImages[4] = loadImage("/m");
        // The particle system draws with the five frame images loaded above.
        animation = new ParticleSystem(16, 13, 0, 40);
        animation.frames = frameImages;
    }
    /**
     * Resets frameCounter so the stage 11 bar starts empty; tickLoading fills it as images are
     * read. buildMenus runs after the game assets load, so the menus can use GameScene state.
     */
    private static void enterStage() {
        frameCounter = 0;
        GameScene.loadAssets();
        buildMenus();
        waitForPaint();
    }
    /**
     * Builds every menu from string ids, so it must run again after a language change, as onStep
     * case 16 does. Items appear in the order they are added. The language link is added only when
     * more than one language exists.
     */
    private static void buildMenus() {
        menuPreGame = UiItem.createContainer(0,(short)-1,(short)50,null,-1,-1,null);
        menuSettings = UiItem.createContainer(0, (short)-1, (short)47, null, -1, -1,null);
        menuHelp = UiItem.createContainer(0, (short)-1, (short)44, null, -1, -1,null);
        menuPaused= UiItem.createContainer(0,(short)-1,(short)32,null,9,-1,null);
        menuLevelDone= UiItem.createContainer(0,(short)-1,(short)32,null,9,-1,null);
        menuHelp.addItemLayout(UiItem.createText((short)35, 8, 0,Main.screen),false,0,0,Graphics.TOP|Graphics.LEFT);
        menuHelp.addItemLayout(UiItem.createText((short)33, 8, 1,Main.screen),false,0,0,Graphics.TOP|Graphics.LEFT);
        menuHelp.addItemLayout(UiItem.createText((short)34, 8, 2,Main.screen),false,0,0,Graphics.TOP|Graphics.LEFT);
        addMusicCheckbox(menuSettings);addMusicCheckbox(menuPaused);addMusicCheckbox(menuLevelDone);
        menuPaused.addItemLayout(UiItem.createLink((short)44,menuHelp,-1,-1,null),false,0,0,Graphics.TOP|Graphics.LEFT);
        menuLevelDone.addItemLayout(UiItem.createLink((short)44,menuHelp,-1,-1,null),false,0,0,Graphics.TOP|Graphics.LEFT);
        menuPaused.addItemLayout(UiItem.createText((short)42,15,-1,Main.screen),false,0,0,Graphics.TOP|Graphics.LEFT);
        menuLevelDone.addItemLayout(UiItem.createText((short)71,3,-1,Main.game),false,0,0,Graphics.TOP|Graphics.LEFT);
        menuPaused.addItemLayout(UiItem.createText((short)69,5,-1,Main.game),false,0,(fontHeight/2),Graphics.TOP|Graphics.LEFT);
        menuLevelDone.addItemLayout(UiItem.createText((short)69,5,-1,Main.game),false,0,(fontHeight/2),Graphics.TOP|Graphics.LEFT);
        if(languageCount > 1){
            menuSettings.addItemLayout( UiItem.createLink((short)45,menuLanguage,-1,-1,null),false,0,0,Graphics.TOP|Graphics.LEFT);
        }
        GameScene.buildMainMenu();
    }

    // Adds the music on/off checkbox
    private static void addMusicCheckbox(UiItem menu) {
        // Binds the checkbox to the musicEnabled array with event code 9; onStep case 9 then
        // starts or stops music according to musicEnabled.
        menu.addItemLayout(UiItem.createCheckbox((short)63,musicEnabled,9,-1,Main.screen),false,0,0,Graphics.TOP|Graphics.LEFT);
    }
    private static void stopSound() {
        MusicCanvas.stopMusic();
    }
    /**
     * Does nothing unless musicEnabled is set. Otherwise it queues the track, resumes playback and
     * advances the player by 501 ms straight away.
     */
    private static void playTrack() {
        if (musicEnabled[0] != 0) {
            MusicCanvas.queueTrack("/h");
            MusicCanvas.resume();
            MusicCanvas.update(501L);
        }
    }
    /**
     * A 125 px bar 16 px above the bottom, with a 2 px highlight on the top of the fill and a 2 px
     * shade on its bottom.
     */
    private static void drawProgressBar(final Graphics g) {
        int barWidth=125;
        int x = (canvasWidth - barWidth) / 2;
        int y = canvasHeight - 16;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xC24005);
        g.fillRect(x, y, barWidth,8);
        // The fill moves in 25 steps of 5 px. frameCounter 150 gives 150*25/289 = 12 steps, or 60
        // px, and 289 gives the full 125.
        int width = ((frameCounter * 25 / 289) * barWidth / 25);
        g.setColor(0xFFC526);
        g.fillRect(x, y, width, 8);
        g.setColor(0xFFE596);
        g.fillRect(x, y, width, 2);
        g.setColor(0xDFA516);
        g.fillRect(x, y + 8 - 2, width, 2);
    }
    /**
     * An interrupted sleep just returns early.
     */
    private static void sleepFor(final long millis) {try{Thread.sleep(millis);}catch(Exception ex){}
    }
    /**
     * Each call clamps the frame to 200 ms and splits it into game ticks while no dialog is open:
     * above 160 ms, three ticks of 53; from 81 to 160 ms, two halves (120 gives 60+60); otherwise
     * one tick. The current menu animates even while the game is held by a dialog.
     */
    private static void advanceTimer( long delta) {
        if (delta > 200L) delta = 200L;
        try {
            accumulatedTime += (int) delta;
            if (!UiItem.active) {
                int workDone;
                // accumulatedTime starts at 0 on every call, so here it equals this frame's
                // clamped delta. A 200 ms frame becomes 159 ms of game time.
                if (accumulatedTime > 160) {
                    accumulatedTime = 160;
                    GameScene.tick(53);
                    GameScene.tick(53);
                    workDone = 53;
                } else if (accumulatedTime > 80) {
                    GameScene.tick(accumulatedTime / 2);
                    workDone = accumulatedTime / 2;
                } else workDone =accumulatedTime;
                GameScene.tick(workDone);
            }
            accumulatedTime = 0;
            if (UiItem.current != null) UiItem.current.animate(delta);
            needsRepaint = true;
        }
        catch (Exception e) {
        }
    }
    private static void quitApp() {
        try {Main.instance.destroyApp(true);
   Main.instance.notifyDestroyed();}catch(Exception ex){}
    }
    /**
     * Dialog answers: the dialog is closed first whatever the answer. Param 0 with code 100 quits,
     * with 101 returns to the main menu, and with 102 opens the pre-game menu in state 9; any
     * other param only closes the dialog.
     */
    public final void onJump(final int code, final int param) {
        UiItem.active = false;
        UiItem.text = null;
        if (code == 100 && param == 0) quitApp();
        else if (code == 101 && param == 0) onStep(14,-1);
        else if (code == 102 && param == 0) {
            UiItem.current = menuPreGame;
            setScreen(9);
        }
    }
    /**
     * Writes all settings plus GameScene's data as a single record to one of two stores,
     * alternating between them. The other store keeps the previous save.
     */
    public static void saveRecords() {
        RecordStore store = null;
        String name = useBackupSlot ? "BARISTABACKUP" : "BARISTA";
        useBackupSlot =!useBackupSlot;
        // Deleting and recreating the store leaves exactly one record, the one loadRecords reads.
        try {RecordStore.deleteRecordStore(name);} catch (Throwable t) {}
        try {store = RecordStore.openRecordStore(name, true);} catch(Throwable t) {}
        if (store != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(out);
                // The field order must match loadRecords exactly: firstRun, langChosen, langIndex,
                // unusedCounter, soundEnabled, vibrateEnabled, then the game data.
                stream.writeBoolean(firstRun);
                stream.writeBoolean(langChosen);
                stream.writeInt(langIndex[0]);
                stream.writeInt(unusedCounter[0]);
                stream.writeInt(soundEnabled[0]);
                stream.writeInt(vibrateEnabled[0]);
                GameScene.saveGame(stream);
                byte[] record = out.toByteArray();
                store.addRecord(record, 0, record.length);
            }
            catch (Throwable t) {}
            try {store.closeRecordStore();}catch(Throwable t){}
        }
    }
    /**
     * DefaultLang presets the language and marks it chosen; a saved record read later overrides
     * both. It reads the more recently modified of the two stores and sets useBackupSlot so the
     * next save replaces the older one. If no store can be opened, store stays null, the read
     * fails inside its try, and the defaults stand.
     */
    private static void loadRecords() {
        try{
            String lang= Main.instance.getAppProperty("DefaultLang").trim().toLowerCase();
            for(int i=0;i<languageCodes.length;i++) {
                // Each code is compared, so a DefaultLang value that matches none of them changes
                // nothing.
                if(lang.equals(languageCodes[i])) {
                    langIndex[0]=i;
                    langChosen=true;
                }
            }
        } catch(Throwable t){}
        RecordStore store = null;
        try {
            long timeA = (store = RecordStore.openRecordStore("BARISTA", false)).getLastModified();
            store.closeRecordStore();
            // read whichever of the two slots was written last
            if ((store = RecordStore.openRecordStore("BARISTABACKUP", false)).getLastModified() < timeA) {
                store.closeRecordStore();
                store = RecordStore.openRecordStore("BARISTA", false);
                useBackupSlot = true;
            }
            else {
                useBackupSlot = false;
            }
        }
        catch (Throwable t) {
            // only the first slot was ever written
            try {store = RecordStore.openRecordStore("BARISTA", false); useBackupSlot = true;} catch (Throwable t2) {}
        }
        try {
            // saveRecords leaves one record per store, so the first ID from the enumeration is the
            // one to read.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            byte[] record = store.getRecord(enumeration.nextRecordId());
            if (null != record) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                firstRun = stream.readBoolean();
                langChosen = stream.readBoolean();
                langIndex[0] = stream.readInt();
                unusedCounter[0] = stream.readInt();
                soundEnabled[0] = stream.readInt();
                vibrateEnabled[0] = stream.readInt();
                GameScene.loadGame(stream);
            }
            store.closeRecordStore();
        } catch (Throwable t) { }
    }
    /**
     * Replaces the shared stream without closing the previous one, so each open needs its own
     * closeResource.
     */
    public static void openResource(String filename) {
        resourceStream = new DataInputStream(Main.instance.getClass().getResourceAsStream(filename));
    }
    private static byte[] readBytes(final int length) throws IOException {
        byte[] buffer = new byte[length];
        resourceStream.readFully(buffer);return buffer;
    }
    /**
     * Frees the stream and the decode buffer, then asks for garbage collection so the memory is
     * available to the next load.
     */
    public static void closeResource() {
        try {
            resourceStream.close();
            resourceStream = null;
            readBuffer = null;
            System.gc();
        }
        catch (Throwable t) {}
    }
    public static void readImages(final Image[] images) {
        readImageArray(images, images.length);
    }
    public static void readImageArray(final Image[] images, final int count) {
        int i = 0;
        while (i < count) {
            images[i] = readImage();
            ++i;
        }
    }
    /**
     * Reads an int byte count and then that many encoded image bytes from the shared stream. On
     * failure it returns null. tickLoading runs either way, so progress advances once per image.
     */
    public static Image readImage() {
        Image img = null;
        try {
            // The buffer is only reallocated when too small. Dropping the old reference first lets
            // it be collected before the larger array is allocated.
            final int byteCount = resourceStream.readInt();
            if (readBuffer == null || readBuffer.length < byteCount) {
                readBuffer = null;
                readBuffer = new byte[byteCount];
            }
            resourceStream.readFully(readBuffer,0,byteCount);
            img = Image.createImage(readBuffer, 0, byteCount);
        }
        catch (Throwable t) {}
        tickLoading();
        return img;
    }
    /**
     * Loads a standalone image resource and returns null if it cannot be loaded.
     */
    private static Image loadImage(String name) {
        Image image=null;
        try{image=Image.createImage(name);}catch(Throwable ex){}return image;
    }
    // Splits text into (start, end) index pairs of lines no wider than maxWidth; "\c" or "\n" forces a break
    public static final short[] wrapText(final int maxWidth, final String text) {
        if (text == null) {
            return null;
        }
        int prevLineEnd = 0;
        int lastBreak = 0;
        int lineWidth = 0;
        int advance = 1;
        int position = 0;
        int lineCount = 0;
        // Capacity estimate: text length times the width of 'm', times 4, divided by maxWidth,
        // plus 2 spare entries. The result is trimmed to the real line count at the end.
        final short[] ends = new short[(text.length() * charWidth('m') * 4 / maxWidth) + 2];
        while (position < text.length()) {
            while (position < text.length()) {
                final char ch = text.charAt(position);
                if (ch == '\0') {
                    break;
                }
                final int charWdt = charWidth(ch);
                // Remembers the last space on this line as the preferred break.
                if (ch == ' ') lastBreak = position;
                else if (ch == '\\') {
                    ++position;
                    final char next = text.charAt(position);
                    if (next == 'c' || next == 'n') {
                        advance = 2;
                        --position;
                        break;
                    }
                }
                // charWidth already includes fontSpacing. With 10 px per character and maxWidth
                // 50, "ab cdef" fits through 'd' (50 px), and 'e' overflows.
                if (lineWidth + charWdt <= maxWidth) {
                    lineWidth += charWdt;
                    ++position;
                    continue;
                }
                // Wraps at the last space if one is on this line; in the example that is index 2,
                // giving the line [0,2) and a next line starting at 3, past the space. With no
                // space, advance 0 breaks mid-word so the overflowing character starts the next
                // line.
                if (lastBreak > prevLineEnd) position = lastBreak;
                else advance = 0;
                break;
            }
            ends[lineCount * 2 + 0] = (short)prevLineEnd;
            ends[lineCount * 2 + 1] = (short)position;
            ++lineCount;
            if (position < text.length() && text.charAt(position) == 0) {
                break;
            }
            // The next line starts after the break, and width and advance are reset.
            position = lastBreak = prevLineEnd = position + advance;
            advance = 1;
            lineWidth = 0;
        }
        final short[] trimmed = new short[lineCount * 2];
        System.arraycopy(ends, 0, trimmed, 0, lineCount * 2);
        return trimmed;
    }
    /**
     * Draws the pairs from wrapText starting at line index offset, one fontHeight apart from y.
     * Lines outside the current clip are skipped. Returns the number of lines from offset on.
     * maxWidth is used only when centring.
     */
    public static int drawWrappedLines(final Graphics g, final String text, final short[] ends, final int offset, final int x, final int y, final int maxWidth, final boolean center) {
        int lineHgt = fontHeight;
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        int lineTotal = ends.length / 2;
        // The lines from offset to the end; for offset 0 this is all of them.
        int drawCount = ends.length / 2 - offset;
        if (drawCount > lineTotal) drawCount = lineTotal;
        int drawY;
        // Centred mode measures each visible line and places it half its width left of x +
        // maxWidth/2.
        if (center) {
            int cx = x + (maxWidth >>> 1);
            for (int i = offset; i < drawCount + offset; ++i) {
                drawY = y + 0 + (i - offset) * lineHgt;
                if (drawY + fontHeight > clipTop && drawY < clipBottom) {
                    int lineW = measureText(text, ends[i * 2 + 0], ends[i * 2 + 1]);
                    drawGlyphs(g, text, ends[i * 2 + 0], ends[i * 2 + 1], cx - (lineW >>> 1), drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            for (int j = offset; j < drawCount + offset; ++j) {
                drawY = y + 0 + (j - offset) * lineHgt;
                if (drawY + fontHeight > clipTop && drawY < clipBottom) {
                    drawGlyphs(g, text, ends[j * 2 + 0], ends[j * 2 + 1], x, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        return drawCount;
    }
    /**
     * Fills the rectangle with GameScene.backTile, scrolling at the same rates as the intro
     * background. It then frames an inner rectangle inset by half a corner height. Top and bottom
     * edges tile borderImages[4], side edges tile [5], and [0] to [3] are the top-right,
     * bottom-right, bottom-left and top-left corners. The caller's clip is restored after each
     * part.
     */
    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h) {
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipW = g.getClipWidth();
        final int oldClipH = g.getClipHeight();
        final int cornerH = GameScene.borderImages[0].getHeight();
        final int edgeH = GameScene.borderImages[4].getHeight();
        g.clipRect(x, y, w, h);
        final int tw = GameScene.backTile.getWidth();
        // The tile's width is used as its step in both directions.
        int ty = y - (int)(frameTime * tw / 3000L & 0xFFFFFFFL)%tw;
        while (ty < y + h) {
            int tx = x - (int)(frameTime * tw / 2475L & 0xFFFFFFFL)%tw;
            while (tx < x + w) {
                g.drawImage(GameScene.backTile, tx, ty, Graphics.TOP|Graphics.LEFT);
                tx += tw;
            }
            ty += tw;
        }
        // The inner rectangle is inset by cornerH/2 on each side; the edges and corners are drawn
        // outward from it by one corner height.
        final int innerW = w - cornerH;
        final int innerX = x + cornerH / 2;
        final int innerH = h - cornerH;
        final int innerY = y + cornerH / 2;
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        // Restricts the top and bottom edge tiles to the inner width, so they do not draw under
        // the corners. Both edge loops step by borderImages[4]'s height.
        g.clipRect(innerX, 0, innerW, canvasHeight);
        int xPos = innerX;
        while (xPos < innerX + innerW) {
            g.drawImage(GameScene.borderImages[4], xPos, innerY - cornerH, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameScene.borderImages[4], xPos, innerY + innerH + cornerH, Graphics.LEFT | Graphics.BOTTOM);
            xPos += edgeH;
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        // Restricts the side edge tiles to the inner height.
        g.clipRect(0, innerY, canvasWidth, innerH);
        int yPos = innerY;
        while (yPos < innerY + innerH) {
            g.drawImage(GameScene.borderImages[5], innerX - cornerH, yPos, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameScene.borderImages[5], innerX + innerW + cornerH, yPos, Graphics.RIGHT | Graphics.TOP);
            yPos += edgeH;
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.clipRect(0, 0, canvasWidth, canvasHeight);
        g.drawImage(GameScene.borderImages[0], innerX + innerW, innerY - cornerH, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameScene.borderImages[1], innerX + innerW, innerY + innerH, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameScene.borderImages[2], innerX - cornerH, innerY + innerH, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameScene.borderImages[3], innerX - cornerH, innerY - cornerH, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
    /**
     * A bg of -1 means no fill. The outer rectangle is drawn in oBg, an inner one inset by 1 px in
     * iFg, and the clip is set back to the full canvas rather than the caller's clip.
     */
    private static void drawBox(final Graphics g, final int x, final int y, final int w, final int h, final int bg, final int oFg, final int iFg, final int oBg) {
        g.setClip(x, y, w, h);
        if (bg != -1) {
            g.setColor(bg);
            g.fillRect(x, y, w - 1, h - 1);
        }
        g.setColor(oBg);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(oFg);
        g.setClip(x, y, w, h);
        // This rectangle extends 2 px past the clip, so only its top and left edges in oFg show,
        // over the oBg outline.
        g.drawRect(x, y, w + 1, h + 1);
        g.setColor(iFg);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }
    public static void drawBoxAt(final Graphics g, final int x, final int y, final int w, final int h, final int bg, final int oFg, final int iFg, final int oBg) {
        drawBox(g, x, y, w, h, bg, oFg, iFg, oBg);
    }
    /**
     * Must run before loadFont; count is the number of font slots each per-font array gets.
     */
    private static void allocFontTables(final int count) {
        glyphImages = new Image[count][];
        fontFlags = new int[count];
        fonts = new Font[count];
        glyphWidths = new byte[count][];
        charMaps = new byte[count][];
        glyphOrder = new byte[count][];
        fontHeights = new byte[count];
        fontBaselines = new byte[count];
        fontSpacings = new byte[count];
        fontAccents = new byte[count];
        fontGlyphCounts = new byte[count];
        kerning = new byte[count][];
    }
    /**
     * Reads one bitmap font from the open resource stream, in this order: an ignored int, a
     * 256-entry character-to-glyph map, the glyph count, height, baseline, an extra width byte,
     * spacing, per-glyph vertical offsets, the accent lift, the first accented code, then the
     * glyph images. A read failure leaves the tables partly filled.
     */
    private static void loadFont(final int idx) {
        fontFlags[idx] = -1;
        DataInputStream in= resourceStream;
        try {
            // Read only to move past it; the value is not kept.
            in.readInt();
            charMaps[idx] = readBytes(256);
            final int imgCount = in.readUnsignedByte();
            fontHeights[idx] = in.readByte();
            fontBaselines[idx] = in.readByte();
            final int mapLen = in.readUnsignedByte();
            fontSpacings[idx] = in.readByte();
            glyphOrder[idx] = readBytes(imgCount);
            fontAccents[idx] = in.readByte();
            final int glyphAlt = in.readUnsignedByte();
            fontGlyphCounts[idx] = (byte)glyphAlt;
            // Accent table for character codes from this start value up to 255. A start value of
            // 255 means the font has no accent table.
            if (glyphAlt < 255) kerning[idx] = readBytes(256 - glyphAlt);
            // When the flag is set, two glyph-count-sized tables follow; they are read only to
            // move past them.
            if (in.readBoolean()) {
                readBytes(imgCount);
                readBytes(imgCount);
            }
            glyphImages[idx] = new Image[imgCount];
            glyphWidths[idx] = new byte[imgCount + 1];
            // The extra width slot at index imgCount is a glyph with no image: a character mapped
            // there advances by this width and draws nothing, because drawGlyphs draws only
            // indices below the image count.
            glyphWidths[idx][imgCount] = (byte)mapLen;
            for (int k = 0; k < imgCount; ++k) {
                glyphImages[idx][k] = readImage();
                glyphWidths[idx][k] = (byte)glyphImages[idx][k].getWidth();
            }
        }
        catch (Exception ex) {}
    }
    /**
     * Returns the previously selected font, so callers can switch fonts and restore the old one.
     * Selecting the current font again changes nothing, lineGap included.
     */
    public static final int selectFont(final int font) {
        final int prev = currentFont;
        if (font != prev) {
            currentFont = font;
            useDirect = fontFlags[currentFont] >= 0;
            if (useDirect) {
                fontColor = fontFlags[currentFont];
                activeFont = fonts[currentFont];
                if (activeFont == null) activeFont = defaultFont;
                fontHeight = (byte)activeFont.getHeight();
                fontBaseline = (byte)activeFont.getBaselinePosition();
            } else {
                activeImages = glyphImages[currentFont];
                charWidths = glyphWidths[currentFont];
                charToIndex = charMaps[currentFont];
                charYOffsets = glyphOrder[currentFont];
                fontHeight = fontHeights[currentFont];
                fontBaseline = fontBaselines[currentFont];
                fontSpacing = fontSpacings[currentFont];
                accentOffset = fontAccents[currentFont];
                accentStart = fontGlyphCounts[currentFont] & 255;
                accentMap = kerning[currentFont];
            }
            // Thick fonts get a third of their height as gap, others half. At 320 px the threshold
            // is 32, so a 14 px font gets a 7 px gap.
            lineGap= fontHeight> GameScreen.canvasHeight/10 ? fontHeight/3 : fontHeight/2;
        }
        return prev;
    }
    public static final int stringWidth(final String text) {
        return (text == null) ? 0 : measureText(text, 0, text.length());
    }
    /**
     * Bitmap mode adds width plus spacing for each mapped character in [begin, end), then removes
     * the last spacing. Three 5 px glyphs with spacing 1 give 18-1 = 17. Characters mapped to 255
     * add nothing, and codes above 255 use their low byte. An empty range returns -fontSpacing.
     */
    private static int measureText(final String text, final int begin, final int end) {
        if (text == null) {
            return 0;
        }
        if (useDirect) {
            try {
                return activeFont.substringWidth(text, begin, end - begin);
            }
            catch (Exception ex) {
                return 0;
            }
        }
        int total = 0;
        for (int i = begin; i < end; ++i) {
            final int code = text.charAt(i) & 255;
            final int glyphIdx = charToIndex[code] & 255;
            if (glyphIdx != 255) {
                total += charWidths[glyphIdx] + fontSpacing;
            }
        }
        // Drops the spacing after the last character, so the result is the inked width.
        return total - fontSpacing;
    }
    /**
     * An unmapped character still counts as fontSpacing wide; this per-character width is what
     * wrapText adds up.
     */
    private static int charWidth(final char ch) {
        if (useDirect) {
            return activeFont.charWidth(ch);
        }
        final int code = ch & 255;
        final int glyphIdx = charToIndex[code] & 255;
        final byte w = (glyphIdx == 255) ? 0 : charWidths[glyphIdx];
        return w + fontSpacing;
    }
    /**
     * An anchor of 0 is treated as TOP|LEFT. The active Font and colour are set on the Graphics
     * before drawing, and the returned width comes from the Font.
     */
    private static final int drawStringNative(final Graphics g, final String s, final int x, final int y, final int anchor) {
        final int effectiveAnchor = (anchor == 0) ? (Graphics.TOP|Graphics.LEFT) : anchor;
        g.setFont(activeFont);
        g.setColor(fontColor);
        g.drawString(s, x, y, effectiveAnchor);
        return activeFont.stringWidth(s);
    }
    public static final int drawText(final Graphics g, final String text, final int x, final int y, final int anchor) {
        return text == null ? 0 : drawGlyphs(g, text, 0, text.length(), x, y, anchor);
    }
    /**
     * Draws [begin, end) of the text at an anchored position and returns the width used. In bitmap
     * mode each mapped glyph is drawn at its vertical offset, with an optional accent glyph
     * centred above it, and the pen moves by width plus spacing.
     */
    private static int drawGlyphs(final Graphics g, final String text, final int begin, final int end, final int x, final int y, final int anchor) {
        if (text == null) {
            return 0;
        }
        int resultWidth = 0;
        if (useDirect) {
            try {
                resultWidth = drawStringNative(g, text.substring(begin, end), x, y, anchor);
            }
            catch (Exception ex) {
                return 0;
            }
        }
        else {
            int cx = x;
            int cy = y;
            // Only a non-default anchor needs the text measured. BOTTOM, VCENTER and BASELINE move
            // the pen up by the font height, half of it, or the baseline; RIGHT and HCENTER move
            // it left by the width or half of it.
            if (anchor != (Graphics.TOP|Graphics.LEFT)) {
                final int wrapW = measureText(text, begin, end);
                if ((anchor & Graphics.BOTTOM) > 0) cy -= fontHeight;
                else if ((anchor & Graphics.VCENTER) > 0) cy -= fontHeight>>>1;
                else if ((anchor & Graphics.BASELINE) > 0) cy -= fontBaseline;
                if ((anchor & Graphics.RIGHT) > 0) cx -= wrapW;
                else if ((anchor & Graphics.HCENTER) > 0) cx -= wrapW >>> 1;
            }
            final int numGlyphs = activeImages.length;
            int origX = cx;
            for (int i = begin; i < end; ++i) {
                final int code = text.charAt(i) & 255;
                if (code != 0) {
                    final int glyphIdx = charToIndex[code] & 255;
                    if (glyphIdx != 255) {
                        final byte advance = charWidths[glyphIdx];
                        // Indices at or beyond the image count, such as the extra width slot from
                        // loadFont, advance the pen without drawing.
                        if (glyphIdx < numGlyphs) {
                            final int gy = cy + charYOffsets[glyphIdx];
                            g.drawImage(activeImages[glyphIdx], cx, gy, Graphics.TOP | Graphics.LEFT);
                            // For codes at or above accentStart, an accent map entry other than
                            // 255 draws that glyph centred over the base glyph. It is raised by
                            // accentOffset plus its own height.
                            if (accentMap != null && code >= accentStart) {
                                final int altIdx = accentMap[code - accentStart] & 255;
                                if (altIdx != 255) {
                                    final int ox = cx + (advance - charWidths[altIdx]) / 2;
                                    g.drawImage(activeImages[altIdx], ox, gy - accentOffset - activeImages[altIdx].getHeight(), Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        cx += advance + fontSpacing;
                    }
                }
            }
            // Mirrors measureText: three 5 px glyphs with spacing 1 move the pen 18 px and return
            // 17.
            resultWidth = cx - origX - 1;
        }
        return resultWidth;
    }
}
