/*
 * Runs the whole game on one full-screen canvas. A thread started by the constructor calls
 * updateGameState, then repaint and serviceRepaints, about every 80 ms, and paint draws whatever
 * the integer gameState selects. Key callbacks set bits in keyState, and updateKeyEdges turns them
 * into once-per-press bits at the start of each tick. Startup goes through splash states 2, 100
 * and 3 to the title carousel in state 4; state 6 loads a level over several ticks, state 10 plays
 * it, and states 13, 19, 16 and 18 show dialog, story text and victory. Nearly all state lives in
 * static fields shared by both paths.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Pixel offset shared by two animations: drawWrappedText raises it by 2 per frame to move
     * story text up, and drawScrollingText raises it by 5 per frame to move the marquee left. Code
     * that switches between these screens sets it back to 0, so one animation does not start at
     * the other's position.
     */
    public static int scrollOffset = 0;
    /**
     * True while story text is still rising; drawWrappedText sets it false once the text has
     * passed out of view, and states 19 and 18 wait for that before moving on.
     */
    public static boolean textScrolling = true;
    public Image headImage = null;
    /**
     * One row of five values per portrait frame read from head.bin; as used here, columns 1 and 2
     * give the frame's position inside headImage and columns 3 and 4 its width and height.
     */
    public int[][] headFrames = null;
    /**
     * Frames of the item sheet read from daoju1.bin in the same five-value layout; drawTimers
     * takes the icon width from column 3 and the sheet offset from column 1.
     */
    public int[][] itemFrames = null;
    /**
     * Which dialog group of the current level runs: 0 for the one shown before play, 1 for the one
     * after all enemies are beaten.
     */
    public static int dialogSet = 0;
    /**
     * Index of the line within dialogTexts[currentLevel - 1][dialogSet] that is now on screen.
     */
    public static int dialogLine = 0;
    /**
     * Characters per text row in a dialog box, computed in prepareDialogLine; a page holds two
     * rows.
     */
    public static int chrsInLine = 0;
    /**
     * First character of the page being shown, counted within the current dialog line.
     */
    public static int charIndex = 0;
    /**
     * Characters on the current page: two rows' worth, or fewer on the last page of a line.
     */
    public static int dialogLen = 0;
    /**
     * Sizes taken from the four dialog frame images each time prepareDialogLine runs;
     * drawDialogBox lays the frame out from them.
     */
    public int dialogCornerWidth = 0;
    public int dialogEdgeWidth = 0;
    public int dialogTileWidth = 0;
    public int dialogEndWidth = 0;
    public int dialogHeight = 0;
    public int dialogEdgeHeight = 0;
    /**
     * Number of middle tiles needed to span the gap between the end pieces; recomputed on every
     * draw of a box.
     */
    public int dialogTileCount = 0;
    /**
     * Soft-key icon drawn bottom right during dialogs; loaded with the dialog frame images and
     * freed with them.
     */
    public Image jumpImage = null;
    public Image dialogCornerImage;
    public Image dialogEdgeImage;
    public Image dialogTileImage;
    public Image dialogEndImage;
    // maps a dialog portrait id to its frame in head.bin
    public int[] headIndex = {8, 0, 2, 7, 1, 6, 9, 3, 4, 5};
    /**
     * DirectGraphics obtained once from the first Graphics passed to drawParallaxObjects or
     * drawObjectSprites, then reused for all later object drawing.
     */
    public static DirectGraphics directGraphics = null;
    /**
     * Set by drawDialogScene once a line for that side has been shown, so the box stays on screen
     * while later lines use the other side; cleared when the dialog ends or is skipped.
     */
    public boolean topDialogShown = false;
    public boolean bottomDialogShown = false;
    /**
     * While true, drawTimers shows one of words 16 to 19, chosen by hintType 1 to 4, near the
     * bottom for 20 frames and then clears it.
     */
    public static boolean hintVisible = false;
    /**
     * Set inside updateActors when a defeated enemy rolls a drop, and cleared once the drop sprite
     * has been made.
     */
    public static boolean dropPending = false;
    public static int hintType = 0;
    /**
     * Set after a successful revive purchase puts the hero back into play.
     */
    public static boolean revived = false;
    /**
     * Scratch array in which removeNullActors builds the shortened actor list.
     */
    public static EnemySprite[] pendingSprites = null;
    /**
     * Records of three bytes read from the middle-layer file when present; as used, byte 0 is the
     * object kind, byte 1 its tile row and byte 2 its tile column. Only level 6 draws them, as
     * parallax scenery.
     */
    public byte[][] eventGrid = null;
    /**
     * Halfway point of the first section's scroll range; updateSectionBounds turns scrolling back
     * on once the hero passes it.
     */
    public static int sectionMidX;
    /**
     * MIDI player for the current track; playMidi replaces it, and stopMusic closes it and sets it
     * to null.
     */
    public Player bgmPlayer = null;
    public static boolean soundEnabled = false;
    public static int musicTrack = 0;
    /**
     * Level music variant 1 to 4, picked in the last loading step from the level group and reused
     * when sound is switched back on from the pause menu.
     */
    public static int bgmVariant = 0;
    /**
     * Line offset of the explanation page, changed by up and down in state 7; negative values move
     * the text up.
     */
    public static int explainScroll = 0;
    /**
     * Line offset of the about page, kept between 0 and aboutMaxScroll.
     */
    public static int aboutScroll = 0;
    /**
     * Lowest aboutScroll value, worked out in initScreen from how many of the nine about lines fit
     * on screen.
     */
    public static int aboutMaxScroll = 0;
    public Vector explainLines = null;
    public static int explainLineCount = 0;
    /**
     * Top-left positions of the two sound menu entries, 20 px above and below the screen centre;
     * the pointer is placed from the entry that soundOption selects.
     */
    private int[][] buttonPositions = null;
    /**
     * Sound setting chosen in state 8, clamped to 0 or 1.
     */
    public static int soundOption = 0;
    /**
     * Pause menu choice 0 to 4, wrapping round at both ends; it also selects which fifth of the
     * cursor strip is shown.
     */
    public static int pauseChoice = 0;
    /**
     * Rows of the level list revealed so far; grows by one each frame up to six.
     */
    public static int levelAnimCount = 0;
    /**
     * Result of the last save, shown for a few ticks in state 26.
     */
    public static boolean saveSucceeded = false;
    /**
     * Level range for the select screen; maxLevel is replaced by the highest saved level on each
     * tick that state 25 runs.
     */
    public static byte minLevel = 1;
    public static byte currentLevel = GameCanvas.minLevel;
    public static byte selectedLevel = 1;
    public static byte maxLevel = 9;
    /**
     * Tick counter shared by the timed states (3, 10 after a clear, 16, 17 and 26); each resets it
     * to 0 when it moves on.
     */
    private int stateTimer = 0;
    /**
     * True while the background thread started in updateMessageMenu waits for codec.decode; the
     * thread clears it through setSending, and updatePurchaseDialog does nothing until then.
     */
    private boolean sending = false;
    /**
     * Value returned by codec.decode; 0 is treated as a successful purchase and anything else as a
     * failure.
     */
    private byte buyResult;
    public Codec codec;
    /**
     * Lines of the modal message that paint draws over the screen; null hides it and also lets
     * updatePurchaseDialog act.
     */
    public String[] messageLines;
    /**
     * Which refill the player asked for with key 0 or 7 during play; with neither set, a
     * successful purchase revives a dead hero instead.
     */
    public boolean reviveLifeRequested = false;
    public boolean reviveMagicRequested = false;
    private static int sendAnimState = 0; // 0 = move right, 1 = move left
    private static int sendAnimX = 0;
    private static Image[] sendImages;
    /**
     * Marquee line drawn along the bottom of the play screen on every frame by drawGameWorld.
     */
    public String hintText = "\u6309 0 \u952e\u589e\u52a0\u751f\u547d\u503c\uff1b\u6309 7 \u952e\u589e\u52a0\u9b54\u6cd5\u503c";
    /**
     * Chapter shown on the title card before a level's opening dialog.
     */
    public static int chapterNumber = 0;
    /**
     * False until the opening shutter animation in state 10 has finished; gameplay updates wait
     * for it.
     */
    public boolean fadeIn = false;
    /**
     * Names loaded into pauseImages; by use, index 0 is the menu bar, 1 a strip of five cursor
     * frames, 2 the background of menus opened while paused, and 3 the pointer.
     */
    public String[] pauseImageNames = new String[]{"scrollRoller", "wenzi", "Show_cloth", "Claw"};
    public Image[] pauseImages = null;
    /**
     * Hero sprite drawn on loading and story screens; made on demand by drawHeroPreview and
     * dropped by releaseHeroPreview.
     */
    public EnemySprite heroPreview = null;
    /**
     * Image drawn under the hero until EnemySprite.landed is set, then freed.
     */
    public Image cloudImage = null;
    private Image victoryImage = null;
    /**
     * Pixels of shutter moved so far, 4 per frame, shared by the state-10 opening and the victory
     * screen.
     */
    public int fadeOffset = 0;
    private Image endImage = null;
    public Image heroHeadImage;
    public Image hpBar;
    /**
     * Boss bar state worked out each frame in drawHud: bossBarType selects the portrait frame, and
     * bossMaxHealth is the table maximum that goes with it.
     */
    public boolean bossBarShown = false;
    public int bossBarType = 0;
    public int bossHealth = 0;
    public int bossMaxHealth = 0;
    /**
     * Frame counters for the hint text and the two boost bars; reset whenever a level is left or
     * changes.
     */
    public static int hintTimer = 0;
    public static int attackBarTimer = 0;
    public static int defenseBarTimer = 0;
    public Image timerBarImage;
    public Image timerFillImage;
    public Image okImage;
    public Image backImage;
    /**
     * Title carousel state: menuCursor is the button shown, nextMenuCursor the one sliding in, and
     * the sign of menuScrollSpeed the slide direction, at 20 px per frame.
     */
    public int menuScrollSpeed = 20;
    public int menuScrollX = 0;
    public int menuCursor = 0;
    public int nextMenuCursor = -1;
    public boolean menuScrollDone = true;
    public boolean menuScrollRight = true;
    public int menuOffsetX = 0;
    /**
     * Name of the record store that keeps the highest level saved.
     */
    public String saveRecordName = "Stone";
    /**
     * Bit mask of keys now held, set and cleared by the key callbacks on the event thread and read
     * by the game thread.
     */
    public static int keyState = 0;
    /**
     * Keys that went down since the previous tick; menus act only on these, so a held key acts
     * once.
     */
    public static int keyPressedBits = 0;
    /**
     * Mask seen at the previous tick, kept for the edge test in updateKeyEdges.
     */
    public static int keyPrevBits = 0;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Tile row and column where the hero starts, read from the level map file.
     */
    public int startMapRow = 0;
    public int startMapCol = 0;
    /**
     * Spawn records per section, six bytes each; by use, byte 1 is the kind, bytes 2 and 3 the
     * start row and column, and bytes 4 and 5 the far row and column of a patrol.
     */
    private byte[][][] spawnData = null;
    /**
     * Scenery records of three bytes (kind, tile row, tile column); the kind also picks the image
     * slot (kind + 5) % 10 in groundImages.
     */
    private byte[][] objectData = null;
    /**
     * Three bytes per map section; byte 2 is the section's right edge in tiles and sets the scroll
     * limits.
     */
    public static byte[][] sectionDataTable = null;
    /**
     * Section the hero is in; it indexes spawnData and sectionDataTable.
     */
    public static byte sectionId = 0;
    /**
     * Horizontal range, in pixels, that the camera and hero may use; scrollMinX only moves right
     * as sections are passed.
     */
    public static boolean scrollEnabled = true;
    public static int scrollMinX = 0;
    public static int scrollMaxX = 0;
    /**
     * Map height in pixels, mapRows * tileHeight; the camera follows vertically only when this
     * exceeds screenHeight.
     */
    public static int mapPixelHeight;
    public static int tileWidth = 24;
    public static int tileHeight = 24;
    /**
     * Screen offsets added to every map draw; offsetY is 0 at this screen size, and level 5 forces
     * it to 0 as well.
     */
    public static int offsetY;
    /**
     * World pixel at the top-left of the screen; clampCamera sets it during play, and screens that
     * draw in screen space zero it.
     */
    public static int cameraX;
    public static int cameraY;
    public static int verticalOffset;
    public static int offsetX;
    /**
     * Size of the front map, in tiles.
     */
    public static int mapCols = 0;
    public static int mapRows = 0;
    /**
     * Size of the middle layer in tiles; cellCols is also the width after which middle-layer
     * scenery and clouds repeat.
     */
    public int cellCols = 0;
    public int cellRows = 0;
    /**
     * Tile layers as [row][column] bytes; 0 is empty, and a value n draws tile n - 1 of the
     * tileset counted left to right, nine per row (eight in level 6).
     */
    private byte[][] backLayer = null;
    private byte[][] midLayer = null;
    private byte[][] frontLayer = null;
    public static byte[][] sectionLayer = null;
    public static Random random = new Random();
    public static boolean gameRunning = true;
    public static boolean exitRequested = false;
    public static Image logoImage = null;
    public static Image splashImage = null;
    public static Image tileImage = null;
    /**
     * Scenery images in ten slots indexed by (kind + 5) % 10.
     */
    public Image[] groundImages = new Image[10];
    /**
     * Text table from words.bin, filled in file order; indexes used here include 1 to 9 (about
     * page), 10 to 12 (sound menu), 15 (explanation heading), 16 to 19 (hints), 22 to 25 (story
     * pages), 26 and 27 (save result) and 33 onward (chapter titles).
     */
    public static String[] words = new String[50];
    /**
     * Dialog data indexed [level - 1][set][line]: a portrait flag for each line and the line's
     * text.
     */
    private byte[][][] dialogFlags = null;
    private String[][][] dialogTexts = null;
    /**
     * Fonts made once in initScreen; boldFont is used for most text and for all width measurement.
     */
    public static Font boldFont;
    public static Font plainFont;
    public static Font titleFont;
    /**
     * Width of the one measured character, taken as the width of every character when dialogs and
     * story pages are split into rows.
     */
    public static int charWidth;
    public static int lineHeight;
    /**
     * Everything active in the level: slot 0 is the hero and slot 1 + i the actor from spawn
     * record i of the current section. Removed enemies shrink the array through removeNullActors.
     */
    public static EnemySprite[] actors = null;
    /**
     * Helper sprites for the two boss kinds and the hero's shield, made together with their owners
     * in spawnLevelActors and spawnHero.
     */
    public static EnemySprite bossFire = null;
    public static EnemySprite buddhaEffect = null;
    public static SpriteAnimation heroProtect = null;
    /**
     * The single item dropped by a defeated enemy; a new drop replaces the old one.
     */
    public static EnemySprite dropItem = null;
    /**
     * Background clouds made on first use in updateClouds, mapCols / cellCols of them.
     */
    public static EnemySprite[] clouds = null;
    public int blinkCounter = 0;
    public int loadStep = 0;
    /**
     * Index of the hero in actors; spawnHero sets it to 0.
     */
    public static int heroIndex = 0;
    /**
     * Current screen or phase; updateGameState and paint both switch on it. initScreen changes it
     * to 2 before the game thread starts.
     */
    public static int gameState = 1;
    /**
     * State to enter when the running dialog ends or is skipped: 10 play, 16 victory, 18 ending
     * story.
     */
    public static int nextState = 0;
    /**
     * When true, menus take their backgrounds and pointers from pauseImages, and their back key
     * returns to the pause menu (state 9) instead of the title.
     */
    public static boolean gamePaused = false;
    /**
     * Images shared by sprite loaders, 18 slots each tied to one sheet and loaded on first need;
     * spawnHero starts a fresh array.
     */
    public static Image[] actorImages = null;
    /**
     * Per-kind tables: boss kinds 2, 4 and 5 use index kind - 1 and enemy families use kind / 10.
     * For example kind 73 is family 70 at index 7, giving 100 hp, attack 20 and size 20 x 24.
     */
    public static final int[] enemyMaxHp = {200, 250, 200, 1, 300, 100, 100, 100, 100, 100, 120, -1};
    public static final int[] spriteWidths = {20, 37, 20, 1, 54, 20, 11, 20, 15, 12, 13, 24};
    public static final int[] spriteHeights = {40, 70, 40, 1, 86, 18, 26, 24, 30, 38, 35, 25};
    /**
     * Hit box tables; index 0 is used for spawn kind 15.
     */
    public static final byte[] hitboxWidths = {32, 25, 25, 25, 19, 19};
    public static final byte[] hitboxHeights = {28, 17, 25, 25, 23, 23};
    private static final byte[] attackPowers = {30, 30, 30, 0, 40, 20, 20, 20, 15, 20, 15, -1};
    public static byte[] enemyParams = {20, 10, 20, -1, 10, 0, 0, 0, 40, 10, 40, -1};
    /**
     * Title menu images by use: 0 title art, 1 background of sub menus, 2 carousel plate, 3
     * pointer; menuButtonImages holds one label for each carousel position 0 to 6.
     */
    public Image[] menuSprites;
    public String[] menuSpriteNames = new String[]{"title", "Show_cloth", "cloud", "Claw"};
    public Image[] menuButtonImages;
    public String[] menuButtonNames = new String[]{"Start", "Load", "hundredBox", "Set", "Explain", "About", "Exit"};

    /**
     * Sets up the screen and fonts first, because loadWords wraps text using boldFont and
     * screenWidth; the game thread starts last so its first tick sees every table loaded.
     */
    public GameCanvas(MonkeyMIDlet midlet) {
        initScreen();
        loadSplashImages();
        loadWords();
        loadCompressedSprites();
        startGameThread();
    }

    private void startGameThread() {
        new Thread(this).start();
    }

    /**
     * Fixes the logical screen at 176 x 208 and derives layout values from it and the fonts.
     * aboutMaxScroll allows scrolling only when the nine about lines overflow: with lineHeight 15,
     * (208 - 20) / 15 = 12 rows fit, max(0, 9 - 12) = 0, and the limit is -1, one line of
     * movement. Setting gameState to 2 starts the logo splash.
     */
    private void initScreen() {
        screenWidth = 176;
        System.out.println("SCREEN_WIDTH=" + screenWidth);
        screenHeight = 208;
        System.out.println("SCREEN_HEIGHT = " + screenHeight);
        offsetX = 0;
        // Centres a 208-pixel-high layout vertically; with this fixed height the result is 0.
        offsetY = screenHeight - 208 >> 1;
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        charWidth = boldFont.stringWidth("\u6211");
        lineHeight = boldFont.getHeight();
        buttonPositions = new int[2][2];
        buttonPositions[0][0] = (screenWidth >> 1) - 5;
        buttonPositions[0][1] = (screenHeight >> 1) - 20;
        buttonPositions[1][0] = (screenWidth >> 1) - 5;
        buttonPositions[1][1] = (screenHeight >> 1) + 20;
        aboutMaxScroll = -Math.max(0, 9 - (screenHeight - 20) / lineHeight) - 1;
        gameState = 2;
    }

    /**
     * Loads the logo and the second splash image shown in states 2 and 100; a failure is printed
     * and leaves the image null.
     */
    private static void loadSplashImages() {
        try {
            logoImage = Image.createImage("/b.png");
            splashImage = Image.createImage("/c.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads com.bin into SpriteAnimation.blockData: a block count byte, then for each block a
     * record count and five unsigned bytes per record, stored flat so record j of block i starts
     * at j * 5. A truncated file leaves -1 in the remaining slots, since read returns -1 at the
     * end of the stream.
     */
    private void loadCompressedSprites() {
        try {
            InputStream comIn = getClass().getResourceAsStream("/com.bin");
            int blockCount = comIn.read();
            SpriteAnimation.blockData = new short[blockCount][];
            int i = 0, j = 0;
            for (; i < blockCount; i++) {
                int recordCount = comIn.read();
                SpriteAnimation.blockData[i] = new short[recordCount * 5];
                for (j = 0; j < recordCount; j++) {
                    SpriteAnimation.blockData[i][j * 5 + 0] = (short) comIn.read();
                    SpriteAnimation.blockData[i][j * 5 + 1] = (short) comIn.read();
                    SpriteAnimation.blockData[i][j * 5 + 2] = (short) comIn.read();
                    SpriteAnimation.blockData[i][j * 5 + 3] = (short) comIn.read();
                    SpriteAnimation.blockData[i][j * 5 + 4] = (short) comIn.read();
                }
            }
            comIn.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads tagged entries from words.bin: tag 1 is followed by a UTF string stored at the next
     * index, tag 23 ends the table, and any other byte is skipped on its own. A read error, or a
     * 51st string overflowing words, stops reading but keeps what was loaded.
     */
    private void loadWords() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/words.bin"));
            // Starts at -1 so the first string lands at index 0.
            int count = -1;
            boolean go = true;
            try {
                while (go) {
                    switch (dis.readByte()) {
                        case 1:
                            count++;
                            words[count] = dis.readUTF();
                            break;
                        case 23:
                            go = false;
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
            dis.close();
            // the text for the page in state 7 is built from entries 21, 0 and 40, wrapped once to
            // screen width - 20 and kept in explainLines; entry 0 is then cleared to free the
            // memory
            words[0] = unescapeNewlines(String.valueOf(words[21]) + words[0] + words[40]);
            explainLines = wrapText(words[0], boldFont, screenWidth - 20, ",.\n");
            explainLineCount = explainLines.size();
            words[0] = null;
            System.gc();
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Draws text in fixed rows of wordWidth / charWidth characters, starting at y and moving up 2
     * px per call through scrollOffset. Once the offset passes height plus the text's height, it
     * resets the offset and clears textScrolling to tell the state machine the page is done.
     * Example: wordWidth 156 and charWidth 12 give 13 characters per row, so 40 characters make
     * three full rows and a tail of one.
     */
    private static void drawWrappedText(Graphics g, String text, int color, int wordWidth, int height, int x, int y) {
        g.setColor(color);
        g.setFont(boldFont);
        int rows = wordWidth / charWidth;
        int linesNum = text.length() / rows;
        int tail = text.length() % rows;
        if ((scrollOffset - 2) > ((height + linesNum * lineHeight) - 5)) {
            scrollOffset = 0;
            textScrolling = false;
        } else {
            scrollOffset += 2;
        }
        for (int i = 0; i < linesNum * rows; i += rows) {
            g.drawSubstring(text, i, rows, x, (y - scrollOffset) + i / rows * lineHeight, 20);
        }
        if (tail != 0) {
            g.drawSubstring(text, linesNum * rows, tail, x, (y - scrollOffset) + linesNum * lineHeight, 20);
        }
    }

    /**
     * Starts the text at the bottom edge (y = screenHeight) so it rises into view, then paints the
     * top half brown again, so text shows only in the lower half and seems to vanish at the
     * middle. The height passed is screenWidth >> 1 (88 px), which with the row count decides when
     * the page ends.
     */
    private final void drawStoryPage(Graphics g, String textContent) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(56, 45, 23);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawWrappedText(g, textContent, 16777215, screenWidth - 20, screenWidth >> 1, 10, screenHeight);
        g.setColor(56, 45, 23);
        g.fillRect(0, 0, screenWidth, screenHeight >> 1);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads the portrait sheet and the frame tables for portraits (head.bin) and items
     * (daoju1.bin), each a count byte followed by five bytes per frame. It runs in the third
     * loading step, before dialogs or the HUD need the tables.
     */
    private void loadHeadAndItemFrames() {
        try {
            headImage = Image.createImage("/head.png");
            InputStream headIn = getClass().getResourceAsStream("/head.bin");
            int headCount = headIn.read();
            headFrames = new int[headCount][5];
            for (int i = 0; i < headCount; i++) {
                for (int j = 0; j < 5; j++) {
                    headFrames[i][j] = headIn.read();
                }
            }
            headIn.close();
            Image.createImage("/daoju.png");
            InputStream itemIn = getClass().getResourceAsStream("/daoju1.bin");
            int itemCount = itemIn.read();
            itemFrames = new int[itemCount][5];
            for (int i = 0; i < itemCount; i++) {
                for (int j = 0; j < 5; j++) {
                    itemFrames[i][j] = itemIn.read();
                }
            }
            itemIn.close();
        } catch (Exception ec) {
            ec.printStackTrace();
        }
    }

    /**
     * Reads dialog.bin: a level count, then for each level two sets (before and after play), each
     * a line count followed by a portrait flag byte and a UTF string per line. Lines are later
     * indexed with currentLevel - 1, so the file must list levels in order from 1.
     */
    private void loadDialogs() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/dialog.bin"));
            int n = dis.read();
            dialogFlags = new byte[n][2][];
            dialogTexts = new String[n][2][];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < 2; j++) {
                    int sub = dis.read();
                    dialogFlags[i][j] = new byte[sub];
                    dialogTexts[i][j] = new String[sub];
                    for (int k = 0; k < sub; k++) {
                        dialogFlags[i][j][k] = dis.readByte();
                        dialogTexts[i][j][k] = dis.readUTF();
                    }
                }
            }
            dis.close();
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Moves to the next page of the current line, to the next line, or out of the dialog. Pages
     * hold 2 * chrsInLine characters: with 10 per row, a 45-character line shows 0-19, 20-39 and
     * 40-44, and the next press moves charIndex to 45 and on to the next line. After the last line
     * it resets positions, runs the follow-up for nextState, enters that state and frees the
     * dialog images, returning true; otherwise it returns false.
     */
    private final boolean advanceDialog() {
        int curLen = dialogTexts[currentLevel - 1][dialogSet][dialogLine].length();
        int perPage = 2 * chrsInLine;
        // Skips past the page just shown.
        charIndex += dialogLen;
        if (charIndex < curLen) {
            int remaining = curLen - charIndex;
            if (remaining > perPage) {
                dialogLen = perPage;
            } else if (remaining <= perPage) {
                dialogLen = remaining;
            }
        } else if (charIndex >= curLen) {
            dialogLine++;
            if (dialogLine > dialogTexts[currentLevel - 1][dialogSet].length - 1) {
                charIndex = 0;
                dialogLine = 0;
                switch (nextState) {
                    // Leaving for the victory screen starts the victory tune.
                    case 16:
                        musicTrack = 0;
                        playMusicForState(2, -1);
                        break;
                    // the marquee drawn behind the dialog moved the shared scrollOffset
                    case 18:
                        scrollOffset = 0;
                        break;
                    default:
                        break;
                }
                // Clears held keys so the press that closed the dialog is not also taken by the
                // next state.
                keyState = 0;
                releaseHeroPreview();
                gameState = nextState;
                releaseDialogImages();
                topDialogShown = false;
                bottomDialogShown = false;
                return true;
            }
            // Resets charIndex and the page length for the new line, reloading frame images if
            // needed.
            prepareDialogLine();
        }
        return false;
    }

    /**
     * Draws the framed box across the top (isTop) or bottom of the screen from four pieces: a
     * corner piece, an edge piece, repeated middle tiles and an end piece, over a dark fill. The
     * bottom box mirrors the top one by anchoring pieces right and bottom (24 = TOP|RIGHT, 36 =
     * BOTTOM|LEFT, 40 = BOTTOM|RIGHT). The green band is skipped when nextState is 10, so the
     * chapter title card drawn beneath stays visible.
     */
    private final void drawDialogBox(Graphics g, boolean isTop) {
        // Enough tiles to cover the space between the fixed pieces, plus one for the remainder:
        // width 176, fixed pieces 40 + 10 + 10 and tiles 16 wide give 116 / 16 + 1 = 8.
        dialogTileCount = (screenWidth - (dialogCornerWidth + dialogEdgeWidth + dialogEndWidth)) / dialogTileWidth + 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (isTop) {
            if (nextState != 10) {
                g.setColor(141, 198, 63);
                g.fillRect(0, 0, screenWidth, dialogHeight + 5);
            }
            g.setColor(0, 89, 81);
            g.fillRect(dialogCornerWidth, 3, screenWidth - dialogCornerWidth, dialogHeight);
            g.drawImage(dialogCornerImage, 0, 3, 20);
            g.drawImage(dialogEdgeImage, dialogCornerWidth, 3, 20);
            for (int i = 0; i < dialogTileCount; i++) {
                g.drawImage(dialogTileImage, dialogCornerWidth + dialogEdgeWidth + i * dialogTileWidth - 3, 3, 20);
                g.drawImage(dialogTileImage, dialogCornerWidth + dialogEdgeWidth + i * dialogTileWidth - 3, dialogEdgeHeight, 20);
            }
            g.drawImage(dialogEndImage, screenWidth, 3, 24);
        } else {
            if (nextState != 10) {
                g.setColor(141, 198, 63);
                g.fillRect(0, screenHeight - (dialogHeight + 5) - 5, screenWidth, dialogHeight + 5);
            }
            g.setColor(0, 89, 81);
            g.fillRect(0, screenHeight - 2 - 5 - dialogHeight, screenWidth - dialogCornerWidth, dialogHeight);
            g.drawImage(dialogCornerImage, screenWidth, screenHeight - dialogEdgeHeight - 5, 24);
            g.drawImage(dialogEdgeImage, 0, screenHeight - 2 - 5, 36);
            g.drawImage(dialogEndImage, screenWidth - dialogCornerWidth, screenHeight - 2 - 5, 40);
            for (int i = 0; i < dialogTileCount; i++) {
                g.drawImage(dialogTileImage, dialogEdgeWidth + i * dialogTileWidth - 3, screenHeight - 6 - 5, 20);
                g.drawImage(dialogTileImage, dialogEdgeWidth + i * dialogTileWidth - 3, screenHeight - 3 - dialogEdgeHeight - 5, 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Readies the line at dialogLine for display: loads any dialog images freed since the last
     * dialog, measures them, and sets up the first page. Each dialog start calls it after setting
     * dialogSet and nextState, because drawing needs the sizes and images it sets.
     */
    private final void prepareDialogLine() {
        try {
            if (dialogCornerImage == null) {
                dialogCornerImage = Image.createImage("/dialog1.png");
            }
            if (dialogEdgeImage == null) {
                dialogEdgeImage = Image.createImage("/dialog2.png");
            }
            if (dialogTileImage == null) {
                dialogTileImage = Image.createImage("/dialog3.png");
            }
            if (dialogEndImage == null) {
                dialogEndImage = Image.createImage("/dialog4.png");
            }
            if (jumpImage == null) {
                jumpImage = Image.createImage("/jumpover.png");
            }
            dialogCornerWidth = dialogCornerImage.getWidth();
            dialogEdgeWidth = dialogEdgeImage.getWidth();
            dialogTileWidth = dialogTileImage.getWidth();
            dialogEndWidth = dialogEndImage.getWidth();
            dialogHeight = dialogEdgeImage.getHeight();
            dialogEdgeHeight = dialogEndImage.getHeight();
        } catch (Exception er) {
            er.printStackTrace();
        }
        // chars per line
        chrsInLine = (screenWidth - dialogCornerImage.getWidth() - 30) / charWidth;

        int textLen = dialogTexts[currentLevel - 1][dialogSet][dialogLine].length();
        charIndex = 0;
        int perPage = 2 * chrsInLine;
        // A line that fits in two rows is shown whole on one page.
        if (charIndex + perPage >= textLen) {
            dialogLen = textLen - charIndex;
            return;
        }
        dialogLen = perPage;
    }

    /**
     * Draws the boxes already shown, then the portrait and current page for the line's flag: flag
     * 1 puts the portrait in the top-left box, flags 2 to 9 in the bottom-right box, and any other
     * flag draws no text. Each portrait is cut from headImage by clipping to its frame rectangle
     * and shifting the whole sheet so that frame lands in the clip. Errors are printed and the
     * rest of the frame is skipped.
     */
    private final void drawDialogScene(Graphics g) {
        try {
            if (topDialogShown) {
                drawDialogBox(g, true);
            }
            if (bottomDialogShown) {
                drawDialogBox(g, false);
            }
            byte picIdx = dialogFlags[currentLevel - 1][dialogSet][dialogLine];
            switch (picIdx) {
                case 1:
                    topDialogShown = true;
                    // headIndex turns the flag into a frame row of headFrames.
                    g.setClip(3, 5, headFrames[headIndex[picIdx - 1]][3], headFrames[headIndex[picIdx - 1]][4]);
                    g.drawImage(headImage, 0 - headFrames[headIndex[picIdx - 1]][1] + 3, 0 - headFrames[headIndex[picIdx - 1]][2] + 5, 20);
                    g.setClip(0, 0, screenWidth, dialogHeight);
                    // Text starts right of the corner piece and is centred vertically for two
                    // rows.
                    drawTypedText(g, dialogTexts[currentLevel - 1][dialogSet][dialogLine], 16777215, dialogCornerWidth + 15, 5 + (dialogHeight - 2 * lineHeight) / 2);
                    return;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    bottomDialogShown = true;
                    g.setClip(screenWidth - dialogCornerWidth, screenHeight - dialogHeight - 3, headFrames[headIndex[picIdx - 1]][3], headFrames[headIndex[picIdx - 1]][4]);
                    g.drawImage(headImage, screenWidth - dialogCornerWidth - headFrames[headIndex[picIdx - 1]][1], screenHeight - dialogHeight - headFrames[headIndex[picIdx - 1]][2] - 3, 20);
                    g.setClip(0, screenHeight - dialogHeight - 5, screenWidth, dialogHeight);
                    // Text is centred for two rows inside the bottom box, 5 px above the screen
                    // edge.
                    drawTypedText(g, dialogTexts[currentLevel - 1][dialogSet][dialogLine], 16777215, 15, screenHeight - (2 * lineHeight + (dialogHeight - 2 * lineHeight) / 2) - 5);
                    break;
                default:
                    break;
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Draws the page starting at charIndex: dialogLen characters in rows of chrsInLine, one
     * lineHeight apart. With chrsInLine 8 and dialogLen 13 it draws one full row of 8 and a second
     * row of 5.
     */
    private static void drawTypedText(Graphics g, String text, int color, int x, int y) {
        g.setColor(color);
        g.setFont(boldFont);
        int linesNum = dialogLen / chrsInLine;
        int tail = dialogLen % chrsInLine;
        int i = charIndex;
        for (int line = 0; line < linesNum; line++) {
            g.drawSubstring(text, i, chrsInLine, x, y + line * lineHeight, 20);
            i += chrsInLine;
        }
        if (tail != 0) {
            g.drawSubstring(text, i, tail, x, y + linesNum * lineHeight, 20);
        }
    }

    /**
     * Turns each two-character backslash-n sequence into a newline followed by a space, so the
     * text length stays the same; a lone backslash at the very end is left as is.
     */
    private static String unescapeNewlines(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0, len = chars.length; i < len - 1; ++i) {
            if ((chars[i] == '\\') && (chars[i + 1] == 'n')) {
                chars[i] = '\n';
                chars[i + 1] = ' ';
            }
        }
        return new String(chars);
    }

    /**
     * Splits text into lines no wider than maxWidth in the given font. For each line it first
     * tries the text up to the next newline; otherwise it starts from the previous line's length
     * and steps one character at a time until the line fits but one more character would not, then
     * backs up to just after the last character found in breakChars, keeping the fitted length if
     * none is found. A newline that ends a line is dropped. step records the phase for the error
     * message, and on an exception the lines made so far are returned.
     */
    private static Vector wrapText(String text, Font font, int maxWidth, String breakChars) {
        Vector lines = new Vector();
        String rest = text;
        // Length of the last line, used as the starting guess so each search begins close to the
        // answer.
        int guess = 1;
        int step = 0;
        try {
            while (!rest.equals("")) {
                int end = rest.indexOf("\n");
                // A newline-ended line that is too wide is wrapped like any other text.
                if (end > 0 && font.stringWidth(rest.substring(0, end - 1)) >= maxWidth) {
                    end = -1;
                }
                step = 1;
                search: {
                    if (end == -1) {
                        // A guess longer than the rest takes the rest whole without measuring it.
                        if (guess > rest.length()) {
                            end = rest.length();
                        } else {
                            end = guess;
                            // dir is -1 when the guess is too wide, so the loop shrinks the line;
                            // otherwise it grows it.
                            int dir = font.stringWidth(rest.substring(0, end)) > maxWidth ? -1 : 1;
                            if (end < rest.length()) {
                                // grow or shrink until the line just fits
                                while ((font.stringWidth(rest.substring(0, end)) > maxWidth
                                        || font.stringWidth(rest.substring(0, end + 1)) <= maxWidth)
                                        && (end += dir) != rest.length()) {
                                }
                            }
                        }
                        step = 2;
                        if (!breakChars.equals("")) {
                            int fitEnd = end;
                            // Only text that continues past this line needs a break point; the
                            // final piece is kept whole.
                            if (end < rest.length()) {
                                // step back to the last break character
                                do {
                                    if (breakChars.indexOf(rest.substring(end - 1, end)) != -1) {
                                        // Leaving the labelled block keeps end just after the
                                        // break character.
                                        break search;
                                    }
                                } while (--end != 0);
                                // No break character in the line, so it is cut at the fitted width
                                // instead.
                                end = fitEnd;
                            }
                        }
                    }
                }
                step = 3;
                guess = end;
                lines.addElement(rest.substring(0, end));
                if (end == rest.length()) {
                    rest = "";
                } else if ((rest = rest.substring(end)).substring(0, 1).equals("\n")) {
                    rest = rest.substring(1);
                }
                step = 4;
            }
            return lines;
        } catch (Exception e) {
            System.out.println("getSubsection:" + e + "sin= " + step);
        }
        return lines;
    }

    /**
     * Game loop: each pass updates, repaints and waits for the paint to finish, then sleeps out
     * the rest of an 80 ms frame, so a 30 ms pass sleeps 50 ms and a pass over 80 ms runs the next
     * at once. An exception in one pass is printed and the loop goes on. When gameRunning turns
     * false the inner loop ends, and with exitRequested set the application is closed.
     */
    public final void run() {
        boolean running = true;
        while (running) {
            while (gameRunning) {
                long startTime = System.currentTimeMillis();
                try {
                    // Forces a collection when less than 50,000 bytes of heap are free.
                    if (Runtime.getRuntime().freeMemory() < 50000L) {
                        System.gc();
                    }
                    updateGameState();
                    repaint();
                    // Waits for the pending paint so update and drawing do not overlap within a
                    // frame.
                    serviceRepaints();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int timeSpent = (int) (System.currentTimeMillis() - startTime);
                try {
                    if (timeSpent < 80) {
                        Thread.sleep(80 - timeSpent);
                    }
                } catch (InterruptedException er) {
                    er.printStackTrace();
                }
            }
            if (exitRequested) {
                running = false;
                MonkeyMIDlet.app.exitApp();
            }
        }
    }

    // key bits: 1 left, 2 right, 4 up, 8 down, 0x20 fire, 0x800 right soft key, 0x2000 left soft key
    public final void keyReleased(int key) {
        switch (key) {
            case -7:
                keyState &= ~0x800;
                return;
            case -6:
                keyState &= ~0x2000;
                return;
            case -5:
                keyState &= ~0x20;
                break;
            case -4:
            case KEY_NUM6:
                keyState &= ~2;
                return;
            case -3:
            case KEY_NUM4:
                keyState &= ~1;
                return;
            case -2:
            case KEY_NUM8:
                keyState &= ~8;
                return;
            case -1:
            case KEY_NUM2:
                keyState &= ~4;
                return;
            case KEY_POUND:
                keyState &= ~0x80;
                return;
            case KEY_STAR:
                keyState &= ~0x400;
                return;
            case KEY_NUM0:
                keyState &= ~0x100;
                return;
            case KEY_NUM1:
                keyState &= ~0x10;
                return;
            case KEY_NUM3:
                keyState &= ~0x200;
                return;
            case KEY_NUM5:
                keyState &= ~0x20;
                return;
            case KEY_NUM7:
                keyState &= ~0x40;
                return;
            case KEY_NUM9:
                keyState &= ~0x1000;
                return;
            default:
                break;
        }
    }

    /**
     * Sets the bit of the pressed key with the same mapping as keyReleased; the bit stays set
     * until release or resetKeys, and updateKeyEdges turns its first tick into a press.
     */
    public final void keyPressed(int key) {
        switch (key) {
            case -7:
                keyState |= 0x800;
                return;
            case -6:
                keyState |= 0x2000;
                return;
            case -5:
                keyState |= 0x20;
                break;
            case -4:
            case KEY_NUM6:
                keyState |= 2;
                return;
            case -3:
            case KEY_NUM4:
                keyState |= 1;
                return;
            case -2:
            case KEY_NUM8:
                keyState |= 8;
                return;
            case -1:
            case KEY_NUM2:
                keyState |= 4;
                return;
            case KEY_POUND:
                keyState |= 0x80;
                return;
            case KEY_STAR:
                keyState |= 0x400;
                return;
            case KEY_NUM0:
                keyState |= 0x100;
                return;
            case KEY_NUM1:
                keyState |= 0x10;
                return;
            case KEY_NUM3:
                keyState |= 0x200;
                return;
            case KEY_NUM5:
                keyState |= 0x20;
                return;
            case KEY_NUM7:
                keyState |= 0x40;
                return;
            case KEY_NUM9:
                keyState |= 0x1000;
                return;
            default:
                break;
        }
    }

    /**
     * Marks keys that are down now but were not at the previous tick. Example: previous 0x02 and
     * current 0x22 give 0x20, so only fire counts as newly pressed; holding both on the next tick
     * gives 0.
     */
    private static void updateKeyEdges(int currentMask) {
        keyPressedBits = ~keyPrevBits & currentMask;
        keyPrevBits = currentMask;
    }

    /**
     * Runs one tick of behaviour for each visible actor within 150 px of either screen edge,
     * dispatching on type, but only while the hero is visible. A second pass over all actors
     * removes defeated common enemies (types 50 to 100) and may leave an item drop where they
     * fell.
     */
    private final void updateActors() {
        if (actors != null && actors[heroIndex].visible) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null
                        && actors[i].visible
                        && actors[i].posX > cameraX - 150
                        && actors[i].posX < cameraX + screenWidth + 150) {
                    switch (actors[i].type) {
                        case 1:
                            // The hero (type 1) reads input and moves; its shield animation loops
                            // while special mode is on.
                            actors[heroIndex].handleInput();
                            actors[heroIndex].update();
                            if (actors[heroIndex].specialActive) {
                                heroProtect.frame++;
                                if (heroProtect.frame == heroProtect.frameCount()) {
                                    heroProtect.frame = 0;
                                }
                            }
                            // The hero has just died: open the purchase prompt in state 20, where,
                            // with no refill flag set, a successful purchase revives the hero.
                            if (!actors[i].visible) {
                                gameState = 20;
                                messageLines = new String[]{"\u53d1\u9001\u77ed\u4fe1\u542f\u52a8", "\u590d\u6d3b\u751f\u547d",
                                        "\u66f4\u591a\u4fe1\u606f", "\u8bf7\u67e5\u770b\u5e2e\u52a9"};
                            }
                            break;
                        case 2:
                            actors[i].updateAi();
                            if (bossFire.visible) {
                                bossFire.updateProjectile();
                            }
                            break;
                        case 4:
                            actors[i].frame++;
                            // Loops over every frame but the last: with 6 frames it shows 0 to 4.
                            if (actors[i].frame == actors[i].frameCount() - 1) {
                                actors[i].frame = 0;
                            }
                            break;
                        case 5:
                            actors[i].updateAttack();
                            if (buddhaEffect.visible) {
                                buddhaEffect.updateHitEffect();
                            }
                            break;
                        case 6:
                            actors[i].updatePickup();
                            break;
                        case 7:
                            actors[i].updateIdle();
                            break;
                        case 50:
                        case 70:
                        case 80:
                        case 90:
                        case 100:
                            actors[i].updatePatrol();
                            break;
                        case 60:
                            actors[i].updateApproach();
                            break;
                        case 110:
                            actors[i].updateStone();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                switch (actors[i].type) {
                    case 50:
                    case 60:
                    case 70:
                    case 80:
                    case 90:
                    case 100:
                        if (!actors[i].visible) {
                            int locationX = actors[i].posX;
                            int locationY = actors[i].posY;
                            if (actors[i].type == 60) {
                                // Drops from type 60 land 10 px lower.
                                locationY += 10;
                            }
                            actors[i] = null;
                            // Compacts actors so the removed slot disappears; the array is one
                            // shorter from here on.
                            removeNullActors();
                            // The roll picks the item by bands: below 5 gives item 0, 11 to 14
                            // item 1, 21 to 24 item 2 and 31 to 34 item 3; any other roll drops
                            // nothing.
                            int chance = SpriteAnimation.randomInRange(0, 40);
                            if (chance < 5) {
                                chance = 0;
                                dropPending = true;
                            } else if (chance > 10 && chance < 15) {
                                chance = 1;
                                dropPending = true;
                            } else if (chance > 20 && chance < 25) {
                                chance = 2;
                                dropPending = true;
                            } else if (chance > 30 && chance < 35) {
                                chance = 3;
                                dropPending = true;
                            }
                            if (dropPending) {
                                try {
                                    if (actorImages[12] == null) {
                                        actorImages[12] = Image.createImage("/daoju.png");
                                    }
                                    // Only one drop exists at a time, so a new one replaces any
                                    // earlier drop. Its action is the item index from the roll,
                                    // and it is placed 10 px up and left of the enemy.
                                    dropItem = new EnemySprite(actorImages, "/daoju.bin", 10, 15, 15);
                                    dropItem.type = 10;
                                    dropItem.action = chance;
                                    dropItem.posX = locationX - 10;
                                    dropItem.posY = locationY - 10;
                                    dropItem.visible = true;
                                    dropPending = false;
                                } catch (Exception er) {
                                    er.printStackTrace();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds actors without a null entry by copying everything except the null slot into an
     * array one shorter, so [h, a, null, b] becomes [h, a, b]. Later actors' indexes drop by one,
     * so slots stop matching spawn record order after a removal.
     */
    private static void removeNullActors() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null) {
                pendingSprites = new EnemySprite[actors.length - 1];
                for (int j = 0; j < i; j++) {
                    pendingSprites[j] = actors[j];
                }
                for (int j = i + 1; j < actors.length; j++) {
                    pendingSprites[j - 1] = actors[j];
                }
                actors = new EnemySprite[pendingSprites.length];
                for (int j = 0; j < pendingSprites.length; j++) {
                    actors[j] = pendingSprites[j];
                }
            }
        }
    }

    /**
     * clouds are made on first use, one per mid-layer width, and drift with updateDrift; one
     * that leaves past -60 px comes back just beyond the right end of the map
     */
    private final void updateClouds() {
        // Places one cloud per middle-layer width, at the right end of each span: with cellCols 40
        // the first three clouds start at x 960, 1920 and 2880.
        if (clouds == null) {
            clouds = new EnemySprite[mapCols / cellCols];
            for (int i = 0; i < clouds.length; i++) {
                // A roll below 10, 20 or 30 gives height row 0, 1 or 2, which is y 20, 35 or 50.
                int row = SpriteAnimation.randomInRange(0, 30);
                if (row < 10) {
                    row = 0;
                } else if (row < 20) {
                    row = 1;
                } else if (row < 30) {
                    row = 2;
                }
                try {
                    if (actorImages[13] == null) {
                        actorImages[13] = Image.createImage("/cloud1.png");
                    }
                    clouds[i] = new EnemySprite(actorImages, "/cloud.bin", 8, 15, 15);
                    clouds[i].type = 8;
                    clouds[i].action = row;
                    clouds[i].posX = cellCols * tileWidth * (i + 1);
                    clouds[i].posY = row * 15 + 20;
                    clouds[i].visible = true;
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        }
        if (clouds != null) {
            for (int i = 0; i < clouds.length; i++) {
                if (clouds[i] != null) {
                    clouds[i].updateDrift();
                    if (clouds[i].posX < -60) {
                        clouds[i].posX = mapCols * tileWidth + 80;
                    }
                }
            }
        }
    }

    /**
     * Handles the title carousel: left or right starts a slide toward the previous or next of the
     * seven buttons, wrapping between 0 and 6, and fire or the left soft key opens the screen for
     * the current button. Input is ignored until drawTitleScreen reports through menuScrollDone
     * that the previous slide has finished.
     */
    private final void updateTitleMenu() {
        if (menuScrollDone) {
            if ((keyPressedBits & 1) != 0) {
                resetKeys();
                menuScrollDone = false;
                menuScrollRight = false;
                menuScrollSpeed = -Math.abs(menuScrollSpeed);
                nextMenuCursor = menuCursor - 1;
                if (nextMenuCursor < 0) {
                    nextMenuCursor = 6;
                }
            } else if ((keyPressedBits & 2) != 0) {
                resetKeys();
                menuScrollDone = false;
                menuScrollRight = true;
                menuScrollSpeed = Math.abs(menuScrollSpeed);
                nextMenuCursor = menuCursor + 1;
                if (nextMenuCursor > 6) {
                    nextMenuCursor = 0;
                }
            } else if ((keyPressedBits & 0x20) != 0 || (keyPressedBits & 0x2000) != 0) {
                resetKeys();
                switch (menuCursor) {
                    case 0: // start game
                        // Start game: loading begins in state 6 with currentLevel as it stands.
                        gameState = 6;
                        cameraY = 0;
                        cameraX = 0;
                        break;
                    case 1: // load
                        gameState = 25;
                        break;
                    case 2:
                        // Asks the platform to open the product page, then closes the application.
                        openWebsite();
                        break;
                    case 3:
                        gameState = 8;
                        break;
                    case 4:
                        gameState = 7;
                        break;
                    case 5:
                        gameState = 11;
                        break;
                    case 6: // exit
                        gameState = 98;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Moves the left scroll limit to the previous section's right edge once the hero is half a
     * screen past it, so the camera cannot go back. Example: an edge at column 40 is 960 px; once
     * the hero reaches 1048 px, scrollMinX becomes 960. It also turns scrolling back on once the
     * hero passes sectionMidX.
     */
    private static void updateSectionBounds() {
        try {
            if (sectionId > 0 && actors[heroIndex].posX >= sectionDataTable[sectionId - 1][2] * tileWidth + (screenWidth >> 1)) {
                scrollMinX = sectionDataTable[sectionId - 1][2] * tileWidth;
            }
            if (scrollEnabled || actors[heroIndex].posX <= sectionMidX) {
                return;
            }
            scrollEnabled = true;
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Keeps the hero inside [minX, maxX - tileWidth] and at y >= 0, then centres the camera on the
     * hero where the limits allow. Example with minX 0, maxX 960 and width 176: hero x 50 gives
     * cameraX 0, x 500 gives 412, and x 900 gives the right limit 784.
     */
    private static void clampCamera(int minX, int maxX) {
        actors[heroIndex].posX = actors[heroIndex].posX < minX ? minX : actors[heroIndex].posX;
        actors[heroIndex].posX = actors[heroIndex].posX > maxX - tileWidth ? maxX - tileWidth : actors[heroIndex].posX;
        actors[heroIndex].posY = actors[heroIndex].posY < 0 ? 0 : actors[heroIndex].posY;

        // Horizontal scrolling follows the player
        if (actors[heroIndex].posX < (screenWidth >> 1) + minX) {
            cameraX = minX;
        } else if (actors[heroIndex].posX >= (screenWidth >> 1) + minX
                && actors[heroIndex].posX <= maxX - (screenWidth >> 1)) {
            cameraX = actors[heroIndex].posX - (screenWidth >> 1);
        } else if (actors[heroIndex].posX > maxX - (screenWidth >> 1)) {
            cameraX = maxX - screenWidth;
            // A range narrower than the screen would give a negative camera, so it falls back to
            // minX.
            if (cameraX < 0) {
                cameraX = minX;
            }
        }

        // Vertical scrolling follows the player
        if (mapPixelHeight <= screenHeight) {
            cameraY = 0;
        } else if (actors[heroIndex].posY < (screenHeight >> 1)) {
            cameraY = 0;
        } else if (actors[heroIndex].posY >= (screenHeight >> 1)
                && actors[heroIndex].posY <= mapPixelHeight - (screenHeight >> 1)) {
            cameraY = actors[heroIndex].posY - (screenHeight >> 1);
        } else if (actors[heroIndex].posY > mapPixelHeight - (screenHeight >> 1)) {
            // At the bottom of the map the last screenHeight pixels stay in view.
            cameraY = mapPixelHeight - screenHeight;
        }
    }

    /**
     * Starts a fresh actorImages array, loads the hero sheets into slots 4 to 7 and builds the
     * hero in actors[0] one tile right of the start cell, at full health and energy. It relies on
     * loadLevelData having sized actors and on loadTilesetImages having set the maxima for the
     * level.
     */
    private final void spawnHero() {
        actorImages = new Image[18];
        try {
            if (actorImages[4] == null) {
                actorImages[4] = Image.createImage("/renwu.png");
            }
            if (actorImages[6] == null) {
                actorImages[6] = Image.createImage("/xiaoguo.png");
            }
            if (actorImages[5] == null) {
                actorImages[5] = Image.createImage("/renwu2.png");
            }
            if (actorImages[7] == null) {
                actorImages[7] = Image.createImage("/yan.png");
            }
        } catch (IOException er) {
            er.printStackTrace();
        }

        heroIndex = 0;
        actors[heroIndex] = new EnemySprite(actorImages, "/hero.bin", 1, 20, 40);
        actors[heroIndex].action = 0;
        actors[heroIndex].setPosition(startMapCol * tileWidth + tileWidth, startMapRow * tileHeight);
        actors[heroIndex].visible = true;
        actors[heroIndex].health = EnemySprite.maxHealth;
        actors[heroIndex].energy = EnemySprite.maxEnergy;

        heroProtect = new SpriteAnimation(actorImages, "/heroprot.bin", 10, 25, 25);
        heroProtect.action = 0;
        heroProtect.visible = false;
    }

    /**
     * Creates the actors for the current section's spawn records at actors[startIndex + i]. For
     * each record it picks the sprite file by kind, loads the sheet into its actorImages slot if
     * missing, and builds the actor with size, position, health and damage from the per-kind
     * tables. Positions turn the tile column and row into pixels and add a kind-dependent drop so
     * the sprite stands on the ground. Any failure stops the remaining records.
     */
    private final void spawnLevelActors(int startIndex) {
        try {
            // Kept across records; each branch below sets it for the record's kind.
            String file = null;
            for (int i = 0; i < spawnData[sectionId].length; i++) {
                if (spawnData[sectionId][i][1] == 2) {
                    file = "/boss1.bin";
                    if (actorImages[16] == null) {
                        actorImages[16] = Image.createImage("/boss1.png");
                    }
                } else if (spawnData[sectionId][i][1] == 5) {
                    file = "/buddha.bin";
                    if (actorImages[14] == null) {
                        actorImages[14] = Image.createImage("/boss2.png");
                    }
                } else if (spawnData[sectionId][i][1] >= 50 && spawnData[sectionId][i][1] <= 59) {
                    file = "/bee.bin";
                    if (actorImages[0] == null) {
                        actorImages[0] = Image.createImage("/guai.png");
                    }
                } else if (spawnData[sectionId][i][1] >= 60 && spawnData[sectionId][i][1] <= 69) {
                    file = "/spook.bin";
                    if (actorImages[0] == null) {
                        actorImages[0] = Image.createImage("/guai.png");
                    }
                } else if (spawnData[sectionId][i][1] >= 70 && spawnData[sectionId][i][1] <= 79) {
                    file = "/crab.bin";
                    if (actorImages[0] == null) {
                        actorImages[0] = Image.createImage("/guai.png");
                    }
                } else if (spawnData[sectionId][i][1] >= 80 && spawnData[sectionId][i][1] <= 89) {
                    file = "/flower.bin";
                    if (actorImages[0] == null) {
                        actorImages[0] = Image.createImage("/guai.png");
                    }
                } else if (spawnData[sectionId][i][1] >= 90 && spawnData[sectionId][i][1] <= 99) {
                    file = "/bluefay.bin";
                    if (actorImages[0] == null) {
                        actorImages[0] = Image.createImage("/guai.png");
                    }
                } else if (spawnData[sectionId][i][1] >= 100 && spawnData[sectionId][i][1] <= 109) {
                    file = "/demon.bin";
                    if (actorImages[17] == null) {
                        actorImages[17] = Image.createImage("/demon.png");
                    }
                } else if (spawnData[sectionId][i][1] >= 110) {
                    file = "/stone.bin";
                    if (actorImages[3] == null) {
                        actorImages[3] = Image.createImage("/shitou.png");
                    }
                } else if (spawnData[sectionId][i][1] == 4) {
                    file = "/huoba.bin";
                    if (actorImages[10] == null) {
                        actorImages[10] = Image.createImage("/huoba.png");
                    }
                } else if (spawnData[sectionId][i][1] == 6) {
                    file = "/box.bin";
                    if (actorImages[11] == null) {
                        actorImages[11] = Image.createImage("/box.png");
                    }
                } else if (spawnData[sectionId][i][1] == 7) {
                    file = "/qipao.bin";
                    if (actorImages[9] == null) {
                        actorImages[9] = Image.createImage("/qipao.png");
                    }
                }
                // Kind 15 takes its size from the hit box tables and keeps the default stats.
                if (spawnData[sectionId][i][1] == 15) {
                    actors[startIndex + i] = new EnemySprite(actorImages, file, 15, hitboxWidths[0], hitboxHeights[0]);
                    actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight);
                    actors[i + startIndex].visible = true;
                } else {
                    // Boss kind 2 also gets a hidden fire projectile starting at its position; its
                    // stats come from table index 1 (250 hp, attack 30).
                    if (spawnData[sectionId][i][1] == 2) {
                        actors[i + startIndex] = new EnemySprite(actorImages, file, spawnData[sectionId][i][1],
                                spriteWidths[spawnData[sectionId][i][1] - 1],
                                spriteHeights[spawnData[sectionId][i][1] - 1]);
                        actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 15);
                        actors[i + startIndex].action = 5;
                        actors[i + startIndex].visible = true;
                        file = "/boss1fire.bin";
                        bossFire = new EnemySprite(actorImages, file, 43, 8, 5);
                        bossFire.setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 15);
                        bossFire.damage = 30;
                        bossFire.visible = false;
                        actors[i + startIndex].health = enemyMaxHp[spawnData[sectionId][i][1] - 1];
                        actors[i + startIndex].damage = attackPowers[spawnData[sectionId][i][1] - 1];
                    } else if (spawnData[sectionId][i][1] == 5) {
                        actors[i + startIndex] = new EnemySprite(actorImages, file, spawnData[sectionId][i][1],
                                spriteWidths[spawnData[sectionId][i][1] - 1],
                                spriteHeights[spawnData[sectionId][i][1] - 1]);
                        actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 15);
                        actors[i + startIndex].action = 0;
                        actors[i + startIndex].visible = true;
                        if (actorImages[15] == null) {
                            actorImages[15] = Image.createImage("/boss2fire.png");
                        }
                        file = "/buddhaeffect.bin";
                        buddhaEffect = new EnemySprite(actorImages, file, 43, 8, 5);
                        buddhaEffect.setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 15);
                        buddhaEffect.damage = 30;
                        buddhaEffect.visible = false;
                        actors[i + startIndex].health = enemyMaxHp[spawnData[sectionId][i][1] - 1];
                        actors[i + startIndex].damage = attackPowers[spawnData[sectionId][i][1] - 1];
                    } else if (spawnData[sectionId][i][1] == 4) {
                        actors[i + startIndex] = new EnemySprite(actorImages, file, spawnData[sectionId][i][1],
                                spriteWidths[spawnData[sectionId][i][1] - 1],
                                spriteHeights[spawnData[sectionId][i][1] - 1]);
                        actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 15);
                        actors[i + startIndex].action = 0;
                        actors[i + startIndex].visible = true;
                    } else if (spawnData[sectionId][i][1] == 6) {
                        actors[i + startIndex] = new EnemySprite(actorImages, file, spawnData[sectionId][i][1],
                                spriteWidths[spawnData[sectionId][i][1] - 1],
                                spriteHeights[spawnData[sectionId][i][1] - 1]);
                        // Levels 3 to 5 place boxes 15 px lower than other levels do.
                        if (currentLevel != 3 && currentLevel != 4 && currentLevel != 5) {
                            actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 20);
                        } else {
                            actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 35);
                        }
                        actors[i + startIndex].action = 0;
                        actors[i + startIndex].visible = true;
                    } else if (spawnData[sectionId][i][1] == 7) {
                        actors[i + startIndex] = new EnemySprite(actorImages, file, spawnData[sectionId][i][1],
                                spriteWidths[spawnData[sectionId][i][1] - 1],
                                spriteHeights[spawnData[sectionId][i][1] - 1]);
                        actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 25);
                        actors[i + startIndex].action = 0;
                        actors[i + startIndex].visible = true;
                    }
                    // Common enemies: the tens digit picks the family, so kinds 50 to 59 all build
                    // type 50, and kind / 10 indexes the tables.
                    if (spawnData[sectionId][i][1] >= 50) {
                        int spriteTypeId = spawnData[sectionId][i][1] / 10 * 10;
                        actors[i + startIndex] = new EnemySprite(actorImages, file, spriteTypeId,
                                spriteWidths[spawnData[sectionId][i][1] / 10],
                                spriteHeights[spawnData[sectionId][i][1] / 10]);
                        // Levels 3 to 5 place enemies 13 px lower than other levels, and type 60
                        // sits 10 px higher than the others in both cases. The patrol runs from
                        // the start cell to the cell in bytes 4 and 5 at the same vertical offset.
                        if (currentLevel != 3 && currentLevel != 4 && currentLevel != 5) {
                            if (actors[i + startIndex].type != 60) {
                                actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 20);
                                actors[i + startIndex].setPatrolBounds(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 20,
                                        spawnData[sectionId][i][5] * tileWidth, spawnData[sectionId][i][4] * tileHeight + 20);
                            } else if (actors[i + startIndex].type == 60) {
                                actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 10);
                                actors[i + startIndex].setPatrolBounds(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 10,
                                        spawnData[sectionId][i][5] * tileWidth, spawnData[sectionId][i][4] * tileHeight + 10);
                            }
                        } else if (actors[i + startIndex].type != 60) {
                            actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 33);
                            actors[i + startIndex].setPatrolBounds(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 33,
                                    spawnData[sectionId][i][5] * tileWidth, spawnData[sectionId][i][4] * tileHeight + 33);
                        } else if (actors[i + startIndex].type == 60) {
                            actors[i + startIndex].setPosition(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 23);
                            actors[i + startIndex].setPatrolBounds(spawnData[sectionId][i][3] * tileWidth, spawnData[sectionId][i][2] * tileHeight + 23,
                                    spawnData[sectionId][i][5] * tileWidth, spawnData[sectionId][i][4] * tileHeight + 23);
                        }
                        actors[i + startIndex].action = 0;
                        actors[i + startIndex].visible = true;
                        actors[i + startIndex].health = enemyMaxHp[spawnData[sectionId][i][1] / 10];
                        actors[i + startIndex].damage = attackPowers[spawnData[sectionId][i][1] / 10];
                    }
                    System.gc();
                }
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Reads the far background layer: column and row count bytes, one byte not used here, then the
     * layer through readLayer. Only levels 1, 2 and 7 load and draw it.
     */
    private final void loadBackLayer(int layerId) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("backmap" + layerId + ".bin"));
            int colCount = dis.read();
            int rowCount = dis.read();
            int totalCount = colCount * rowCount;
            dis.read();
            backLayer = readLayer(dis, totalCount, colCount, rowCount);
        } catch (Exception er) {
            er.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the middle-layer file: its size (kept in cellCols and cellRows), one skipped byte,
     * three layers of which only the first is kept, then, if a flag byte is 1, one more skipped
     * byte and a count of three-byte scenery records into eventGrid. The stream is closed in
     * finally after errors too.
     */
    private final void loadMidLayer(int layerId) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/midmap" + layerId + ".bin"));
            int colCount = dis.read();
            cellCols = colCount;
            int rowCount = dis.read();
            cellRows = rowCount;
            int total = colCount * rowCount;
            dis.read();
            midLayer = readLayer(dis, total, colCount, rowCount);
            readLayer(dis, total, colCount, rowCount);
            readLayer(dis, total, colCount, rowCount);
            if (dis.read() == 1) {
                dis.read();
                int count = dis.read();
                eventGrid = new byte[count][3];
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < 3; j++) {
                        eventGrid[i][j] = (byte) dis.read();
                    }
                }
            }
        } catch (Exception er) {
            er.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads everything the level map needs. Levels share middle layers in groups (1, 2, 7; 3 to 5;
     * 6; 8 and 9). The Map file holds its size and four layers, the second being the drawn front
     * layer and the fourth kept as sectionLayer, then, when the flag byte is 1, the section table,
     * start cell, spawn records per section and scenery records. actors is sized for the hero plus
     * the spawns of section 0.
     */
    private final void loadLevelData(int levelNum) {
        try {
            // background and ground layers shared by groups of levels
            if (levelNum == 1 || levelNum == 2 || levelNum == 7) {
                loadBackLayer(1);
            }
            if (levelNum == 1 || levelNum == 2 || levelNum == 7) {
                loadMidLayer(1);
            }
            if (levelNum == 4 || levelNum == 5 || levelNum == 3) {
                loadMidLayer(2);
            }
            if (levelNum == 6) {
                loadMidLayer(3);
            }
            if (levelNum == 8 || levelNum == 9) {
                loadMidLayer(4);
            }
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/Map" + levelNum + ".bin"));
            int colCount = dis.read();
            mapCols = colCount;
            int rowCount = dis.read();
            mapRows = rowCount;
            int total = colCount * rowCount;
            readLayer(dis, total, colCount, rowCount);
            frontLayer = readLayer(dis, total, colCount, rowCount);
            readLayer(dis, total, colCount, rowCount);
            sectionLayer = readLayer(dis, total, colCount, rowCount);
            if (dis.read() == 1) {
                int sectionCount = dis.read();
                sectionDataTable = new byte[sectionCount][3];
                for (int i = 0; i < sectionCount; i++) {
                    for (int j = 0; j < 3; j++) {
                        sectionDataTable[i][j] = (byte) dis.read();
                    }
                }
                scrollMinX = 0;
                // Limits for the current section, which after releaseLevelResources is section 0.
                scrollMaxX = sectionDataTable[sectionId][2] * tileWidth;
                // Shift binds looser than addition, so this is (scrollMinX + scrollMaxX) / 2: a
                // section ending at column 40 gives 960 and 480.
                sectionMidX = scrollMinX + scrollMaxX >> 1;
                dis.read();
                startMapRow = dis.read();
                startMapCol = dis.read();
                spawnData = new byte[sectionCount][][];
                for (int i = 0; i < sectionCount; i++) {
                    int spawnCount = dis.read();
                    spawnData[i] = new byte[spawnCount][6];
                    for (int j = 0; j < spawnCount; j++) {
                        for (int k = 0; k < 6; k++) {
                            spawnData[i][j][k] = (byte) dis.read();
                        }
                    }
                }
                int objectCount = dis.read();
                objectData = new byte[objectCount][3];
                for (int i = 0; i < objectCount; i++) {
                    for (int j = 0; j < 3; j++) {
                        objectData[i][j] = (byte) dis.read();
                    }
                }
                actors = new EnemySprite[1 + spawnData[0].length];
            }
            dis.close();
            // clampCamera uses this to decide whether the view scrolls vertically.
            mapPixelHeight = mapRows * tileHeight;
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Reads one layer if its flag byte is 1, filling [row][column] in row-major order from
     * totalLen signed bytes; any other flag means the layer is absent, and null is returned
     * without reading more. A read error also returns null.
     */
    private static byte[][] readLayer(DataInputStream din, int totalLen, int colNum, int rowNum) {
        try {
            if (din.read() == 1) {
                byte[][] layer = new byte[rowNum][colNum];
                for (int i = 0; i < totalLen; i++) {
                    int row = i / colNum;
                    int col = i % colNum;
                    layer[row][col] = din.readByte();
                }
                return layer;
            }
            return null;
        } catch (Exception er) {
            er.printStackTrace();
            return null;
        }
    }

    /**
     * Picks the tileset for the level group and sets the hero's maximum health and energy to
     * match: 200 for levels 1 and 2, 250 for 3 to 5, 300 for 6 and 7, 350 for 8 and 9. It then
     * loads each scenery image that objectData (and eventGrid in level 6) needs into slot (kind +
     * 5) % 10; kind 28, for example, loads groundimg3.png into slot 3. Needs the records from
     * loadLevelData.
     */
    private void loadTilesetImages() {
        try {
            if (currentLevel == 1 || currentLevel == 2 || currentLevel == 7) {
                tileImage = Image.createImage("/map1.png");
                if (currentLevel == 7) {
                    EnemySprite.maxEnergy = 300;
                    EnemySprite.maxHealth = 300;
                } else {
                    EnemySprite.maxEnergy = 200;
                    EnemySprite.maxHealth = 200;
                }
            } else if (currentLevel == 3 || currentLevel == 4 || currentLevel == 5) {
                tileImage = Image.createImage("/map2.png");
                EnemySprite.maxEnergy = 250;
                EnemySprite.maxHealth = 250;
            } else if (currentLevel == 6) {
                tileImage = Image.createImage("/map3.png");
                EnemySprite.maxEnergy = 300;
                EnemySprite.maxHealth = 300;
            } else if (currentLevel == 8 || currentLevel == 9) {
                tileImage = Image.createImage("/map4.png");
                EnemySprite.maxEnergy = 350;
                EnemySprite.maxHealth = 350;
            }
            for (int i = 0; i < objectData.length; i++) {
                if (groundImages[(objectData[i][0] + 5) % 10] == null) {
                    groundImages[(objectData[i][0] + 5) % 10] = Image.createImage("/groundimg" + ((objectData[i][0] + 5) % 10) + ".png");
                }
            }
            if (currentLevel == 6) {
                for (int i = 0; i < eventGrid.length; i++) {
                    if (groundImages[(eventGrid[i][0] + 5) % 10] == null) {
                        groundImages[(eventGrid[i][0] + 5) % 10] = Image.createImage("/groundimg" + ((eventGrid[i][0] + 5) % 10) + ".png");
                    }
                }
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Drops splash and menu images before a level loads; loadMenuResources must run before the
     * menu is drawn again.
     */
    private void releaseMenuResources() {
        logoImage = null;
        splashImage = null;
        if (menuSprites != null) {
            for (int i = 0; i < menuSprites.length; i++) {
                if (menuSprites[i] != null) {
                    menuSprites[i] = null;
                }
            }
            menuSprites = null;
        }
        if (menuButtonImages != null) {
            for (int i = 0; i < menuButtonImages.length; i++) {
                if (menuButtonImages[i] != null) {
                    menuButtonImages[i] = null;
                }
            }
            menuButtonImages = null;
        }
        okImage = null;
        backImage = null;
        System.gc();
    }

    /**
     * Only the horizontal position is reset; clampCamera sets both once play starts.
     */
    private static void resetCamera() {
        cameraX = 0;
    }

    /**
     * Clears held, previous and new-press masks, so a key still held must be released and pressed
     * again to count. Menu handlers call it after acting on a press.
     */
    public static void resetKeys() {
        keyPressedBits = 0;
        keyPrevBits = 0;
        keyState = 0;
    }

    /**
     * Replaces the current player with one for the MIDI resource, looping forever (count -1) or
     * playing once, and starts it. Errors are printed rather than thrown, so the caller carries on
     * without music.
     */
    private void playMidi(String fileName, boolean looping) throws Exception {
        try {
            boolean firstPlay = bgmPlayer == null;
            InputStream ins = getClass().getResourceAsStream(fileName);
            // The previous player is stopped and closed before its replacement is created.
            if (!firstPlay) {
                stopMusic();
            }
            bgmPlayer = Manager.createPlayer(ins, "audio/midi");
            if (looping) {
                bgmPlayer.setLoopCount(-1);
            } else {
                bgmPlayer.setLoopCount(1);
            }
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            bgmPlayer.start();
        } catch (Exception er) {
            System.out.println("Sound :" + er.toString());
            er.printStackTrace();
        }
    }

    /**
     * Stops and closes the player and drops it; errors while stopping are ignored.
     */
    private void stopMusic() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.stop();
                bgmPlayer.close();
                bgmPlayer = null;
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps a track kind to a MIDI file: 1 title (looping), 2 victory and 3 failure (once each), 5
     * level music by variant 1 to 4, where 1 and 2 share a file. Does nothing while sound is off
     * or for other kinds.
     */
    private void playMusicForState(int type, int variant) {
        if (!soundEnabled) {
            return;
        }
        try {
            switch (type) {
                case 1:
                    playMidi("/Title.mid", true);
                    break;
                case 2:
                    playMidi("/Vict.mid", false);
                    break;
                case 3:
                    playMidi("/Fail.mid", false);
                    break;
                case 5:
                    switch (variant) {
                        case 1:
                            playMidi("/BackG1.mid", true);
                            break;
                        case 2:
                            playMidi("/BackG1.mid", true);
                            break;
                        case 3:
                            playMidi("/BackGshui.mid", true);
                            break;
                        case 4:
                            playMidi("/BackGdong.mid", true);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * soundOption 0 means sound on and 1 off; from the pause menu (gamePaused) sound resumes with
     * the level music rather than the title theme
     */
    private void updateMusicForMenu() {
        if (soundOption == 0) {
            soundEnabled = true;
            if (gamePaused) {
                musicTrack = 5;
                playMusicForState(5, bgmVariant);
            } else {
                musicTrack = 1;
                playMusicForState(1, -1);
            }
        } else {
            soundEnabled = false;
            stopMusic();
        }
    }

    /**
     * Drops the preview hero so the next drawHeroPreview builds a fresh one.
     */
    private void releaseHeroPreview() {
        if (heroPreview != null) {
            heroPreview = null;
        }
        System.gc();
    }

    /**
     * Frees the dialog frame images after a dialog; prepareDialogLine reloads them for the next
     * one.
     */
    private void releaseDialogImages() {
        dialogCornerImage = null;
        dialogEdgeImage = null;
        dialogTileImage = null;
        dialogEndImage = null;
        jumpImage = null;
        System.gc();
    }

    /**
     * Frees the pause menu images and the soft key icons; drawPauseMenu reloads them on its next
     * draw.
     */
    private void releasePauseImages() {
        if (pauseImages != null) {
            for (int i = 0; i < pauseImages.length; i++) {
                if (pauseImages[i] != null) {
                    pauseImages[i] = null;
                }
            }
            pauseImages = null;
        }
        okImage = null;
        backImage = null;
        System.gc();
    }

    /**
     * Drops all level data, images and sprites and resets the section and start cell, so the next
     * load begins clean. It runs before another level loads and when returning to the title.
     * groundImages keeps its array with every slot emptied.
     */
    private final void releaseLevelResources() {
        sectionDataTable = null;
        spawnData = null;
        sectionId = 0;
        startMapRow = 0;
        startMapCol = 0;
        midLayer = null;
        frontLayer = null;
        backLayer = null;
        heroHeadImage = null;
        hpBar = null;
        headImage = null;
        timerBarImage = null;
        timerFillImage = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i] = null;
                }
            }
            actors = null;
        }
        if (clouds != null) {
            for (int i = 0; i < clouds.length; i++) {
                if (clouds[i] != null) {
                    clouds[i] = null;
                }
            }
            clouds = null;
        }
        victoryImage = null;
        tileImage = null;
        endImage = null;
        if (actorImages != null) {
            for (int i = 0; i < actorImages.length; i++) {
                if (actorImages[i] != null) {
                    actorImages[i] = null;
                }
            }
            actorImages = null;
        }
        if (groundImages != null) {
            for (int i = 0; i < groundImages.length; i++) {
                if (groundImages[i] != null) {
                    groundImages[i] = null;
                }
            }
        }
        if (bossFire != null) {
            bossFire = null;
        }
        if (buddhaEffect != null) {
            buddhaEffect = null;
        }
        if (heroProtect != null) {
            heroProtect = null;
        }
        cloudImage = null;
        dropItem = null;
        SpriteAnimation.clearCache();
        System.gc();
    }

    private static void releaseTitleImages() {
        logoImage = null;
        splashImage = null;
        System.gc();
    }

    /**
     * One tick of game logic, chosen by gameState after refreshing keyPressedBits. Menu states
     * react only to new presses and usually call resetKeys after acting. Loading (state 6) spreads
     * its work over ticks so the progress bar is drawn between them. Most branches return as soon
     * as they change state, so the new state first runs on the next tick.
     */
    private void updateGameState() {
        updateKeyEdges(keyState);
        // Second splash done: after six ticks or any press, start the title music and open the
        // title menu.
        if (gameState == 3) {
            stateTimer++;
            if (keyPressedBits != 0 || stateTimer > 5) {
                stateTimer = 0;
                resetKeys();
                releaseTitleImages();
                soundEnabled = true;
                musicTrack = 1;
                playMusicForState(musicTrack, -1);
                gameState = 4;
            }
        }
        // Title carousel; nothing else runs in this state.
        if (gameState == 4) {
            updateTitleMenu();
            return;
        }
        if (gameState == 7) {
            if ((keyPressedBits & 4) != 0) {
                resetKeys();
                // Up scrolls back toward the first line, stopping at 0.
                explainScroll = ++explainScroll > 0 ? 0 : explainScroll;
                return;
            }
            if ((keyPressedBits & 8) != 0) {
                resetKeys();
                // explainScroll stays between 5 - explainLineCount and 0, so the last lines can be
                // scrolled up into view
                explainScroll = --explainScroll < 5 - explainLineCount ? 5 - explainLineCount : explainScroll;
                return;
            }
            if ((keyPressedBits & 0x800) != 0) {
                resetKeys();
                explainScroll = 0;
                gameState = 4;
                return;
            }
        } else if (gameState == 8) {
            if ((keyPressedBits & 4) != 0) {
                resetKeys();
                // Each change applies at once through updateMusicForMenu.
                soundOption = --soundOption < 0 ? 0 : soundOption;
                updateMusicForMenu();
                return;
            }
            if ((keyPressedBits & 8) != 0) {
                resetKeys();
                soundOption = ++soundOption > 1 ? 1 : soundOption;
                updateMusicForMenu();
                return;
            }
            // Back returns to whichever menu opened the sound settings.
            if ((keyPressedBits & 0x800) != 0) {
                resetKeys();
                if (gamePaused) {
                    gameState = 9;
                    return;
                }
                gameState = 4;
                return;
            }
        } else if (gameState == 11) {
            if ((keyPressedBits & 0x800) != 0) {
                resetKeys();
                gameState = 4;
                aboutScroll = 0;
                return;
            }
            if ((keyPressedBits & 4) != 0) {
                aboutScroll = ++aboutScroll > 0 ? 0 : aboutScroll;
                return;
            }
            if ((keyPressedBits & 8) != 0) {
                aboutScroll = --aboutScroll < aboutMaxScroll ? aboutMaxScroll : aboutScroll;
                return;
            }
        } else if (gameState == 9) {
            // Left and right wrap around the five pause choices.
            if ((keyPressedBits & 1) != 0) {
                resetKeys();
                pauseChoice = --pauseChoice < 0 ? 4 : pauseChoice;
                return;
            }
            if ((keyPressedBits & 2) != 0) {
                resetKeys();
                pauseChoice = ++pauseChoice > 4 ? 0 : pauseChoice;
                return;
            }
            // The right soft key returns to play.
            if ((keyPressedBits & 0x800) != 0) {
                resetKeys();
                gameState = 10;
                pauseChoice = 0;
                releasePauseImages();
                return;
            }
            if ((keyPressedBits & 0x20) != 0 || (keyPressedBits & 0x2000) != 0) {
                resetKeys();
                switch (pauseChoice) {
                    case 0: // resume
                        pauseChoice = 0;
                        gamePaused = false;
                        gameState = 10;
                        releasePauseImages();
                        return;
                    case 1:
                        gameState = 25;
                        pauseChoice = 0;
                        return;
                    case 2:
                        pauseChoice = 0;
                        gameState = 8;
                        return;
                    // Save stores the current level if it is higher than the saved one, then shows
                    // the result for six ticks in state 26.
                    case 3: // save
                        saveSucceeded = false;
                        if (saveMaxLevel()) {
                            saveSucceeded = true;
                        }
                        gameState = 26;
                        pauseChoice = 0;
                        return;
                    // Quit drops everything from the level, reloads menu images and returns to the
                    // title at level 1 with title music.
                    case 4: // quit to title
                        stopMusic();
                        releasePauseImages();
                        releaseLevelResources();
                        pauseChoice = 0;
                        loadMenuResources();
                        gamePaused = false;
                        selectedLevel = 1;
                        currentLevel = 1;
                        menuCursor = 0;
                        musicTrack = 1;
                        playMusicForState(1, -1);
                        gameState = 4;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (gameState == 26) {
            // The save message shows for six ticks, then the pause menu returns.
            stateTimer++;
            if (stateTimer > 5) {
                stateTimer = 0;
                gameState = 9;
                return;
            }
        } else if (gameState == 25) {
            // Reads the saved highest level each tick, so maxLevel is current before the keys
            // below are checked.
            loadMaxLevel();
            if ((keyPressedBits & 4) != 0) {
                // Up and down wrap between minLevel and maxLevel.
                selectedLevel = --selectedLevel < minLevel ? maxLevel : selectedLevel;
                return;
            }
            if ((keyPressedBits & 8) != 0) {
                selectedLevel = ++selectedLevel > maxLevel ? minLevel : selectedLevel;
                return;
            }
            // Confirm loads the chosen level from scratch: music off, old level freed, HUD
            // counters and boosts cleared, then state 6.
            if ((keyPressedBits & 0x20) != 0 || (keyPressedBits & 0x2000) != 0) {
                stopMusic();
                musicTrack = 0;
                currentLevel = selectedLevel;
                gameState = 6;
                releasePauseImages();
                releaseLevelResources();
                cameraY = 0;
                cameraX = 0;
                bossBarShown = false;
                bossBarType = 0;
                bossHealth = 0;
                bossMaxHealth = 0;
                hintTimer = 0;
                attackBarTimer = 0;
                defenseBarTimer = 0;
                EnemySprite.attackBoostActive = false;
                EnemySprite.defenseBoostActive = false;
                return;
            }
            if ((keyPressedBits & 0x800) != 0) {
                if (gamePaused) {
                    gameState = 9;
                    return;
                }
                gameState = 4;
                return;
            }
        } else {
            // Exit takes two ticks: music stops first, then the loop is told to end and the
            // application closes.
            if (gameState == 98) {
                stopMusic();
                gameState = 99;
                return;
            }
            if (gameState == 99) {
                gameRunning = false;
                exitRequested = true;
                return;
            }
            if (gameState == 6) {
                fadeIn = false;
                EnemySprite.landed = false;
                // Each tick adds 5 of 80 to the progress; work happens at multiples of 10 from 20
                // to 80, and the ticks between only move the bar. The order matters: level data
                // before tiles, which read objectData; frames and dialogs before spawning; the
                // hero before the other actors.
                loadStep += 5;
                switch (loadStep) {
                    // releaseMenuResources drops the menu images here, so the menu must reload them
                    // through loadMenuResources before it is drawn again
                    case 20:
                        releaseMenuResources();
                        resetCamera();
                        loadLevelData(currentLevel);
                        System.gc();
                        return;
                    case 30:
                        loadTilesetImages();
                        System.gc();
                        return;
                    case 40:
                        loadHeadAndItemFrames();
                        loadDialogs();
                        System.gc();
                        return;
                    case 50:
                        spawnHero();
                        System.gc();
                        return;
                    case 60:
                        System.gc();
                        return;
                    case 70:
                        // Spawns start at index 1, after the hero.
                        spawnLevelActors(1);
                        System.gc();
                        return;
                    case 80:
                        stopMusic();
                        musicTrack = 5;
                        // The variant follows the same level groups as tilesets and layers.
                        if (currentLevel == 1 || currentLevel == 2 || currentLevel == 7) {
                            bgmVariant = 1;
                        } else if (currentLevel == 3 || currentLevel == 4 || currentLevel == 5) {
                            bgmVariant = 2;
                        } else if (currentLevel == 6) {
                            bgmVariant = 3;
                        } else if (currentLevel == 8 || currentLevel == 9) {
                            bgmVariant = 4;
                        }
                        playMusicForState(5, bgmVariant);
                        // Levels 1, 6 and 7 open with a story page (state 19), levels 4 and 5 go
                        // straight to play, and the rest open with the level's first dialog in
                        // front of the chapter card.
                        if (currentLevel != 1 && currentLevel != 6 && currentLevel != 7) {
                            if (currentLevel != 4 && currentLevel != 5) {
                                dialogSet = 0;
                                gameState = 13;
                                nextState = 10;
                                prepareDialogLine();
                            } else {
                                gameState = 10;
                                releaseHeroPreview();
                            }
                        } else {
                            gameState = 19;
                            textScrolling = true;
                            scrollOffset = 0;
                        }
                        // Resetting here lets the next load start from 0.
                        loadStep = 0;
                        System.gc();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (gameState == 19) {
                // A press, or the end of the scroll, moves on to the opening dialog with view
                // offsets zeroed for the chapter card.
                if (keyPressedBits != 0 || !textScrolling) {
                    scrollOffset = 0;
                    if (currentLevel != 4 && currentLevel != 5) {
                        dialogSet = 0;
                        cameraX = 0;
                        cameraY = 0;
                        verticalOffset = 0;
                        offsetY = 0;
                        offsetX = 0;
                        gameState = 13;
                        nextState = 10;
                        prepareDialogLine();
                    } else {
                        gameState = 10;
                    }
                    releaseHeroPreview();
                    return;
                }
            } else if (gameState == 10) {
                // Clamping runs during the opening shutter too, so the first frames show the right
                // view.
                clampCamera(scrollMinX, scrollMaxX);
                if (!fadeIn) {
                    return;
                }
                // Key 0 offers a health refill and key 7 a magic refill through the purchase
                // prompt.
                if ((keyPressedBits & 0x100) != 0) {
                    reviveLifeRequested = true;
                    gameState = 20;
                    messageLines = new String[]{"\u53d1\u9001\u77ed\u4fe1\u542f\u52a8", "\u6062\u590d\u751f\u547d\u503c",
                            "\u66f4\u591a\u4fe1\u606f", "\u8bf7\u67e5\u770b\u5e2e\u52a9"};
                } else if ((keyPressedBits & 0x40) != 0) {
                    reviveMagicRequested = true;
                    gameState = 20;
                    messageLines = new String[]{"\u53d1\u9001\u77ed\u4fe1\u542f\u52a8", "\u6062\u590d\u9b54\u6cd5\u503c",
                            "\u66f4\u591a\u4fe1\u606f", "\u8bf7\u67e5\u770b\u5e2e\u52a9"};
                }
                updateActors();
                // Clouds exist only in levels 1 to 5 and 7, matching where drawGameWorld draws
                // them.
                if (currentLevel < 6 || currentLevel == 7) {
                    updateClouds();
                }
                if (EnemySprite.landed) {
                    cloudImage = null;
                }
                updateSectionBounds();
                // About 31 ticks after the last enemy falls (near 2.5 s at 80 ms) the level ends.
                // Levels 2, 5, 6 and 9 first play their closing dialog (set 1), leading to the
                // victory screen or, after level 9, to the ending story; other levels go straight
                // to the victory screen.
                if (allEnemiesDead()) {
                    stateTimer++;
                    if (stateTimer > 30) {
                        stateTimer = 0;
                        if (currentLevel != 2 && currentLevel != 5 && currentLevel != 6 && currentLevel != 9) {
                            stopMusic();
                            musicTrack = 2;
                            playMusicForState(2, -1);
                            gameState = 16;
                            return;
                        }
                        gameState = 13;
                        if (currentLevel == 9) {
                            nextState = 18;
                            textScrolling = true;
                            cameraX = 0;
                            cameraY = 0;
                            verticalOffset = 0;
                            offsetY = 0;
                            offsetX = 0;
                        } else {
                            nextState = 16;
                        }
                        dialogSet = 1;
                        prepareDialogLine();
                        return;
                    }
                }
            } else if (gameState == 13) {
                // Any new press turns the page; the right soft key below then skips the rest.
                if (keyPressedBits != 0) {
                    advanceDialog();
                }
                // Skip goes straight to nextState and clears dialog state the same way
                // advanceDialog does after the last line.
                if ((keyPressedBits & 0x800) != 0) {
                    if (nextState == 10) {
                        gameState = 10;
                    } else if (nextState == 16) {
                        gameState = 16;
                    } else if (nextState == 18) {
                        gameState = 18;
                        scrollOffset = 0;
                    }
                    charIndex = 0;
                    dialogLine = 0;
                    topDialogShown = false;
                    bottomDialogShown = false;
                    releaseHeroPreview();
                    releaseDialogImages();
                    return;
                }
            } else if (gameState == 16) {
                stateTimer++;
                // After 31 ticks of victory screen, frees the level, moves to the next level with
                // clean HUD counters, and loads it through state 6.
                if (stateTimer > 30) {
                    releaseLevelResources();
                    victoryImage = null;
                    System.gc();
                    stateTimer = 0;
                    if (currentLevel == 9) {
                        gameState = 18;
                    } else {
                        currentLevel++;
                        bossBarShown = false;
                        bossBarType = 0;
                        bossHealth = 0;
                        bossMaxHealth = 0;
                        hintTimer = 0;
                        attackBarTimer = 0;
                        defenseBarTimer = 0;
                        EnemySprite.attackBoostActive = false;
                        EnemySprite.defenseBoostActive = false;
                    }
                    gameState = 6;
                    cameraY = 0;
                    cameraX = 0;
                    fadeOffset = 0;
                    return;
                }
            } else if (gameState == 17) {
                stateTimer++;
                if (stateTimer > 30) {
                    resetToMenu();
                    return;
                }
            } else if (gameState == 18) {
                // Once the ending text has scrolled away, everything resets to the title at level
                // 1.
                if (!textScrolling) {
                    scrollOffset = 0;
                    releaseLevelResources();
                    loadMenuResources();
                    gamePaused = false;
                    selectedLevel = 1;
                    currentLevel = 1;
                    releaseHeroPreview();
                    keyState = 0;
                    stopMusic();
                    musicTrack = 1;
                    playMusicForState(1, -1);
                    gameState = 4;
                    menuCursor = 0;
                    return;
                }
            } else {
                if (gameState == 20) {
                    updateMessageMenu();
                    return;
                }
                if (gameState == 21) {
                    updatePurchaseDialog();
                }
            }
        }
    }

    /**
     * Handles the purchase prompt in state 20. The right soft key declines: after a death it
     * returns to the title, after a refill request it resumes play. The left soft key starts the
     * purchase on a new thread, so the game loop keeps drawing the send animation in state 21
     * while codec.decode runs. Keys are cleared every tick so a press is taken once.
     */
    private void updateMessageMenu() {
        if ((keyPressedBits & 0x800) != 0) {
            messageLines = null;
            if (!reviveLifeRequested && !reviveMagicRequested) {
                resetToMenu();
            } else {
                gameState = 10;
                reviveLifeRequested = false;
                reviveMagicRequested = false;
            }
        } else if ((keyPressedBits & 0x2000) != 0 && messageLines != null) {
            sending = true;
            messageLines = null;
            gameState = 21;
            // Stores the result, then clears sending, which updatePurchaseDialog waits for.
            new Thread() {
                public final void run() {
                    if (codec == null) {
                        codec = new Codec();
                    }
                    GameCanvas.setBuyResult(GameCanvas.this, codec.decode((byte) 12));
                    GameCanvas.setSending(GameCanvas.this, false);
                }
            }.start();
        }
        resetKeys();
    }

    /**
     * Applies the purchase once the thread is done. Result 0 refills health or energy, or revives
     * the hero 160 px above where it fell with full stats, then resumes play. Any other result
     * shows a failure message; the left soft key goes back to the prompt in state 20 to retry the
     * same request, and the right soft key gives up as a decline does.
     */
    private void updatePurchaseDialog() {
        if (!sending && messageLines == null) {
            if (buyResult == 0) {
                if (reviveLifeRequested) {
                    actors[heroIndex].health = EnemySprite.maxHealth;
                    reviveLifeRequested = false;
                } else if (reviveMagicRequested) {
                    actors[heroIndex].energy = EnemySprite.maxEnergy;
                    reviveMagicRequested = false;
                } else {
                    actors[heroIndex].action = 0;
                    actors[heroIndex].setPosition(actors[heroIndex].posX, actors[heroIndex].posY - 160);
                    actors[heroIndex].visible = true;
                    actors[heroIndex].health = EnemySprite.maxHealth;
                    actors[heroIndex].energy = EnemySprite.maxEnergy;
                    EnemySprite.landed = false;
                    revived = true;
                    actors[heroIndex].inAction = true;
                }
                gameState = 10;
                messageLines = null;
            } else {
                messageLines = new String[]{"\u8d2d\u4e70\u5931\u8d25!", "\u8bf7\u91cd\u65b0\u8d2d\u4e70."};
            }
        }
        if (messageLines != null) {
            if ((keyPressedBits & 0x2000) != 0) {
                if (buyResult != 0) {
                    messageLines = new String[]{"\u786e\u5b9a\u91cd\u65b0\u8d2d\u4e70\uff1f"};
                    gameState = 20;
                    return;
                }
            } else if ((keyPressedBits & 0x800) != 0) {
                if (!reviveLifeRequested && !reviveMagicRequested) {
                    gameState = 4;
                    resetToMenu();
                } else {
                    gameState = 10;
                    reviveLifeRequested = false;
                    reviveMagicRequested = false;
                }
                messageLines = null;
            }
        }
    }

    /**
     * Draws the lines in red, centred and stacked one lineHeight apart around the middle: three
     * lines of 15 px start at (208 - 45) >> 1 = 81. A white strip at the bottom holds the two soft
     * key labels.
     */
    private static void drawMessageBox(Graphics g, String[] lines) {
        if (lines == null) {
            return;
        }
        g.setColor(255, 0, 0);
        g.setFont(boldFont);
        int yPos = screenHeight - lineHeight * lines.length >> 1;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], screenWidth >> 1, yPos, 17);
            yPos += lineHeight;
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, screenHeight - lineHeight - 1, screenWidth, lineHeight + 1);
        g.setColor(0);
        // soft key labels: yes on the left, no on the right
        g.drawString("\u662f", 0, screenHeight - lineHeight, 0);
        g.drawString("\u5426", screenWidth, screenHeight - lineHeight, 24);
    }

    /**
     * Full return to the title from play: frees the level, reloads menu images, clears level, HUD
     * and boost state, zeroes the camera and restarts title music.
     */
    private void resetToMenu() {
        releaseLevelResources();
        loadMenuResources();
        gamePaused = false;
        selectedLevel = 1;
        currentLevel = 1;
        stateTimer = 0;
        bossBarShown = false;
        bossBarType = 0;
        bossHealth = 0;
        bossMaxHealth = 0;
        hintTimer = 0;
        attackBarTimer = 0;
        defenseBarTimer = 0;
        EnemySprite.attackBoostActive = false;
        EnemySprite.defenseBoostActive = false;
        cameraY = 0;
        cameraX = 0;
        stopMusic();
        musicTrack = 1;
        playMusicForState(musicTrack, -1);
        gameState = 4;
        menuCursor = 0;
    }

    /**
     * While visible is true, draws the first send image centred above the bottom strip and slides
     * the second 5 px per frame between x 12 and the far edge less 12 px and its width, turning at
     * each end. When false it resets the position and frees both images.
     */
    private static void drawSendAnimation(Graphics g, boolean visible) {
        try {
            if (!visible) {
                sendAnimX = 12;
                sendAnimState = 0;
                sendImages = null;
                return;
            }
            if (sendImages == null) {
                sendImages = new Image[2];
                for (byte i = 0; i < 2; i++) {
                    sendImages[i] = Image.createImage("/send" + (i + 1) + ".png");
                }
            }
            int yBg = screenHeight - sendImages[0].getHeight() / 2 - lineHeight;
            g.drawImage(sendImages[0], screenWidth / 2, yBg, 3);
            if (sendAnimState == 0) {
                if (sendAnimX + 5 <= screenWidth - 12 - sendImages[1].getWidth()) {
                    sendAnimX += 5;
                } else {
                    sendAnimState = 1;
                }
            }
            if (sendAnimState == 1) {
                if (sendAnimX - 5 >= 12) {
                    sendAnimX -= 5;
                } else {
                    sendAnimState = 0;
                }
            }
            g.drawImage(sendImages[1], sendAnimX, yBg, 6);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Passes a web address to platformRequest and exits if the platform reports that the
     * application must close for the request to proceed; in every case it then exits the
     * application.
     */
    private static void openWebsite() {
        try {
            if (MonkeyMIDlet.app
                    .platformRequest("http://203.0.113.10/product/game.php?gameId=GAME_ID&m_id=MERCHANT_ID")
                    && MonkeyMIDlet.app != null) {
                MonkeyMIDlet.app.exitApp();
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
        try {
            MonkeyMIDlet.app.exitApp();
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Draws one line of text moving left 5 px per frame inside a strip inset 10 px from each side;
     * the text starts at startX and restarts once the offset passes three screen widths (528 px).
     * It shares scrollOffset with drawWrappedText.
     */
    private static void drawScrollingText(Graphics g, String text, int color, int startX, int y) {
        g.setClip(10, y, screenWidth - 20, lineHeight);
        scrollOffset += 5;
        scrollOffset = scrollOffset > screenWidth * 3 ? 0 : scrollOffset;
        int x = startX - scrollOffset;
        g.setColor(color);
        g.drawString(text, x, y, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the screen for gameState. Several states also advance animations and timers here
     * (splash timers, shutter, carousel, victory bands), so paint must run every tick. The message
     * box, when set, is drawn over any state, and exceptions are printed so one bad frame does not
     * stop painting.
     */
    public final void paint(Graphics g) {
        try {
            switch (gameState) {
                case 2:
                    clearWhite(g);
                    drawSplash(g, logoImage, 100);
                    break;
                case 4:
                    drawTitleScreen(g);
                    break;
                case 6:
                    clearBrown(g);
                    drawProgressBar(g, loadStep);
                    // The hero walks right along with the bar, starting at the bar's left end.
                    drawHeroPreview(g, 1, loadStep + (screenWidth - 80 >> 1), screenHeight / 3);
                    break;
                case 7:
                    drawMenuBackground(g);
                    drawExplainPage(g, explainScroll);
                    drawBottomBar(g, backImage, 16711680, false);
                    break;
                case 8:
                    drawMenuBackground(g);
                    drawSoundMenu(g);
                    drawBottomBar(g, backImage, 16711680, false);
                    break;
                case 9:
                    drawGameWorld(g);
                    drawPauseMenu(g);
                    break;
                case 10:
                    drawGameWorld(g);
                    if (!fadeIn) {
                        g.setColor(112, 112, 112);
                        // The shutter opens from the middle 4 px per frame; at 208 px high it is
                        // fully open after 26 frames, which sets fadeIn and starts gameplay
                        // updates.
                        fadeOffset += 4;
                        g.fillRect(0, 0, screenWidth, screenHeight / 2 - fadeOffset);
                        g.fillRect(0, screenHeight / 2 + fadeOffset, screenWidth, screenHeight / 2 - fadeOffset);
                        if (fadeOffset >= screenHeight / 2) {
                            fadeIn = true;
                            fadeOffset = 0;
                        }
                    }
                    // Between columns mapCols - 3 and mapCols - 2, or near the top of the map in
                    // level 5, a marquee message runs across the upper screen.
                    if (currentLevel != 5
                            && actors[heroIndex].posX >= (mapCols - 3) * tileWidth
                            && actors[heroIndex].posX <= (mapCols - 2) * tileWidth) {
                        drawScrollingText(g,
                                "\u4f60\u5fc5\u987b\u6253\u6b7b\u6240\u6709\u7684\u5996\u602a\u624d\u80fd\u8fc7\u5173",
                                16777215, screenWidth, 40);
                        break;
                    }
                    if (currentLevel == 5 && actors[heroIndex].posY >= 0 && actors[heroIndex].posY <= 3 * tileWidth) {
                        drawScrollingText(g,
                                "\u4f60\u5fc5\u987b\u6253\u6b7b\u6240\u6709\u7684\u5996\u602a\u624d\u80fd\u8fc7\u5173",
                                16777215, screenWidth, 40);
                    }
                    break;
                case 11:
                    drawMenuBackground(g);
                    drawAboutPage(g);
                    drawBottomBar(g, backImage, 16711680, false);
                    break;
                case 13:
                    clearBrown(g);
                    if (nextState == 10) {
                        g.setColor(141, 198, 63);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(255, 255, 255);
                        // Levels above 3 subtract 2: level 4 shows chapter 2, level 6 chapter 4
                        // and level 9 chapter 7. The chapter also picks its title from words[32 +
                        // chapter].
                        if (currentLevel > 3) {
                            chapterNumber = currentLevel - 2;
                        } else {
                            chapterNumber = currentLevel;
                        }
                        g.drawString("\u7b2c" + chapterNumber + "\u56de", screenWidth / 2,
                                screenHeight / 2 - lineHeight, 17);
                        g.drawString(words[32 + chapterNumber], screenWidth / 2, screenHeight / 2, 17);
                    } else {
                        drawGameWorld(g);
                    }
                    drawDialogScene(g);
                    drawBottomBar(g, jumpImage, 16711680, false);
                    break;
                case 16:
                    drawVictoryScreen(g);
                    break;
                case 17:
                    drawEndScreen(g);
                    break;
                case 18:
                    clearBrown(g);
                    drawStoryPage(g, words[25]);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawHeroPreview(g, 1, screenWidth >> 1, screenHeight / 3);
                    break;
                case 19:
                    clearBrown(g);
                    if (textScrolling) {
                        // The story text depends on the level: words 22, 23 and 24 for levels 1, 6
                        // and 7.
                        if (currentLevel == minLevel) {
                            drawStoryPage(g, words[22]);
                        } else if (currentLevel == 6) {
                            drawStoryPage(g, words[23]);
                        } else if (currentLevel == 7) {
                            drawStoryPage(g, words[24]);
                        }
                    }
                    drawHeroPreview(g, 10, screenWidth >> 1, screenHeight / 3);
                    break;
                case 20:
                    drawGameWorld(g);
                    break;
                case 21:
                    drawGameWorld(g);
                    drawSendAnimation(g, sending);
                    break;
                case 25:
                    drawMenuBackground(g);
                    drawLevelSelectScreen(g);
                    drawBottomBar(g, backImage, 16711680, false);
                    drawBottomBar(g, okImage, 16711680, true);
                    break;
                case 26:
                    drawGameWorld(g);
                    if (saveSucceeded) {
                        g.setColor(16711680);
                        g.setFont(plainFont);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawString(words[26], screenWidth >> 1, (screenHeight >> 1) - 20, 17);
                        break;
                    }
                    g.setColor(16711680);
                    g.setFont(plainFont);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString(words[27], screenWidth >> 1, (screenHeight >> 1) - 20, 17);
                    break;
                case 100:
                    clearWhite(g);
                    // The second splash leads to state 3; menu images load here, and the repeated
                    // calls do nothing once they are loaded.
                    drawSplash(g, splashImage, 3);
                    loadMenuResources();
                    break;
                default:
                    break;
            }
            if (messageLines == null) {
                return;
            }
            drawMessageBox(g, messageLines);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Draws the pause bar centred with one of five cursor frames over it. The cursor strip is
     * drawn centred, but the clip lets through only the fifth under pauseChoice: with a 200 px
     * strip, choice 2 shows offsets 80 to 119. Loads the soft key icons and pause images when
     * missing.
     */
    private final void drawPauseMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenWidth);
        try {
            if (okImage == null) {
                okImage = Image.createImage("/ok.png");
            }
            if (backImage == null) {
                backImage = Image.createImage("/back.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (pauseImages == null) {
            pauseImages = loadImages(pauseImageNames);
        }
        int selectBarTopLeftX = (screenWidth - pauseImages[0].getWidth()) / 2;
        g.drawImage(pauseImages[0], selectBarTopLeftX, screenHeight / 2, 6);
        int cursorX = screenWidth / 2 - pauseImages[1].getWidth() / 2;
        int cursorY = screenHeight / 2 - 1 - pauseImages[1].getHeight() / 2;
        // the cursor strip holds five frames side by side
        g.setClip(cursorX + pauseChoice * pauseImages[1].getWidth() / 5, cursorY,
                pauseImages[1].getWidth() / 5, pauseImages[1].getHeight());
        g.drawImage(pauseImages[1], screenWidth / 2, screenHeight / 2 - 1, 3);
        g.setClip(0, 0, screenWidth, screenWidth);
    }

    /**
     * Draws the hero sprite with the given action at screen position (x, y), advancing one frame
     * per call and wrapping at the action's frame count. It zeroes the camera so the sprite's
     * position is used as a screen position.
     */
    private void drawHeroPreview(Graphics g, int action, int x, int y) {
        try {
            if (actorImages == null) {
                actorImages = new Image[18];
            }
            if (actorImages[4] == null) {
                actorImages[4] = Image.createImage("/renwu.png");
            }
            cameraY = 0;
            cameraX = 0;
            if (heroPreview == null) {
                heroPreview = new EnemySprite(actorImages, "/hero.bin", 100, 10, 10);
            }
            heroPreview.visible = true;
            heroPreview.action = action;
            heroPreview.setPosition(x, y);
            heroPreview.frame++;
            heroPreview.frame %= heroPreview.frames[action].length;
            heroPreview.draw(g);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Draws actors back to front: types 4 and 6, type-60 enemies that reached their target, bosses
     * with their projectiles and the other enemies, the hero with its shield, type 7 in front of
     * the hero, and the dropped item last. Most passes skip actors more than 20 px outside the
     * view.
     */
    private static void drawActors(Graphics g) {
        try {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].posX > cameraX - 20 && actors[i].posX < cameraX + screenWidth + 20) {
                    switch (actors[i].type) {
                        case 4:
                        case 6:
                            actors[i].draw(g);
                            break;
                        default:
                            break;
                    }
                }
            }
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].visible && actors[i].type == 60 && actors[i].targetReached) {
                    actors[i].draw(g);
                }
            }
            for (int i = 1; i < actors.length; i++) { // actors[0] is hero
                if (actors[i] != null && actors[i].posX > cameraX - 20 && actors[i].posX < cameraX + screenWidth + 20) {
                    switch (actors[i].type) {
                        case 2:
                            actors[i].draw(g);
                            if (bossFire.visible) {
                                bossFire.draw(g);
                            }
                            break;
                        case 5:
                            actors[i].draw(g);
                            if (buddhaEffect.visible) {
                                buddhaEffect.draw(g);
                            }
                            break;
                        case 50:
                        case 70:
                        case 80:
                        case 90:
                        case 100:
                        case 110:
                            actors[i].draw(g);
                            break;
                        default:
                            break;
                    }
                }
            }
            actors[heroIndex].draw(g);
            if (actors[heroIndex].specialActive) {
                heroProtect.draw(g);
            }
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].posX > cameraX - 20 && actors[i].posX < cameraX + screenWidth + 20
                        && actors[i].type == 7) {
                    actors[i].draw(g);
                }
            }
            if (dropItem != null && dropItem.posX > cameraX - 20 && dropItem.posX < cameraX + screenWidth + 20) {
                dropItem.draw(g);
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Draws a play frame in layers: background, middle layer, clouds, front tiles, level 6
     * parallax scenery, scenery objects, actors, level 6 foreground objects, HUD, boost timers and
     * the bottom marquee. While the hero has not landed in levels 1 to 5 and 7, the cloud image is
     * drawn under it.
     */
    private final void drawGameWorld(Graphics g) {
        clearBrown(g);
        if (currentLevel == 1 || currentLevel == 2 || currentLevel == 7) {
            drawBackTiles(g);
        }
        drawMidTiles(g);
        if ((currentLevel < 6 || currentLevel == 7) && clouds != null) {
            for (int i = 0; i < clouds.length; i++) {
                if (clouds[i] != null && clouds[i].posX > cameraX - 60 && clouds[i].posX < cameraX + screenWidth + 60) {
                    clouds[i].draw(g);
                }
            }
        }
        drawMapTiles(g);
        if (currentLevel == 6) {
            // Level 6 scenery scrolls with the middle layer and repeats once per middle-layer
            // width; only kinds 28 and 34 are drawn this way.
            for (int i = 0; i < mapCols / cellCols; i++) {
                for (int m = 0; m < eventGrid.length; m++) {
                    if (eventGrid[m][0] == 28 || eventGrid[m][0] == 34) {
                        drawParallaxObjects(g, groundImages[(eventGrid[m][0] + 5) % 10], eventGrid, eventGrid[m][0], i);
                    }
                }
            }
        }
        if (currentLevel != 3 || currentLevel != 4 || currentLevel != 5) {
            for (int m = 0; m < objectData.length; m++) {
                if (objectData[m][2] * tileWidth > cameraX - 40 && objectData[m][2] * tileWidth < cameraX + screenWidth + 20
                        && objectData[m][0] != 30 && objectData[m][0] != 33) {
                    drawObjectSprites(g, groundImages[(objectData[m][0] + 5) % 10], objectData, objectData[m][0]);
                }
            }
        }
        drawActors(g);
        if (currentLevel == 6) {
            // these objects are drawn in front of the actors
            for (int m = 0; m < objectData.length; m++) {
                if (objectData[m][2] * tileWidth > cameraX - 40 && objectData[m][2] * tileWidth < cameraX + screenWidth + 20
                        && (objectData[m][0] == 30 || objectData[m][0] == 33)) {
                    drawObjectSprites(g, groundImages[(objectData[m][0] + 5) % 10], objectData, objectData[m][0]);
                }
            }
        }
        drawHud(g);
        drawTimers(g);
        drawScrollingText(g, hintText, 16777215, screenWidth, screenHeight - lineHeight);
        if ((currentLevel < 6 || currentLevel == 7) && !EnemySprite.landed) {
            try {
                if (cloudImage == null) {
                    cloudImage = Image.createImage("/cloud2.png");
                }
                // Screen position of the hero plus a quarter tile down, centred (anchor 3).
                g.drawImage(cloudImage, actors[heroIndex].posX + offsetX - cameraX,
                        actors[heroIndex].posY + offsetY - cameraY + verticalOffset + (tileHeight >> 2), 3);
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    }

    /**
     * Shows the victory picture and closes brown bands over it from top and bottom at 4 px per
     * frame; at this screen height they meet in the middle around frame 26 of the 31 ticks state
     * 16 lasts.
     */
    private final void drawVictoryScreen(Graphics g) {
        if (victoryImage == null) {
            try {
                victoryImage = Image.createImage("/vict.png");
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(victoryImage, screenWidth >> 1, screenHeight >> 1, 3);
        g.setColor(56, 45, 23);
        fadeOffset += 4;
        g.fillRect(0, 0, screenWidth, fadeOffset);
        g.fillRect(0, screenHeight - fadeOffset, screenWidth, fadeOffset);
    }

    private final void drawEndScreen(Graphics g) {
        if (endImage == null) {
            try {
                endImage = Image.createImage("/end.png");
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(endImage, screenWidth >> 1, screenHeight >> 1, 3);
    }

    /**
     * Draws the hero portrait and two bars whose clip width is the fraction left: a 50 px bar at
     * 100 of 200 health shows 26 px, the + 1 keeping a sliver at zero. It then scans visible
     * actors; a boss or enemy in a given action (3 for kind 2, 4 for kind 5, 2 for the families)
     * sets the boss bar's portrait frame, health and table maximum, the last such actor winning,
     * and the bar is drawn with the same clipping.
     */
    private final void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        try {
            if (heroHeadImage == null) {
                heroHeadImage = Image.createImage("/hero_head.png");
            }
            if (hpBar == null) {
                hpBar = Image.createImage("/blood_blue.png");
            }
            if (actors[heroIndex] != null) {
                g.drawImage(heroHeadImage, 0, 0, 20);
                g.setClip(25, 8, hpBar.getWidth() * actors[heroIndex].health / EnemySprite.maxHealth + 1, 5);
                g.drawImage(hpBar, 25, 9, 20);
                g.setClip(25, 15, hpBar.getWidth() * actors[heroIndex].energy / EnemySprite.maxEnergy, 5);
                g.drawImage(hpBar, 25, 12, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i] != null && actors[i].visible) {
                            switch (actors[i].type) {
                                case 2:
                                    if (actors[i].action == 3) {
                                        bossBarType = 0;
                                        bossHealth = actors[i].health;
                                        bossMaxHealth = enemyMaxHp[1];
                                        if (bossHealth > 0) {
                                            bossBarShown = true;
                                        } else {
                                            bossBarShown = false;
                                        }
                                    }
                                    break;
                                case 5:
                                    if (actors[i].action == 4) {
                                        bossBarType = 1;
                                        bossHealth = actors[i].health;
                                        bossMaxHealth = enemyMaxHp[4];
                                        if (bossHealth > 0) {
                                            bossBarShown = true;
                                        } else {
                                            bossBarShown = false;
                                        }
                                    }
                                    break;
                                case 50:
                                    if (actors[i].action == 2) {
                                        bossBarType = 2;
                                        bossHealth = actors[i].health;
                                        bossMaxHealth = enemyMaxHp[5];
                                        if (bossHealth > 0) {
                                            bossBarShown = true;
                                        } else {
                                            bossBarShown = false;
                                        }
                                    }
                                    break;
                                case 60:
                                    if (actors[i].action == 2) {
                                        bossBarType = 7;
                                        bossHealth = actors[i].health;
                                        bossMaxHealth = enemyMaxHp[6];
                                        if (bossHealth > 0) {
                                            bossBarShown = true;
                                        } else {
                                            bossBarShown = false;
                                        }
                                    }
                                    break;
                                case 70:
                                    if (actors[i].action == 2) {
                                        bossBarType = 4;
                                        bossHealth = actors[i].health;
                                        bossMaxHealth = enemyMaxHp[7];
                                        if (bossHealth > 0) {
                                            bossBarShown = true;
                                        } else {
                                            bossBarShown = false;
                                        }
                                    }
                                    break;
                                case 80:
                                    if (actors[i].action == 2) {
                                        bossBarType = 6;
                                        bossHealth = actors[i].health;
                                        bossMaxHealth = enemyMaxHp[8];
                                        if (bossHealth > 0) {
                                            bossBarShown = true;
                                        } else {
                                            bossBarShown = false;
                                        }
                                    }
                                    break;
                                case 90:
                                    if (actors[i].action == 2) {
                                        bossBarType = 3;
                                        bossHealth = actors[i].health;
                                        bossMaxHealth = enemyMaxHp[9];
                                        if (bossHealth > 0) {
                                            bossBarShown = true;
                                        } else {
                                            bossBarShown = false;
                                        }
                                    }
                                    break;
                                case 100:
                                    if (actors[i].action == 2) {
                                        bossBarType = 5;
                                        bossHealth = actors[i].health;
                                        bossMaxHealth = enemyMaxHp[10];
                                        if (bossHealth > 0) {
                                            bossBarShown = true;
                                        } else {
                                            bossBarShown = false;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (bossBarShown) {
                        g.setClip(screenWidth - headFrames[bossBarType][3], 0, headFrames[bossBarType][3], headFrames[bossBarType][4]);
                        g.drawImage(headImage, screenWidth - headFrames[bossBarType][3] - headFrames[bossBarType][1], -headFrames[bossBarType][2], 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(255, 55, 5);
                        g.drawRect(screenWidth - hpBar.getWidth() - 5, headFrames[bossBarType][4], hpBar.getWidth(), 4);
                        g.setClip(screenWidth - hpBar.getWidth() - 5, headFrames[bossBarType][4], hpBar.getWidth() * bossHealth / bossMaxHealth + 1, 4);
                        g.drawImage(hpBar, screenWidth - hpBar.getWidth() - 3, headFrames[bossBarType][4] + 1, 20);
                    }
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * True when no boss or common enemy remains visible; removed (null) slots count as gone, and
     * types 1, 4, 6, 7 and 110 are ignored.
     */
    private static boolean allEnemiesDead() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                switch (actors[i].type) {
                    case 2:
                    case 5:
                    case 50:
                    case 60:
                    case 70:
                    case 80:
                    case 90:
                    case 100:
                        if (actors[i].visible) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Draws every record of the given kind with one image, bottom-centred (anchor 33) on the
     * bottom edge of its tile row, moving at a third of camera speed like the middle layer and
     * shifted by section middle-layer widths so the scenery repeats. Each image is clipped to its
     * own box.
     */
    private final void drawParallaxObjects(Graphics g, Image image, byte[][] objects, int kind, int section) {
        if (objects != null) {
            int length = objects.length;
            for (int i = 0; i < length; i++) {
                if (objects[i][0] == kind) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // Example: column 5, cameraX 300, section 1, cellCols 40: 120 + 12 - 100 + 960
                    // = 992.
                    int x = objects[i][2] * tileWidth + (tileWidth >> 1) + offsetX - cameraX / 3 + section * cellCols * tileWidth;
                    int y = (objects[i][1] + 1) * tileHeight + offsetY + verticalOffset - cameraY;
                    g.setClip(x - (width >> 1), y - height, width, height);
                    if (directGraphics == null) {
                        directGraphics = DirectUtils.getDirectGraphics(g);
                    }
                    directGraphics.drawImage(image, x, y, 33, 0);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Same placement as drawParallaxObjects but at full camera speed and without repetition; the
     * image's bottom edge sits at the bottom of its tile row.
     */
    private static void drawObjectSprites(Graphics g, Image image, byte[][] objects, int kind) {
        if (objects != null) {
            int length = objects.length;
            for (int i = 0; i < length; i++) {
                if (objects[i][0] == kind) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int x = objects[i][2] * tileWidth + (tileWidth >> 1) + offsetX - cameraX;
                    int y = (objects[i][1] + 1) * tileHeight + offsetY + verticalOffset - cameraY;
                    g.setClip(x - (width >> 1), y - height, width, height);
                    if (directGraphics == null) {
                        directGraphics = DirectUtils.getDirectGraphics(g);
                    }
                    directGraphics.drawImage(image, x, y, 33, 0);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws the visible part of the front layer. For each non-empty cell it clips to the cell and
     * draws the whole tileset shifted so the wanted tile falls in the clip: value 12 with nine per
     * row is column 2, row 1, so the sheet goes 48 px left and 24 px up. One extra row below is
     * included to cover a partly shown row.
     */
    private void drawMapTiles(Graphics g) {
        if (currentLevel == 5) {
            offsetY = 0;
        }
        // Pixel remainder of the camera within a tile, so the first column may sit partly off
        // screen.
        int tileOffX = cameraX % tileWidth;
        int tileOffY = cameraY % tileHeight;
        int startCol = cameraX / tileWidth;
        int startRow = cameraY / tileHeight;
        int endCol = (cameraX + screenWidth) / tileWidth > mapCols - 1 ? mapCols - 1 : (cameraX + screenWidth) / tileWidth;
        int endRow = (cameraY + screenHeight) / tileHeight > mapRows - 1 ? mapRows - 1 : (cameraY + screenHeight) / tileHeight;
        int lastCol = endCol == mapCols ? mapCols - 1 : endCol;
        int lastRow = ++endRow == mapRows ? mapRows - 1 : endRow;
        for (int j = startRow; j <= lastRow; j++) {
            for (int i = startCol; i <= lastCol; i++) {
                if (frontLayer[j][i] != 0) {
                    int drawX = (i - startCol) * tileWidth - tileOffX + offsetX;
                    int drawY = (j - startRow) * tileHeight - tileOffY + offsetY + verticalOffset;
                    g.setClip(drawX, drawY, tileWidth, tileHeight);
                    int columnsPerRow = 9;
                    if (currentLevel == 6) {
                        columnsPerRow = 8;
                    }
                    int tileColumn = (frontLayer[j][i] - 1) % columnsPerRow;
                    int tileRow = (frontLayer[j][i] - 1) / columnsPerRow;
                    DirectUtils.getDirectGraphics(g).drawImage(tileImage, drawX - tileColumn * tileWidth, drawY - tileRow * tileHeight, 20, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }
    }

    /**
     * Draws the timed hint and, while a boost is active, an item icon and timer bar for each
     * boost. Each bar's fill grows with its counter, which wraps at EnemySprite.effectDuration;
     * the attack icon uses item frame 2 and the defense icon frame 1, stacked one icon height
     * apart under the portrait.
     */
    private void drawTimers(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(boldFont);
        if (hintVisible) {
            g.setColor(255, 255, 255);
            g.setFont(boldFont);
            hintTimer++;
            if (hintTimer >= 20) {
                hintTimer = 0;
                hintVisible = false;
            }
            if (hintType == 1) {
                g.drawString(words[16], 0, screenHeight - 20, 20);
            } else if (hintType == 2) {
                g.drawString(words[17], 0, screenHeight - 20, 20);
            } else if (hintType == 3) {
                g.drawString(words[18], 0, screenHeight - 20, 20);
            } else if (hintType == 4) {
                g.drawString(words[19], 0, screenHeight - 20, 20);
            }
        }
        if (EnemySprite.attackBoostActive || EnemySprite.defenseBoostActive) {
            try {
                if (timerBarImage == null) {
                    timerBarImage = Image.createImage("/timebar1.png");
                }
                if (timerFillImage == null) {
                    timerFillImage = Image.createImage("/timebar2.png");
                }
                if (actorImages[12] == null) {
                    actorImages[12] = Image.createImage("/daoju.png");
                }
                int itemHeight = actorImages[12].getHeight();
                if (EnemySprite.attackBoostActive) {
                    attackBarTimer++;
                    if (attackBarTimer >= EnemySprite.effectDuration) {
                        attackBarTimer = 0;
                    }
                    g.setClip(0, heroHeadImage.getHeight(), itemFrames[2][3], itemHeight);
                    g.drawImage(actorImages[12], -itemFrames[2][1], heroHeadImage.getHeight(), 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(timerBarImage, itemFrames[2][3], heroHeadImage.getHeight() + 10, 20);
                    g.setClip(itemFrames[2][3] + 4, heroHeadImage.getHeight(), timerFillImage.getWidth() * attackBarTimer / EnemySprite.effectDuration,
                            timerBarImage.getHeight() + itemFrames[2][3]);
                    g.drawImage(timerFillImage, itemFrames[2][3] + 4, heroHeadImage.getHeight() + 11, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                if (EnemySprite.defenseBoostActive) {
                    defenseBarTimer++;
                    if (defenseBarTimer >= EnemySprite.effectDuration) {
                        defenseBarTimer = 0;
                    }
                    g.setClip(0, heroHeadImage.getHeight() + itemHeight, itemFrames[1][3], itemHeight);
                    g.drawImage(actorImages[12], -itemFrames[1][1], heroHeadImage.getHeight() + itemHeight, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(timerBarImage, itemFrames[1][3], heroHeadImage.getHeight() + 10 + itemHeight, 20);
                    g.setClip(itemFrames[1][3] + 4, heroHeadImage.getHeight(), timerFillImage.getWidth() * defenseBarTimer / EnemySprite.effectDuration,
                            timerBarImage.getHeight() + itemFrames[1][3] + itemHeight);
                    g.drawImage(timerFillImage, itemFrames[1][3] + 4, heroHeadImage.getHeight() + 11 + itemHeight, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // far background, scrolled at a sixth of the camera speed
    private void drawBackTiles(Graphics g) {
        // Columns wrap modulo the layer width so the short background repeats: with 20 columns,
        // column 25 draws column 5. Rows 0 to 8 are always drawn, and each cell's errors are
        // caught alone so one bad cell does not stop the rest.
        int scrollX = cameraX / 6;
        int scrollY = 0;
        int tileOffX = scrollX % tileWidth;
        int tileOffY = scrollY % tileHeight;
        int startCol = scrollX / tileWidth;
        int startRow = scrollY / tileHeight;
        int endCol = (scrollX + screenWidth) / tileWidth > mapCols - 1 ? mapCols - 1 : (scrollX + screenWidth) / tileWidth;
        endCol = endCol == mapCols ? mapCols - 1 : endCol;
        for (int j = startRow; j <= 8; j++) {
            for (int i = startCol; i <= endCol; i++) {
                try {
                    int arrayCol = i;
                    int drawColOffset = i - startCol;
                    if (arrayCol >= backLayer[j].length) {
                        arrayCol = i % backLayer[j].length;
                    }
                    if (backLayer[j][arrayCol] != 0) {
                        int drawX = drawColOffset * tileWidth - tileOffX + offsetX;
                        int drawY = (j - startRow) * tileHeight - tileOffY + offsetY + verticalOffset;
                        g.setClip(drawX, drawY, tileWidth, tileHeight);
                        int columnsPerRow = 9;
                        if (currentLevel == 6) {
                            columnsPerRow = 8;
                        }
                        int tileColumn = (backLayer[j][arrayCol] - 1) % columnsPerRow;
                        int tileRow = (backLayer[j][arrayCol] - 1) / columnsPerRow;
                        DirectUtils.getDirectGraphics(g).drawImage(tileImage, drawX - tileColumn * tileWidth, drawY - tileRow * tileHeight, 20, 0);
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // middle layer, scrolled at a third of the camera speed
    private void drawMidTiles(Graphics g) {
        if (currentLevel == 5) {
            offsetY = 0;
        }
        // The middle layer moves at a third of camera speed and, like the background, repeats
        // modulo its width; rows stop at cellRows.
        int scrollX = cameraX / 3;
        int scrollY = 0;
        int tileOffX = scrollX % tileWidth;
        int tileOffY = scrollY % tileHeight;
        int startCol = scrollX / tileWidth;
        int startRow = scrollY / tileHeight;
        int endCol = (scrollX + screenWidth) / tileWidth > mapCols - 1 ? mapCols - 1 : (scrollX + screenWidth) / tileWidth;
        int endRow = (scrollY + screenHeight) / tileHeight > cellRows - 1 ? cellRows - 1 : (scrollY + screenHeight) / tileHeight;
        endCol = endCol == mapCols ? mapCols - 1 : endCol;
        endRow = ++endRow == cellRows ? cellRows - 1 : endRow;
        for (int j = startRow; j <= endRow; j++) {
            for (int i = startCol; i <= endCol; i++) {
                int arrayCol = i;
                int drawColOffset = i - startCol;
                if (arrayCol >= midLayer[j].length) {
                    arrayCol = i % midLayer[j].length;
                }
                if (midLayer[j][arrayCol] != 0) {
                    int drawX = drawColOffset * tileWidth - tileOffX + offsetX;
                    int drawY = (j - startRow) * tileHeight - tileOffY + offsetY + verticalOffset;
                    g.setClip(drawX, drawY, tileWidth, tileHeight);
                    int columnsPerRow = 9;
                    if (currentLevel == 6) {
                        columnsPerRow = 8;
                    }
                    int tileColumn = (midLayer[j][arrayCol] - 1) % columnsPerRow;
                    int tileRow = (midLayer[j][arrayCol] - 1) / columnsPerRow;
                    DirectUtils.getDirectGraphics(g).drawImage(tileImage, drawX - tileColumn * tileWidth, drawY - tileRow * tileHeight, 20, 0);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads /name.png for each name; a file that fails to load leaves null in its slot while the
     * rest still load. A null list gives null.
     */
    private static Image[] loadImages(String[] imageNames) {
        if (imageNames == null) {
            return null;
        }
        Image[] images = new Image[imageNames.length];
        for (int index = 0; index < imageNames.length; index++) {
            images[index] = loadImage("/" + imageNames[index] + ".png");
        }
        return images;
    }

    private static Image loadImage(String imagePath) {
        try {
            return Image.createImage(imagePath);
        } catch (Exception er) {
            System.out.println("getImage err:" + er + " filename=" + imagePath);
            return null;
        }
    }

    /**
     * Loads each menu image set only when missing, so repeated calls, such as the splash state's
     * call every frame, cost nothing once done.
     */
    private void loadMenuResources() {
        try {
            if (menuSprites == null) {
                menuSprites = loadImages(menuSpriteNames);
            }
            if (menuButtonImages == null) {
                menuButtonImages = loadImages(menuButtonNames);
            }
            if (okImage == null) {
                okImage = Image.createImage("/ok.png");
            }
            if (backImage != null) {
                return;
            }
            backImage = Image.createImage("/back.png");
        } catch (Exception er) {
            System.out.println("initMenuResource err:" + er + ",sin = " + 1);
            er.printStackTrace();
        }
    }

    /**
     * Centres the menu background; from the pause menu the pause version is used, which needs
     * pauseImages loaded.
     */
    private final void drawMenuBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (gamePaused) {
            g.drawImage(pauseImages[2], screenWidth >> 1, screenHeight >> 1, 3);
            return;
        }
        g.drawImage(menuSprites[1], screenWidth >> 1, screenHeight >> 1, 3);
    }

    /**
     * Draws the heading and the two option labels from words 10 to 12, with the pointer
     * bottom-centred 20 px left of and 15 px below the chosen entry.
     */
    private final void drawSoundMenu(Graphics g) {
        g.setColor(0x8C6238);
        g.setClip(10, 10, screenWidth - 20, screenHeight - 20);
        g.setFont(titleFont);
        g.drawString(words[10], screenWidth >> 1, screenHeight >> 2, 17);
        g.setFont(boldFont);
        g.drawString(words[11], buttonPositions[0][0], buttonPositions[0][1], 20);
        g.drawString(words[12], buttonPositions[1][0], buttonPositions[1][1], 20);
        if (gamePaused) {
            g.drawImage(pauseImages[3], buttonPositions[soundOption][0] - 20, buttonPositions[soundOption][1] + 15, 33);
            return;
        }
        g.drawImage(menuSprites[3], buttonPositions[soundOption][0] - 20, buttonPositions[soundOption][1] + 15, 33);
    }

    /**
     * draws words 1 to 9 shifted by aboutScroll lines, with arrows showing which way more text lies
     */
    private final void drawAboutPage(Graphics g) {
        g.setColor(0x8C6238);
        g.setFont(plainFont);
        g.setClip(0, 0, screenWidth, screenHeight - 20);
        int startY = aboutScroll * lineHeight;
        for (int i = 0; i < 9; i++) {
            g.drawString(words[1 + i], 5, startY + i * lineHeight + 10, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (aboutScroll == 0) {
            drawArrowCursor(g, screenWidth >> 1, screenHeight - 15, 16711680, 32);
        } else if (aboutScroll == aboutMaxScroll) {
            drawArrowCursor(g, screenWidth >> 1, screenHeight - 3, 16711680, 16);
        } else {
            drawArrowCursor(g, screenWidth >> 1, screenHeight - 3, 16711680, 16);
            drawArrowCursor(g, screenWidth >> 1, screenHeight - 15, 16711680, 32);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * scroll is one more than explainScroll, so the heading sits one ninth of the screen lower
     */
    private final void drawExplainPage(Graphics g, int scroll) {
        g.setColor(0x8C6238);
        scroll++;
        g.setClip(0, screenHeight / 9 - 10, screenWidth, screenHeight * 8 / 9);
        // Rows are a ninth of the screen apart (about 23 px); at scroll 1 the heading sits at 208
        // / 9 - 10 = 13 and the first line at 416 / 9 - 10 = 36.
        g.drawString(words[15], screenWidth / 2 - 25, screenHeight * scroll / 9 - 10, 20);
        g.setFont(boldFont);
        for (int i = 0; i < explainLineCount; i++) {
            g.drawString((String) explainLines.elementAt(i), 10, screenHeight * (i + 1 + scroll) / 9 - 10, 20);
        }
        g.setClip(0, screenHeight * 8 / 9, screenWidth, screenHeight / 9 + 5);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (explainScroll == 0) {
            drawArrowCursor(g, screenWidth >> 1, screenHeight - 15, 16711680, 32);
        } else if (explainScroll == 5 - explainLineCount) {
            drawArrowCursor(g, screenWidth >> 1, screenHeight - 3, 16711680, 16);
        } else {
            drawArrowCursor(g, screenWidth >> 1, screenHeight - 3, 16711680, 16);
            drawArrowCursor(g, screenWidth >> 1, screenHeight - 15, 16711680, 32);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // direction: 4 left, 8 right, 16 up, 32 down
    private static void drawArrowCursor(Graphics g, int x, int y, int color, int direction) {
        // Builds a filled triangle from six lines that widen by one pixel on each side per step;
        // for 32 the tip is at y + 12 and the 11 px base at y + 7, so a down arrow sits just below
        // y.
        g.setColor(color);
        for (int i = 0; i < 6; i++) {
            switch (direction) {
                case 4:
                    g.drawLine(x - 12 + i, y - i, x - 12 + i, y + i);
                    break;
                case 8:
                    g.drawLine(x + 12 - i, y - i, x + 12 - i, y + i);
                    break;
                case 16:
                    g.drawLine(x - i, y - 12 + i, x + i, y - 12 + i);
                    break;
                case 32:
                    g.drawLine(x - i, y + 12 - i, x + i, y + 12 - i);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a soft key icon in a bottom corner, left (anchor 36) or right (40), clipped to the
     * bottom 30 px; the clip is left set for the caller.
     */
    private static void drawBottomBar(Graphics graphics, Image icon, int color, boolean isLeft) {
        graphics.setClip(0, screenHeight - 30, screenWidth, 30);
        graphics.setColor(color);
        if (isLeft) {
            graphics.drawImage(icon, 0, screenHeight - 5, 36);
            return;
        }
        graphics.drawImage(icon, screenWidth, screenHeight - 5, 40);
    }

    /**
     * Draws the title art and the carousel. When idle the current plate sits centred; during a
     * slide it moves menuScrollSpeed px per frame and the incoming plate follows half a screen
     * plus half a plate behind. Example: speed 20 and a 100 px plate starting at 88 reach the 226
     * px end in seven frames, when menuCursor takes nextMenuCursor and the slide ends.
     */
    private final void drawTitleScreen(Graphics g) {
        g.setColor(0xfdc689);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(menuSprites[0], 0, 0, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (menuScrollDone) {
            menuScrollX = screenWidth / 2;
            drawScrollingMenuItem(g, menuSprites[2], menuCursor, menuScrollX, 0);
            return;
        }
        menuScrollX = drawScrollingMenuItem(g, menuSprites[2], menuCursor, menuScrollX, menuScrollSpeed);
        if (menuScrollRight) {
            drawScrollingMenuItem(g, menuSprites[2], nextMenuCursor, menuScrollX - screenWidth / 2 - menuSprites[2].getWidth() / 2, menuScrollSpeed);
        } else {
            drawScrollingMenuItem(g, menuSprites[2], nextMenuCursor, menuScrollX + screenWidth / 2 + menuSprites[2].getWidth() / 2, menuScrollSpeed);
        }
        if (menuScrollX >= screenWidth + menuSprites[2].getWidth() / 2
                || menuScrollX <= -menuSprites[2].getWidth() / 2) {
            menuCursor = nextMenuCursor;
            menuScrollX = screenWidth / 2;
            menuScrollDone = true;
        }
    }

    /**
     * Draws one plate and its button label bottom-centred at xStart + speedOffset, clamping only
     * at the right end (screen width plus half the plate) so a rightward slide lands exactly on
     * the end test, and returns the new x.
     */
    private final int drawScrollingMenuItem(Graphics g, Image icon, int optionIndex, int xStart, int speedOffset) {
        menuOffsetX = xStart;
        menuOffsetX += speedOffset;
        if (menuOffsetX > screenWidth + icon.getWidth() / 2) {
            menuOffsetX = screenWidth + icon.getWidth() / 2;
        }
        g.drawImage(icon, menuOffsetX, screenHeight, 33);
        g.drawImage(menuButtonImages[optionIndex], menuOffsetX, screenHeight - 10, 33);
        return menuOffsetX;
    }

    /**
     * Lists levels in pages of six from the page holding selectedLevel; selecting 8 starts the
     * page at level 7 and stops at maxLevel. Rows appear one per frame up to six, with the pointer
     * beside the selected row.
     */
    private final void drawLevelSelectScreen(Graphics g) {
        g.setFont(boldFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        if (gamePaused) {
            g.drawImage(pauseImages[2], screenWidth / 2, screenHeight / 2, 3);
        } else {
            g.drawImage(menuSprites[1], screenWidth / 2, screenHeight / 2, 3);
        }
        if (gamePaused) {
            g.setColor(0xffff00);
            if (levelAnimCount < 6) {
                levelAnimCount++;
            }
            int startLevel = (selectedLevel - 1) / 6 * 6;
            for (byte i = 0; i < levelAnimCount && i + startLevel < maxLevel; i++) {
                if (startLevel + i == selectedLevel - 1) {
                    g.drawImage(pauseImages[3], centerX - 50, 10 + i * (lineHeight + 2), 20);
                }
                g.setColor(0xff00ff);
                g.drawString("\u7b2c" + (i + startLevel + 1) + "\u5173", centerX - charWidth,
                        10 + i * (lineHeight + 2) + 1, 20);
            }
        } else {
            g.setColor(0xffff00);
            if (levelAnimCount < 6) {
                levelAnimCount++;
            }
            int startLevel = (selectedLevel - 1) / 6 * 6;
            for (byte i = 0; i < levelAnimCount && i + startLevel < maxLevel; i++) {
                if (startLevel + i == selectedLevel - 1) {
                    g.drawImage(menuSprites[3], centerX - 50, 10 + i * (lineHeight + 2), 20);
                }
                g.setColor(0xff00ff);
                g.drawString("\u7b2c" + (i + startLevel + 1) + "\u5173", centerX - charWidth,
                        10 + i * (lineHeight + 2) + 1, 20);
            }
        }
        drawArrowCursor(g, screenWidth >> 1, screenHeight - 3, 16711680, 16);
        drawArrowCursor(g, screenWidth >> 1, screenHeight - 15, 16711680, 32);
    }

    private static void clearWhite(Graphics g) {
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void clearBrown(Graphics g) {
        g.setColor(56, 45, 23);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shows the image centred and, after 21 frames, switches to followingState: the logo leads to
     * state 100 and the second splash to state 3.
     */
    private void drawSplash(Graphics g, Image image, int followingState) {
        g.drawImage(image, screenWidth >> 1, screenHeight >> 1, 3);
        if (++blinkCounter > 20) {
            blinkCounter = 0;
            gameState = followingState;
        }
    }

    /**
     * Draws an 80 px track and a red fill progressValue px wide, so loadStep doubles as the width;
     * 40 shows 50%.
     */
    private static void drawProgressBar(Graphics g, int progressValue) {
        g.setColor(0x00FFFFFF);
        g.fillRect(screenWidth - 80 >> 1, screenHeight / 2 + 10, 80, 3);
        g.setColor(0xff0000);
        g.fillRect(screenWidth - 80 >> 1, screenHeight / 2 + 10, progressValue, 3);
        g.setColor(0x00FFFFFF);
        g.drawString(progressValue * 100 / 80 + "%", (screenWidth >> 1) + 10, screenHeight / 2 + 20, 17);
    }

    /**
     * Keeps the highest level reached in record 1 of the store: creates it when the store is
     * empty, otherwise overwrites only when currentLevel is higher. Returns false if any store
     * operation fails.
     */
    private final boolean saveMaxLevel() {
        try {
            byte[] dataBuffer = {currentLevel};
            RecordStore recordStore = RecordStore.openRecordStore(saveRecordName, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(dataBuffer, 0, dataBuffer.length);
            } else {
                if (recordStore.getRecord(1)[0] < currentLevel) {
                    recordStore.setRecord(1, dataBuffer, 0, dataBuffer.length);
                }
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception er) {
            er.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the saved highest level into maxLevel, first writing currentLevel as the record when
     * none exists. On failure maxLevel keeps its old value.
     */
    private final void loadMaxLevel() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(saveRecordName, true);
            if (recordStore.getNumRecords() == 0) {
                byte[] defaultLevel = {currentLevel};
                recordStore.addRecord(defaultLevel, 0, defaultLevel.length);
            }
            byte[] recordData = recordStore.getRecord(1);
            maxLevel = recordData[0];
            recordStore.closeRecordStore();
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Static setters the purchase thread uses to hand back its result and clear the sending flag.
     */
    public static void setBuyResult(GameCanvas gc, byte result) {
        gc.buyResult = result;
    }

    public static void setSending(GameCanvas gc, boolean pending) {
        gc.sending = pending;
    }
}
