/*
 * Drives the menu, message and start-up screens as a static state machine. Each show method calls
 * setScreen to set screenState and paint the fixed parts of the frame. update then reads keys once
 * per tick and calls the next show method, and render draws the moving parts: the easing option
 * list, scrolling text, the progress bar and the initials editor. Shared static state (optionIds,
 * selectedOption, the wrapped lines in lineRange and the scroll values) is rebuilt by every screen
 * change, so show methods fill their options after setScreen has cleared them. At start-up the
 * timed states run 31, 30, 29, 32 and then the sound question 34, each moving on 3 seconds after
 * it opened. Images load lazily by index, and best scores and times live in one record-store
 * record that saveRecords writes and loadRecords reads.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ScreenManager
{
    /**
     * Counts drawOptions calls; the wide-label ticker takes its position from this value modulo
     * the label width.
     */
    public static int frameCount = 0;
    /**
     * Vertical offset of the info text in pixels. A positive value is drawn from the top with no
     * shift; a negative one scrolls the text up, and render case 5 turns it into lineOffset plus a
     * sub-line shift.
     */
    private static int infoScrollY;
    /**
     * Set once a level's intro text has been shown, so the next showLevelIntro call moves on to
     * the replay text or to loading. showMenu clears it, backing out of the intro clears it, and
     * winning a level in gameMode 0 clears it.
     */
    private static boolean levelIntroShown;
    /**
     * Text ids of each level's description, indexed by AppState.level from 0 to 5.
     */
    private static final int[] levelDescriptions = { 55, 57, 59, 56, 58, 60 };
    /**
     * Text ids appended after text 105 on the intro in gameMode 0, indexed by level like
     * levelDescriptions.
     */
    private static final int[] levelGoals = { 106, 110, 109, 107, 111, 108 };
    /**
     * A locale's index here is the sprite frame drawn on the language screen; a language that is
     * not listed falls back to frame 0.
     */
    private static final String[] flagLocales = { "en-US", "fr-FR", "it-IT", "es-ES" };
    public static boolean muted = false;
    /**
     * Default score table indexed [column][rank], highest first; resetRecords copies it transposed
     * into scores[rank][column].
     */
    static final int[][] defaultScores = { { 3000, 2000, 1000 }, { 125000, 100000, 50000 }, { 90000, 60000, 30000 }, { 30000, 20000, 10000 } };
    /**
     * Default best time for each of the 10 tracks in milliseconds, as showScores formats them:
     * 30000 shows as 0:30.0.
     */
    static final int[] defaultTimes = { 30000, 30000, 45000, 45000, 60000, 60000, 60000, 60000, 60000, 60000 };
    /**
     * Best scores indexed [rank][column], with rank 0 highest; the column comes from scoreColumn.
     */
    private static int[][] scores = new int[3][4];
    /**
     * Three initials for each score entry, indexed like scores with a third index for the letter.
     */
    private static char[][][] scoreInitials = new char[3][4][3];
    /**
     * Best time per track in milliseconds; a lower time is the better record.
     */
    private static int[] times = new int[10];
    /**
     * Three initials for each track's time.
     */
    private static char[][] timeInitials = new char[10][3];
    static Image[] backgrounds = new Image[4];
    /**
     * Height left for content once three line heights are taken for the header and soft-key bars.
     * It stays 0 until computeLayout runs, and layoutAndShowSoundPrompt tests for that.
     */
    private static int contentHeight = 0;
    /**
     * Bounds that drawOptions tests. updateMenuInput resets them to the whole list on every tick,
     * so only the clip hides rows outside the area.
     */
    private static int firstVisibleOption;
    private static int lastVisibleOption;
    /**
     * Number of option rows that fit the content area, capped at 5 by computeLayout; drawOptions
     * sizes its clip from it.
     */
    private static int visibleOptionCount;
    /**
     * X of the selector sprite and the arrows, half of menuTextX.
     */
    private static int selectorX;
    /**
     * Left edge of option text, and also the left edge of the text column on scrolling pages.
     */
    private static int menuTextX;
    /**
     * Lines shown on one page of scrolled text, which is also the step used when paging.
     */
    private static int linesPerPage;
    /**
     * Half of three line heights; the info text clip starts here.
     */
    private static int headerHeight;
    /**
     * Wrap width for most screens. init sets it to screenWidth - 4, and computeLayout narrows it
     * to leave room for the menu column.
     */
    static int textWidth;
    /**
     * Help texts by topic. Help-menu topic n uses entry n - 1, while the pause menu uses the entry
     * for AppState.level, so index 6 repeats the last text.
     */
    private static final int[] helpTextIds = new int[] { 55, 57, 59, 56, 58, 60, 60 };
    /**
     * Wall-clock time of the last screen change, reset by setScreen. The 3-second timed screens
     * and the info auto-scroll compare AppState.currentTime against it.
     */
    static long lastInputTime;
    /**
     * Pixels the info text has scrolled. It starts at -headerHeight and grows by 2 per update once
     * the screen has been open for 2 seconds.
     */
    private static int scrollAccum;
    /**
     * Enables sound effects in playSfx; it is persisted as byte 1 of the save record.
     */
    static boolean soundOn;
    /**
     * Persisted as byte 2 of the save record.
     */
    static boolean musicOn;
    /**
     * Index in pendingImages of the next image the loading screen fetches.
     */
    private static short loadIndex;
    /**
     * Number of ticks the highlighted arrow frame is still shown after a move; it is set to 7 and
     * counted down once per update.
     */
    private static int upArrowTimer;
    private static int downArrowTimer;
    /**
     * Whether a navigation key was held on the previous tick. Together with optionScrollDelta it
     * limits a held key to one step per settled scroll.
     */
    private static boolean navKeyHeld;
    /**
     * Image file names. An image id is an index into this table, and loadImage reads "/" + name +
     * ".png".
     */
    private static final String[] imageKeys = new String[] {
        "htorch",
        "handsonlogo",
        "marvel",
        "f4",
        "blast",
        "missile",
        "buildings",
        "bigrocks",
        "ssurfer",
        "space",
        "floor",
        "orbs",
        "iw",
        "explosion",
        "febg",
        "invis",
        "pipes",
        "barcorner",
        "highlightbar",
        "menubits",
        "energy",
        "pickups",
        "sparks",
        "scrash",
        "thing_idle",
        "thing_back",
        "big_tank",
        "thing2",
        "thing3",
        "thing4",
        "thing5",
        "thing6",
        "thing7",
        "stretch",
        "arc",
        "hazards",
        "deserttile",
        "flare",
        "mountains",
        "tank",
        "canyon",
        "car",
        "canyon2",
        "surf_td1",
        "surf_td2",
        "doom",
        "hoverdoom",
        "rockfall",
        "cs_man",
        "cs_torch",
        "cs_missile",
        "cs_doom",
        "cs_wedding",
        "cs_surfhead",
        "cs_reed",
        "cs_invis",
        "cs_thing",
        "numbers",
        "smoke",
        "meter",
        "fox",
        "cs_doom2",
        "shell",
        "car1",
        "car3",
        "canyonflip",
        "splash"
    };
    /**
     * Length of imageKeys, set in the static block at the end, which also sizes images.
     */
    private static final int IMAGES_LENGTH;
    /**
     * Loaded images by id; null means the image is not loaded or has been released.
     */
    public static Image[] images;
    // image indices each level needs loaded before it starts
    private static final short[] torchImages = { 4, 0, 6, 5, 57, 13 };
    private static final short[] spaceImages = { 9, 8, 7, 57 };
    private static final short[] invisibleImages = { 10, 15, 11, 13, 57 };
    private static final short[] canyonImages = { 40, 41, 45, 13 };
    private static final short[] pipeImages = { 16, 33 };
    private static final short[] thingImages = { 24, 25, 26, 35, 13, 39, 57 };
    /**
     * Image lists indexed by AppState.level: level 0 uses spaceImages, 1 pipeImages, 2
     * thingImages, 3 torchImages, 4 invisibleImages and 5 canyonImages, which is not the order
     * they are declared in.
     */
    private static final short[][] levelImages = { spaceImages, pipeImages, thingImages, torchImages, invisibleImages, canyonImages };
    /**
     * The list the loading screen (state 12) works through, set by showLevelIntro.
     */
    static short[] pendingImages;
    /**
     * Small plain system font set by initFont; wrapText and drawOptions measure text with it.
     */
    public static Font font;
    /**
     * Font height, the unit for every row, bar and page in the layout.
     */
    public static int lineHeight;
    /**
     * Current screen id, which both update and render switch on. Ids from 29 up are the start-up
     * screens: setScreen neither paints them nor plays sound 0 for them. Id 33 stops update and
     * skips all drawing in render.
     */
    static int screenState;
    /**
     * Index in optionIds of the highlighted entry.
     */
    public static int selectedOption;
    /**
     * Target of render and of every drawing helper. The static parts are painted by setScreen and
     * the start-up screens into AppState.bufferGraphics instead.
     */
    public static Graphics graphics;
    /**
     * Text ids of the current list entries, or null when the screen has no list. setScreen clears
     * it, so each show method fills it after calling setScreen.
     */
    static int[] optionIds;
    /**
     * List scroll position in 22.10 fixed point, that is pixels shifted left by 10. Row i sits at
     * i * (lineHeight + 3) pixels.
     */
    private static int optionScrollY;
    /**
     * Last easing step applied to optionScrollY; it is 0 once the list has settled on the
     * selection.
     */
    private static int optionScrollDelta;
    /**
     * Wrapped lines as [start, end) offsets into textContent, filled by wrapText; there is room
     * for 128 lines.
     */
    public static short lineRange[][] = new short[128][2];
    /**
     * Number of valid entries in lineRange.
     */
    public static int lineCount;
    /**
     * First wrapped line that drawLines draws.
     */
    public static int lineOffset;
    /**
     * lineOffset saved by pauseGame and restored when the pause ends.
     */
    public static int savedLineOffset;
    /**
     * Text last wrapped; the lineRange offsets point into it.
     */
    static String textContent;
    /**
     * True when showSplash ran in its second form. On that screen the 3-second timeout ends the
     * main loop instead of moving to the title.
     */
    public static boolean titleShown;
    /**
     * Highest unlocked level index, persisted as byte 3. showModeMenu lists this many levels plus
     * one, at most 6.
     */
    static byte levelUnlocked;
    /**
     * Level resumed from the save menu, persisted as byte 4. At 0 the main menu's first entry
     * starts level 0 directly, without the save menu.
     */
    static byte lastStage;
    private static int menuBarY;
    private static int menuBarHeight;
    /**
     * showLevelIntro sets this to -1, and the loading screen then captions itself with the level
     * name instead of text 17.
     */
    static int menuMode;
    /**
     * Scores page from 0 to 4, wrapping both ways. Page 1 lists track times; the other pages list
     * a score column.
     */
    private static int scoresPage;
    /**
     * Row of the record being named: a rank in scores, or a track for times.
     */
    private static int recordRank;
    /**
     * Which of the three initials (0 to 2) is being edited.
     */
    private static int letterSelect;
    /**
     * Set by addScore or addTime. Once it is true, addScore inserts nothing more, and state 7 goes
     * to initials entry.
     */
    static boolean newRecord;
    /**
     * While true, update only waits for the 4128 keys to resume and render shows the pause text.
     */
    public static boolean paused = false;
    /**
     * Help topic last opened, selected again when its message screen is closed.
     */
    private static int lastHelpTopic;
    /**
     * Last text passed to wrapText; pauseGame saves it so the pause message can be swapped back
     * out.
     */
    public static String lastText = " ";
    /**
     * Text to wrap again when the pause ends; null when nothing is saved.
     */
    public static String savedText = null;
    
    /**
     * Starts the screens. It loads images 18 and 19, which unloadImages keeps, sets a provisional
     * textWidth and refreshes AppState. It then loads the records, so soundOn and the tables are
     * set before any menu appears, and shows the first splash, which begins the timed start-up
     * chain.
     */
    public static void init() {
        AppState.gameMode = 0;
        loadImage(18);
        loadImage(19);
        textWidth = AppState.screenWidth - 4;
        AppState.refresh();
        loadRecords();
        showSplash(false);
        lastInputTime = System.currentTimeMillis();
    }
    
    /**
     * Derives the menu geometry from lineHeight, so initFont must have run first. With lineHeight
     * 12 and screenHeight 160 this gives headerHeight 18, contentHeight 124 and linesPerPage (124
     * - 6) / 12 = 9. The loop lowers y from 124 by 12 + 3 per row and counts 5 rows before the cap
     * stops it.
     */
    private static void computeLayout() {
        final int n = lineHeight * 3;
        // Text starts 4 pixels past the value in entry 776 of AppState.spriteInfo.
        menuTextX = AppState.spriteInfo[776] + 4;
        headerHeight = n >> 1;
        contentHeight = AppState.screenHeight - n;
        visibleOptionCount = 0;
        selectorX = menuTextX >> 1;
        textWidth = AppState.screenWidth - menuTextX - 4;
        linesPerPage = (contentHeight - 6) / lineHeight;
        int y = contentHeight;
        while (y > 1 && visibleOptionCount < 5) {
            y -= lineHeight;
            if (y > 1) {
                ++visibleOptionCount;
            }
            y -= 3;
        }
        // Without image 18 the bar is drawn as rectangles one line plus 3 pixels tall, matching
        // the fallback in setScreen.
        if (ScreenManager.images[18] != null) {
            menuBarHeight = ScreenManager.images[18].getHeight();
        }
        else {
            menuBarHeight = lineHeight + 3;
        }
        // Centres the bar on the screen, where the selected option is drawn.
        menuBarY = AppState.centerY - (menuBarHeight >> 1);
    }
    
    public static void stopMusic() {
        F4SilverSurfer.soundManager.stopAll();
    }
    
    /**
     * Paints image 1 centred on white into bufferGraphics and releases it straight away, so the
     * image is held only for this one frame. setScreen(31) is called after the painting, which
     * survives because setScreen leaves state 31 unpainted. The second form (titleShown true) also
     * stops sound and writes two fixed text lines in black, plus soft-key labels when they are
     * enabled; the first form loads the sounds instead.
     */
    private static void showSplash(final boolean titleShown) {
        ScreenManager.titleShown = titleShown;
        loadImage(1);
        AppState.bufferGraphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        AppState.bufferGraphics.setColor(16777215);
        AppState.bufferGraphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        AppState.bufferGraphics.drawImage(ScreenManager.images[1], AppState.centerX, AppState.centerY, 3);
        ScreenManager.images[1] = null;
        setScreen(31, -1, -1, -1, false);
        if (titleShown) {
            stopMusic();
            wrapText("(c) 2007 Example Studio Ltd.", AppState.screenWidth - 2);
            AppState.bufferGraphics.setColor(0);
            AppState.bufferGraphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
            lineOffset = 0;
            // screenState is already 31 at this point, so drawLines keeps the black colour set
            // above instead of switching to white.
            drawLines(AppState.bufferGraphics, AppState.centerX, 1);
            AppState.bufferGraphics.drawString("www.studio.example", AppState.centerX, AppState.screenHeight - lineHeight - 2, 33);
            if (AppState.softKeysEnabled && AppState.fullVersion) {
                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, which put the labels in the
                // bottom corners.
                AppState.bufferGraphics.drawString(AppState.text(AppState.fullVersion ? 20 : 117), 1, AppState.screenHeight - 1, 36);
                AppState.bufferGraphics.drawString(AppState.text(24), AppState.screenWidth - 1, AppState.screenHeight - 1, 40);
            }
        }
        else {
            // Sounds load during the first splash, before any later screen can play them.
            F4SilverSurfer.soundManager.loadSounds();
        }
    }
    
    /**
     * If image 3 loads, paints the current language's frame of sprite 2247 over image 66;
     * otherwise draws text 133 centred vertically. Both images are then released, and image 14,
     * the menu background, is loaded for the screens that follow. The screen takes no input, and
     * update moves on after 3 seconds.
     */
    private static void showLanguageMenu() {
        loadImage(3);
        setScreen(32, -1, -1, -1, false);
        AppState.bufferGraphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        AppState.bufferGraphics.setColor(0);
        AppState.bufferGraphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        if (ScreenManager.images[3] != null) {
            int localeFrame = 0;
            // Finds the current language in flagLocales; its index picks the sprite frame.
            for (int i = 0; i < ScreenManager.flagLocales.length; ++i) {
                if (ScreenManager.flagLocales[i].compareTo(AppState.languages[AppState.languageIndex]) == 0) {
                    localeFrame = i;
                    break;
                }
            }
            loadImage(66);
            int offsetX = 0;
            int offsetY = 0;
            if (ScreenManager.images[66] != null) {
                AppState.bufferGraphics.drawImage(ScreenManager.images[66], AppState.centerX, AppState.centerY, 3);
                // Shift binds looser than minus, so this is (screenWidth - width) / 2, the left
                // margin of the centred image. Without image 66 both margins stay 0.
                offsetX = AppState.screenWidth - ScreenManager.images[66].getWidth() >> 1;
                offsetY = AppState.screenHeight - ScreenManager.images[66].getHeight() >> 1;
            }
            final int spriteX = offsetX + AppState.centerX;
            final int spriteY = offsetY + AppState.centerY;
            AppState.drawSprite(AppState.bufferGraphics, 2247, spriteX, spriteY, localeFrame, 3, false);
        }
        else {
            wrapText(AppState.text(133), AppState.screenWidth - 5);
            // Centres vertically: (screenHeight - lineCount * lineHeight) / 2.
            drawLines(AppState.bufferGraphics, AppState.centerX, AppState.screenHeight - lineCount * ScreenManager.lineHeight >> 1);
        }
        ScreenManager.images[3] = null;
        ScreenManager.images[66] = null;
        loadImage(14);
    }
    
    /**
     * Builds the main menu. Each array is one longer than the entries its branch fills, so the
     * exit entry 24 lands last at index count. Full version: 41, 42, 72, 12, 6, 7, optional 20,
     * then 24. Limited version: 42, 12, 6, 7, optional 117, then 24. The entry to select is found
     * by indexOf, which falls back to the first entry when the id is absent, as 41 is in the
     * limited version.
     */
    private static void showMenu(final int selected) {
        int count = 0;
        loadImage(14);
        // Coming back to the main menu re-arms the level intro.
        ScreenManager.levelIntroShown = false;
        setScreen(1, 29, -1, 22, true);
        if (AppState.fullVersion) {
            int size = 7;
            if (AppState.extraMenuEnabled) {
                ++size;
            }
            ScreenManager.optionIds = new int[size];
            ScreenManager.optionIds[count++] = 41;
            ScreenManager.optionIds[count++] = 42;
            ScreenManager.optionIds[count++] = 72;
            ScreenManager.optionIds[count++] = 12;
            ScreenManager.optionIds[count++] = 6;
            ScreenManager.optionIds[count++] = 7;
            if (AppState.extraMenuEnabled) {
                ScreenManager.optionIds[count++] = 20;
            }
        }
        else {
            int size = 5;
            if (AppState.extraMenuEnabled) {
                ++size;
            }
            ScreenManager.optionIds = new int[size];
            ScreenManager.optionIds[count++] = 42;
            ScreenManager.optionIds[count++] = 12;
            ScreenManager.optionIds[count++] = 6;
            ScreenManager.optionIds[count++] = 7;
            if (AppState.extraMenuEnabled) {
                ScreenManager.optionIds[count++] = 117;
            }
        }
        ScreenManager.optionIds[count] = 24;
        setSelection(indexOf(selected));
        // menuOrigin 1 marks screens reached from the menus. The confirm and message screens use
        // it to choose between the main-menu and pause-menu paths, and the loading screen only
        // starts the level when it is 1.
        AppState.menuOrigin = 1;
    }
    
    /**
     * Selects entry i and jumps the list there without easing. For i = 2 and lineHeight 12 this
     * gives 2 * 15 << 10 = 30720. The target in updateMenuInput adds 512, and a third of that
     * (170) is under its 256 snap limit, so the next tick snaps into place.
     */
    private static void setSelection(final int i) {
        selectedOption = i;
        optionScrollY = i * (3 + lineHeight) << 10;
    }
    
    /**
     * Two choices, 15 and 16, starting on the second one; what each choice does depends on
     * menuOrigin (case 6 of update).
     */
    private static void showConfirmMenu() {
        setScreen(6, 29, 28, 27, true);
        ScreenManager.optionIds = new int[] { 15, 16 };
        setSelection(1);
    }
    
    /**
     * Help topics: entry 0 is a combined text built in update, and entries 1 to 6 map to
     * helpTextIds[0..5].
     */
    private static void showHelpMenu(final int i) {
        setScreen(10, 29, 28, 6, true);
        ScreenManager.optionIds = new int[] { 115, 30, 31, 32, 33, 34, 35 };
        setSelection(i);
    }
    
    /**
     * Choices 98 and 99. There is no setSelection call, so the first entry stays selected from the
     * reset in setScreen.
     */
    private static void showSaveMenu() {
        setScreen(23, 29, 28, 41, true);
        ScreenManager.optionIds = new int[] { 98, 99 };
    }
    
    /**
     * Text screen (state 2) wrapped to textWidth and shown from its first line. Key 524288 returns
     * to the help menu or to the pause menu.
     */
    private static void showMessage(final String text) {
        setScreen(2, -1, 28, 6, false);
        lineOffset = 0;
        wrapText(text, textWidth);
    }
    
    /**
     * Text screen 14 showing text 123; its soft keys and the extra text 119 depend on
     * AppState.extraInfo. Key 524288 there leads to the second splash form, which then ends the
     * main loop.
     */
    static void showBuyPrompt() {
        lineOffset = 0;
        if (AppState.extraInfo != null) {
            setScreen(14, 120, 24, 117, false);
            if (AppState.extraLink != null) {
                return;
            }
            wrapText(AppState.text(123) + AppState.text(119), textWidth);
            return;
        }
        setScreen(14, -1, 24, 117, false);
        wrapText(AppState.text(123), textWidth);
    }
    
    /**
     * Start-up sound question with soft keys 15 and 16 and no list; case 34 sets soundOn from the
     * key that ends it.
     */
    private static void showSoundPrompt() {
        setScreen(34, 15, 16, -1, false);
        lineOffset = 0;
        wrapText(AppState.text(122), textWidth);
    }
    
    /**
     * Lists levels as text ids 30 + i. The full version shows levelUnlocked + 1 entries capped at
     * 6, so levelUnlocked 2 gives 30, 31 and 32. The limited version shows only 30 and 34, and
     * update maps the second choice to level 4.
     */
    private static void showModeMenu(final int selected) {
        setScreen(3, 29, 28, 9, true);
        if (AppState.fullVersion) {
            int count = levelUnlocked + 1;
            if (count > 6) {
                count = 6;
            }
            ScreenManager.optionIds = new int[count];
            for (int i = 0; i < count; ++i) {
                ScreenManager.optionIds[i] = 30 + i;
            }
            setSelection(selected);
        }
        else {
            ScreenManager.optionIds = new int[] { 30, 34 };
            setSelection(0);
        }
    }
    
    /**
     * Ten entries that all use id 94. In state 21 drawOptions renders them as text 94 plus a
     * number from 1 to 10, and the chosen position becomes AppState.trackIndex.
     */
    private static void showTrackMenu() {
        setScreen(21, 29, 28, 9, true);
        ScreenManager.optionIds = new int[10];
        for (int i = 0; i < 10; ++i) {
            ScreenManager.optionIds[i] = 94;
        }
        setSelection(0);
    }
    
    /**
     * One toggle entry showing 13 while sound is on and 14 while it is off; update flips it in
     * place.
     */
    private static void showSoundMenu() {
        setScreen(4, 29, 28, 12, true);
        ScreenManager.optionIds = new int[1];
        if (ScreenManager.soundOn) {
            ScreenManager.optionIds[0] = 13;
        }
        else {
            ScreenManager.optionIds[0] = 14;
        }
        setSelection(0);
    }
    
    /**
     * Layout needs lineHeight, so it is computed on first arrival here; a contentHeight of 0 marks
     * that it has not been done yet.
     */
    private static void layoutAndShowSoundPrompt() {
        if (contentHeight == 0) {
            computeLayout();
        }
        showSoundPrompt();
    }
    
    /**
     * Path back from the level intro: gameMode 0 goes to the save menu, and other modes go to the
     * level list with the current level selected.
     */
    private static void showModeStartMenu(final boolean loadBackground) {
        if (loadBackground) {
            loadImage(14);
        }
        AppState.menuOrigin = 1;
        if (AppState.gameMode == 0) {
            showSaveMenu();
        }
        else {
            showModeMenu(AppState.level);
        }
    }
    
    /**
     * Advances the current screen by one tick. It reads the keys for screenState and calls the
     * next show method, then lets updateMenuInput move the selection and ease the list on screens
     * that have options. While paused, screens other than 31 only listen for the resume keys, and
     * state 33 does nothing.
     */
    public static void update() {
        if (screenState == 33) {
            return;
        }
        if (paused && screenState != 31) {
            // Resuming restores the text and scroll saved by pauseGame. List screens (ids below
            // 29) also jump the list to the selection.
            if (AppState.isPressed(4128)) {
                if (savedText != null) {
                    wrapText(savedText, textWidth);
                }
                lineOffset = savedLineOffset;
                paused = false;
                savedText = null;
                AppState.pausedAt = 0L;
                AppState.clearInput();
                if (screenState < 29) {
                    // Uses the same target as updateMenuInput, so the list is already settled when
                    // input resumes.
                    optionScrollY = (selectedOption * (lineHeight + 3) << 10) + 512;
                    optionScrollDelta = 0;
                    if (soundOn && screenState != 12) {
                        return;
                    }
                }
            }
        }
        else {
            // The arrow highlight timers count down once per tick while not paused.
            if (upArrowTimer > 0) {
                --upArrowTimer;
            }
            if (downArrowTimer > 0) {
                --downArrowTimer;
            }
            if (optionScrollDelta > 2048 || optionScrollDelta < -2048) {
                AppState.isPressed(2101280);
            }
            switch (screenState) {
                case 1: {
                    if (AppState.isPressed(2101280)) {
                        // Dispatches on the entry's text id rather than its position, because the
                        // list differs between the full and limited versions.
                        final int option = ScreenManager.optionIds[selectedOption];
                        if (option == 41) {
                            AppState.gameMode = 0;
                            // With a saved stage, the save menu offers a choice; otherwise play
                            // starts at level 0 with its intro.
                            if (ScreenManager.lastStage > 0) {
                                showSaveMenu();
                            }
                            else {
                                AppState.level = 0;
                                showLevelIntro(true);
                            }
                        }
                        else if (option == 42) {
                            AppState.gameMode = 1;
                            showModeMenu(0);
                        }
                        else if (option == 12) {
                            showSoundMenu();
                        }
                        else if (option == 72) {
                            ScreenManager.scoresPage = 0;
                            showScores();
                        }
                        else if (option == 6) {
                            showHelpMenu(0);
                        }
                        else if (option == 7) {
                            showInfo();
                        }
                        else if (option == 24) {
                            showConfirmMenu();
                        }
                        else if (option == 117 || option == 20) {
                            showExtraMenuScreen();
                        }
                    }
                    break;
                }
                case 2: {
                    // Only key 524288 leaves a message: it returns to the help menu when reached
                    // from the menus, and to the pause menu otherwise.
                    if (AppState.isPressed(524288)) {
                        if (AppState.menuOrigin == 1) {
                            showHelpMenu(ScreenManager.lastHelpTopic);
                            break;
                        }
                        showPauseMenu(6);
                    }
                    break;
                }
                case 3: {
                    if (AppState.isPressed(2101280)) {
                        // The level equals the list position; position 1 gets special handling
                        // below.
                        AppState.level = selectedOption;
                        if (!AppState.fullVersion && selectedOption == 1) {
                            AppState.level = 4;
                            showLevelIntro(false);
                            break;
                        }
                        if (selectedOption == 1) {
                            showTrackMenu();
                            break;
                        }
                        showLevelIntro(false);
                        break;
                    }
                    if (AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        showMenu((AppState.gameMode == 0) ? 41 : 42);
                    }
                    break;
                }
                case 4: {
                    if (AppState.isPressed(2101280)) {
                        if (selectedOption == 0) {
                            ScreenManager.soundOn = !ScreenManager.soundOn;
                            if (ScreenManager.soundOn) {
                                ScreenManager.optionIds[0] = 13;
                            }
                            else {
                                ScreenManager.optionIds[0] = 14;
                                stopMusic();
                            }
                        }
                        saveRecords();
                        break;
                    }
                    if (AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        showMenu(12);
                    }
                    break;
                }
                case 5: {
                    // Info screen. Short text stays in place and closes 6 seconds after the screen
                    // opened. Long text starts moving once the screen has been open 2 seconds, at
                    // 2 pixels per tick, and closes one line height after its end is reached.
                    // Example: 20 lines of 12 pixels in 124 pixels overflow by 116, so the screen
                    // closes once scrollAccum passes 128.
                    if (screenState == 5 && AppState.isPressed(524288)) {
                        showMenu(7);
                        break;
                    }
                    final int totalHeight = lineCount * lineHeight;
                    if (totalHeight < contentHeight) {
                        if (AppState.currentTime - lastInputTime > 6000L) {
                            showMenu(7);
                            break;
                        }
                        infoScrollY = contentHeight - totalHeight >> 1;
                        break;
                    }
                    if (AppState.currentTime - lastInputTime > 2000L) {
                        ScreenManager.scrollAccum += 2;
                    }
                    final int overflow = totalHeight - contentHeight;
                    if (scrollAccum > overflow + lineHeight) {
                        showMenu(7);
                        break;
                    }
                    // Holds the end position while scrollAccum runs past it.
                    if (scrollAccum > overflow) {
                        infoScrollY = -overflow;
                        break;
                    }
                    infoScrollY = -scrollAccum;
                    break;
                }
                case 6: {
                    if (AppState.isPressed(2101280)) {
                        // Reached from the main menu (menuOrigin 1), the first choice leaves
                        // through the second splash in the full version. Reached from the pause
                        // menu, it frees images and returns to the main menu.
                        if (AppState.menuOrigin == 1) {
                            if (selectedOption == 0) {
                                if (AppState.fullVersion) {
                                    showSplash(true);
                                    break;
                                }
                                showBuyPrompt();
                                break;
                            }
                            showMenu(24);
                            break;
                        }
                        if (selectedOption == 0) {
                            if (AppState.fullVersion) {
                                unloadImages();
                                showMenu((AppState.gameMode == 0) ? 41 : 42);
                                break;
                            }
                            AppState.menuOrigin = 1;
                            showBuyPrompt();
                            break;
                        }
                        showPauseMenu(10);
                        break;
                    }
                    if (AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        if (AppState.menuOrigin == 1) {
                            showMenu(24);
                            break;
                        }
                        showPauseMenu(10);
                    }
                    break;
                }
                case 7: {
                    if (AppState.isPressed(2101280)) {
                        // In gameMode 0 a won level moves straight to the next level's intro.
                        // Otherwise a new record asks for initials before the continue screen.
                        if (AppState.gameMode == 0 && AppState.levelWon) {
                            ScreenManager.levelIntroShown = false;
                            ++AppState.level;
                            showLevelIntro(true);
                        }
                        else if (ScreenManager.newRecord) {
                            showInitialsEntry();
                        }
                        else {
                            showContinue();
                        }
                    }
                    break;
                }
                case 10: {
                    // Topic 0 joins several texts, adding the extra-menu section only when that
                    // menu is enabled.
                    if (AppState.isPressed(2101280)) {
                        lastHelpTopic = selectedOption;
                        if (selectedOption == 0) {
                            String str = AppState.text(4);
                            str += AppState.text(113);
                            if (AppState.extraMenuEnabled) {
                                str += "\n\n\n" + AppState.extraMenuLabel + "\n\n";
                                if (AppState.fullVersion) {
                                    str += AppState.text(112);
                                }
                                else {
                                    str += AppState.text(118);
                                }
                            }
                            str += AppState.text(114);
                            showMessage(str);
                        }
                        else {
                            showMessage(AppState.text(ScreenManager.helpTextIds[selectedOption - 1]));
                        }
                        break;
                    }
                    if (AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        showMenu(6);
                    }
                    break;
                }
                case 12: {
                    // Loads one pending image per tick, so render can show progress between loads.
                    // loadIndex advances only on success, so a failed image is tried again on the
                    // next tick.
                    if (ScreenManager.loadIndex < ScreenManager.pendingImages.length) {
                        if (loadImage(pendingImages[loadIndex])) {
                            ++ScreenManager.loadIndex;
                        }
                        break;
                    }
                    // Every pending image is loaded; the level starts when it was reached from the
                    // menus.
                    if (AppState.menuOrigin == 1) {
                        AppState.startLevel();
                    }
                    break;
                }
                case 13: {
                    if (!AppState.isPressed(2101280)) {
                        break;
                    }
                    final int option = optionIds[selectedOption];
                    // Resuming sets screenState directly instead of calling setScreen, so
                    // optionIds and the painted frame are not reset.
                    if (option == 11) {
                        AppState.resumeGame();
                        ScreenManager.screenState = 1;
                        break;
                    }
                    // The sound toggles change the entry in place and save at once.
                    if (option == 13) {
                        ScreenManager.soundOn = false;
                        optionIds[selectedOption] = 14;
                        saveRecords();
                        break;
                    }
                    if (option == 14) {
                        ScreenManager.soundOn = true;
                        optionIds[selectedOption] = 13;
                        saveRecords();
                        break;
                    }
                    if (option == 6) {
                        // Help for the current level. Closing it returns to the pause menu with
                        // help selected.
                        showMessage(AppState.text(ScreenManager.helpTextIds[AppState.level]));
                        break;
                    }
                    if (option == 10) {
                        showConfirmMenu();
                    }
                    break;
                }
                case 14: {
                    if (AppState.isPressed(524288)) {
                        showSplash(true);
                        break;
                    }
                    if (AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        showSplash(true);
                    }
                    break;
                }
                case 18: {
                    if (AppState.isPressed(524288)) {
                        showMenu(72);
                        break;
                    }
                    // Pages 0 to 4 wrap: stepping back from 0 goes to 4, and stepping forward from
                    // 4 goes to 0.
                    if (AppState.isPressed(65552)) {
                        if (ScreenManager.scoresPage > 0) {
                            --ScreenManager.scoresPage;
                        }
                        else {
                            ScreenManager.scoresPage = 4;
                        }
                        showScores();
                        break;
                    }
                    if (AppState.isPressed(16448)) {
                        if (ScreenManager.scoresPage == 4) {
                            ScreenManager.scoresPage = 0;
                        }
                        else {
                            ++ScreenManager.scoresPage;
                        }
                        showScores();
                    }
                    break;
                }
                case 19: {
                    // Either key confirms the initials, saves every table and moves on to the
                    // continue screen.
                    if (AppState.isPressed(2101280) || AppState.isPressed(131072)) {
                        saveRecords();
                        showContinue();
                        break;
                    }
                    char[] initials;
                    // Level 1 records are track times, named through trackIndex. Other levels name
                    // the score row at recordRank in that level's column.
                    if (AppState.level == 1) {
                        initials = ScreenManager.timeInitials[AppState.trackIndex];
                    }
                    else {
                        initials = ScreenManager.scoreInitials[ScreenManager.recordRank][scoreColumn(AppState.level)];
                    }
                    // 65552 and 16448 move between the three letters without wrapping.
                    if (AppState.isPressed(65552) && ScreenManager.letterSelect > 0) {
                        --ScreenManager.letterSelect;
                        break;
                    }
                    if (AppState.isPressed(16448) && ScreenManager.letterSelect < 2) {
                        ++ScreenManager.letterSelect;
                        break;
                    }
                    // 8196 and 33024 step the letter down and up, wrapping between 'A' and 'Z'.
                    if (AppState.isPressed(8196)) {
                        if (initials[ScreenManager.letterSelect] == 'A') {
                            initials[ScreenManager.letterSelect] = 'Z';
                            break;
                        }
                        --initials[ScreenManager.letterSelect];
                        break;
                    }
                    if (AppState.isPressed(33024)) {
                        if (initials[ScreenManager.letterSelect] == 'Z') {
                            initials[ScreenManager.letterSelect] = 'A';
                            break;
                        }
                        ++initials[ScreenManager.letterSelect];
                    }
                    break;
                }
                case 20: {
                    if (AppState.isPressed(2101280)) {
                        if (selectedOption == 0) {
                            // Clamps level 6 to 5, the last index of levelImages.
                            if (AppState.level >= 6) {
                                AppState.level = 5;
                            }
                            showLevelIntro(false);
                        }
                        else {
                            unloadImages();
                            showMenu((AppState.gameMode == 0) ? 41 : 42);
                        }
                    }
                    break;
                }
                case 21: {
                    if (AppState.isPressed(2101280)) {
                        AppState.trackIndex = selectedOption;
                        showLevelIntro(false);
                        break;
                    }
                    if (AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        showModeMenu(1);
                    }
                    break;
                }
                case 23: {
                    if (AppState.isPressed(2101280)) {
                        // The second choice asks to confirm a new game; the first resumes at
                        // lastStage.
                        if (selectedOption == 1) {
                            showNewGamePrompt();
                        }
                        else {
                            AppState.level = lastStage;
                            showLevelIntro(true);
                        }
                    }
                    else if (AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        showMenu(41);
                    }
                    break;
                }
                case 24: {
                    // Confirming clears saved progress and writes it before starting at level 0.
                    if (AppState.isPressed(2097152) || AppState.isPressed(2101280)) {
                        ScreenManager.lastStage = 0;
                        AppState.level = 0;
                        saveRecords();
                        showLevelIntro(true);
                        break;
                    }
                    if (AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        showSaveMenu();
                    }
                    break;
                }
                case 26: {
                    if (AppState.isPressed(2101280)) {
                        AppState.running = false;
                        break;
                    }
                    if (AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        showMenu(117);
                    }
                    break;
                }
                case 27: {
                    if (AppState.isPressed(2101280)) {
                        // Level 6 comes after the last level, so its text leads back to the main
                        // menu instead of to loading.
                        if (AppState.level == 6) {
                            showMenu(41);
                        }
                        else {
                            showLevelIntro(false);
                        }
                    }
                    break;
                }
                case 28: {
                    if (AppState.isPressed(2101280)) {
                        // In gameMode 0 this shows the replay text next, because levelIntroShown
                        // is now true; other modes go straight to loading.
                        showLevelIntro(AppState.gameMode == 0);
                        break;
                    }
                    if (AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        showModeStartMenu(false);
                        // Cleared after the call, so the intro shows again when the level is
                        // picked anew.
                        ScreenManager.levelIntroShown = false;
                    }
                    break;
                }
                case 29: {
                    // The timed start-up states 29, 30 and 32 each move on 3 seconds after they
                    // opened, following the chain 31, 30, 29, 32, 34.
                    if (AppState.currentTime - ScreenManager.lastInputTime > 3000L) {
                        showLanguageMenu();
                    }
                    break;
                }
                case 30: {
                    if (AppState.currentTime - ScreenManager.lastInputTime > 3000L) {
                        showLogo();
                    }
                    break;
                }
                case 31: {
                    // Leaving from the second splash needs the title form, soft keys and the full
                    // version; any of the four masks then ends the main loop.
                    if ((!AppState.isPressed(2101280) && !AppState.isPressed(2097152)) || !ScreenManager.titleShown || !AppState.softKeysEnabled || !AppState.fullVersion) {
                        if ((AppState.isPressed(524288) || AppState.isPressed(262144)) && ScreenManager.titleShown && AppState.softKeysEnabled && AppState.fullVersion) {
                            AppState.running = false;
                        }
                    }
                    else {
                        AppState.running = false;
                    }
                    // After 3 seconds the first splash moves on to state 30, and the second one
                    // ends the main loop.
                    if (AppState.currentTime - ScreenManager.lastInputTime > 3000L) {
                        if (ScreenManager.titleShown) {
                            AppState.running = false;
                            break;
                        }
                        showTitle();
                    }
                    break;
                }
                case 32: {
                    if (AppState.currentTime - ScreenManager.lastInputTime > 3000L) {
                        layoutAndShowSoundPrompt();
                    }
                    break;
                }
                case 34: {
                    if (AppState.isPressed(2101280) || AppState.isPressed(524288) || AppState.isPressed(262144)) {
                        // soundOn becomes true only while 2101280 is held, so the 524288 or 262144
                        // keys leave sound off.
                        soundOn = AppState.isHeld(2101280);
                        saveRecords();
                        showMenu((AppState.fullVersion ? 41 : 42));
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Every screen with a list gets selection handling and easing on each tick, after the
            // key handling above.
            if (ScreenManager.optionIds != null) {
                updateMenuInput();
            }
        }
    }
    
    /**
     * Draws one frame. Start-up and text screens blit AppState.background, list screens add the
     * options, and some states add overlays: the info text, the progress bar and the initials
     * editor. Paging input for text screens is read here, inside drawScrollList.
     */
    public static void render() {
        resetClip();
        if (screenState != 33) {
            // Pause view: background image 14 or a flat fill, text 25 in capitals at the top, and
            // the pause message centred.
            if (paused && screenState != 31) {
                if (ScreenManager.images[14] != null) {
                    graphics.drawImage(ScreenManager.images[14], AppState.centerX, AppState.centerY, 3);
                }
                else {
                    graphics.setColor(665434);
                    graphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
                }
                graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(AppState.text(25).toUpperCase(), AppState.centerX, 1, 17);
                drawLines(graphics, AppState.centerX, AppState.centerY - graphics.getFont().getHeight());
            }
            else {
                switch (screenState) {
                    case 1: {
                        drawOptionsFrame();
                        // blinking label for the limited version
                        if (!AppState.fullVersion && (AppState.frameCounter & 4) == 0) {
                            resetClip();
                            // The label width is summed character by character to size the box
                            // behind it.
                            int labelWidth = 0;
                            final char[] chars = AppState.text(116).toCharArray();
                            for (int i = 0; i < chars.length; ++i) {
                                labelWidth += font.charWidth(chars[i]);
                            }
                            graphics.setColor(665434);
                            // The box sits 10 pixels in from the right with 3 pixels of padding on
                            // each side, one line below the top; the text is anchored TOP|RIGHT
                            // (24) at screenWidth - 10.
                            graphics.fillRect(AppState.screenWidth - 10 - labelWidth - 3, lineHeight, labelWidth + 6, lineHeight + 3);
                            graphics.setColor(4545408);
                            graphics.drawRect(AppState.screenWidth - 10 - labelWidth - 3, lineHeight, labelWidth + 6, lineHeight + 3);
                            drawText(AppState.text(116), AppState.screenWidth - 10, lineHeight + 3, 24);
                        }
                        break;
                    }
                    case 2:
                    case 7:
                    case 14:
                    case 24:
                    case 26:
                    case 27:
                    case 28:
                    case 34:
                    case 35: {
                        drawScrollList();
                        break;
                    }
                    case 3:
                    case 4:
                    case 6:
                    case 10:
                    case 13:
                    case 20:
                    case 21:
                    case 23: {
                        drawOptionsFrame();
                        break;
                    }
                    case 5: {
                        drawOptionsFrame();
                        // The clip starts below the header and spans contentHeight.
                        graphics.setClip(0, headerHeight, AppState.screenWidth, contentHeight);
                        int scrollY = infoScrollY;
                        // Positive offsets are drawn from headerHeight with no shift. For scrolled
                        // text an offset of -30 with lineHeight 12 gives lineOffset 2 and a shift
                        // of -30 % 12 = -6 pixels.
                        if (scrollY > 0) {
                            lineOffset = 0;
                            scrollY = 0;
                        }
                        else {
                            lineOffset = -scrollY / lineHeight;
                        }
                        drawLines(graphics, AppState.centerX, headerHeight + scrollY % lineHeight);
                        break;
                    }
                    case 11: {
                        graphics.setColor(665434);
                        graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
                        graphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
                        graphics.setColor(16777215);
                        graphics.drawString(AppState.text(17), AppState.centerX, AppState.centerY, 17);
                        break;
                    }
                    case 12: {
                        drawOptionsFrame();
                        resetClip();
                        int textId;
                        // When menuMode is -1 the caption is the level name, or text 35 for level
                        // 6 and above.
                        if (menuMode == -1) {
                            textId = (AppState.level < 6) ? (30 + AppState.level) : 35;
                        }
                        else {
                            textId = 17;
                        }
                        graphics.setColor(16777215);
                        graphics.drawString(AppState.text(textId), AppState.centerX, AppState.centerY, 33);
                        final int barY = AppState.centerY + 2;
                        // progress in 22.10 fixed point
                        final int step = (AppState.screenWidth - 16 << 10) / ScreenManager.pendingImages.length;
                        // With width 176 and 6 pending images, step is (160 << 10) / 6 = 27306, so
                        // after 3 loads the bar is 81918 >> 10 = 79 pixels wide.
                        int barWidth = step * ScreenManager.loadIndex >> 10;
                        // Forcing full width at the end covers the rounding lost in the truncated
                        // step.
                        if (barWidth > AppState.screenWidth - 16 || ScreenManager.loadIndex == ScreenManager.pendingImages.length) {
                            barWidth = AppState.screenWidth - 16;
                        }
                        graphics.setColor(16777215);
                        // The outline starts at x 7 and is screenWidth - 15 wide; the fill starts
                        // at x 8 and stays inside it.
                        graphics.drawRect(7, barY, AppState.screenWidth - 15, 8);
                        graphics.setColor(9543089);
                        graphics.fillRect(8, barY + 1, barWidth, 7);
                        break;
                    }
                    case 18: {
                        drawScrollList();
                        // The arrows move to the screen edge when every line fits on one page.
                        int arrowX = menuTextX;
                        if (linesPerPage >= lineCount) {
                            arrowX = 2;
                        }
                        AppState.drawSprite(graphics, 738, arrowX, AppState.centerY, 4, 19, false);
                        AppState.drawSprite(graphics, 738, AppState.screenWidth - 3, AppState.centerY, 5, 19, false);
                        break;
                    }
                    case 19: {
                        drawOptionsFrame();
                        // Centres the text plus two more rows, a gap and the letters, within the
                        // content area.
                        final int spare = contentHeight - lineHeight * (lineCount + 2);
                        final int top = headerHeight + (spare >> 1);
                        drawLines(graphics, AppState.centerX, top);
                        graphics.setColor(16777215);
                        // Three letters spaced screenWidth / 6 apart and centred: at width 176 the
                        // spacing is 29 and the letters sit at 59, 88 and 117.
                        final int spacing = AppState.screenWidth / 6;
                        final int lettersWidth = spacing * 2;
                        int letterX = AppState.screenWidth - lettersWidth >> 1;
                        final int letterY = top + (lineCount + 1) * lineHeight;
                        // Side arrows appear only where letterSelect can still move.
                        if (ScreenManager.letterSelect > 0) {
                            AppState.drawSprite(graphics, 738, letterX - spacing, letterY + (lineHeight >> 1) - 3, 4, 19, false);
                        }
                        if (ScreenManager.letterSelect < 2) {
                            AppState.drawSprite(graphics, 738, letterX + lettersWidth + spacing, letterY + (lineHeight >> 1) - 3, 5, 19, false);
                        }
                        resetClip();
                        char[] initials;
                        if (AppState.level == 1) {
                            initials = ScreenManager.timeInitials[AppState.trackIndex];
                        }
                        else {
                            initials = ScreenManager.scoreInitials[ScreenManager.recordRank][scoreColumn(AppState.level)];
                        }
                        for (int i = 0; i < 3; ++i) {
                            // The letter being edited gets frame 0 of sprite 726 above it and
                            // frame 1 below it.
                            if (i == ScreenManager.letterSelect) {
                                AppState.drawSprite(graphics, 726, letterX - 1, letterY - 1 - 2, 0, 19, false);
                                resetClip();
                                graphics.setColor(665434);
                                graphics.drawLine(letterX - 4, letterY - 3 - 2, letterX + 3, letterY - 3 - 3);
                                graphics.setColor(16777215);
                                AppState.drawSprite(graphics, 726, letterX - 1, letterY + lineHeight + 3 - 5, 1, 19, false);
                                resetClip();
                            }
                            graphics.drawString(String.valueOf(initials[i]), letterX, top + lineHeight * (lineCount + 1) - 3, 17);
                            letterX += spacing;
                        }
                        break;
                    }
                    case 29:
                    case 30:
                    case 31:
                    case 32: {
                        resetClip();
                        // Nothing changes on these screens after they open, so each frame only
                        // blits AppState.background with anchor 20, TOP|LEFT.
                        graphics.drawImage(AppState.background, 0, 0, 20);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        resetClip();
    }
    
    /**
     * Screen 26 shows text 112 or 118 followed by 119; confirming there ends the main loop.
     */
    private static void showExtraMenuScreen() {
        setScreen(26, 120, 28, 117, false);
        lineOffset = 0;
        wrapText(AppState.text(AppState.fullVersion ? 112 : 118) + AppState.text(119), textWidth);
    }
    
    /**
     * Paints image 60 centred on black and releases it; state 29 moves on after 3 seconds.
     */
    private static void showLogo() {
        loadImage(60);
        setScreen(29, -1, -1, -1, false);
        AppState.bufferGraphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        AppState.bufferGraphics.setColor(0);
        AppState.bufferGraphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        AppState.bufferGraphics.drawImage(ScreenManager.images[60], AppState.centerX, AppState.centerY, 3);
        ScreenManager.images[60] = null;
    }
    
    /**
     * Sets the default extra-menu label on the first call, then paints image 2 centred on black
     * and releases it.
     */
    private static void showTitle() {
        if (AppState.extraMenuLabel == null) {
            AppState.extraMenuLabel = AppState.text(AppState.fullVersion ? 20 : 117);
        }
        loadImage(2);
        setScreen(30, -1, -1, -1, false);
        AppState.bufferGraphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        AppState.bufferGraphics.setColor(0);
        AppState.bufferGraphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        AppState.bufferGraphics.drawImage(ScreenManager.images[2], AppState.centerX, AppState.centerY, 3);
        ScreenManager.images[2] = null;
    }
    
    /**
     * Two choices, 15 and 16, after a level ends without advancing. The first runs the level again
     * through showLevelIntro; the second frees images and returns to the main menu.
     */
    private static void showContinue() {
        setScreen(20, 29, -1, 76, true);
        ScreenManager.optionIds = new int[] { 15, 16 };
        setSelection(0);
    }
    
    /**
     * Draws a paged text screen and handles its paging keys, moving lineOffset by a whole page.
     * pages counts page breaks: 20 lines at 9 per page give (20 - 1) / 9 = 2, so a scroll bar
     * appears. At 0 the text fits on one page and is centred vertically on its own height.
     */
    private static void drawScrollList() {
        final boolean canScrollUp = lineOffset > 0;
        final boolean canScrollDown = lineOffset + linesPerPage < lineCount;
        if (AppState.isPressed(8196) && canScrollUp) {
            lineOffset -= linesPerPage;
            upArrowTimer = 7;
            downArrowTimer = 0;
        }
        else if (AppState.isPressed(33024) && canScrollDown) {
            lineOffset += linesPerPage;
            downArrowTimer = 7;
            upArrowTimer = 0;
        }
        drawOptionsFrame();
        final int viewHeight = linesPerPage * lineHeight;
        int viewTop = AppState.screenHeight - viewHeight >> 1;
        final int pages = (lineCount - 1) / linesPerPage;
        if (pages > 0) {
            drawScrollBar(viewTop, viewHeight, canScrollUp, canScrollDown, pages);
        }
        else {
            viewTop = AppState.screenHeight - lineCount * lineHeight >> 1;
        }
        graphics.setClip(0, viewTop, AppState.screenWidth, viewHeight);
        int textX;
        // Text is centred on the screen when it fits, and otherwise centred in the column right of
        // menuTextX.
        if (!canScrollUp && !canScrollDown) {
            textX = AppState.centerX;
        }
        else {
            textX = menuTextX + (AppState.screenWidth - menuTextX >> 1);
        }
        drawLines(graphics, textX, viewTop);
    }
    
    /**
     * Draws wrapped lines starting at lineOffset, downward from top, one lineHeight apart, with x
     * as the centre (anchor 17 is TOP|HCENTER). It stops at lineCount or when the next line would
     * start within one line height of the screen bottom. In state 31 the colour is left to the
     * caller, whose splash text is black.
     */
    public static void drawLines(final Graphics graphics, final int x, final int top) {
        if (ScreenManager.screenState != 31) {
            graphics.setColor(16777215);
        }
        int line = 0;
        int y = top;
        while (y < AppState.screenHeight - ScreenManager.lineHeight && line + lineOffset < lineCount) {
            graphics.drawString(ScreenManager.textContent.substring(lineRange[line + lineOffset][0], lineRange[line + lineOffset][1]), x, y, 17);
            y += ScreenManager.lineHeight;
            ++line;
        }
    }
    
    /**
     * Builds the info text (name, version, limited-version label, then text 0), wraps it to nearly
     * the full width and primes the scroll. appName is used when set, and text 22 otherwise.
     * scrollAccum starts at -headerHeight, so infoScrollY starts positive and the text holds at
     * the top until the auto-scroll has made up that distance.
     */
    private static void showInfo() {
        setScreen(5, -1, 28, 7, false);
        String info = (F4SilverSurfer.appName == null) ? AppState.text(22) : F4SilverSurfer.appName;
        info += "\n\n" + AppState.text(1) + " " + F4SilverSurfer.appVersion;
        if (!AppState.fullVersion) {
            info += " " + AppState.text(116);
        }
        wrapText(info + "\n\n" + AppState.text(0), AppState.screenWidth - 2);
        ScreenManager.scrollAccum = -ScreenManager.headerHeight;
        final int totalHeight = lineCount * lineHeight;
        if (totalHeight < ScreenManager.contentHeight) {
            ScreenManager.infoScrollY = ScreenManager.contentHeight - totalHeight >> 1;
        }
        else {
            final int overflow = totalHeight - ScreenManager.contentHeight;
            if (scrollAccum > overflow) {
                ScreenManager.infoScrollY = -overflow;
            }
            else {
                ScreenManager.infoScrollY = -scrollAccum;
            }
        }
    }
    
    /**
     * Moves the selection on navigation keys, wrapping at both ends, then eases optionScrollY a
     * third of the way to the selected row on each tick. A held key steps again only once the list
     * has settled or after the key has been released. Moving from row 0 to row 1 with lineHeight
     * 12: the target is 15872 and the start is 512, so the first step is 5120 (5 pixels), then
     * 3413, and so on until a step under 256 snaps to the target.
     */
    private static void updateMenuInput() {
        final int count = optionIds.length;
        if (AppState.isHeld(33024) && (optionScrollDelta == 0 || !navKeyHeld)) {
            downArrowTimer = 7;
            upArrowTimer = 0;
            ++selectedOption;
            if (selectedOption == count) {
                selectedOption = 0;
            }
        }
        else if (AppState.isHeld(8196) && (optionScrollDelta == 0 || !navKeyHeld)) {
            upArrowTimer = 7;
            downArrowTimer = 0;
            if (selectedOption == 0) {
                selectedOption = count - 1;
            }
            else {
                --selectedOption;
            }
        }
        // 41220 is 8196 | 33024, the two navigation masks combined.
        navKeyHeld = AppState.isHeld(41220);
        // ease the list towards the selected entry (22.10 fixed point)
        final int target = (selectedOption * (lineHeight + 3) << 10) + 512;
        optionScrollDelta = (target - optionScrollY) / 3;
        if (optionScrollDelta < 256 && optionScrollDelta > -256) {
            optionScrollY = target;
            optionScrollDelta = 0;
        }
        else {
            optionScrollY += optionScrollDelta;
        }
        firstVisibleOption = 0;
        lastVisibleOption = optionIds.length;
    }
    
    /**
     * Draws the options with the selected row centred vertically, clipped to visibleOptionCount
     * rows around the centre, then the animated selector and the up and down arrows. Rows are
     * lineHeight + 3 apart, matching the fixed-point positions in optionScrollY.
     */
    private static void drawOptions() {
        ++frameCount;
        final int areaHeight = visibleOptionCount * (lineHeight + 3) - 3;
        // The clip top is (screenHeight - areaHeight) / 2, so the option area is centred.
        graphics.setClip(0, AppState.screenHeight - areaHeight >> 1, AppState.screenWidth, areaHeight);
        // At rest row 0 is centred; shifting by the scroll position puts the selected row there
        // instead.
        int y = AppState.centerY - (lineHeight >> 1);
        y -= optionScrollY >> 10;
        for (int i = 0; i < optionIds.length; ++i) {
            if (i >= firstVisibleOption && i <= lastVisibleOption) {
                if (ScreenManager.screenState == 21) {
                    drawText(AppState.text(94) + " " + (i + 1), menuTextX, y, 20);
                }
                else {
                    final char[] chars = AppState.text(optionIds[i]).toCharArray();
                    // A 9-pixel gap is counted in, so the ticker repeats with space between its
                    // copies.
                    int labelWidth = 9;
                    for (int c = 0; c < chars.length; ++c) {
                        labelWidth += ScreenManager.font.charWidth(chars[c]);
                    }
                    // labels wider than the screen scroll as a ticker
                    if (labelWidth + menuTextX > AppState.screenWidth + 4) {
                        graphics.setClip(menuTextX, AppState.screenHeight - areaHeight >> 1, AppState.screenWidth - menuTextX, areaHeight);
                        // Two copies labelWidth apart slide left by frameCount % labelWidth, so
                        // the second copy takes the first one's place when the offset wraps to 0.
                        drawText((optionIds[i] == 20 || optionIds[i] == 117) ? AppState.extraMenuLabel : AppState.text(optionIds[i]), menuTextX - frameCount % labelWidth, y, 20);
                        drawText((optionIds[i] == 20 || optionIds[i] == 117) ? AppState.extraMenuLabel : AppState.text(optionIds[i]), menuTextX + labelWidth - frameCount % labelWidth, y, 20);
                        graphics.setClip(0, AppState.screenHeight - areaHeight >> 1, AppState.screenWidth, areaHeight);
                    }
                    else {
                        drawText((optionIds[i] == 20 || optionIds[i] == 117) ? AppState.extraMenuLabel : AppState.text(optionIds[i]), menuTextX, y, 20);
                    }
                }
            }
            y += lineHeight + 3;
        }
        // Frame (frameCounter >> 1) & 3 cycles through four frames, each held for two ticks.
        AppState.drawSprite(graphics, 774, selectorX, AppState.centerY, AppState.frameCounter >> 1 & 0x3, 19, false);
        if (optionIds.length > 1) {
            // Arrows appear only when there is more than one entry; frames 2 and 3 mark a recent
            // move.
            AppState.drawSprite(graphics, 738, selectorX, menuBarY, (upArrowTimer > 0) ? 2 : 0, 19, false);
            AppState.drawSprite(graphics, 738, selectorX, menuBarY + menuBarHeight, (downArrowTimer > 0) ? 3 : 1, 19, false);
        }
    }
    
    /**
     * Draws a track, up and down arrows where scrolling is possible, and a thumb sprite placed by
     * page. Example: height 108 and 2 pages give pageStep (98 << 10) / 2 = 50176, so on page 1 the
     * thumb sits 49 pixels down, plus 5.
     */
    private static void drawScrollBar(final int top, final int height, final boolean showUp, final boolean showDown, final int pages) {
        resetClip();
        graphics.setColor(9543089);
        graphics.fillRect(selectorX - 1, top, 3, height - 1);
        if (showUp) {
            AppState.drawSprite(graphics, 702, selectorX, top - 1, (upArrowTimer > 0) ? 2 : 0, 19, false);
        }
        if (showDown) {
            AppState.drawSprite(graphics, 702, selectorX, top + height, (downArrowTimer > 0) ? 3 : 1, 19, false);
        }
        final int pageStep = (height - 10 << 10) / pages;
        final int thumbOffset = pageStep * (lineOffset / linesPerPage) >> 10;
        AppState.drawSprite(graphics, 774, selectorX, top + thumbOffset + 5, AppState.frameCounter >> 1 & 0x3, 19, false);
    }
    
    /**
     * Switches to a screen. It clears the option list, selection, scroll, arrow timers and input,
     * stamps lastInputTime, and paints the static layer into bufferGraphics: background image 14
     * or a flat fill, an optional menu bar, the title bar and the soft-key bar with its labels.
     * Start-up states 29 to 32 are left unpainted because their show methods paint the whole
     * screen. Callers must set optionIds and the selection after this call, because it clears
     * both.
     */
    static void setScreen(final int state, final int leftKey, final int rightKey, final int title, final boolean menuBar) {
        if (state < 29) {
            // Screens below 29 play sound 0 on entry, when sound is on.
            playSfx(0);
        }
        optionIds = null;
        System.gc();
        AppState.pendingKeys = 0;
        ScreenManager.screenState = state;
        downArrowTimer = 0;
        upArrowTimer = 0;
        navKeyHeld = false;
        selectedOption = 0;
        optionScrollY = 0;
        optionScrollDelta = 0;
        AppState.clearInput();
        if (AppState.bufferGraphics != null && state != 29 && state != 31 && state != 30 && state != 32) {
            AppState.bufferGraphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
            if (ScreenManager.images[14] != null) {
                AppState.bufferGraphics.drawImage(ScreenManager.images[14], AppState.centerX, AppState.centerY, 3);
            }
            else {
                AppState.bufferGraphics.setColor(665434);
                AppState.bufferGraphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
            }
            if (menuBar) {
                if (ScreenManager.images[18] == null) {
                    AppState.bufferGraphics.setColor(11121087);
                    AppState.bufferGraphics.fillRect(0, menuBarY, AppState.screenWidth, 1);
                    AppState.bufferGraphics.fillRect(0, menuBarY + menuBarHeight - 1, AppState.screenWidth, 1);
                    AppState.bufferGraphics.setColor(4545408);
                    AppState.bufferGraphics.fillRect(0, menuBarY + 1, AppState.screenWidth, menuBarHeight - 2);
                }
                else {
                    AppState.bufferGraphics.drawImage(ScreenManager.images[18], AppState.centerX, menuBarY, 17);
                }
            }
            // Title ids 20 and 117 show extraMenuLabel. Id 22 switches to text 8 when its
            // capitalised form is wider than the screen.
            if (title != -1) {
                // The title band spans canvasWidth; the clip goes back to the screen bounds
                // afterwards.
                AppState.bufferGraphics.setClip(0, 0, AppState.canvasWidth, AppState.canvasHeight);
                AppState.bufferGraphics.setColor(1858196);
                AppState.bufferGraphics.fillRect(0, 0, AppState.canvasWidth, lineHeight + 2);
                AppState.bufferGraphics.setColor(10926282);
                AppState.bufferGraphics.fillRect(0, lineHeight + 2, AppState.canvasWidth, 1);
                AppState.bufferGraphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
                AppState.bufferGraphics.setColor(16777215);
                if (title == 20 || title == 117) {
                    AppState.bufferGraphics.drawString(AppState.extraMenuLabel.toUpperCase(), AppState.centerX, 1, 17);
                }
                else if (title == 22 && AppState.bufferGraphics.getFont().stringWidth(AppState.text(22).toUpperCase()) > AppState.screenWidth) {
                    AppState.bufferGraphics.drawString(AppState.text(8).toUpperCase(), AppState.centerX, 1, 17);
                }
                else {
                    AppState.bufferGraphics.drawString(AppState.text(title), AppState.centerX, 1, 17);
                }
            }
            // The soft-key band is one line plus 2 pixels tall at the bottom; the left label is
            // anchored TOP|LEFT (20) and the right one TOP|RIGHT (24).
            final int keyRowY = AppState.screenHeight - lineHeight - 1;
            if (leftKey != -1 || rightKey != -1) {
                AppState.bufferGraphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
                AppState.bufferGraphics.setColor(1858196);
                AppState.bufferGraphics.fillRect(0, AppState.screenHeight - lineHeight - 2, AppState.screenWidth, lineHeight + 2);
                AppState.bufferGraphics.setColor(10926282);
                AppState.bufferGraphics.fillRect(0, AppState.screenHeight - lineHeight - 3, AppState.screenWidth, 1);
            }
            if (leftKey != -1) {
                AppState.bufferGraphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
                AppState.bufferGraphics.setColor(16777215);
                AppState.bufferGraphics.drawString(AppState.text(leftKey).toUpperCase(), 1, keyRowY + 1, 20);
            }
            if (rightKey != -1) {
                AppState.bufferGraphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
                AppState.bufferGraphics.setColor(16777215);
                AppState.bufferGraphics.drawString(AppState.text(rightKey).toUpperCase(), AppState.screenWidth - 1, keyRowY + 1, 24);
            }
        }
        lastInputTime = System.currentTimeMillis();
    }
    
    /**
     * Clears menu state, stamps levelStartTime and frees every image except the kept ones, before
     * a level's images load.
     */
    private static void resetGame() {
        optionIds = null;
        AppState.levelStartTime = System.currentTimeMillis();
        AppState.clearInput();
        unloadImages();
        System.gc();
    }
    
    private static void drawText(final String text, final int x, final int y, final int anchor) {
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Picks one of three screens. The first call for a level below 6 shows its intro (state 28). A
     * call with replay set, once the intro has been shown or for level 6, shows text 124 + level
     * (state 27). Otherwise it frees images and opens the loading screen (state 12) for
     * levelImages[level]. In gameMode 0 a level therefore goes intro, replay text, loading; in
     * other modes it goes intro, loading.
     */
    private static void showLevelIntro(final boolean replay) {
        if (!ScreenManager.levelIntroShown && AppState.level < 6) {
            ScreenManager.levelIntroShown = true;
            setScreen(28, 75, 28, 6, false);
            lineOffset = 0;
            // The intro is the level name, a blank line and the description; gameMode 0 adds text
            // 105 and the level goal.
            String intro = AppState.text(AppState.level + 30) + "\n\n" + AppState.text(ScreenManager.levelDescriptions[AppState.level]);
            if (AppState.gameMode == 0) {
                intro += AppState.text(105) + AppState.text(ScreenManager.levelGoals[AppState.level]);
            }
            wrapText(intro, ScreenManager.textWidth);
        }
        else if (replay) {
            setScreen(27, 75, -1, (AppState.level == 6) ? 19 : (30 + AppState.level), false);
            lineOffset = 0;
            wrapText(AppState.text(124 + AppState.level), ScreenManager.textWidth);
        }
        else {
            setScreen(12, -1, -1, 17, false);
            resetGame();
            loadIndex = 0;
            AppState.menuOrigin = 1;
            ScreenManager.menuMode = -1;
            // The loading screen in update works through this list from loadIndex 0.
            pendingImages = levelImages[AppState.level];
        }
    }
    
    /**
     * Builds the table for scoresPage as one text and wraps it. Page 1 lists 10 track times as
     * m:ss.t, so 75300 ms shows as 1:15.3. Page 2 shows scores as hundredths, so 1205 prints as
     * 12.05. The other pages print the raw score. Score pages read column scoreColumn(page), so
     * pages 0, 2, 3 and 4 read columns 0, 1, 2 and 3.
     */
    private static void showScores() {
        setScreen(18, -1, 28, 72, false);
        lineOffset = 0;
        String table = AppState.text(30 + scoresPage);
        table += "\n\n";
        for (int row = 0; row < ((scoresPage == 1) ? 10 : 3); ++row) {
            if (scoresPage == 2) {
                table += ScreenManager.scores[row][scoreColumn(scoresPage)] / 100 + ".";
                final int fraction = ScreenManager.scores[row][scoreColumn(scoresPage)] % 100;
                if (fraction < 10) {
                    table += "0" + fraction;
                }
                else {
                    table += fraction;
                }
                table += AppState.text(104);
            }
            else if (scoresPage == 1) {
                table += AppState.text(94) + " " + (row + 1) + "\n";
                final int time = ScreenManager.times[row];
                table += time / 60000 + ":";
                // Seconds are zero-padded to two digits.
                final int seconds = time / 1000 % 60;
                if (seconds < 10) {
                    table += "0" + seconds;
                }
                else {
                    table += seconds;
                }
                table += "." + time / 100 % 10;
            }
            else {
                table += ScreenManager.scores[row][scoreColumn(scoresPage)];
            }
            table += " - ";
            for (int c = 0; c < 3; ++c) {
                if (scoresPage == 1) {
                    table += ScreenManager.timeInitials[row][c];
                }
                else {
                    table += ScreenManager.scoreInitials[row][scoreColumn(scoresPage)][c];
                }
            }
            // No newline follows the last row.
            if (row < ((scoresPage == 1) ? 9 : 2)) {
                table += "\n";
            }
        }
        wrapText(table, ScreenManager.textWidth);
    }
    
    /**
     * Asks to confirm starting over (text 100), with soft keys 15 and 16.
     */
    private static void showNewGamePrompt() {
        setScreen(24, 15, 16, 27, false);
        lineOffset = 0;
        wrapText(AppState.text(100), ScreenManager.textWidth);
    }
    
    /**
     * Initials editor for the record just set. addScore or addTime reset the letters to 'A', and
     * editing starts on the first letter.
     */
    private static void showInitialsEntry() {
        setScreen(19, 135, -1, 72, false);
        lineOffset = 0;
        letterSelect = 0;
        wrapText(AppState.text(74), ScreenManager.textWidth);
    }
    
    /** Word-wraps the text into lineRange, breaking at spaces and newlines. */
    public static synchronized void wrapText(final String text, final int maxWidth) {
        lastText = text;
        final int length = text.length();
        lineCount = 0;
        textContent = text;
        int lineStart = 0;
        int wordEnd = 0;
        int newline = text.indexOf("\n", 0);
        // Breaks lines at word boundaries. wordEnd marks the start of the next word that has not
        // yet been placed. A line keeps taking words while the text up to the next space fits
        // maxWidth. When it would overflow, the line ends at wordEnd - 1, which drops the trailing
        // space. A line's first word is placed whole, so one wider than maxWidth stands alone. Each
        // entry in lineRange is [start, end), as substring uses it. There can be at most 128 lines,
        // and offsets must fit in a short.
        while (lineStart < length) {
            // No words are left, so everything from lineStart becomes the last line.
            if (wordEnd >= length) {
                ScreenManager.lineRange[ScreenManager.lineCount][0] = (short)lineStart;
                ScreenManager.lineRange[ScreenManager.lineCount][1] = (short)wordEnd;
                ++ScreenManager.lineCount;
                lineStart = length;
                continue;
            }
            int space = text.indexOf(" ", wordEnd);
            if (space == -1) {
                space = length - 1;
            }
            // The next space lies beyond a newline, so the newline ends this line. If the text up
            // to the newline is too wide, the words placed so far are emitted first as their own
            // line. The "\n" itself is left out of the range.
            if (newline != -1 && space > newline) {
                // Example: "hi", a newline, then "yo" gives [0, 2) and then [3, 5).
                if (wordEnd > lineStart && ScreenManager.font.stringWidth(text.substring(lineStart, newline)) > maxWidth) {
                    ScreenManager.lineRange[ScreenManager.lineCount][0] = (short)lineStart;
                    ScreenManager.lineRange[ScreenManager.lineCount][1] = (short)(wordEnd - 1);
                    ++ScreenManager.lineCount;
                    lineStart = wordEnd;
                }
                ScreenManager.lineRange[ScreenManager.lineCount][0] = (short)lineStart;
                ScreenManager.lineRange[ScreenManager.lineCount][1] = (short)newline;
                ++ScreenManager.lineCount;
                wordEnd = lineStart = newline + 1;
                newline = text.indexOf("\n", lineStart);
                continue;
            }
            // The text through the next space no longer fits, so the line closes before the
            // current word and the next line starts at it. Example, with room for only "ab": in
            // "ab cd" the check on "ab c" fails, giving [0, 2) and then [3, 5).
            if (wordEnd > lineStart && ScreenManager.font.stringWidth(text.substring(lineStart, space)) > maxWidth) {
                ScreenManager.lineRange[ScreenManager.lineCount][0] = (short)lineStart;
                ScreenManager.lineRange[ScreenManager.lineCount][1] = (short)(wordEnd - 1);
                ++ScreenManager.lineCount;
                lineStart = wordEnd;
                continue;
            }
            // The word fits; take it into the line and look at the next one.
            wordEnd = space + 1;
        }
    }
    
    /**
     * Loads image id on first use and reports whether it is present. Id 9 is not read from a file:
     * it is created as an image the width of the screen and half its height, filled black. Other
     * ids load the file named in imageKeys; id 3, for example, reads /f4.png. Any exception leaves
     * the slot null and returns false, which the loading screen answers by trying again.
     */
    public static boolean loadImage(final int id) {
        if (id == 9 && ScreenManager.images[id] == null) {
            try {
                ScreenManager.images[id] = Image.createImage(AppState.screenWidth, AppState.screenHeight >> 1);
                ScreenManager.images[id].getGraphics().setColor(0);
                ScreenManager.images[id].getGraphics().fillRect(0, 0, AppState.screenWidth, AppState.screenHeight >> 1);
                return true;
            }
            catch (Exception exception) {
                return false;
            }
        }
        if (ScreenManager.images[id] == null) {
            try {
                ScreenManager.images[id] = Image.createImage("/" + ScreenManager.imageKeys[id] + ".png");
                return true;
            }
            catch (Exception ei) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Drops every image except 17 to 19. init loads 18 and 19, and 18 draws the menu bar, so these
     * stay loaded across level changes.
     */
    public static void unloadImages() {
        for (int i = 0; i < ScreenManager.IMAGES_LENGTH; ++i) {
            if (i != 17 && i != 19 && i != 18) {
                ScreenManager.images[i] = null;
            }
        }
        System.gc();
    }
    
    /**
     * Blits the background, then the option list when the screen has one.
     */
    private static void drawOptionsFrame() {
        resetClip();
        graphics.drawImage(AppState.background, 0, 0, 20);
        if (ScreenManager.optionIds != null) {
            drawOptions();
        }
    }
    
    /**
     * Reads the save record written by saveRecords. The limited version never reads and starts
     * from defaults. In the full version a missing store, a first byte other than 33 or any
     * exception resets to defaults, which also writes them back. Layout: byte 0 is the marker and
     * bytes 1 to 4 hold sound, music, levelUnlocked and lastStage. Then come 12 score entries,
     * rank by rank, each 3 initials plus 4 bytes, and 10 time entries of the same shape.
     */
    private static void loadRecords() {
        byte[] data = null;
        if (!AppState.fullVersion) {
            resetRecords();
        }
        else {
            try {
                // Passing false means a missing store is not created; RecordStoreNotFoundException
                // is thrown instead.
                RecordStore recordstore = RecordStore.openRecordStore("save", false);
                if (recordstore != null) {
                    if (recordstore.getNumRecords() > 0) {
                        // Record id 1 is the first record added to a new store, which is where
                        // saveRecords puts its data.
                        data = recordstore.getRecord(1);
                    }
                    recordstore.closeRecordStore();
                    if (data[0] != 33) {
                        resetRecords();
                    }
                    else {
                        ScreenManager.soundOn = (data[1] == 1);
                        ScreenManager.musicOn = (data[2] == 1);
                        levelUnlocked = data[3];
                        lastStage = data[4];
                        int pos = 5;
                        for (int rank = 0; rank < 3; ++rank) {
                            for (int col = 0; col < ScreenManager.scoreInitials[0].length; ++col) {
                                for (int c = 0; c < 3; ++c) {
                                    ScreenManager.scoreInitials[rank][col][c] = (char)data[pos++];
                                }
                                // Rebuilds a little-endian int. Each byte is masked so that sign
                                // extension does not spill into the higher bytes: B8 0B 00 00
                                // gives 3000.
                                ScreenManager.scores[rank][col] = ((data[pos] & 0xFF) | (data[pos + 1] << 8 & 0xFF00) | (data[pos + 2] << 16 & 0xFF0000) | (data[pos + 3] << 24 & 0xFF000000));
                                pos += 4;
                            }
                        }
                        for (int track = 0; track < 10; ++track) {
                            for (int c = 0; c < 3; ++c) {
                                ScreenManager.timeInitials[track][c] = (char)data[pos++];
                            }
                            ScreenManager.times[track] = ((data[pos] & 0xFF) | (data[pos + 1] << 8 & 0xFF00) | (data[pos + 2] << 16 & 0xFF0000) | (data[pos + 3] << 24 & 0xFF000000));
                            pos += 4;
                        }
                    }
                }
                else {
                    resetRecords();
                }
            }
            catch (RecordStoreNotFoundException e) {
                resetRecords();
            }
            catch (Exception e) {
                resetRecords();
            }
        }
    }
    
    /**
     * Restores defaults: progress is cleared, sound and music are on, score initials are set by
     * rank, and every time's initials are AAA. The defaults are then saved.
     */
    private static void resetRecords() {
        levelUnlocked = 0;
        lastStage = 0;
        ScreenManager.soundOn = true;
        ScreenManager.musicOn = true;
        for (int col = 0; col < ScreenManager.scoreInitials[0].length; ++col) {
            for (int rank = 0; rank < 3; ++rank) {
                for (int c = 0; c < 3; ++c) {
                    // 'A' + rank gives AAA for rank 0, BBB for rank 1 and CCC for rank 2.
                    ScreenManager.scoreInitials[rank][col][c] = (char)('A' + rank);
                }
                ScreenManager.scores[rank][col] = ScreenManager.defaultScores[col][rank];
            }
        }
        for (int track = 0; track < 10; ++track) {
            for (int c = 0; c < 3; ++c) {
                ScreenManager.timeInitials[track][c] = 'A';
            }
            ScreenManager.times[track] = ScreenManager.defaultTimes[track];
        }
        saveRecords();
    }
    
    /**
     * Packs every record into one 160-byte record in the layout loadRecords reads: 5 header bytes
     * + 12 × 7 + 10 × 7 = 159 bytes used. The limited version writes nothing.
     */
    public static void saveRecords() {
        if (!AppState.fullVersion) {
            return;
        }
        final byte[] data = new byte[160];
        data[0] = 33;
        data[1] = (byte)(ScreenManager.soundOn ? 1 : 0);
        data[2] = (byte)(ScreenManager.musicOn ? 1 : 0);
        data[3] = levelUnlocked;
        data[4] = lastStage;
        int pos = 5;
        // values are stored little-endian, four bytes each
        for (int rank = 0; rank < 3; ++rank) {
            for (int col = 0; col < ScreenManager.scoreInitials[0].length; ++col) {
                for (int c = 0; c < 3; ++c) {
                    data[pos++] = (byte)ScreenManager.scoreInitials[rank][col][c];
                }
                data[pos++] = (byte)ScreenManager.scores[rank][col];
                data[pos++] = (byte)(ScreenManager.scores[rank][col] >> 8);
                data[pos++] = (byte)(ScreenManager.scores[rank][col] >> 16);
                data[pos++] = (byte)(ScreenManager.scores[rank][col] >> 24);
            }
        }
        for (int track = 0; track < 10; ++track) {
            for (int c = 0; c < 3; ++c) {
                data[pos++] = (byte)ScreenManager.timeInitials[track][c];
            }
            data[pos++] = (byte)ScreenManager.times[track];
            data[pos++] = (byte)(ScreenManager.times[track] >> 8);
            data[pos++] = (byte)(ScreenManager.times[track] >> 16);
            data[pos++] = (byte)(ScreenManager.times[track] >> 24);
        }
        try {
            // When a record already exists, the store is deleted and created again, so the new
            // data becomes the first record of a fresh store.
            RecordStore recordstore = RecordStore.openRecordStore("save", true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(data, 0, data.length);
            }
            else {
                recordstore.closeRecordStore();
                RecordStore.deleteRecordStore("save");
                recordstore = RecordStore.openRecordStore("save", true);
                recordstore.addRecord(data, 0, data.length);
            }
            recordstore.closeRecordStore();
        }
        catch (Exception e) {}
    }
    
    /**
     * Restores the full-screen clip on graphics; clipRect with the same bounds leaves it
     * unchanged.
     */
    static void resetClip() {
        ScreenManager.graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        ScreenManager.graphics.clipRect(0, 0, AppState.screenWidth, AppState.screenHeight);
    }
    
    /**
     * Pause menu with entries 11, 13 (14 while sound is off), 6 and 10. n selects an entry by id
     * through indexOf, so asking for 13 while sound is off selects entry 0.
     */
    static void showPauseMenu(final int n) {
        setScreen(13, 29, -1, 25, true);
        optionIds = new int[] { 11, 13, 6, 10 };
        if (!soundOn) {
            optionIds[indexOf(13)] = 14;
        }
        setSelection(indexOf(n));
    }
    
    /**
     * Linear search of optionIds for a text id; returns 0 when the id is not found.
     */
    private static int indexOf(final int element) {
        int i = 0;
        while (optionIds[i] != element) {
            ++i;
            if (i >= optionIds.length) {
                return 0;
            }
        }
        return i;
    }
    
    /**
     * Saves the current text and line offset, swaps in text 45 and sets paused. Does nothing in
     * state 33 or when already paused, and an exception leaves paused false.
     */
    static void pauseGame() {
        if (ScreenManager.screenState == 33) {
            return;
        }
        if (ScreenManager.paused) {
            return;
        }
        try {
            if (ScreenManager.savedText == null) {
                ScreenManager.savedText = ScreenManager.lastText;
            }
            ScreenManager.savedLineOffset = ScreenManager.lineOffset;
            ScreenManager.lineOffset = 0;
            final String message = AppState.text(45);
            if (message != null) {
                wrapText(message, ScreenManager.textWidth);
            }
            ScreenManager.paused = true;
        }
        catch (Exception ep) {
            return;
        }
    }
    
    static void playSfx(final int i) {
        if (ScreenManager.soundOn) {
            F4SilverSurfer.soundManager.playSound(i);
        }
    }
    
    /**
     * Inserts score into its column's top three when it beats an entry: lower entries shift down,
     * and the new entry gets initials AAA. An equal score does not qualify, and gameMode 0 records
     * nothing. Example: column [3000, 2000, 1000] with 2500 becomes [3000, 2500, 2000] with
     * recordRank 1. The loop stops after one insertion because newRecord becomes true; if
     * newRecord was already true, nothing is inserted and true is returned.
     */
    public static boolean addScore(final int score) {
        if (AppState.gameMode == 0) {
            return false;
        }
        final int col = scoreColumn(AppState.level);
        for (int rank = 0; rank < 3 && !ScreenManager.newRecord; ++rank) {
            if (score > ScreenManager.scores[rank][col]) {
                for (int i = 2; i > rank; --i) {
                    ScreenManager.scores[i][col] = ScreenManager.scores[i - 1][col];
                    System.arraycopy(ScreenManager.scoreInitials[i - 1][col], 0, ScreenManager.scoreInitials[i][col], 0, 3);
                }
                ScreenManager.scores[rank][col] = score;
                for (int c = 0; c < 3; ++c) {
                    ScreenManager.scoreInitials[rank][col][c] = 'A';
                }
                ScreenManager.recordRank = rank;
                ScreenManager.newRecord = true;
            }
        }
        return ScreenManager.newRecord;
    }
    
    /**
     * Keeps the lower time for a track. A strictly better time resets that track's initials to AAA
     * and marks the track for naming. Returns newRecord, which may still be true from earlier.
     */
    static boolean addTime(final int track, final int time) {
        if (ScreenManager.times[track] > time) {
            ScreenManager.times[track] = time;
            for (int c = 0; c < 3; ++c) {
                ScreenManager.timeInitials[track][c] = 'A';
            }
            ScreenManager.newRecord = true;
            ScreenManager.recordRank = track;
        }
        return ScreenManager.newRecord;
    }
    
    /**
     * Maps a level to a score column: levels 0 and 1 keep their index and higher levels move down
     * one. Levels 1 and 2 therefore share column 1, and level 3 uses column 2.
     */
    private static int scoreColumn(final int level) {
        if (level > 1) {
            return level - 1;
        }
        return level;
    }
    
    static void initFont() {
        // lineHeight drives all the layout, so this must run before computeLayout.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ScreenManager.lineHeight = font.getHeight();
        graphics.setFont(ScreenManager.font);
    }
    
    static {
        // Sizes images to the imageKeys table; this runs at class load, before any loadImage call.
        IMAGES_LENGTH = imageKeys.length;
        ScreenManager.images = new Image[IMAGES_LENGTH];
    }
}
