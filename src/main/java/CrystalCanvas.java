/*
 * Runs a falling-crystal puzzle game on a MIDP canvas. One background thread calls repaint in a
 * loop, and paint both advances the game and draws every screen into an off-screen buffer before
 * copying it out. screenState picks between play (0) and the family of menu screens (1), and
 * within that family menuState picks intro, menu, options, level title, results, score table or
 * name entry. Key presses only set request flags and state numbers, which the next paint acts on.
 * Up to 60 blocks live in parallel arrays and mirror their positions into board, whose cell values
 * drive matching, and two record stores keep progress, toggles and the score table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Runnable gives the constructor's thread its frame loop in run, and PlayerListener lets
 * playerUpdate restart the menu music when it ends. The game logic runs inside paint, which is
 * synchronized together with updateBlock and drawEffectFrames. keyPressed and hideNotify are not
 * synchronized, so what they change is only acted on at the next painted frame.
 */
public final class CrystalCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Game action of the latest key from getGameAction. If that mapping throws, the previous value
     * is kept and compared again.
     */
    private int lastKey;
    /**
     * The back buffer is created at this fixed 176 by 220 size, and every coordinate in paint is
     * an absolute pixel position within it, whatever the real display size.
     */
    private int screenWidth = 176;
    private int screenHeight = 220;
    /**
     * 0 means play: board logic and the HUD run in paint, and the run loop aims at 50 ms frames. 1
     * means one of the screens chosen by menuState.
     */
    private int screenState = 1;//state application
    /**
     * Screen selector while screenState is 1: 0 main menu, 1 options, 2 controls, 3 help text, 4
     * about, 5 level title, 7 intro, 8 game over, 9 level completed, 10 final win, 11 score table
     * or picture slideshow, 12 name entry. Starting at 7 plays the intro first, and the intro
     * later frees its images, so 7 must not be entered again.
     */
    private int menuState = 7;//state menu
    /**
     * Selected main menu row, 0 to 6. It is kept in step with cursorY by the rule cursorY = 62 +
     * 12 * index, so row 1 (continue) is always set together with y 74.
     */
    private int mainMenuIndex = 0;
    /**
     * Name letter under the edit cursor, 0 to 4. nameCursorX follows as 73 + 6 * nameCursor, which
     * matches the 6 px glyph advance of the name drawn from x 73.
     */
    private int nameCursor = 0;
    private int nameCursorX = 73;
    private int nameCursorY = 113;
    /**
     * Options row, 0 to 2, paired with optionsCursorY = 86 + 12 * index, which gives the music,
     * sound and vibra rows at y 86, 98 and 110.
     */
    private int optionsIndex = 0;
    /**
     * Level taken from saved progress by loadSettings, or reset to 1 by a new game. Progress is
     * only written when the level being played or reached is beyond this value.
     */
    private int unlockedLevel = 1;
    /**
     * Points counted onto score since the current level was loaded, growing in step with score's
     * 2-point climb. score minus levelScore is therefore the score at level start, and that is
     * what gets saved when play is left mid-level. Example: entering a level at 400 and earning
     * 120 saves 400.
     */
    private int levelScore = 0;
    /**
     * Pixels a block moves per frame while rising or falling. It must divide cellSize exactly,
     * because a row change fires only when blockOffset equals cellSize: 6 + 6 + 6 = 18, so three
     * frames per cell.
     */
    private int fallSpeed = 6;
    /**
     * Digit 1 to 6 for the crystal kind of the latest burst (types 2, 4, ... 12). It is drawn as
     * the last digit of every score popup.
     */
    private int lastBurstKind = 0;
    /**
     * Points actually earned. Bursts add to it directly, and the displayed score then counts up
     * toward it.
     */
    private int totalScore = 0;
    /**
     * Displayed score, climbing 2 per frame toward totalScore. It is also the value compared with
     * bestScore on the result screens and saved as progress.
     */
    private int score = 0;
    /**
     * Top entry of the stored score table after loadBestScores. A result above it leads to name
     * entry.
     */
    private int bestScore = 0;
    private int level = 1;
    /**
     * Last level. Finishing it leads to the win screen (menuState 10) instead of the level
     * completed screen.
     */
    private int maxLevel = 5;
    /**
     * Grid pitch in pixels. A block in column c and row r sits at x = 17 + 18c, y = 39 + 18r, so
     * column 4, row 8 is drawn at (89, 183).
     */
    private int cellSize = 18;
    /**
     * Number of preset blocks loadLevel created from the level file. These occupy slots 0 upward.
     */
    private int blockCount = 0;
    /**
     * Frame ticks for timed screens. The intro steps through it from 0, and the level title resets
     * it and waits until it reaches 20.
     */
    private int frameCounter = 0;
    /**
     * Which picture the slideshow loads next, 0 to 4, wrapping back to 0.
     */
    private int transitionStep = 0;
    /**
     * Horizontal position of the slideshow picture. It moves by slideSpeed each frame until it
     * reaches 0.
     */
    private int slideX = 0;
    /**
     * Pixels per frame: -4 when a picture slides in from the right and +4 when it comes from the
     * left.
     */
    private int slideSpeed;
    /**
     * Frames the current slideshow picture has rested at x 0.
     */
    private int slideWait = 0;
    /**
     * Sleep between menu frames in run: 200 ms during the intro, then set to 50 ms when the intro
     * finishes.
     */
    private long frameDelay = 200L;
    /**
     * Owning midlet, used to quit the application. Its shared display is reached separately
     * through Animagic.display for vibration.
     */
    private static Animagic midlet;
    private Thread gameThread;
    /**
     * When set and music is on, the main menu (re)starts its music on a full frame after
     * menuInitialized is set. It is cleared once the music starts.
     */
    private boolean musicRestart = true;
    /**
     * Set by paint once every slot counts as settled during the end-of-level chain. It forces
     * every block into state 9.
     */
    private boolean boardCleared;
    /**
     * Set by the last step of the state 9 flash. paint then leaves play for a result screen.
     */
    private boolean levelDone;
    /**
     * Set when a block comes to rest in row 0 without a match. It forces every block into state 8
     * and stops new spawns.
     */
    private boolean gameFailed;
    /**
     * Drop request shared by the down key and the control timer. State 1 clears it on every frame,
     * so presses made during the slide to column 4 are lost, and state 2 consumes it.
     */
    private boolean dropDue;
    /**
     * Move requests from the keys. State 2 clears each one only when the move succeeds, so a
     * request made against the wall stays pending until the drop clears both.
     */
    private boolean moveRightRequested;
    private boolean moveLeftRequested;
    /**
     * When true, the level title resumes the board kept in memory instead of calling loadLevel.
     */
    private boolean gamePaused;//game left in progress
    /**
     * False only on the path from a new best score. The score table then offers prize#, which
     * opens the slideshow, instead of menu#.
     */
    private boolean prizeAwarded = true;
    /**
     * Makes the first slideshow picture appear at x 0 behind a wipe rather than sliding in.
     */
    private boolean firstTransition = true;
    /**
     * Player toggles, written by saveSettings and restored by loadSettings.
     */
    private boolean musicOn = true;
    private boolean soundOn = true;
    private boolean vibraOn = true;
    /**
     * Set by any burst. paint vibrates at most once per frame, however many blocks burst in it.
     */
    private boolean vibrateRequested;
    /**
     * One-shot guard for the result jingle. loadLevel clears it, so each level plays its jingle
     * once.
     */
    private boolean gameOverMusicPlayed = false;
    /**
     * Multi-purpose switch. On the completed and score screens it selects the picture or slideshow
     * view, and when it is still set during a wipe the menu background is reloaded and the flag
     * cleared.
     */
    private boolean levelIntro = false;
    /**
     * Whether the level title has been drawn. Clearing it restarts the 20-frame title wait.
     */
    private boolean levelTitleDrawn = false;
    /**
     * Enables the continue entry. It is set when play is left mid-level or when a saved level
     * above 1 is loaded.
     */
    private boolean hasSavedGame = false;
    /**
     * Set at the end of each full main menu or result frame. Music and jingles start only while it
     * is set, so at the earliest on the next full frame.
     */
    private boolean menuInitialized = false;
    /**
     * While true, the main menu shows the sound prompt instead of the list.
     */
    private boolean firstMenu = true;
    /**
     * Lets exactly one block waiting at the top of the lift column leave. The leaving block takes
     * it, and it is set again when a dropped block starts falling or when a burst that followed an
     * immediate landing ends.
     */
    private boolean spawnEnabled = true;
    /**
     * False while a burst animation plays, which holds the controlled block from dropping.
     */
    private boolean blockSpawnReady = true;
    /**
     * Set when a dropped block lands at once in row 0. The end of its burst then re-enables
     * spawning, which the falling path would otherwise have done.
     */
    private boolean bonusPending = false;
    /**
     * True while burst popups should be drawn. It is cleared when a burst animation ends.
     */
    private boolean effectsActive;

    private boolean running = true; //start thread running
    /**
     * Indexes 0 and 1 are saved next to the music and sound flags in records 1 and 2. Index 2 is
     * always written as 0 next to the vibra flag.
     */
    private int[] progressData = {0, 0, 0};//{ last unlocked level,last score}
    /**
     * Snapshot of the toggles written by saveSettings, one per record.
     */
    private boolean[] savedOptions = new boolean[3];
    /**
     * Both stores are opened only for the duration of a load or a save and are closed afterwards.
     */
    private RecordStore settingsStore = null;
    private RecordStore scoreStore = null;
    /**
     * Main menu cursor y, from 62 for new game to 134 for the seventh row.
     */
    private int cursorY = 62;
    /**
     * Options cursor y, 86 to 110.
     */
    private int optionsCursorY = 86;
    /**
     * True from the middle of a wipe until the frame after it ends. Screens then draw only their
     * background, and the following frame draws their full content.
     */
    private boolean transitionPending;
    /**
     * Five-digit, zero-padded text last built by the HUD or by the score table. The completed and
     * win screens draw whatever was built last.
     */
    private String scoreText;
    /**
     * Resource path of the current level's board file, chosen in loadLevel.
     */
    private String levelResource;
    private String settingsStoreName = "rec_state";
    private String scoreStoreName = "rec_score";
    /**
     * Drops left in the level, shown in the HUD. The drop that takes it to 0 marks its block with
     * blockLevelUp.
     */
    private int levelTargetCount;
    /**
     * 40 on level 1 down to 20 on level 5. It is reloaded into blockTimer when control starts and
     * again at each drop.
     */
    private int blockDelay;//ticks before a block drops
    /**
     * Timer value at which the controlled block starts blinking: 10 on levels 1 to 3 and 5 on
     * levels 4 and 5.
     */
    private int blinkThreshold;
    /**
     * Seven-entry score table, parallel to bestNames. Index 0 is the top.
     */
    private int[] bestScores = new int[]{1, 1, 1, 1, 1, 1, 1};
    /**
     * Scratch copies used while shifting the table down in saveBestScores.
     */
    private int[] savedScores = new int[6];
    /**
     * Five editable letters followed by five dots. It is always ten characters, the same width as
     * the stored names.
     */
    private String playerName = "aaaaa.....";
    private String[] savedNames = new String[6];
    private String[] bestNames = new String[]{"aaaaa.....", "aaaaa.....", "aaaaa.....",
        "aaaaa.....", "aaaaa.....", "aaaaa.....", "aaaaa....."};

    private Random random = new Random();
    /**
     * Index 0 is the cursor, 1 and 2 the on and off marks, and 3 and 4 further menu pieces. Index
     * 5 holds the current full-screen background, which is swapped at runtime for the menu, splash
     * and picture screens.
     */
    private static Image[] uiImages = new Image[6];
    /**
     * Pieces of the intro logo. They are released when the intro ends.
     */
    private Image[] introImages = new Image[10];
    /**
     * Large digits 0 to 9 for the HUD, scores and level numbers, drawn at a 7 px pitch (6 px in
     * the score table).
     */
    private static Image[] digitImages = new Image[10];
    /**
     * Small digits 0 to 9 plus a glyph at index 10, used for the burst popups.
     */
    private static Image[] smallDigitImages = new Image[11];
    /**
     * Glyphs indexed like alphabet, 0 to 30. The space at index 31 has no image and is only
     * skipped over.
     */
    private static Image[] fontImages = new Image[31];
    /**
     * Four wipe frames, tiled across the screen by drawEffectFrames.
     */
    private static Image[] effectImages = new Image[4];
    /**
     * Indexed by blockType. 0 is drawn at (0, 0) before the blocks and 1 at (16, 129) over them. 2
     * to 13 are crystals, even for normal and odd for the blink partner. 14 to 19 are burst frames
     * and 20 to 25 game over frames.
     */
    private static Image[] crystalImages = new Image[26];
    /**
     * Indexed [row][column], with row 0 at the top. Cell codes: 0 empty, 1 lift marker at [5][0],
     * 2 to 13 crystals, 100 a cell whose block is bursting. loadLevel replaces the array with the
     * level file's grid.
     */
    private int[][] board = new int[8][9];//numbers game board
    /**
     * The per-block arrays here are parallel and indexed by slot 0 to 59. A slot is in use while
     * blockActive is true.
     */
    private int[] blockCol = new int[60];//blocks column positions
    private int[] blockRow = new int[60];//blocks row positions
    private int[] blockX = new int[60];//screen x positions of blocks
    private int[] blockY = new int[60];//screen y positions of blocks
    private int[] blockType = new int[60];//types of blocks
    /**
     * 0 rising in the lift, 1 sliding to column 4, 2 under control, 3 dropping, 4 falling, 5 match
     * check, 6 burst start, 7 burst animation, 8 game over, 9 level clear flash.
     */
    private int[] blockState = new int[60];//block state
    /**
     * Pixels moved into the current cell. Reaching cellSize moves the block one row and restarts
     * it at 0.
     */
    private int[] blockOffset = new int[60];
    /**
     * Control countdown in frames for a block in state 2.
     */
    private int[] blockTimer = new int[60];
    /**
     * A count of 2 or more sends the block to burst.
     */
    private int[] matchCount = new int[60];//count blocks for matching for this block with neightbours
    private int[] blockStep = new int[60];//animation step
    /**
     * Where the score popup of a bursting block is drawn. The y value rises 1 px per animation
     * frame.
     */
    private int[] effectX = new int[60];
    private int[] effectY = new int[60];
    /**
     * Points this block's burst added: level * 10 + crystal type.
     */
    private int[] blockScore = new int[60];//scores for matching blocks
    private boolean[] blockActive = new boolean[60];
    /**
     * Set when the control timer reaches blinkThreshold. It makes the type toggle between its two
     * images each frame.
     */
    private boolean[] blockMarked = new boolean[60];
    /**
     * Set during the end-of-level chain when the block rests on something or on row 8. paint
     * counts such slots as settled.
     */
    private boolean[] blockFalling = new boolean[60];
    /**
     * Marks the drop that used up levelTargetCount. When this block stops or bursts, the
     * end-of-level chain starts.
     */
    private boolean[] blockLevelUp = new boolean[60];
    /**
     * Whether this slot's score popup is drawn.
     */
    private boolean[] blockAnimating = new boolean[60];
    /**
     * Everything is drawn here first and copied to the screen once at the end of paint.
     */
    private Graphics backGraphics;
    private Image backBuffer;
    /**
     * One player at a time for the drop sound or a jingle. Each new one closes the previous one
     * first.
     */
    private Player soundPlayer;
    /**
     * Menu music. Its listener is this canvas, so playerUpdate can restart it.
     */
    private Player musicPlayer;
    private static int anchor = Graphics.TOP | Graphics.LEFT;
    /**
     * Characters the font can draw. A character's index here is its fontImages index.
     */
    private char[] alphabet;
    private char[] digitChars;
    /**
     * Working copy of the name's characters, edited in place during name entry.
     */
    private char[] nameChars;
    /**
     * Per name letter, its index into alphabet, kept between 0 and 26, so letters are a to z or a
     * dot.
     */
    private int[] nameLetterIndex;
    /**
     * Whether the picture for the completed or slideshow view has been loaded. Clearing it makes
     * the next frame load the next picture.
     */
    private boolean endBackgroundLoaded = false;
    /**
     * Wipe direction: true while frames 0 to 3 advance, false while they step back.
     */
    private boolean introFlashing = true;
    private int flashIndex = 0;
    /**
     * Starts true, so the first main menu after the intro appears through a wipe. Any code that
     * sets it starts another wipe.
     */
    private boolean needRedraw = true;
    /**
     * Set once the level target is used up and its block stops or bursts. Spawning stays off, and
     * paint starts counting settled slots.
     */
    private boolean chainReaction = false;
    /**
     * Slots counted as settled in the current frame. A count of 60 means the board is cleared.
     */
    private int clearedCount = 0;

    {
        // Index 26 is the dot used for name padding. The last entry, a space, advances text
        // without drawing.
        alphabet = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
            't', 'u', 'v', 'w', 'x', 'y', 'z', '.', ':', '-', '*', '#', ' '};
        digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        // All start at 0, the index of 'a', matching the default name.
        nameLetterIndex = new int[]{0, 0, 0, 0, 0};
    }

    /**
     * Sets up the back buffer, loads every image set, then starts the frame thread. Each .aga
     * resource is read byte by byte into memory and cut into images by offset and length with
     * Image.createImage. Each blob is dropped and a collection requested before the next one is
     * read, so only one blob is held at a time.
     */
    public CrystalCanvas(Animagic midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        int i = 0;
        try {

            //intro Images
            byte[] imageBytes;
            // If a resource is missing the stream is null and the read throws. The single catch
            // below then leaves this image set and all later ones unloaded.
            InputStream in = this.getClass().getResourceAsStream("/logo.aga");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            imageBytes = out.toByteArray();
            // Slices are contiguous: each offset is the previous offset plus its length, so 0 +
            // 360 = 360 starts the second and 360 + 119 = 479 the third.
            this.introImages[0] = Image.createImage(imageBytes, 0, 360);
            this.introImages[1] = Image.createImage(imageBytes, 360, 119);
            this.introImages[2] = Image.createImage(imageBytes, 479, 120);
            this.introImages[3] = Image.createImage(imageBytes, 599, 119);
            this.introImages[4] = Image.createImage(imageBytes, 718, 112);
            this.introImages[5] = Image.createImage(imageBytes, 830, 116);
            this.introImages[6] = Image.createImage(imageBytes, 946, 119);
            this.introImages[7] = Image.createImage(imageBytes, 1065, 119);
            this.introImages[8] = Image.createImage(imageBytes, 1184, 117);
            this.introImages[9] = Image.createImage(imageBytes, 1301, 133);
            imageBytes = null;
            System.gc();
            //figure images
            in = this.getClass().getResourceAsStream("/num.aga");
            out = new ByteArrayOutputStream();
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            imageBytes = out.toByteArray();
            this.digitImages[0] = Image.createImage(imageBytes, 0, 139);
            this.digitImages[1] = Image.createImage(imageBytes, 139, 135);
            this.digitImages[2] = Image.createImage(imageBytes, 274, 137);
            this.digitImages[3] = Image.createImage(imageBytes, 411, 138);
            this.digitImages[4] = Image.createImage(imageBytes, 549, 139);
            this.digitImages[5] = Image.createImage(imageBytes, 688, 136);
            this.digitImages[6] = Image.createImage(imageBytes, 824, 138);
            this.digitImages[7] = Image.createImage(imageBytes, 962, 135);
            this.digitImages[8] = Image.createImage(imageBytes, 1097, 139);
            this.digitImages[9] = Image.createImage(imageBytes, 1236, 138);
            imageBytes = null;
            System.gc();
            //alphabet images
            in = this.getClass().getResourceAsStream("/font.aga");
            out = new ByteArrayOutputStream();
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            imageBytes = out.toByteArray();
            // Glyph order must follow alphabet, because text drawing uses the alphabet index
            // directly as the fontImages index.
            this.fontImages[0] = Image.createImage(imageBytes, 0, 138);
            this.fontImages[1] = Image.createImage(imageBytes, 138, 143);
            this.fontImages[2] = Image.createImage(imageBytes, 281, 142);
            this.fontImages[3] = Image.createImage(imageBytes, 423, 142);
            this.fontImages[4] = Image.createImage(imageBytes, 565, 144);
            this.fontImages[5] = Image.createImage(imageBytes, 709, 144);
            this.fontImages[6] = Image.createImage(imageBytes, 853, 141);
            this.fontImages[7] = Image.createImage(imageBytes, 994, 110);
            this.fontImages[8] = Image.createImage(imageBytes, 1104, 141);
            this.fontImages[9] = Image.createImage(imageBytes, 1245, 141);
            this.fontImages[10] = Image.createImage(imageBytes, 1386, 139);
            this.fontImages[11] = Image.createImage(imageBytes, 1525, 140);
            this.fontImages[12] = Image.createImage(imageBytes, 1665, 138);
            this.fontImages[13] = Image.createImage(imageBytes, 1803, 112);
            this.fontImages[14] = Image.createImage(imageBytes, 1915, 141);
            this.fontImages[15] = Image.createImage(imageBytes, 2056, 145);
            this.fontImages[16] = Image.createImage(imageBytes, 2201, 141);
            this.fontImages[17] = Image.createImage(imageBytes, 2342, 138);
            this.fontImages[18] = Image.createImage(imageBytes, 2480, 138);
            this.fontImages[19] = Image.createImage(imageBytes, 2618, 138);
            this.fontImages[20] = Image.createImage(imageBytes, 2756, 139);
            this.fontImages[21] = Image.createImage(imageBytes, 2895, 141);
            this.fontImages[22] = Image.createImage(imageBytes, 3036, 138);
            this.fontImages[23] = Image.createImage(imageBytes, 3174, 113);
            this.fontImages[24] = Image.createImage(imageBytes, 3287, 137);
            this.fontImages[25] = Image.createImage(imageBytes, 3424, 137);
            this.fontImages[26] = Image.createImage(imageBytes, 3561, 128);
            this.fontImages[27] = Image.createImage(imageBytes, 3689, 130);
            this.fontImages[28] = Image.createImage(imageBytes, 3819, 129);
            this.fontImages[29] = Image.createImage(imageBytes, 3948, 129);
            this.fontImages[30] = Image.createImage(imageBytes, 4077, 143);
            imageBytes = null;
            System.gc();
            //number images
            in = this.getClass().getResourceAsStream("/sn.aga");
            out = new ByteArrayOutputStream();
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            imageBytes = out.toByteArray();
            this.smallDigitImages[0] = Image.createImage(imageBytes, 0, 128);//0
            this.smallDigitImages[1] = Image.createImage(imageBytes, 128, 127);//1
            this.smallDigitImages[2] = Image.createImage(imageBytes, 255, 127);//2
            this.smallDigitImages[3] = Image.createImage(imageBytes, 382, 127);//3
            this.smallDigitImages[4] = Image.createImage(imageBytes, 509, 127);//4
            this.smallDigitImages[5] = Image.createImage(imageBytes, 636, 128);//5
            this.smallDigitImages[6] = Image.createImage(imageBytes, 764, 129);//6
            this.smallDigitImages[7] = Image.createImage(imageBytes, 893, 125);//7
            this.smallDigitImages[8] = Image.createImage(imageBytes, 1018, 127);//8
            this.smallDigitImages[9] = Image.createImage(imageBytes, 1145, 127);//9
            this.smallDigitImages[10] = Image.createImage(imageBytes, 1272, 123);//+
            imageBytes = null;
            System.gc();
            //main images
            in = this.getClass().getResourceAsStream("/m.aga");
            out = new ByteArrayOutputStream();
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            imageBytes = out.toByteArray();
            // Slicing of this blob starts at offset 90 rather than 0. uiImages[5] is not cut from
            // it but loaded from separate background files at runtime.
            this.uiImages[0] = Image.createImage(imageBytes, 90, 154);//cursor
            this.uiImages[1] = Image.createImage(imageBytes, 244, 160);//on
            this.uiImages[2] = Image.createImage(imageBytes, 404, 164);//off
            this.uiImages[3] = Image.createImage(imageBytes, 568, 399);
            this.uiImages[4] = Image.createImage(imageBytes, 967, 152);
            imageBytes = null;
            System.gc();
            //eff images
            in = this.getClass().getResourceAsStream("/eff.aga");
            out = new ByteArrayOutputStream();
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            imageBytes = out.toByteArray();

            this.effectImages[0] = Image.createImage(imageBytes, 90, 131);
            this.effectImages[1] = Image.createImage(imageBytes, 221, 142);
            this.effectImages[2] = Image.createImage(imageBytes, 363, 154);
            this.effectImages[3] = Image.createImage(imageBytes, 517, 95);
            imageBytes = null;
            System.gc();
            //block images
            in = this.getClass().getResourceAsStream("/g.aga");
            out = new ByteArrayOutputStream();
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            imageBytes = out.toByteArray();
            //game images
            this.crystalImages[0] = Image.createImage("/gr.aga");
            // Slice order must match the block type codes, because updateBlock draws
            // crystalImages[blockType] directly.
            this.crystalImages[1] = Image.createImage(imageBytes, 90, 1407);
            this.crystalImages[2] = Image.createImage(imageBytes, 1497, 307);
            this.crystalImages[3] = Image.createImage(imageBytes, 1804, 319);
            this.crystalImages[4] = Image.createImage(imageBytes, 2123, 307);
            this.crystalImages[5] = Image.createImage(imageBytes, 2430, 283);
            this.crystalImages[6] = Image.createImage(imageBytes, 2713, 306);
            this.crystalImages[7] = Image.createImage(imageBytes, 3019, 308);
            this.crystalImages[8] = Image.createImage(imageBytes, 3327, 300);
            this.crystalImages[9] = Image.createImage(imageBytes, 3627, 301);
            this.crystalImages[10] = Image.createImage(imageBytes, 3928, 368);
            this.crystalImages[11] = Image.createImage(imageBytes, 4296, 281);
            this.crystalImages[12] = Image.createImage(imageBytes, 4577, 384);
            this.crystalImages[13] = Image.createImage(imageBytes, 4961, 298);
            this.crystalImages[14] = Image.createImage(imageBytes, 5259, 302);
            this.crystalImages[15] = Image.createImage(imageBytes, 5561, 304);
            this.crystalImages[16] = Image.createImage(imageBytes, 5865, 307);
            this.crystalImages[17] = Image.createImage(imageBytes, 6172, 302);
            this.crystalImages[18] = Image.createImage(imageBytes, 6474, 225);
            this.crystalImages[19] = Image.createImage(imageBytes, 6699, 164);
            this.crystalImages[20] = Image.createImage(imageBytes, 6863, 296);
            this.crystalImages[21] = Image.createImage(imageBytes, 7159, 311);
            this.crystalImages[22] = Image.createImage(imageBytes, 7470, 313);
            this.crystalImages[23] = Image.createImage(imageBytes, 7783, 270);
            this.crystalImages[24] = Image.createImage(imageBytes, 8053, 192);
            this.crystalImages[25] = Image.createImage(imageBytes, 8245, 96);
            imageBytes = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("main images");
        }
        // Seeds the editable name from the default. loadBestScores replaces it with the top stored
        // name.
        this.nameChars = this.playerName.toCharArray();
        try {
            // The loop starts before the canvas is shown and begins repainting the intro
            // (menuState 7) straight away.
            this.gameThread = new Thread(this);
            this.gameThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the intro logo images and the array itself once the intro ends. Afterwards introImages
     * is null, so menuState 7 cannot be drawn again.
     */
    private void releaseImages() {

        this.introImages[9] = null;
        this.introImages[8] = null;
        this.introImages[7] = null;
        this.introImages[6] = null;
        this.introImages[5] = null;
        this.introImages[4] = null;
        this.introImages[3] = null;
        this.introImages[2] = null;
        this.introImages[1] = null;
        this.introImages[0] = null;
        this.introImages = null;
        System.gc();
    }

    /**
     * Draws one wipe frame and advances the sequence. It tiles effectImages[flashIndex] six times
     * at 32 px steps across the top (x 0 to 160, covering the 176 px width). Frames run 0, 1, 2, 3
     * and then 3, 2, 1, 0. On the fourth call it sets transitionPending, so screens start drawing
     * their new background under the remaining frames. On the eighth call it clears needRedraw,
     * which ends the wipe.
     */
    private synchronized void drawEffectFrames() {
        this.backGraphics.drawImage(this.effectImages[this.flashIndex], 0, 0, anchor);
        this.backGraphics.drawImage(this.effectImages[this.flashIndex], 32, 0, anchor);
        this.backGraphics.drawImage(this.effectImages[this.flashIndex], 64, 0, anchor);
        this.backGraphics.drawImage(this.effectImages[this.flashIndex], 96, 0, anchor);
        this.backGraphics.drawImage(this.effectImages[this.flashIndex], 128, 0, anchor);
        this.backGraphics.drawImage(this.effectImages[this.flashIndex], 160, 0, anchor);
        if (this.introFlashing) {
            if (this.flashIndex < 3) {
                this.flashIndex++;
            } else {
                this.introFlashing = false;
                this.transitionPending = true;
            }
        } else {
            if (this.flashIndex > 0) {
                this.flashIndex--;
            } else {
                this.needRedraw = false;
                this.introFlashing = true;
            }
        }
    }

    /**
     * Called when the canvas is hidden. During play it treats the interruption like the menu key:
     * it marks a resumable game, saves progress only when the current level is past unlockedLevel,
     * and switches to the menu screens. Unlike the menu key it also zeroes levelScore. Outside
     * play it only stops the menu music.
     */
    public final void hideNotify() {
        if (this.screenState == 0) {
            this.hasSavedGame = true;
            this.gamePaused = true;
            if (this.level > this.unlockedLevel) {
                this.progressData[0] = this.level;
                // The saved score is the score at level start, so what was earned in this level is
                // left out. The result is clamped at 0.
                this.progressData[1] = this.score - this.levelScore;
                this.levelScore = 0;
                if (this.progressData[1] < 0) {
                    this.progressData[1] = 0;
                }
                saveSettings();
            }
            this.screenState = 1;
            // musicRestart is cleared here, so the main menu does not restart its music when
            // reached this way.
            this.musicRestart = false;

        } else {
            if (this.musicPlayer != null) {
                try {
                    this.musicPlayer.stop();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Translates keys into flags and state numbers; nothing here draws. Each branch tests both the
     * game action in lastKey and raw key codes, so the joystick and the number keys act alike, and
     * several raw negative codes are accepted as well.
     */
    public final void keyPressed(int keyCode) {
        try {
            // getGameAction is wrapped because it can throw for codes that map to no key. lastKey
            // then keeps its earlier value.
            this.lastKey = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (this.screenState) {
            case 0:
                // During play keys only raise requests. updateBlock acts on them for the block
                // under control, so presses made while no block is controlled either wait or are
                // cleared.
                if (this.lastKey == RIGHT || keyCode == KEY_NUM6) {
                    this.moveRightRequested = true;
                }
                if (this.lastKey == LEFT || keyCode == KEY_NUM4) {
                    this.moveLeftRequested = true;
                }
                // Down asks for an immediate drop of the controlled block, still subject to
                // blockSpawnReady.
                if (this.lastKey == DOWN || keyCode == KEY_NUM8) {
                    this.dropDue = true;
                }
                // Menu key: leaves play with the board kept in memory (gamePaused), so continue
                // can resume it. Progress is written only when this level is past unlockedLevel,
                // using the score at level start. menuState is still 0 from loadLevel, so the main
                // menu shows, through a wipe, with its music held back until after its first full
                // frame.
                if (keyCode == KEY_NUM0) {
                    if (this.level > this.unlockedLevel) {
                        this.progressData[0] = this.level;
                        this.progressData[1] = this.score - this.levelScore;
                        if (this.progressData[1] < 0) {
                            this.progressData[1] = 0;
                        }
                        saveSettings();
                    }
                    this.menuInitialized = false;
                    this.gamePaused = true;
                    this.hasSavedGame = true;
                    this.musicRestart = true;
                    this.needRedraw = true;
                    this.screenState = 1;
                }
                break;
            // Each menu screen has its own keys here. The back key for options, controls, help and
            // about is handled once after this switch.
            case 1:
                switch (this.menuState) {
                    case 0:
                        // Sound prompt: either answer ends it. The choice is not saved here but by
                        // the next saveSettings.
                        if (this.firstMenu) {
                            if (keyCode == KEY_STAR || keyCode == -6) {
                                this.musicOn = true;
                                this.soundOn = true;
                                this.firstMenu = false;
                            }

                            if (keyCode == KEY_POUND || keyCode == -7) {
                                this.musicOn = false;
                                this.soundOn = false;
                                this.firstMenu = false;
                            }

                        } else {

                            // Cursor moves are clamped to rows 0 to 6, and cursorY moves 12 px
                            // with the index.
                            if (keyCode == KEY_NUM2 || keyCode == -1) {
                                if (this.mainMenuIndex > 0) {
                                    this.cursorY -= 12;
                                    this.mainMenuIndex--;
                                }
                            }

                            if (keyCode == KEY_NUM8 || keyCode == -2) {
                                if (this.mainMenuIndex < 6) {
                                    this.cursorY += 12;
                                    this.mainMenuIndex++;
                                }
                            }
                            if (keyCode == KEY_NUM5
                                    || keyCode == KEY_STAR || keyCode == -6 || keyCode == -5) {
                                switch (this.mainMenuIndex) {
                                    // New game: resets to level 1 with no score and saves that,
                                    // which overwrites any stored continue point. It then stops
                                    // the menu music and shows the level title.
                                    case 0:
                                        this.menuState = 5;
                                        this.levelTitleDrawn = false;
                                        this.gamePaused = false;
                                        this.hasSavedGame = false;
                                        this.level = 1;
                                        this.score = 0;
                                        this.progressData[0] = this.level;
                                        this.progressData[1] = this.score;
                                        this.unlockedLevel = this.level;
                                        this.totalScore = 0;
                                        this.levelScore = 0;
                                        saveSettings();
                                        try {
                                            if (musicPlayer != null) {
                                                this.musicPlayer.stop();
                                                this.musicPlayer.close();
                                                this.musicPlayer.deallocate();
                                                this.musicPlayer = null;
                                            }
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case 1:
                                        // Continue works only with a resumable or saved game. A
                                        // paused in-memory game keeps its level and score;
                                        // otherwise both come from the saved progress. The level
                                        // title then either resumes the board or loads the level.
                                        if (this.hasSavedGame) {
                                            if (!this.gamePaused) {
                                                this.level = this.progressData[0];
                                                this.score = this.progressData[1];
                                            }
                                            this.menuState = 5;
                                            this.levelTitleDrawn = false;
                                            try {
                                                if (this.musicPlayer != null) {
                                                    this.musicPlayer.stop();
                                                    this.musicPlayer.close();
                                                    this.musicPlayer.deallocate();
                                                    this.musicPlayer = null;
                                                }
                                            } catch (Exception e) {
                                            }
                                            this.needRedraw = true;
                                        }
                                        break;
                                    case 2:
                                        this.menuState = 1;
                                        break;
                                    case 3:
                                        // Scores from the menu: prizeAwarded true makes the table
                                        // offer menu# rather than prize#.
                                        this.menuState = 11;
                                        this.prizeAwarded = true;
                                        break;
                                    case 4:
                                        this.menuState = 2;
                                        break;
                                    case 5:
                                        this.menuState = 3;
                                        break;
                                    case 6:
                                        this.menuState = 4;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Quit: closes the menu music before asking the midlet to quit.
                            if (keyCode == KEY_POUND || keyCode == -7) {
                                try {
                                    if (this.musicPlayer != null) {
                                        this.musicPlayer.stop();
                                        this.musicPlayer.close();
                                        this.musicPlayer.deallocate();
                                        this.musicPlayer = null;
                                    }
                                } catch (Exception e) {
                                }
                                this.midlet.quit();
                            }
                        }
                        break;
                    case 1:
                        if (keyCode == KEY_NUM2 || keyCode == -1) {
                            if (this.optionsIndex > 0) {
                                this.optionsCursorY -= 12;
                                this.optionsIndex--;
                            }
                        }
                        if (keyCode == KEY_NUM8 || keyCode == -2) {
                            if (this.optionsIndex < 2) {
                                this.optionsCursorY += 12;
                                this.optionsIndex++;
                            }
                        }
                        // Select toggles the row under the cursor, and all settings are saved
                        // together afterwards.
                        if (keyCode == KEY_NUM5 || keyCode == KEY_STAR || keyCode == -6 || keyCode == -5) {
                            switch (this.optionsIndex) {
                                case 0:
                                    // Turning music off releases the player. Turning it on only
                                    // flags a restart, which happens when the main menu is drawn
                                    // again.
                                    if (this.musicOn) {
                                        this.musicOn = false;
                                        try {
                                            if (this.musicPlayer != null) {
                                                this.musicPlayer.stop();
                                                this.musicPlayer.close();
                                                this.musicPlayer.deallocate();
                                                this.musicPlayer = null;
                                            }
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        this.musicOn = true;
                                        this.musicRestart = true;
                                        this.menuInitialized = false;
                                    }
                                    break;
                                case 1:
                                    if (this.soundOn) {
                                        this.soundOn = false;
                                    } else {
                                        this.soundOn = true;
                                    }
                                    break;
                                case 2:
                                    if (this.vibraOn) {
                                        this.vibraOn = false;
                                    } else {
                                        this.vibraOn = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            saveSettings();
                        }
                        break;
                    // Help, about and the level title take no keys of their own. Help and about
                    // use the shared back key below, and the title ignores keys until its timer
                    // ends.
                    case 3:
                        break;
                    case 4:
                        break;
                    case 5:
                        break;
                    case 8:
                        // Game over confirmed. A score above the stored best goes to name entry;
                        // otherwise the player returns to the main menu with no continue. Either
                        // way progress is reset to level 1 and saved, and the menu music is set to
                        // restart.
                        if (keyCode == KEY_POUND || keyCode == -7) {
                            if (this.score > this.bestScore) {
                                this.menuState = 12;
                                // bestScore takes totalScore, the earned points, which the new
                                // table entry will carry.
                                this.bestScore = this.totalScore;

                            } else {
                                this.menuState = 0;
                                this.hasSavedGame = false;
                                this.cursorY = 62;
                                this.mainMenuIndex = 0;
                            }
                            this.level = 1;
                            this.score = 0;
                            this.progressData[0] = this.level;
                            this.progressData[1] = this.score;
                            saveSettings();
                            this.musicRestart = true;
                            this.menuInitialized = false;
                        }
                        break;
                    case 9:
                        // The completed screen takes two presses: the first shows the level
                        // picture (levelIntro), the second moves to the next level's title, capped
                        // at maxLevel.
                        if (keyCode == KEY_POUND || keyCode == -7) {
                            if (this.levelIntro) {
                                if (this.level < this.maxLevel) {
                                    this.level++;
                                }
                                this.menuState = 5;
                                this.levelTitleDrawn = false;
                                // Cleared so that the next picture screen loads its own image.
                                this.endBackgroundLoaded = false;
                            } else {
                                this.levelIntro = true;

                            }
                        }
                        break;
                    case 10:
                        // Win confirmed. A new best goes to name entry and leaves prize# pending;
                        // otherwise the slideshow opens straight away. Progress resets to level 1
                        // and is saved.
                        if (keyCode == KEY_POUND || keyCode == -7) {
                            if (this.score > this.bestScore) {
                                this.menuState = 12;
                                this.bestScore = this.totalScore;
                                this.prizeAwarded = false;

                            } else {
                                this.menuState = 11;
                                this.levelIntro = true;
                            }
                            this.level = 1;
                            this.score = 0;
                            this.levelScore = 0;
                            this.progressData[0] = this.level;
                            this.progressData[1] = this.score;
                            saveSettings();
                            this.musicRestart = true;
                            this.menuInitialized = false;
                        }
                        break;
                    case 11:
                        // Score table: leaving the slideshow, or a table whose prize is already
                        // given, returns to the main menu with the cursor on continue if a game is
                        // resumable. With a prize pending the first press opens the slideshow
                        // instead.
                        if (keyCode == KEY_POUND || keyCode == -7) {
                            if (this.levelIntro) {
                                this.menuState = 0;
                                this.prizeAwarded = true;
                                if (!this.hasSavedGame) {
                                    this.cursorY = 62;
                                    this.mainMenuIndex = 0;
                                } else {
                                    this.cursorY = 74;
                                    this.mainMenuIndex = 1;
                                }
                                this.needRedraw = true;
                            } else if (!this.prizeAwarded) {
                                this.levelIntro = true;
                            } else {
                                this.menuState = 0;
                                if (!this.hasSavedGame) {
                                    this.cursorY = 62;
                                    this.mainMenuIndex = 0;
                                } else {
                                    this.cursorY = 74;
                                    this.mainMenuIndex = 1;
                                }
                            }
                        }
                        break;
                    case 12:
                        // Name entry: confirming writes the name and score to the top of the table
                        // and shows the table.
                        if (keyCode == KEY_POUND || keyCode == -7) {
                            saveBestScores();
                            this.menuState = 11;
                        }
                        // Left and right move the edit cursor over letters 0 to 4, 6 px per
                        // letter.
                        if (this.lastKey == RIGHT || this.lastKey == 54 || keyCode == KEY_NUM6) {
                            if (this.nameCursor < 4) {
                                this.nameCursor += 1;
                                this.nameCursorX += 6;
                            }
                        }
                        if (this.lastKey == LEFT || this.lastKey == 52 || keyCode == KEY_NUM4) {
                            if (this.nameCursor > 0) {
                                this.nameCursor -= 1;
                                this.nameCursorX -= 6;
                            }
                        }
                        // Up steps the letter back and wraps from 'a' (0) to the dot (26); down
                        // steps forward and wraps from 26 to 0.
                        if (this.lastKey == UP || this.lastKey == 50 || keyCode == KEY_NUM2) {

                            if (this.nameLetterIndex[this.nameCursor] > 0) {
                                this.nameLetterIndex[this.nameCursor] -= 1;
                            } else {
                                this.nameLetterIndex[this.nameCursor] = 26;
                            }
                            this.nameChars[this.nameCursor] = this.alphabet[this.nameLetterIndex[this.nameCursor]];
                            // The name string is rebuilt as the five letters plus five dots,
                            // keeping its ten-character width.
                            this.playerName = "" + this.nameChars[0] + this.nameChars[1] + this.nameChars[2] + this.nameChars[3] + this.nameChars[4] + ".....";
                        }
                        if (this.lastKey == DOWN || this.lastKey == 56 || keyCode == KEY_NUM8) {
                            if (this.nameLetterIndex[this.nameCursor] < 26) {
                                this.nameLetterIndex[this.nameCursor] += 1;
                            } else {
                                this.nameLetterIndex[this.nameCursor] = 0;
                            }
                            this.nameChars[this.nameCursor] = this.alphabet[this.nameLetterIndex[this.nameCursor]];
                            this.playerName = "" + this.nameChars[0] + this.nameChars[1] + this.nameChars[2] + this.nameChars[3] + this.nameChars[4] + ".....";
                        }
                        break;
                    default:
                        break;
                }
                // Back from options, controls, help and about returns to the main menu, with the
                // cursor on continue when a game is resumable and on new game otherwise.
                if (this.menuState > 0 && this.menuState < 5) {
                    if (keyCode == KEY_POUND || keyCode == -7) {
                        this.menuState = 0;
                        if (!this.hasSavedGame) {
                            this.cursorY = 62;
                            this.mainMenuIndex = 0;
                        } else {
                            this.cursorY = 74;
                            this.mainMenuIndex = 1;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs one frame of the current screen. During play it spawns, moves and matches blocks before
     * drawing; on menu screens it runs timers, loads backgrounds and starts sounds. All drawing
     * goes to the back buffer, which is copied to g once at the end, so a frame is never shown
     * half drawn.
     */
    public final synchronized void paint(Graphics g) {
        int i = 0;
        int j = 0;
        int k = 0;
        int screenXEnd = 0;
        switch (this.screenState) {
            case 0:
                // Normal play frame. It is skipped while a wipe runs or while the background frame
                // after it is pending, which freezes the game during a wipe.
                if (!this.needRedraw && !this.transitionPending) {
                    this.backGraphics.drawImage(this.crystalImages[0], 0, 0, anchor);

                    // The lift marker 1 at row 5, column 0 means that cell is free. A random
                    // crystal is then put into the highest-numbered free slot and starts rising
                    // (state 0). With no free slot the marker stays and the spawn is tried again
                    // next frame.
                    if (this.board[5][0] == 1 && !this.gameFailed) {
                        for (i = 59; i >= 0; i--) {
                            if (!this.blockActive[i]) {

                                // Math.abs of nextInt() % 6 gives 0 to 5, which is mapped to the
                                // six even crystal types 2 to 12.
                                switch (Math.abs(this.random.nextInt() % 6)) {
                                    case 0:
                                        this.blockType[i] = 2;
                                        break;
                                    case 1:
                                        this.blockType[i] = 4;
                                        break;
                                    case 2:
                                        this.blockType[i] = 6;
                                        break;
                                    case 3:
                                        this.blockType[i] = 8;
                                        break;
                                    case 4:
                                        this.blockType[i] = 10;
                                        break;
                                    case 5:
                                        this.blockType[i] = 12;
                                        break;
                                    default:
                                        break;
                                }
                                this.blockCol[i] = 0;
                                this.blockRow[i] = 5;
                                // Row 5, column 0 gives the position (17, 129).
                                this.blockX[i] = (cellSize - 1) + cellSize * this.blockCol[i];
                                this.blockY[i] = cellSize * this.blockRow[i] + 39;
                                this.blockActive[i] = true;
                                this.board[5][0] = this.blockType[i];
                                this.blockOffset[i] = 0;
                                this.blockState[i] = 0;

                                break;
                            }
                        }
                    }
                    // The rising block clears its cell on its first move, and putting the marker
                    // back here lets the next block spawn behind it. While a waiting block sits in
                    // that cell, its type code prevents a spawn.
                    if (this.board[5][0] == 0) {
                        this.board[5][0] = 1;
                    }

                    // Slots are updated from 59 down, so lower slots see the board changes made by
                    // higher ones in the same frame.
                    this.clearedCount = 0;
                    for (i = 59; i >= 0; i--) {
                        if (this.blockActive[i]) {
                            updateBlock(g, i);
                        }
                        // During the end-of-level chain a slot counts as settled when it is empty,
                        // in a lift or control state (below 4), or flagged as resting.
                        if (this.chainReaction) {
                            if (this.blockFalling[i] || !this.blockActive[i] || this.blockState[i] < 4) {
                                this.clearedCount++;
                            }
                        }
                    }
                    // Several bursts in one frame give a single call to vibrate(250) on
                    // Animagic.display. When vibration is off the request is just dropped.
                    if (this.vibrateRequested) {
                        this.vibrateRequested = false;
                        if (this.vibraOn) {
                            try {
                                Animagic.display.vibrate(250);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // All 60 settled means the board is cleared. The blocks switch to the flash
                    // (state 9) on the next frame, and its last step sets levelDone.
                    if (this.clearedCount == 60) {
                        this.boardCleared = true;
                    }
                    // Level finished: leave play for the completed screen, or for the win screen
                    // after the last level. When the next level is past unlockedLevel, score snaps
                    // to totalScore, and the next level with that score is saved as the continue
                    // point.
                    if (this.levelDone) {
                        this.screenState = 1;
                        int next = 1;
                        if (this.level == this.maxLevel) {
                            this.menuState = 10;
                        } else {
                            this.menuState = 9;
                            next = this.level + 1;
                        }

                        if (next > this.unlockedLevel) {
                            this.score = this.totalScore;
                            this.progressData[0] = next;
                            this.progressData[1] = this.score;
                            saveSettings();
                            this.levelScore = 0;
                        }
                        this.needRedraw = true;
                    }
                    // Popups: the glyph at index 10, then the level digit and lastBurstKind, drawn
                    // for every slot still animating. Because lastBurstKind is shared, all popups
                    // in a frame show the latest kind.
                    if (this.effectsActive) {
                        for (i = 59; i >= 0; i--) {

                            if (this.blockAnimating[i]) {
                                this.backGraphics.drawImage(this.smallDigitImages[10], this.effectX[i], this.effectY[i], anchor);
                                this.backGraphics.drawImage(this.smallDigitImages[this.level], this.effectX[i] + 5, this.effectY[i], anchor);
                                this.backGraphics.drawImage(this.smallDigitImages[this.lastBurstKind], this.effectX[i] + 10, this.effectY[i], anchor);
                            }
                        }
                    }
                    // The score counts up 2 per frame, so going from 0 to 26 takes 13 frames.
                    if (this.score < this.totalScore) {
                        this.score += 2;
                        this.levelScore += 2;
                    }
                    // Pads to five characters: 42 becomes 00042 and 1234 becomes 01234.
                    if (this.score < 10) {
                        this.scoreText = "0000" + this.score;
                    } else if (this.score < 100 && this.score > 9) {
                        this.scoreText = "000" + this.score;
                    } else if (this.score >= 100 && this.score < 1000) {
                        this.scoreText = "00" + this.score;
                    } else if (this.score >= 1000 && this.score < 10000) {
                        this.scoreText = "0" + this.score;
                    } else if (this.score >= 10000) {
                        this.scoreText = "" + this.score;
                    }

                    // Draws from right to left starting at x 53, 7 px per digit. For 00042 the 2
                    // lands at 53, the 4 at 46, and the zeros at 39, 32 and 25.
                    screenXEnd = 53;
                    for (i = 4; i >= 0; i--) {
                        char c = this.scoreText.charAt(i);
                        for (j = 9; j >= 0; j--) {
                            // Each character is matched against the ten digit characters; exactly
                            // one matches, so each character draws once.
                            if (c == this.digitChars[j]) {
                                this.backGraphics.drawImage(this.digitImages[j], screenXEnd, 22, anchor);
                                screenXEnd -= 7;
                            }
                        }
                    }
                    // Remaining drops, also right-aligned, ending at x 85. Its width varies with
                    // the number of digits.
                    String s = "" + this.levelTargetCount;
                    screenXEnd = 85;
                    for (i = s.length() - 1; i >= 0; i--) {
                        char c = s.charAt(i);

                        for (j = 9; j >= 0; j--) {
                            if (c == this.digitChars[j]) {
                                this.backGraphics.drawImage(this.digitImages[j], screenXEnd, 22, anchor);
                                screenXEnd -= 7;
                            }
                        }
                    }

                    // Level digit at x 108. Only levels 1 to 5 draw anything.
                    switch (this.level) {
                        case 1:
                            this.backGraphics.drawImage(this.digitImages[1], 108, 22, anchor);
                            break;
                        case 2:
                            this.backGraphics.drawImage(this.digitImages[2], 108, 22, anchor);
                            break;
                        case 3:
                            this.backGraphics.drawImage(this.digitImages[3], 108, 22, anchor);
                            break;
                        case 4:
                            this.backGraphics.drawImage(this.digitImages[4], 108, 22, anchor);
                            break;
                        case 5:
                            this.backGraphics.drawImage(this.digitImages[5], 108, 22, anchor);
                            break;
                        default:
                            break;
                    }
                    // Drawn after the blocks so that it lies over them.
                    this.backGraphics.drawImage(this.crystalImages[1], 16, 129, anchor);
                }
                // Second half of a wipe: the board background is drawn under the remaining wipe
                // frames. Once the wipe ends this runs for one more frame and then clears itself.
                if (this.transitionPending) {
                    this.backGraphics.drawImage(this.crystalImages[0], 0, 0, anchor);
                    // Coming from a picture screen, uiImages[5] still holds that picture. The menu
                    // background is reloaded here so later menus show it again.
                    if (this.levelIntro) {
                        uiImages[5] = null;
                        System.gc();
                        try {
                            uiImages[5] = Image.createImage("/mbg.aga");
                        } catch (Exception e) {
                        }
                        this.levelIntro = false;
                        this.endBackgroundLoaded = false;
                    }
                    if (!this.needRedraw) {
                        this.transitionPending = false;
                    }
                }

                // A running wipe draws over whatever the buffer already holds. During its first
                // half nothing else is redrawn, so the old screen stays underneath.
                if (this.needRedraw) {
                    drawEffectFrames();
                }
                break;
            case 1:
                switch (this.menuState) {
                    case 0:

                        if (!this.needRedraw && !this.transitionPending) {
                            this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);

                            // Sound prompt shown before the first menu, with the answers * and #
                            // drawn in the bottom corners.
                            if (this.firstMenu) {
                                String menu;
                                menu = "enable sound";
                                screenXEnd = 52;

                                for (i = 0; i < menu.length(); i++) {
                                    char c = menu.charAt(i);

                                    // Glyph lookup used by every text loop in paint. Each
                                    // character is matched against alphabet, drawn with the same
                                    // index from fontImages, and the pen advances 6 px. A space
                                    // advances without drawing, and a character not in alphabet,
                                    // such as a digit, is skipped without advancing.
                                    for (j = 0; j < this.alphabet.length; j++) {
                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 98, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }

                                screenXEnd = 2;
                                String menu2;
                                menu2 = "yes*";
                                for (i = 0; i < menu2.length(); i++) {
                                    char c = menu2.charAt(i);

                                    for (j = 0; j < this.alphabet.length; j++) {
                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }
                                screenXEnd = 156;
                                String menu3;
                                menu3 = "no#";
                                for (i = 0; i < menu3.length(); i++) {
                                    char c = menu3.charAt(i);

                                    for (j = 0; j < this.alphabet.length; j++) {
                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }
                            } else {
                                // Seven entries from y 62 at 12 px spacing, the rows that the
                                // cursor rule 62 + 12 * index points at.
                                screenXEnd = 68;
                                k = 62;
                                String[] menu = new String[]{
                                    "new game",
                                    "continue",
                                    "options",
                                    "scores",
                                    "controls",
                                    "help",
                                    "about"};

                                for (i = 0; i < menu.length; i++) {
                                    for (j = 0; j < menu[i].length(); j++) {
                                        char c = menu[i].charAt(j);

                                        for (int h = 0; h < this.alphabet.length; h++) {

                                            if (c == this.alphabet[h]) {
                                                if (c != ' ') {
                                                    this.backGraphics.drawImage(this.fontImages[h], screenXEnd, k, anchor);
                                                }
                                                screenXEnd += 6;
                                            }
                                        }
                                    }
                                    k += 12;
                                    screenXEnd = 68;
                                }
                                // Without a resumable game, uiImages[3] is drawn over the continue
                                // row at y 74.
                                if (!this.hasSavedGame) {
                                    this.backGraphics.drawImage(this.uiImages[3], 68, 74, anchor);
                                }
                                this.backGraphics.drawImage(this.uiImages[0], 46, this.cursorY, anchor);
                                screenXEnd = 2;
                                String menu1;
                                menu1 = "select*";
                                for (i = 0; i < menu1.length(); i++) {
                                    char c = menu1.charAt(i);
                                    for (j = 0; j < this.alphabet.length; j++) {

                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }

                                screenXEnd = 143;
                                String menu2;
                                menu2 = "quit#";
                                for (i = 0; i < menu2.length(); i++) {
                                    char c = menu2.charAt(i);

                                    for (j = 0; j < this.alphabet.length; j++) {
                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }
                                // Music starts only on a full frame after one that set
                                // menuInitialized. keyPressed clears menuInitialized whenever it
                                // sets musicRestart, which holds the start back by one frame. This
                                // sits in the list branch, so nothing plays while the sound prompt
                                // shows. Any old player is closed first.
                                if (this.musicOn && this.musicRestart && this.menuInitialized) {
                                    this.musicRestart = false;
                                    try {
                                        if (this.musicPlayer != null) {
                                            this.musicPlayer.stop();
                                            this.musicPlayer.close();
                                            this.musicPlayer.deallocate();
                                            this.musicPlayer = null;
                                        }
                                    } catch (Exception e) {
                                    }
                                    try {
                                        // The listener lets playerUpdate restart the tune when it
                                        // ends. Exceptions while creating or starting the player
                                        // are ignored.
                                        this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"), "audio/midi");
                                        this.musicPlayer.addPlayerListener(this);
                                        this.musicPlayer.realize();
                                        this.musicPlayer.prefetch();
                                        this.musicPlayer.start();

                                    } catch (Exception e) {
                                    }
                                    System.gc();
                                }
                            }
                            // Marks that a full menu frame has been drawn, letting the music start
                            // on the next one.
                            this.menuInitialized = true;
                        }
                        // Second half of a wipe into the main menu. A picture left as the
                        // background is replaced by the menu background first.
                        if (this.transitionPending) {
                            if (this.levelIntro) {
                                uiImages[5] = null;
                                System.gc();
                                try {
                                    uiImages[5] = Image.createImage("/mbg.aga");
                                } catch (Exception e) {
                                }
                                this.levelIntro = false;
                                this.endBackgroundLoaded = false;
                            }
                            this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                            if (!this.needRedraw) {
                                this.transitionPending = false;
                            }
                        }

                        if (this.needRedraw) {
                            drawEffectFrames();
                        }
                        break;
                    // Options: three labels with on or off images at x 104 on rows 86, 98 and 110,
                    // all redrawn every frame.
                    case 1: {
                        this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                        screenXEnd = 68;
                        k = 86;
                        String[] menu = new String[]{
                            "music",
                            "sound",
                            "vibra"};
                        for (i = 0; i < menu.length; i++) {
                            for (j = 0; j < menu[i].length(); j++) {
                                char c = menu[i].charAt(j);
                                for (int h = 0; h < this.alphabet.length; h++) {

                                    if (c == this.alphabet[h]) {
                                        if (c != ' ') {

                                            this.backGraphics.drawImage(this.fontImages[h], screenXEnd, k, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }
                            k += 12;
                            screenXEnd = 68;
                        }
                        if (this.musicOn) {
                            this.backGraphics.drawImage(this.uiImages[1], 104, 86, anchor);
                        } else {
                            this.backGraphics.drawImage(this.uiImages[2], 104, 86, anchor);
                        }
                        if (this.soundOn) {
                            this.backGraphics.drawImage(this.uiImages[1], 104, 98, anchor);
                        } else {
                            this.backGraphics.drawImage(this.uiImages[2], 104, 98, anchor);
                        }
                        if (this.vibraOn) {
                            this.backGraphics.drawImage(this.uiImages[1], 104, 110, anchor);
                        } else {
                            this.backGraphics.drawImage(this.uiImages[2], 104, 110, anchor);
                        }

                        // Cursor at optionsCursorY, beside the selected row.
                        this.backGraphics.drawImage(this.uiImages[0], 46, this.optionsCursorY, anchor);
                        screenXEnd = 2;
                        String menu1;
                        menu1 = "select*";
                        for (i = 0; i < menu1.length(); i++) {
                            char c = menu1.charAt(i);

                            for (j = 0; j < this.alphabet.length; j++) {

                                if (c == this.alphabet[j]) {
                                    if (c != ' ') {
                                        this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                    }
                                    screenXEnd += 6;
                                }
                            }
                        }

                        screenXEnd = 143;

                        String menu2;
                        menu2 = "back#";
                        for (i = 0; i < menu2.length(); i++) {
                            char c = menu2.charAt(i);

                            for (j = 0; j < this.alphabet.length; j++) {

                                if (c == this.alphabet[j]) {
                                    if (c != ' ') {

                                        this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                    }
                                    screenXEnd += 6;
                                }
                            }
                        }
                        break;
                    }
                    // Controls: the labels are drawn first. The first label row starts at x 52 and
                    // the others at 63, leaving room for the key digits drawn at x 52 by the next
                    // loop.
                    case 2: {
                        this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                        screenXEnd = 52;
                        k = 74;
                        String[] menu1 = new String[]{
                            "joystick or:",
                            "- right",
                            "- left",
                            "- drop",
                            "- menu"};
                        for (i = 0; i < menu1.length; i++) {
                            for (j = 0; j < menu1[i].length(); j++) {
                                char c = menu1[i].charAt(j);

                                for (int h = 0; h < this.alphabet.length; h++) {

                                    if (c == this.alphabet[h]) {
                                        if (c != ' ') {

                                            this.backGraphics.drawImage(this.fontImages[h], screenXEnd, k, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }
                            k += 12;
                            screenXEnd = 63;
                        }

                        // The blank first entry matches no digit, so the first label row gets no
                        // key digit.
                        screenXEnd = 52;
                        k = 74;
                        String[] menu2 = new String[]{
                            " ",
                            "6",
                            "4",
                            "8",
                            "0",};
                        for (i = 0; i < menu2.length; i++) {
                            for (j = 0; j < menu2[i].length(); j++) {
                                char c = menu2[i].charAt(j);

                                for (int h = 0; h < this.digitChars.length; h++) {

                                    if (c == this.digitChars[h]) {
                                        if (c != ' ') {
                                            this.backGraphics.drawImage(this.digitImages[h], screenXEnd, k, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }
                            k += 12;
                            screenXEnd = 52;
                        }

                        screenXEnd = 143;
                        String menu3;
                        menu3 = "back#";
                        for (i = 0; i < menu3.length(); i++) {
                            char c = menu3.charAt(i);

                            for (j = 0; j < this.alphabet.length; j++) {

                                if (c == this.alphabet[j]) {
                                    if (c != ' ') {
                                        this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                    }
                                    screenXEnd += 6;
                                }
                            }
                        }
                        break;
                    }
                    // Help text, six lines from y 68.
                    case 3: {
                        this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                        screenXEnd = 49;
                        k = 68;
                        String[] menu5 = new String[]{
                            "try to get",
                            "great score.",
                            "clear screen.",
                            "place similar",
                            "crystals",
                            "together."};

                        for (i = 0; i < menu5.length; i++) {
                            for (j = 0; j < menu5[i].length(); j++) {
                                char c = menu5[i].charAt(j);

                                for (int h = 0; h < this.alphabet.length; h++) {

                                    if (c == this.alphabet[h]) {
                                        if (c != ' ') {
                                            this.backGraphics.drawImage(this.fontImages[h], screenXEnd, k, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }
                            k += 12;
                            screenXEnd = 49;
                        }

                        screenXEnd = 143;

                        String menu6;
                        menu6 = "back#";
                        for (i = 0; i < menu6.length(); i++) {
                            char c = menu6.charAt(i);

                            for (j = 0; j < this.alphabet.length; j++) {
                                if (c == this.alphabet[j]) {
                                    if (c != ' ') {
                                        this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                    }
                                    screenXEnd += 6;
                                }
                            }
                        }
                        break;
                    }
                    // About screen. Digits are drawn separately from the large digit images,
                    // because the font has no digits.
                    case 4: {
                        this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                        screenXEnd = 52;
                        k = 68;

                        String[] menu7 = new String[]{
                            "animagic",
                            "version  .",
                            "j.smith",
                            "m.jones",
                            "k.brown",
                            "t.miller",
                            "example inc."};

                        for (i = 0; i < menu7.length; i++) {
                            for (j = 0; j < menu7[i].length(); j++) {
                                char c = menu7[i].charAt(j);

                                for (int h = 0; h < this.alphabet.length; h++) {

                                    if (c == this.alphabet[h]) {
                                        if (c != ' ') {
                                            this.backGraphics.drawImage(this.fontImages[h], screenXEnd, k, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }
                            k += 12;
                            screenXEnd = 52;
                        }
                        this.backGraphics.drawImage(this.digitImages[2], 115, 140, anchor);
                        this.backGraphics.drawImage(this.digitImages[0], 122, 140, anchor);
                        this.backGraphics.drawImage(this.digitImages[0], 129, 140, anchor);
                        this.backGraphics.drawImage(this.digitImages[5], 136, 140, anchor);

                        this.backGraphics.drawImage(this.digitImages[1], 100, 80, anchor);
                        this.backGraphics.drawImage(this.digitImages[1], 108, 80, anchor);
                        screenXEnd = 143;
                        String menu8;
                        menu8 = "back#";
                        for (i = 0; i < menu8.length(); i++) {

                            char c = menu8.charAt(i);
                            for (j = 0; j < this.alphabet.length; j++) {
                                if (c == this.alphabet[j]) {
                                    if (c != ' ') {
                                        this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                    }
                                    screenXEnd += 6;
                                }
                            }
                        }
                        break;
                    }
                    // Level title: drawn once, then held for 20 frames, about one second at the 50
                    // ms menu delay.
                    case 5:
                        if (!this.levelTitleDrawn) {
                            this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                            screenXEnd = 67;

                            String menu8;
                            menu8 = "level";
                            for (i = 0; i < menu8.length(); i++) {
                                char c = menu8.charAt(i);

                                for (j = 0; j < this.alphabet.length; j++) {
                                    if (c == this.alphabet[j]) {
                                        if (c != ' ') {
                                            this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 98, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }
                            switch (this.level) {
                                case 1:
                                    this.backGraphics.drawImage(this.digitImages[1], 103, 98, anchor);
                                    break;
                                case 2:
                                    this.backGraphics.drawImage(this.digitImages[2], 103, 98, anchor);
                                    break;
                                case 3:
                                    this.backGraphics.drawImage(this.digitImages[3], 103, 98, anchor);
                                    break;
                                case 4:
                                    this.backGraphics.drawImage(this.digitImages[4], 103, 98, anchor);
                                    break;
                                case 5:
                                    this.backGraphics.drawImage(this.digitImages[5], 103, 98, anchor);
                                    break;
                                default:
                                    break;
                            }
                            // frameCounter is reset here, so the wait counts from the frame the
                            // title was drawn.
                            this.frameCounter = 0;
                            this.levelTitleDrawn = true;
                        }
                        // After the wait, a fresh start loads the level, while a paused game
                        // resumes its in-memory board. Either way play starts through a wipe.
                        if (this.frameCounter == 20) {
                            if (!this.gamePaused) {
                                loadLevel();
                            } else {
                                this.screenState = 0;
                                this.menuState = 0;
                                this.cursorY = 74;
                                this.mainMenuIndex = 1;
                            }
                            this.needRedraw = true;
                        }
                        this.frameCounter++;
                        break;
                    // Intro, one step per frame at 200 ms. Steps 0 to 12 draw logo pieces; 14
                    // shows the splash and loads scores and settings; 18 frees the logo, loads the
                    // menu background, speeds frames to 50 ms and opens the main menu. Steps
                    // without a case just hold the picture.
                    case 7:
                        switch (this.frameCounter) {
                            case 0:
                                this.backGraphics.setColor(108, 166, 209);
                                this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                this.backGraphics.drawImage(this.introImages[0], 35, 81, anchor);
                                break;
                            case 1:
                                this.backGraphics.drawImage(this.introImages[4], 35, 129, anchor);
                                break;
                            case 2:
                                this.backGraphics.drawImage(this.introImages[5], 43, 130, anchor);
                                break;
                            case 3:
                                this.backGraphics.drawImage(this.introImages[7], 54, 129, anchor);
                                break;
                            case 4:
                                this.backGraphics.drawImage(this.introImages[3], 64, 130, anchor);
                                break;
                            case 5:
                                this.backGraphics.drawImage(this.introImages[6], 75, 130, anchor);
                                break;
                            case 6:
                                this.backGraphics.drawImage(this.introImages[1], 86, 130, anchor);
                                break;
                            case 7:
                                this.backGraphics.drawImage(this.introImages[2], 97, 130, anchor);
                                break;
                            case 8:
                                this.backGraphics.drawImage(this.introImages[7], 108, 129, anchor);
                                break;
                            case 9:
                                this.backGraphics.drawImage(this.introImages[4], 119, 129, anchor);
                                break;
                            case 10:
                                this.backGraphics.drawImage(this.introImages[8], 127, 130, anchor);
                                break;
                            case 11:
                                this.backGraphics.drawImage(this.introImages[3], 138, 130, anchor);
                                break;
                            case 12:
                                this.backGraphics.drawImage(this.introImages[9], 65, 111, anchor);
                                break;
                            case 14:
                                try {
                                    this.uiImages[5] = Image.createImage("/s.aga");
                                    this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                                } catch (Exception e) {
                                }
                                // Scores are loaded first, then settings, which also set the
                                // starting menu cursor from the saved level.
                                loadBestScores();
                                loadSettings();
                                break;
                            case 18:
                                releaseImages();
                                try {
                                    this.uiImages[5] = Image.createImage("/mbg.aga");
                                } catch (Exception e) {
                                }
                                this.frameDelay = 50L;
                                this.menuState = 0;
                                break;
                            default:
                                break;
                        }
                        this.frameCounter++;
                        break;
                    // Game over screen. Reaching it also ends any resumable game. Its jingle plays
                    // once per level, guarded by gameOverMusicPlayed.
                    case 8:
                        if (!this.needRedraw && !this.transitionPending) {
                            this.gamePaused = false;
                            this.hasSavedGame = false;
                            this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                            screenXEnd = 61;
                            String menu9;

                            menu9 = "game over";
                            for (i = 0; i < menu9.length(); i++) {

                                char c = menu9.charAt(i);
                                for (j = 0; j < this.alphabet.length; j++) {
                                    if (c == this.alphabet[j]) {
                                        if (c != ' ') {
                                            this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 98, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }

                            screenXEnd = 143;

                            String menu10;
                            menu10 = "next#";
                            for (i = 0; i < menu10.length(); i++) {
                                char c = menu10.charAt(i);

                                for (j = 0; j < this.alphabet.length; j++) {
                                    if (c == this.alphabet[j]) {
                                        if (c != ' ') {
                                            this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }

                            if (this.soundOn && !this.gameOverMusicPlayed && this.menuInitialized) {
                                this.gameOverMusicPlayed = true;
                                try {
                                    if (this.soundPlayer != null) {
                                        this.soundPlayer.stop();
                                        this.soundPlayer.close();
                                        this.soundPlayer.deallocate();
                                        this.soundPlayer = null;
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    this.soundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/go.mid"), "audio/midi");
                                    this.soundPlayer.realize();
                                    this.soundPlayer.prefetch();
                                    this.soundPlayer.start();
                                } catch (Exception e) {
                                }
                            }
                            this.menuInitialized = true;
                        }
                        if (this.transitionPending) {
                            this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                            if (!this.needRedraw) {
                                this.transitionPending = false;
                            }
                        }
                        if (this.needRedraw) {
                            drawEffectFrames();
                        }
                        break;
                    // Completed screen: first the score with prize#, then, once levelIntro is set,
                    // the level picture with play#.
                    case 9:
                        if (!this.needRedraw && !this.transitionPending) {
                            if (!this.levelIntro) {
                                this.gamePaused = false;
                                this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                                screenXEnd = 62;
                                String menu11;
                                menu11 = "completed";
                                for (i = 0; i < menu11.length(); i++) {
                                    char c = menu11.charAt(i);

                                    for (j = 0; j < this.alphabet.length; j++) {
                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 86, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }
                                screenXEnd = 58;
                                String menu13;
                                menu13 = "your score:";
                                for (i = 0; i < menu13.length(); i++) {
                                    char c = menu13.charAt(i);

                                    for (j = 0; j < this.alphabet.length; j++) {

                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {

                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 98, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }
                                // scoreText is the padded score from the last play frame.
                                screenXEnd = 100;
                                for (i = 4; i >= 0; i--) {
                                    char c = this.scoreText.charAt(i);
                                    for (j = 9; j >= 0; j--) {
                                        if (c == this.digitChars[j]) {
                                            this.backGraphics.drawImage(this.digitImages[j], screenXEnd, 110, anchor);
                                            screenXEnd -= 7;
                                        }
                                    }
                                }
                                screenXEnd = 136;

                                String menu14;
                                menu14 = "prize#";

                                for (i = 0; i < menu14.length(); i++) {
                                    char c = menu14.charAt(i);

                                    for (j = 0; j < this.alphabet.length; j++) {
                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }

                            } else {
                                // The picture is loaded on the first frame of this view and shown
                                // through a wipe. Later frames draw it with play#.
                                if (this.endBackgroundLoaded) {
                                    this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                                    screenXEnd = 143;
                                    String menu7;
                                    menu7 = "play#";

                                    for (i = 0; i < menu7.length(); i++) {
                                        char c = menu7.charAt(i);

                                        for (j = 0; j < this.alphabet.length; j++) {

                                            if (c == this.alphabet[j]) {
                                                if (c != ' ') {
                                                    this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                                }
                                                screenXEnd += 6;
                                            }
                                        }
                                    }
                                } else {
                                    // Frees the old background before decoding the level picture.
                                    // Level 5 goes to the win screen instead, so only levels 1 to
                                    // 4 are loaded here.
                                    this.uiImages[5] = null;
                                    System.gc();
                                    // Set before loading, so a failed decode is not retried on
                                    // every frame.
                                    this.endBackgroundLoaded = true;

                                    switch (this.level) {
                                        case 1:
                                            try {
                                                this.uiImages[5] = Image.createImage("/1.aga");
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 2:
                                            try {
                                                this.uiImages[5] = Image.createImage("/2.aga");
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 3:
                                            try {
                                                this.uiImages[5] = Image.createImage("/3.aga");
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 4:
                                            try {
                                                this.uiImages[5] = Image.createImage("/4.aga");
                                            } catch (Exception e) {
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    System.gc();
                                    // The wipe covers the switch to the picture.
                                    this.needRedraw = true;
                                }
                            }
                            // The completion jingle plays once per level when sound is on.
                            if (this.soundOn && !this.gameOverMusicPlayed && this.menuInitialized) {
                                this.gameOverMusicPlayed = true;
                                try {
                                    if (this.soundPlayer != null) {
                                        this.soundPlayer.stop();
                                        this.soundPlayer.close();
                                        this.soundPlayer.deallocate();
                                        this.soundPlayer = null;
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    this.soundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/com.mid"), "audio/midi");
                                    this.soundPlayer.realize();
                                    this.soundPlayer.prefetch();
                                    this.soundPlayer.start();
                                } catch (Exception e) {
                                }
                            }
                            this.menuInitialized = true;
                        }
                        if (this.transitionPending) {
                            this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                            if (!this.needRedraw) {
                                this.transitionPending = false;
                            }
                        }
                        if (this.needRedraw) {
                            drawEffectFrames();
                        }
                        break;
                    // Win screen after the last level: the score, plus next# when it beats the
                    // stored best (name entry follows) or show# for the slideshow.
                    case 10:
                        if (!this.needRedraw && !this.transitionPending) {
                            this.hasSavedGame = false;
                            this.gamePaused = false;
                            this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                            screenXEnd = 46;
                            String menu20 = "congratulation";
                            for (i = 0; i < menu20.length(); i++) {

                                char c = menu20.charAt(i);
                                for (j = 0; j < this.alphabet.length; j++) {
                                    if (c == this.alphabet[j]) {
                                        if (c != ' ') {
                                            this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 80, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }
                            screenXEnd = 68;
                            k = 92;
                            String menu21 = "you win";
                            for (i = 0; i < menu21.length(); i++) {

                                char c = menu21.charAt(i);
                                for (j = 0; j < this.alphabet.length; j++) {
                                    if (c == this.alphabet[j]) {
                                        if (c != ' ') {
                                            this.backGraphics.drawImage(this.fontImages[j], screenXEnd, k, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }
                            screenXEnd = 57;
                            String menu22;
                            menu22 = "your score:";
                            for (i = 0; i < menu22.length(); i++) {
                                char c = menu22.charAt(i);

                                for (j = 0; j < this.alphabet.length; j++) {

                                    if (c == this.alphabet[j]) {
                                        if (c != ' ') {

                                            this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 104, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }
                            screenXEnd = 100;
                            for (i = 4; i >= 0; i--) {
                                char c = this.scoreText.charAt(i);
                                for (j = 9; j >= 0; j--) {
                                    if (c == this.digitChars[j]) {
                                        this.backGraphics.drawImage(this.digitImages[j], screenXEnd, 116, anchor);
                                        screenXEnd -= 7;
                                    }
                                }
                            }
                            // Compared with the top stored score; an equal score does not count as
                            // a new best.
                            if (this.score > this.bestScore) {
                                screenXEnd = 143;
                                String menu25;
                                menu25 = "next#";
                                for (i = 0; i < menu25.length(); i++) {

                                    char c = menu25.charAt(i);

                                    for (j = 0; j < this.alphabet.length; j++) {
                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }

                            } else {
                                screenXEnd = 143;

                                String menu25;
                                menu25 = "show#";
                                for (i = 0; i < menu25.length(); i++) {

                                    char c = menu25.charAt(i);

                                    for (j = 0; j < this.alphabet.length; j++) {
                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }
                            }
                            if (this.soundOn && !this.gameOverMusicPlayed && this.menuInitialized) {
                                this.gameOverMusicPlayed = true;
                                try {
                                    if (this.soundPlayer != null) {
                                        this.soundPlayer.stop();
                                        this.soundPlayer.close();
                                        this.soundPlayer.deallocate();
                                        this.soundPlayer = null;
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    this.soundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/com.mid"), "audio/midi");
                                    this.soundPlayer.realize();
                                    this.soundPlayer.prefetch();
                                    this.soundPlayer.start();
                                } catch (Exception e) {
                                }
                            }
                            this.menuInitialized = true;
                        }
                        if (this.transitionPending) {
                            this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                            if (!this.needRedraw) {
                                this.transitionPending = false;
                            }
                        }
                        if (this.needRedraw) {
                            this.drawEffectFrames();
                        }
                        break;
                    // Score table view: names from x 42 and scores right-aligned at x 126, both
                    // starting at y 70 with 12 px spacing.
                    case 11:
                        if (!this.levelIntro) {
                            this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                            screenXEnd = 52;
                            String menu28 = "best scores:";
                            for (i = 0; i < menu28.length(); i++) {

                                char c = menu28.charAt(i);
                                for (j = 0; j < this.alphabet.length; j++) {
                                    if (c == this.alphabet[j]) {
                                        if (c != ' ') {
                                            this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 54, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }

                            screenXEnd = 42;
                            k = 70;

                            // Names are ten characters, so each row spans 60 px.
                            for (i = 0; i < this.bestNames.length; i++) {
                                for (j = 0; j < this.bestNames[i].length(); j++) {
                                    char c = this.bestNames[i].charAt(j);

                                    for (int h = 0; h < this.alphabet.length; h++) {
                                        if (c == this.alphabet[h]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[h], screenXEnd, k, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }
                                k += 12;
                                screenXEnd = 42;
                            }
                            screenXEnd = 126;
                            k = 70;
                            // Scores are padded like the HUD but drawn at a 6 px pitch. Building
                            // them here overwrites scoreText.
                            for (i = 0; i < this.bestScores.length; i++) {
                                if (this.bestScores[i] < 10) {
                                    this.scoreText = "0000" + this.bestScores[i];
                                } else if (this.bestScores[i] < 100 && this.bestScores[i] > 9) {
                                    this.scoreText = "000" + this.bestScores[i];
                                } else if (this.bestScores[i] >= 100 && this.bestScores[i] < 1000) {
                                    this.scoreText = "00" + this.bestScores[i];
                                } else if (this.bestScores[i] >= 1000 && this.bestScores[i] < 10000) {
                                    this.scoreText = "0" + this.bestScores[i];
                                } else if (this.bestScores[i] >= 10000) {
                                    this.scoreText = "" + this.bestScores[i];
                                }
                                for (j = 4; j >= 0; j--) {
                                    char c = this.scoreText.charAt(j);
                                    for (int h = 9; h >= 0; h--) {
                                        if (c == this.digitChars[h]) {
                                            this.backGraphics.drawImage(this.digitImages[h], screenXEnd, k, anchor);
                                            screenXEnd -= 6;
                                        }
                                    }
                                }
                                k += 12;
                                screenXEnd = 126;
                            }

                            // With a prize pending the corner label is prize#, otherwise menu#.
                            if (!this.prizeAwarded) {
                                screenXEnd = 136;

                                String menu44;
                                menu44 = "prize#";

                                for (i = 0; i < menu44.length(); i++) {
                                    char c = menu44.charAt(i);

                                    for (j = 0; j < this.alphabet.length; j++) {
                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }
                            } else {
                                screenXEnd = 143;

                                String menu32;
                                menu32 = "menu#";

                                for (i = 0; i < menu32.length(); i++) {
                                    char c = menu32.charAt(i);

                                    for (j = 0; j < this.alphabet.length; j++) {
                                        if (c == this.alphabet[j]) {
                                            if (c != ' ') {
                                                this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                            }
                                            screenXEnd += 6;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Slideshow: each picture is loaded once, slid in, held, then
                            // replaced. The pictures cycle 5, 1, 2, 3, 4, arriving alternately
                            // from the right (start x 176, speed -4) and from the left (start x
                            // -176, speed +4).
                            if (!this.endBackgroundLoaded) {
                                uiImages[5] = null;
                                System.gc();
                                this.endBackgroundLoaded = true;
                                switch (this.transitionStep) {
                                    case 0:
                                        try {
                                            this.uiImages[5] = Image.createImage("/5.aga");
                                        } catch (Exception e) {
                                        }
                                        this.slideSpeed = -4;
                                        this.slideX = this.screenWidth;
                                        this.transitionStep = 1;
                                        break;
                                    case 1:
                                        try {
                                            this.uiImages[5] = Image.createImage("/1.aga");
                                        } catch (Exception e) {
                                        }
                                        this.slideSpeed = 4;
                                        this.slideX = -this.screenWidth;
                                        this.transitionStep = 2;
                                        break;
                                    case 2:
                                        try {
                                            this.uiImages[5] = Image.createImage("/2.aga");
                                        } catch (Exception e) {
                                        }
                                        this.slideSpeed = -4;
                                        this.slideX = this.screenWidth;
                                        this.transitionStep = 3;
                                        break;
                                    case 3:
                                        try {
                                            this.uiImages[5] = Image.createImage("/3.aga");
                                        } catch (Exception e) {
                                        }
                                        this.slideSpeed = 4;
                                        this.slideX = -this.screenWidth;
                                        this.transitionStep = 4;
                                        break;
                                    case 4:
                                        try {
                                            this.uiImages[5] = Image.createImage("/4.aga");
                                        } catch (Exception e) {
                                        }
                                        this.slideSpeed = -4;
                                        this.slideX = this.screenWidth;
                                        this.transitionStep = 0;
                                        break;
                                }
                                System.gc();
                                // The first picture skips the slide: it is placed at x 0 behind a
                                // wipe, and the next one loaded is picture 1.
                                if (this.firstTransition) {
                                    this.firstTransition = false;
                                    this.needRedraw = true;
                                    this.transitionStep = 1;
                                    this.slideX = 0;
                                }
                                // The hold counter restarts for each picture.
                                this.slideWait = 0;
                            } else {
                                // 176 is a multiple of 4, so slideX reaches 0 exactly after 44
                                // frames; a speed that did not divide the width would never land
                                // on 0. At 0 the picture is held for 11 frames, then the next load
                                // is triggered.
                                if (this.slideX != 0) {
                                    this.slideX += this.slideSpeed;
                                } else {
                                    this.slideWait++;
                                    if (this.slideWait > 10) {
                                        this.endBackgroundLoaded = false;
                                    }
                                }
                                // Only the picture is drawn, so the new picture slides over the
                                // previous frame's pixels.
                                this.backGraphics.drawImage(this.uiImages[5], this.slideX, 0, anchor);
                            }

                            screenXEnd = 143;
                            String menu38;
                            menu38 = "menu#";
                            for (i = 0; i < menu38.length(); i++) {
                                char c = menu38.charAt(i);

                                for (j = 0; j < this.alphabet.length; j++) {
                                    if (c == this.alphabet[j]) {
                                        if (c != ' ') {
                                            this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                        }
                                        screenXEnd += 6;
                                    }
                                }
                            }
                        }
                        break;
                    // Name entry: a cursor image above the letter being edited, and the name at y
                    // 120.
                    case 12: {
                        this.backGraphics.drawImage(this.uiImages[5], 0, 0, anchor);
                        screenXEnd = 56;
                        String menu36;
                        menu36 = "enter name";
                        for (i = 0; i < menu36.length(); i++) {
                            char c = menu36.charAt(i);

                            for (j = 0; j < this.alphabet.length; j++) {
                                if (c == this.alphabet[j]) {
                                    if (c != ' ') {
                                        this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 100, anchor);
                                    }
                                    screenXEnd += 6;
                                }
                            }
                        }

                        this.backGraphics.drawImage(this.uiImages[4], this.nameCursorX, this.nameCursorY, anchor);

                        screenXEnd = 73;
                        // Only the five editable letters are drawn; the dot padding is not shown.
                        for (i = 0; i < 5; i++) {
                            char c = this.playerName.charAt(i);

                            for (j = 0; j < this.alphabet.length; j++) {
                                if (c == this.alphabet[j]) {
                                    if (c != ' ') {
                                        this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 120, anchor);
                                    }
                                    screenXEnd += 6;
                                }
                            }
                        }

                        screenXEnd = 156;
                        String menu41;
                        menu41 = "ok#";
                        for (i = 0; i < menu41.length(); i++) {
                            char c = menu41.charAt(i);

                            for (j = 0; j < this.alphabet.length; j++) {
                                if (c == this.alphabet[j]) {
                                    if (c != ' ') {
                                        this.backGraphics.drawImage(this.fontImages[j], screenXEnd, 210, anchor);
                                    }
                                    screenXEnd += 6;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Single copy of the finished frame to the screen.
        g.drawImage(this.backBuffer, 0, 0, anchor);
    }

    /**
     * Restarts any player that reports end of media while music is on; only the menu music
     * registers this listener. The event is compared by reference with the library constant.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (this.musicOn && event == PlayerListener.END_OF_MEDIA) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets per-level flags, picks the level's timing, loads its grid and turns every preset
     * crystal into a block, then switches to play.
     */
    private void loadLevel() {

        // Flags from the previous level or a failed game are cleared, so the new level starts with
        // spawning allowed and no chain, burst or end state pending.
        this.blockSpawnReady = true;
        this.vibrateRequested = false;
        this.dropDue = false;
        this.gameFailed = false;
        this.levelDone = false;
        this.boardCleared = false;
        this.bonusPending = false;
        this.gameOverMusicPlayed = false;
        this.spawnEnabled = true;
        this.effectsActive = false;
        this.chainReaction = false;
        this.clearedCount = 0;
        this.levelScore = 0;
        // Slideshow state is reset so the next picture sequence starts from its first picture with
        // the first-picture wipe.
        slideX = 0;
        slideWait = 0;
        transitionStep = 0;
        firstTransition = true;
        // Level parameters: later levels give less control time (40 down to 20 frames), blink for
        // fewer frames (10 or 5) and need more drops (50 up to 500).
        switch (this.level) {
            case 1:
                this.levelResource = "/l_1.aga";
                this.blockDelay = 40;
                this.blinkThreshold = 10;
                this.levelTargetCount = 50;
                break;
            case 2:
                this.levelResource = "/l_2.aga";
                this.blockDelay = 35;
                this.blinkThreshold = 10;
                this.levelTargetCount = 100;
                break;
            case 3:
                this.levelResource = "/l_3.aga";
                this.blockDelay = 30;
                this.blinkThreshold = 10;
                this.levelTargetCount = 200;
                break;
            case 4:
                this.levelResource = "/l_4.aga";
                this.blockDelay = 25;
                this.blinkThreshold = 5;
                this.levelTargetCount = 300;
                break;
            case 5:
                this.levelResource = "/l_5.aga";
                this.blockDelay = 20;
                this.blinkThreshold = 5;
                this.levelTargetCount = 500;
                break;
        }
        // Only flags are cleared here; positions and types are rewritten whenever a slot is used.
        for (int i = 59; i >= 0; i--) {
            this.blockActive[i] = false;
            this.blockMarked[i] = false;
            this.blockLevelUp[i] = false;
            this.blockFalling[i] = false;
            this.blockStep[i] = 0;
            this.matchCount[i] = 0;
            this.blockAnimating[i] = false;
        }
        try {
            byte[] levelBytes;
            int i = 0;
            // If the file is missing or unreadable the exception is swallowed and the previous
            // board stays.
            InputStream in = this.getClass().getResourceAsStream(this.levelResource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            levelBytes = out.toByteArray();
            // Eight bytes per row, one per column, read as signed bytes, so a 72-byte file gives 9
            // rows.
            int rows = levelBytes.length / 8;

            this.board = new int[rows][8];
            int row = 0;
            int col = 0;
            i = 0;
            for (row = 0; row < rows; row++) {
                for (col = 0; col < 8; col++) {
                    this.board[row][col] = levelBytes[i];
                    i++;
                }
            }
            levelBytes = null;
            System.gc();
        } catch (Exception e) {
        }

        this.blockCount = 0;
        // Scans from the bottom row 8 to the top and right to left, so the file must hold at least
        // 9 rows. Cells above 1 become blocks in slots 0, 1, ... in that order.
        for (int row = 8; row >= 0; row--) {
            for (int col = 7; col >= 0; col--) {

                // The values 0 and 1, such as the lift marker, are not blocks.
                if (this.board[row][col] > 1) {
                    this.blockType[this.blockCount] = this.board[row][col];
                    this.blockCol[this.blockCount] = col;
                    this.blockRow[this.blockCount] = row;
                    this.blockX[this.blockCount] = (cellSize - 1) + cellSize * col;
                    this.blockY[this.blockCount] = cellSize * row + 39;
                    this.blockActive[this.blockCount] = true;
                    this.blockOffset[this.blockCount] = 0;
                    // Preset blocks start in the match check, so ready-made groups burst and
                    // unsupported blocks begin falling on the first frames.
                    this.blockState[this.blockCount] = 5;
                    // There are 60 slots, so a level can hold at most 60 preset crystals, and
                    // spawned blocks need free slots as well.
                    this.blockCount++;

                }

            }
        }

        // The menu cursor is set to continue, so leaving play lands on that row.
        this.spawnEnabled = true;
        this.screenState = 0;
        this.menuState = 0;
        this.cursorY = 74;
        this.mainMenuIndex = 1;
        try {
            if (this.soundPlayer != null) {
                this.soundPlayer.stop();
                this.soundPlayer.close();
                this.soundPlayer.deallocate();
                this.soundPlayer = null;
            }
        } catch (Exception e) {
        }
        // The drop sound is only prepared here; state 3 starts it on each drop.
        try {
            this.soundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/dr.mid"), "audio/midi");
            this.soundPlayer.realize();
            this.soundPlayer.prefetch();

        } catch (Exception e) {
        }
    }

    /**
     * Reads the score table into bestScores and bestNames, one record per entry, each an int score
     * followed by a UTF name. With no records the defaults stay, and bestScore, playerName and the
     * letter indexes are left as they are.
     */
    private void loadBestScores() {
        int i = 0;
        //load best scores
        try {
            // Opens the store, creating it if needed. If this fails, the count below stays 0.
            this.scoreStore = RecordStore.openRecordStore(this.scoreStoreName, true);
        } catch (Exception e) {
        }
        try {
            i = this.scoreStore.getNumRecords();
        } catch (Exception e) {
        }

        if (i == 0) {
        } else {
            try {
                // One 500-byte buffer is wrapped once. Each getRecord overwrites it, and
                // in.reset() rewinds to byte 0 so the next readInt starts at the new record.
                // Record j fills entry j - 1, and any exception ends the loop with the entries
                // read so far.
                byte[] data = new byte[500];
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                DataInputStream din = new DataInputStream(in);
                for (int j = 1; j <= this.scoreStore.getNumRecords(); j++) {
                    this.scoreStore.getRecord(j, data, 0);
                    this.bestScores[j - 1] = din.readInt();
                    this.bestNames[j - 1] = din.readUTF();
                    in.reset();
                }
                in.close();
                din.close();
            } catch (Exception e) {
            }
            try {
                // Closed after reading; saveBestScores reopens it.
                this.scoreStore.closeRecordStore();
            } catch (Exception e) {
            }
            // The top entry becomes the score to beat and the default name for name entry.
            this.bestScore = this.bestScores[0];
            this.playerName = this.bestNames[0];
            this.nameChars = this.playerName.toCharArray();
            // Rebuilds each letter's alphabet index from the first five characters, so up and down
            // continue from the letter shown.
            for (int h = 0; h < 5; h++) {
                char c = this.nameChars[h];
                for (int l = 0; l < this.alphabet.length; l++) {
                    if (c == this.alphabet[l]) {
                        this.nameLetterIndex[h] = l;
                    }
                }
            }
        }
    }

    /**
     * Restores saved progress and the three toggles. Record 1 holds the saved level and the music
     * flag, record 2 the saved score and the sound flag, and record 3 the third progress value and
     * the vibra flag, each as an int followed by a boolean.
     */
    private void loadSettings() {
        int i = 0;
        //load settings data
        try {
            this.settingsStore = RecordStore.openRecordStore(this.settingsStoreName, true);
        } catch (Exception e) {
        }
        try {
            i = this.settingsStore.getNumRecords();
        } catch (Exception e) {
        }
        if (i == 0) {
        } else {
            try {
                // Same single-buffer reading as loadBestScores: read a record, parse it, rewind.
                byte[] data = new byte[500];
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                DataInputStream din = new DataInputStream(in);
                for (int j = 1; j <= this.settingsStore.getNumRecords(); j++) {
                    this.settingsStore.getRecord(j, data, 0);
                    // Record j fills progressData[j - 1], so records 1 to 3 map to indexes 0 to 2.
                    this.progressData[j - 1] = din.readInt();
                    boolean flag = din.readBoolean();
                    switch (j) {
                        case 1:
                            if (flag) {
                                this.musicOn = true;
                            } else {
                                this.musicOn = false;
                            }
                            break;
                        case 2:
                            if (flag) {
                                this.soundOn = true;
                            } else {
                                this.soundOn = false;
                            }
                            break;
                        case 3:
                            if (flag) {
                                this.vibraOn = true;
                            } else {
                                this.vibraOn = false;
                            }
                            break;
                        default:
                            break;
                    }
                    in.reset();
                }
                in.close();
                din.close();
            } catch (Exception e) {
            }
            try {
                this.settingsStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // A saved level above 1 means there is something to continue. score and totalScore then
        // start from the saved value, and the cursor goes to continue (row 1, y 74).
        if (this.progressData[0] > 1) {
            this.unlockedLevel = this.progressData[0];
            this.score = this.progressData[1];
            this.totalScore = this.progressData[1];
            this.hasSavedGame = true;
            this.cursorY = 74;
            this.mainMenuIndex = 1;
        } else {
            // Nothing to continue, so the cursor goes to new game (row 0, y 62).
            this.hasSavedGame = false;
            this.cursorY = 62;
            this.mainMenuIndex = 0;
        }
    }

    /**
     * Frame loop on the constructor's thread. It requests repaints for as long as running stays
     * true, paced differently for play and for menus.
     */
    public final void run() {
        long startTime = 0;
        long frameTime = 0;
        while (this.running) {

            switch (this.screenState) {
                case 0:
                    startTime = System.currentTimeMillis();
                    try {
                        this.repaint(0, 0, this.screenWidth, this.screenHeight);
                    } catch (Exception e) {
                        System.out.println(e);
                    }

                    // repaint only queues a paint, so the measured time is mostly the cost of the
                    // request. The loop sleeps for the rest of 50 ms, or yields when 50 ms have
                    // already passed.
                    if ((frameTime = System.currentTimeMillis() - startTime) < 50) {
                        try {
                            Thread.sleep(50 - frameTime);
                        } catch (Exception e) {
                        }
                    } else {
                        Thread.yield();
                    }
                    break;
                case 1:
                    try {
                        this.repaint(0, 0, this.screenWidth, this.screenHeight);
                        // Menus sleep frameDelay after each request: 200 ms during the intro, 50
                        // ms afterwards.
                        Thread.sleep(this.frameDelay);
                    } catch (Exception e) {
                    }
                    break;
            }
        }

    }

    /**
     * Advances one block by a frame through its states and draws it with the image for its current
     * type. Game over and board clear override whatever state the block is in, on every frame. It
     * is called only from paint, for active slots.
     */
    private synchronized void updateBlock(Graphics g, int i) {
        if (this.gameFailed) {
            this.blockState[i] = 8;
        }
        if (this.boardCleared) {
            this.blockState[i] = 9;
        }

        switch (this.blockState[i]) {
            // Rising in the lift column: the block moves up 6 px per frame while the cell above is
            // free. It clears its old cell on each move and writes its type into the new cell once
            // the offset reaches a full cell.
            case 0:
                if (this.blockRow[i] > 0) {
                    if (this.board[this.blockRow[i] - 1][this.blockCol[i]] == 0) {
                        this.board[this.blockRow[i]][this.blockCol[i]] = 0;
                        this.blockY[i] -= this.fallSpeed;
                        this.blockOffset[i] += this.fallSpeed;
                        if (this.blockOffset[i] == this.cellSize) {
                            this.blockOffset[i] = 0;
                            this.blockRow[i]--;
                            this.board[this.blockRow[i]][this.blockCol[i]] = this.blockType[i];
                        }
                    }
                }
                // At the top it waits until spawnEnabled lets it leave, then takes that permission
                // so the next waiting block stays put.
                if (this.blockRow[i] == 0) {
                    if (this.spawnEnabled) {
                        this.blockState[i] = 1;
                        this.spawnEnabled = false;
                    }
                }
                break;
            // Slides one column per frame from column 0 to column 4 without writing itself into
            // board, freeing the lift's top cell on its first step. The control timer starts when
            // it arrives.
            case 1:
                this.dropDue = false;
                if (this.blockCol[i] < 4) {
                    this.board[this.blockRow[i]][this.blockCol[i]] = 0;
                    this.blockX[i] += this.cellSize;
                    this.blockCol[i]++;
                }
                if (this.blockCol[i] == 4) {
                    this.blockState[i] = 2;
                    this.blockTimer[i] = this.blockDelay;
                }
                break;
            // Under control: moves are limited to columns 1 to 7, because column 0 is the lift.
            // The block has no board cell while controlled.
            case 2:
                if (this.moveRightRequested) {
                    if (this.blockCol[i] < 7) {
                        this.blockX[i] += this.cellSize;
                        this.blockCol[i]++;
                        this.moveRightRequested = false;
                    }

                }
                if (this.moveLeftRequested) {
                    if (this.blockCol[i] > 1) {
                        this.blockX[i] -= this.cellSize;
                        this.blockCol[i]--;
                        this.moveLeftRequested = false;
                    }
                }
                // The timer counts down once per frame; at blinkThreshold blinking starts, and at
                // 0 the drop is forced. Example, level 1: 40 frames of control, blinking during
                // the last 10.
                if (this.blockTimer[i] > 0) {
                    this.blockTimer[i]--;
                }
                // Marking happens once, on the frame the timer equals blinkThreshold, and the flag
                // stays set until the drop.
                if (this.blockTimer[i] == this.blinkThreshold) {
                    this.blockMarked[i] = true;
                }
                if (this.blockTimer[i] == 0) {
                    this.dropDue = true;
                }
                // Blinking swaps the even type with its odd partner each frame (2 and 3, 4 and 5,
                // ...), which changes only the image drawn.
                if (this.blockMarked[i]) {
                    switch (this.blockType[i]) {
                        case 2:
                            this.blockType[i] = 3;
                            break;
                        case 3:
                            this.blockType[i] = 2;
                            break;
                        case 4:
                            this.blockType[i] = 5;
                            break;
                        case 5:
                            this.blockType[i] = 4;
                            break;
                        case 6:
                            this.blockType[i] = 7;
                            break;
                        case 7:
                            this.blockType[i] = 6;
                            break;
                        case 8:
                            this.blockType[i] = 9;
                            break;
                        case 9:
                            this.blockType[i] = 8;
                            break;
                        case 10:
                            this.blockType[i] = 11;
                            break;
                        case 11:
                            this.blockType[i] = 10;
                            break;
                        case 12:
                            this.blockType[i] = 13;
                            break;
                        case 13:
                            this.blockType[i] = 12;
                            break;
                        default:
                            break;
                    }
                }
                // A drop waits while a burst animation runs (blockSpawnReady false). It uses up
                // one target count and clears all pending input for the next block.
                if (this.dropDue && this.blockSpawnReady) {
                    this.blockState[i] = 3;
                    this.levelTargetCount--;
                    if (this.levelTargetCount == 0) {
                        this.blockLevelUp[i] = true;
                    }
                    this.blockTimer[i] = this.blockDelay;
                    this.blockMarked[i] = false;
                    this.moveRightRequested = false;
                    this.moveLeftRequested = false;
                    this.dropDue = false;
                }
                break;
            // Drop start: restores the even type, then looks at row 1 below the block, which is
            // still in row 0.
            case 3:

                switch (this.blockType[i]) {
                    case 3:
                        this.blockType[i] = 2;
                        break;
                    case 5:
                        this.blockType[i] = 4;
                        break;
                    case 7:
                        this.blockType[i] = 6;
                        break;
                    case 9:
                        this.blockType[i] = 8;
                        break;
                    case 11:
                        this.blockType[i] = 10;
                        break;
                    case 13:
                        this.blockType[i] = 12;
                        break;
                    default:
                        break;
                }

                if (this.board[this.blockRow[i] + 1][this.blockCol[i]] == 0) {
                    // A falling drop lets the next lift block leave, unless the level's target is
                    // used up or the end chain is running.
                    if (this.blockLevelUp[i] || this.chainReaction) {
                    } else {
                        this.spawnEnabled = true;
                    }
                    this.blockState[i] = 4;
                    // Plays the prepared drop sound when sound is on; any exception, including one
                    // from a player that failed to load, is ignored.
                    if (this.soundOn) {
                        try {
                            this.soundPlayer.start();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // The column is full to the top, so the block lands in row 0 at once. Unless
                    // it matches, state 5 then ends the game; bonusPending lets its burst
                    // re-enable spawning.
                    this.board[this.blockRow[i]][this.blockCol[i]] = this.blockType[i];
                    this.blockState[i] = 5;
                    this.bonusPending = true;
                }
                break;
            // Falls 6 px per frame while the cell below is free, stopping on another block or on
            // row 8. It then writes itself into board and checks for matches.
            case 4:
                if (this.blockRow[i] < 8) {
                    if (this.board[this.blockRow[i] + 1][this.blockCol[i]] == 0) {
                        this.board[this.blockRow[i]][this.blockCol[i]] = 0;
                        this.blockY[i] += this.fallSpeed;
                        this.blockOffset[i] += this.fallSpeed;
                        if (this.blockOffset[i] == this.cellSize) {

                            this.blockOffset[i] = 0;
                            this.blockRow[i]++;
                        }
                    } else {
                        this.board[this.blockRow[i]][this.blockCol[i]] = this.blockType[i];
                        this.blockState[i] = 5;
                    }
                } else {
                    this.board[this.blockRow[i]][this.blockCol[i]] = this.blockType[i];
                    this.blockState[i] = 5;
                }
                break;
            // Match check. Any straight line of three equal cells through the block, vertical or
            // horizontal, sets the count to 3. Then each equal orthogonal neighbour adds 1, plus 1
            // for each equal cell beside that neighbour. Column 0 is never looked at, so lift
            // blocks cannot join a group.
            case 5:
                this.matchCount[i] = 0;
                if (this.blockRow[i] >= 2) {
                    if (this.board[this.blockRow[i]][this.blockCol[i]] == this.blockType[i] && this.board[this.blockRow[i] - 1][this.blockCol[i]] == this.blockType[i] && this.board[this.blockRow[i] - 2][this.blockCol[i]] == this.blockType[i]) {
                        this.matchCount[i] = 3;
                    }
                }
                if (this.blockRow[i] <= 6) {

                    if (this.board[this.blockRow[i]][this.blockCol[i]] == this.blockType[i] && this.board[this.blockRow[i] + 1][this.blockCol[i]] == this.blockType[i] && this.board[this.blockRow[i] + 2][this.blockCol[i]] == this.blockType[i]) {
                        this.matchCount[i] = 3;
                    }
                }
                if (this.blockRow[i] >= 1 && this.blockRow[i] <= 7) {
                    if (this.board[this.blockRow[i] - 1][this.blockCol[i]] == this.blockType[i] && this.board[this.blockRow[i]][this.blockCol[i]] == this.blockType[i] && this.board[this.blockRow[i] + 1][this.blockCol[i]] == this.blockType[i]) {
                        this.matchCount[i] = 3;
                    }
                }
                if (this.blockCol[i] >= 3) {
                    if (this.board[this.blockRow[i]][this.blockCol[i]] == this.blockType[i] && this.board[this.blockRow[i]][this.blockCol[i] - 1] == this.blockType[i] && this.board[this.blockRow[i]][this.blockCol[i] - 2] == this.blockType[i]) {
                        this.matchCount[i] = 3;
                    }
                }
                if (this.blockCol[i] <= 5) {
                    if (this.board[this.blockRow[i]][this.blockCol[i]] == this.blockType[i] && this.board[this.blockRow[i]][this.blockCol[i] + 1] == this.blockType[i] && this.board[this.blockRow[i]][this.blockCol[i] + 2] == this.blockType[i]) {
                        this.matchCount[i] = 3;
                    }
                }
                if (this.blockCol[i] >= 2 && this.blockCol[i] <= 6) {
                    if (this.board[this.blockRow[i]][this.blockCol[i] - 1] == this.blockType[i] && this.board[this.blockRow[i]][this.blockCol[i]] == this.blockType[i] && this.board[this.blockRow[i]][this.blockCol[i] + 1] == this.blockType[i]) {
                        this.matchCount[i] = 3;
                    }
                }
                // Example: a block at row 5, column 3 with equal cells at (4, 3) and (4, 4) gets 1
                // for the cell above and 1 for the one above-right, a total of 2.
                if (this.blockRow[i] >= 1) {

                    if (this.board[this.blockRow[i] - 1][this.blockCol[i]] == this.blockType[i]) {
                        this.matchCount[i]++;
                        if (this.blockCol[i] <= 6) {
                            if (this.board[this.blockRow[i] - 1][this.blockCol[i] + 1] == this.blockType[i]) {
                                this.matchCount[i]++;
                            }
                        }

                        if (this.blockCol[i] >= 2) {
                            if (this.board[this.blockRow[i] - 1][this.blockCol[i] - 1] == this.blockType[i]) {
                                this.matchCount[i]++;
                            }
                        }
                    }

                }
                if (this.blockRow[i] <= 7) {

                    if (this.board[this.blockRow[i] + 1][this.blockCol[i]] == this.blockType[i]) {
                        this.matchCount[i]++;
                        if (this.blockCol[i] <= 6) {
                            if (this.board[this.blockRow[i] + 1][this.blockCol[i] + 1] == this.blockType[i]) {
                                this.matchCount[i]++;
                            }
                        }
                        if (this.blockCol[i] >= 2) {
                            if (this.board[this.blockRow[i] + 1][this.blockCol[i] - 1] == this.blockType[i]) {
                                this.matchCount[i]++;
                            }
                        }
                    }

                }
                if (this.blockCol[i] >= 2) {
                    if (this.board[this.blockRow[i]][this.blockCol[i] - 1] == this.blockType[i]) {
                        this.matchCount[i]++;
                        if (this.blockRow[i] <= 7) {
                            if (this.board[this.blockRow[i] + 1][this.blockCol[i] - 1] == this.blockType[i]) {
                                this.matchCount[i]++;
                            }
                        }

                        if (this.blockRow[i] >= 1) {
                            if (this.board[this.blockRow[i] - 1][this.blockCol[i] - 1] == this.blockType[i]) {
                                this.matchCount[i]++;
                            }
                        }
                    }

                }
                if (this.blockCol[i] <= 6) {

                    if (this.board[this.blockRow[i]][this.blockCol[i] + 1] == this.blockType[i]) {
                        this.matchCount[i]++;
                        if (this.blockRow[i] <= 7) {
                            if (this.board[this.blockRow[i] + 1][this.blockCol[i] + 1] == this.blockType[i]) {
                                this.matchCount[i]++;
                            }
                        }
                        if (this.blockRow[i] >= 1) {
                            if (this.board[this.blockRow[i] - 1][this.blockCol[i] + 1] == this.blockType[i]) {
                                this.matchCount[i]++;
                            }
                        }
                    }

                }
                // Two is enough. A block with equal neighbours on both its left and right scores 2
                // and bursts, while a lone pair scores 1 and stays.
                if (this.matchCount[i] >= 2) {
                    this.blockState[i] = 6;
                } else {
                    // Resting in the top row without a match ends the game. Other blocks go back
                    // to state 4, so settled blocks alternate between 4 and 5 every frame and
                    // react at once when something below or beside them changes.
                    if (this.blockRow[i] == 0) {
                        this.gameFailed = true;
                    } else {
                        if (this.blockLevelUp[i] == false) {
                            this.blockState[i] = 4;
                        } else {
                            // The block that used up the target starts the end-of-level chain when
                            // it stops without bursting.
                            this.chainReaction = true;
                            this.blockLevelUp[i] = false;
                        }

                    }
                    // In the chain, each unmatched block is flagged as resting when something is
                    // below it or it is on row 8, and paint counts the flag toward clearing the
                    // board.
                    if (this.chainReaction) {
                        if (this.blockRow[i] <= 7) {
                            if (this.board[this.blockRow[i] + 1][this.blockCol[i]] > 0) {

                                this.blockFalling[i] = true;
                            } else {

                                this.blockFalling[i] = false;
                                this.blockState[i] = 4;
                            }


                        } else {
                            this.blockFalling[i] = true;
                        }
                    }
                }
                break;
            // Burst start: records the crystal kind for the popup, holds new drops, scores the
            // block, switches it to the first burst image and requests a vibration.
            case 6:
                switch (this.blockType[i]) {
                    case 2:
                        this.lastBurstKind = 1;
                        break;
                    case 4:
                        this.lastBurstKind = 2;
                        break;
                    case 6:
                        this.lastBurstKind = 3;
                        break;
                    case 8:
                        this.lastBurstKind = 4;
                        break;
                    case 10:
                        this.lastBurstKind = 5;
                        break;
                    case 12:
                        this.lastBurstKind = 6;
                        break;
                    default:
                        break;
                }
                this.blockSpawnReady = false;
                // The score is level * 10 + type, so a type 8 crystal on level 3 gives 38.
                this.blockScore[i] = (this.level * 10+this.blockType[i]);
                this.totalScore += this.blockScore[i];
                this.blockType[i] = 14;
                this.effectX[i] = this.blockX[i];
                this.effectY[i] = this.blockY[i];
                this.blockAnimating[i] = true;
                this.effectsActive = true;
                if (!this.vibrateRequested) {
                    this.vibrateRequested = true;
                }
                this.blockState[i] = 7;
                break;
            // Burst animation, one image per frame from 14 to 19. Meanwhile the cell holds 100,
            // which counts as occupied and equals no crystal type, so blocks neither fall into it
            // nor match with it.
            case 7:
                this.board[this.blockRow[i]][this.blockCol[i]] = 100;
                this.effectY[i]--;
                switch (this.blockType[i]) {
                    case 14:
                        this.blockType[i] = 15;
                        break;
                    case 15:
                        this.blockType[i] = 16;
                        break;
                    case 16:
                        this.blockType[i] = 17;
                        break;
                    case 17:
                        this.blockType[i] = 18;
                        break;
                    case 18:
                        this.blockType[i] = 19;
                        break;
                    // Last frame: frees the cell and the slot so blocks above can fall in. After
                    // an immediate landing it re-enables spawning unless the chain is due, a
                    // target block starts the chain here, and drops are allowed again.
                    case 19:
                        this.board[this.blockRow[i]][this.blockCol[i]] = 0;
                        this.blockActive[i] = false;
                        this.blockAnimating[i] = false;
                        this.effectsActive = false;
                        if (this.bonusPending) {
                            if (!this.blockLevelUp[i]) {
                                 if (!this.chainReaction) {
                                    this.bonusPending = false;
                                    this.spawnEnabled = true;
                                }
                            }
                        }
                        if (this.blockLevelUp[i]) {
                            this.chainReaction = true;
                        }
                        this.blockSpawnReady = true;
                        break;
                    default:
                        break;
                }
                break;
            // Game over: six frames of images 20 to 25. The first slot to reach step 6 then
            // switches to the game over screen with a wipe.
            case 8:
                switch (this.blockStep[i]) {
                    case 0:
                        this.blockType[i] = 20;
                        break;
                    case 1:
                        this.blockType[i] = 21;
                        break;
                    case 2:
                        this.blockType[i] = 22;
                        break;
                    case 3:
                        this.blockType[i] = 23;
                        break;
                    case 4:
                        this.blockType[i] = 24;
                        break;
                    case 5:
                        this.blockType[i] = 25;
                        break;
                    case 6:
                        this.screenState = 1;
                        this.menuState = 8;
                        this.needRedraw = true;
                        break;
                }
                this.blockStep[i]++;
                break;
            // Board clear: flashes images 14, 15 and 16 three times, then step 9 sets levelDone
            // for paint.
            case 9:
                switch (this.blockStep[i]) {
                    case 0:
                        this.blockType[i] = 14;
                        break;
                    case 1:
                        this.blockType[i] = 15;
                        break;
                    case 2:
                        this.blockType[i] = 16;
                        break;
                    case 3:
                        this.blockType[i] = 14;
                        break;
                    case 4:
                        this.blockType[i] = 15;
                        break;
                    case 5:
                        this.blockType[i] = 16;
                        break;
                    case 6:
                        this.blockType[i] = 14;
                        break;
                    case 7:
                        this.blockType[i] = 15;
                        break;
                    case 8:
                        this.blockType[i] = 16;
                        break;
                    case 9:
                        this.levelDone = true;
                        break;
                }
                this.blockStep[i]++;
                break;
        }
        // Every active block is drawn each frame with the image for its current type, the lift
        // queue included.
        this.backGraphics.drawImage(this.crystalImages[this.blockType[i]], this.blockX[i], this.blockY[i], anchor);
    }

    /**
     * Puts playerName and bestScore at the top of the table, moves the previous entries down one
     * and drops the last, then rewrites the whole store. The new entry is not sorted in; it always
     * goes first.
     */
    private void saveBestScores() {
        try {
            this.scoreStore.closeRecordStore();
        } catch (Exception e) {
        }
        // The copies are needed because shifting in place would overwrite entries before they are
        // moved. Example: a table starting 900, 700 with a new 1000 becomes 1000, 900, 700.
        this.savedNames[0] = this.bestNames[0];
        this.savedNames[1] = this.bestNames[1];
        this.savedNames[2] = this.bestNames[2];
        this.savedNames[3] = this.bestNames[3];
        this.savedNames[4] = this.bestNames[4];
        this.savedNames[5] = this.bestNames[5];

        this.savedScores[0] = this.bestScores[0];
        this.savedScores[1] = this.bestScores[1];
        this.savedScores[2] = this.bestScores[2];
        this.savedScores[3] = this.bestScores[3];
        this.savedScores[4] = this.bestScores[4];
        this.savedScores[5] = this.bestScores[5];

        this.bestNames[0] = this.playerName;
        this.bestScores[0] = this.bestScore;
        this.bestNames[1] = this.savedNames[0];
        this.bestNames[2] = this.savedNames[1];
        this.bestNames[3] = this.savedNames[2];
        this.bestNames[4] = this.savedNames[3];
        this.bestNames[5] = this.savedNames[4];
        this.bestNames[6] = this.savedNames[5];
        this.bestScores[1] = this.savedScores[0];
        this.bestScores[2] = this.savedScores[1];
        this.bestScores[3] = this.savedScores[2];
        this.bestScores[4] = this.savedScores[3];
        this.bestScores[5] = this.savedScores[4];
        this.bestScores[6] = this.savedScores[5];
        // Deleting and recreating the store makes record ids start again at 1, which matches
        // loadBestScores reading records 1 to 7 in order.
        try {
            RecordStore.deleteRecordStore(this.scoreStoreName);
        } catch (Exception e) {
        }
        try {
            this.scoreStore = RecordStore.openRecordStore(this.scoreStoreName, true);
        } catch (Exception e) {
        }
        int i = 0;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            // Each record holds one int and one UTF name. out.reset() empties the buffer so each
            // record carries only its own entry.
            for (i = 0; i < this.bestScores.length; i++) {
                dout.writeInt(this.bestScores[i]);
                dout.writeUTF(this.bestNames[i]);
                dout.flush();
                byte[] data = out.toByteArray();
                this.scoreStore.addRecord(data, 0, data.length);
                out.reset();
            }
            out.close();
            dout.close();
        } catch (Exception e) {
        }
        try {
            this.scoreStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the three settings records from scratch: saved level with music, saved score with
     * sound, and 0 with vibra, in the order loadSettings reads them.
     */
    private void saveSettings() {
        try {
            // Closed first so the store can be deleted. An error from a store that is already
            // closed or was never opened is ignored.
            this.settingsStore.closeRecordStore();
        } catch (Exception e) {
        }

        this.savedOptions[0] = this.musicOn;
        this.savedOptions[1] = this.soundOn;
        this.savedOptions[2] = this.vibraOn;
        // The third progress value is always stored as 0.
        this.progressData[2] = 0;

        try {
            // Deleting the store and adding three records keeps record ids 1 to 3, which
            // loadSettings maps to music, sound and vibra.
            RecordStore.deleteRecordStore(this.settingsStoreName);
        } catch (Exception e) {
        }
        try {
            this.settingsStore = RecordStore.openRecordStore(this.settingsStoreName, true);
        } catch (Exception e) {
        }
        int i = 0;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            for (i = 0; i < this.savedOptions.length; i++) {
                // Each record is 5 bytes: a 4-byte int followed by a 1-byte boolean.
                dout.writeInt(this.progressData[i]);

                dout.writeBoolean(this.savedOptions[i]);

                dout.flush();
                byte[] data = out.toByteArray();
                this.settingsStore.addRecord(data, 0, data.length);
                out.reset();
            }
            out.close();
            dout.close();
        } catch (Exception e) {
        }
        try {
            this.settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

}
