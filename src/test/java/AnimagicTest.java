/*
 * Drives the game end to end in a headless MicroEmulator: each test launches the MIDlet through
 * start, sends key codes straight to the CrystalCanvas through press, and reads or writes its
 * private fields by reflection through get and set. The game changes state on its own thread, so
 * every check of changing state goes through await, which polls every 20 ms for up to 30 s. Record
 * stores are deleted from the emulator's file store before each test. seed writes rec_state or
 * rec_score records in the game's layout, an int followed by a boolean or a UTF name, so that a
 * later start reads them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Each test starts the MIDlet in MicroEmulator, presses the phone's keys and reads the game and its record stores. */
public class AnimagicTest {
    /**
     * Key codes as the MIDP Canvas reports them for *, #, 0, 2, 4, 5, 6 and 8. In these tests 2
     * and 8 move up and down, 4 and 6 move left and right, 5 picks, and * or # answers the sound
     * question or leaves a screen.
     */
    static final int STAR = 42, HASH = 35, KEY0 = 48, KEY2 = 50, KEY4 = 52, KEY5 = 53, KEY6 = 54, KEY8 = 56;

    /**
     * The canvas from the latest start; get, set and press all act on it, so a second start in one
     * test points them at the new instance.
     */
    CrystalCanvas game;

    @Before
    public void clearRecordStores() {
        // The emulator's file-backed record stores sit in this folder under the user's home;
        // listFiles gives null when the folder does not exist yet, and the loop condition allows
        // for that.
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
    }

    @After
    public void stopGameThread() throws Exception {
        // A test that fails before start leaves game null; otherwise clearing running is how these
        // tests stop the game's thread, as seed and the restart tests also do.
        if (game != null) {
            set("running", Boolean.FALSE);
        }
    }

    // ---- the ten jobs ----

    @Test
    public void startShowsIntroSplashAndSoundQuestion() throws Exception {
        // Read right after start returns: menuState is already 7 and the last intro image is
        // loaded.
        start();
        assertEquals(7, get("menuState"));
        assertTrue(get("introImages[9]") != null);
        int[] pixel = new int[1];
        // Polls one pixel of uiImages[5] until it has this colour while menuState is still 7.
        await(() -> {
            ((Image) get("uiImages[5]")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
            return get("menuState").equals(7) && (pixel[0] & 0xFFFFFF) == 0xC87828;
        });
        // The splash then gives way to state 0 on its own; needRedraw false shows the frame has
        // been drawn.
        await(() -> get("menuState").equals(0) && get("needRedraw").equals(false));
        assertEquals(true, get("firstMenu"));
        // * answers the first question with music and sound on; a fresh start answered with #
        // turns both off.
        press(STAR);
        assertEquals(false, get("firstMenu"));
        assertEquals(true, get("musicOn"));
        assertEquals(true, get("soundOn"));

        toMenu(HASH);
        assertEquals(false, get("musicOn"));
        assertEquals(false, get("soundOn"));
    }

    @Test
    public void mainMenuMovesOverSevenEntriesAndQuits() throws Exception {
        // Eight presses of 8 from index 0 stop at 6, so the index is held at the last of seven
        // entries and does not wrap; cursorY is 62 plus 12 per entry, here 62 + 72 = 134.
        toMenu(HASH);
        for (int i = 0; i < 8; i++) {
            press(KEY8);
        }
        assertEquals(6, get("mainMenuIndex"));
        assertEquals(62 + 6 * 12, get("cursorY"));
        // Five presses of 2 bring the index from 6 down to 1.
        for (int i = 0; i < 5; i++) {
            press(KEY2);
        }
        assertEquals(1, get("mainMenuIndex"));
        press(KEY5);
        assertEquals("continue without a kept game", 0, get("menuState"));
        // # on the main menu ends the MIDlet, and MicroEmulator then shows its launcher.
        press(HASH);
        await(() -> MIDletBridge.getMIDletContext().isLauncher());
    }

    @Test
    public void newGameResetsProgressAndLoadsLevelOne() throws Exception {
        // Stored progress is level 3 with 400 points, so the menu opens with a saved game and the
        // cursor on entry 1; one press of 2 reaches entry 0, new game.
        seedState(new int[]{3, 400, 0}, true);
        toMenu(HASH);
        assertEquals(true, get("hasSavedGame"));
        press(KEY2);
        press(KEY5);
        assertEquals(5, get("menuState"));
        // Starting a new game rewrites all three progress records before level 1 is in play.
        assertArrayEquals(new int[]{1, 0, 0}, progressStored());
        assertEquals(false, get("hasSavedGame"));
        await(() -> get("screenState").equals(0));
        assertEquals(1, get("level"));
        assertEquals(50, get("levelTargetCount"));
        // The board is the 9-by-8 grid read directly from l_1.aga.
        assertArrayEquals(layout(1), board());
        finishLevel();
        assertArrayEquals("level 2 is saved, though level 3 was before the new game", new int[]{2, total(), 0}, progressStored());
    }

    @Test
    public void crystalRisesRunsToColumnFourMovesAndDrops() throws Exception {
        newGame();
        // The first crystal appears in column 0 in state 0; await returns its slot as soon as
        // blockWhere finds it.
        int first = await(() -> blockWhere(0, 0));
        // The same slot later becomes the crystal in hand, in state 2 in column 4, still recorded
        // at row 0.
        int i = inHand();
        assertEquals("the crystal from column 0", first, i);
        assertEquals(0, ((int[]) get("blockRow"))[i]);
        // Each move is awaited before the next press, since the column changes on the game thread:
        // 6 goes to 5, 4 back to 4, then four more presses of 4 end at 1.
        press(KEY6);
        await(() -> col(i) == 5);
        press(KEY4);
        await(() -> col(i) == 4);
        for (int k = 0; k < 4; k++) {
            press(KEY4);
            final int to = 3 - k;
            await(() -> col(i) == Math.max(to, 1));
        }
        assertEquals("stays within columns 1-7", 1, col(i));
        // Clearing bit 0 of blockType gives the value the board keeps once the crystal lands in
        // row 7, just above the layout's row 8.
        int type = ((int[]) get("blockType"))[i] & ~1;
        press(KEY8);
        await(() -> board()[7][1] == type);
        // Each crystal placed lowers levelTargetCount by one from 50.
        assertEquals(49, get("levelTargetCount"));

        int next = inHand();
        // The next crystal is left alone; it passes state 3 on its own, and the count falls to 48.
        await(() -> ((int[]) get("blockState"))[next] > 3);
        assertEquals("drops when its timer runs out", 48, get("levelTargetCount"));
    }

    @Test
    public void pauseKeepsGameAndLevelPastUnlockedIsSavedForRestart() throws Exception {
        newGame();
        int i = inHand();
        // Kept so that after resuming the test can check the same board array is still in use.
        int[][] board = (int[][]) get("board");
        // 0 pauses the game: screenState 1 and a saved game, but progress is written only for a
        // level beyond the stored one, which level 1 here is not.
        press(KEY0);
        assertEquals(1, get("screenState"));
        assertEquals(true, get("hasSavedGame"));
        assertArrayEquals("level 1 is not past the unlocked one", new int[]{1, 0, 0}, progressStored());
        // 5 resumes the game, and the crystal in hand is still in state 2.
        press(KEY5);
        await(() -> get("screenState").equals(0));
        assertSame(board, get("board"));
        assertEquals(2, ((int[]) get("blockState"))[i]);

        finishLevel();
        assertArrayEquals(new int[]{2, (Integer) get("totalScore"), 0}, progressStored());
        int score = playLevelTwo();
        // Pausing level 2 stores the score that level began with, as worked out by playLevelTwo.
        press(KEY0);
        assertArrayEquals(new int[]{2, score, 0}, progressStored());

        set("running", Boolean.FALSE);
        // A second start reads the stored progress; the cursor opens on continue, and picking it
        // rebuilds level 2 from l_2.aga with the stored score.
        toMenu(HASH);
        assertEquals(1, get("mainMenuIndex"));
        press(KEY5);
        await(() -> get("screenState").equals(0));
        assertEquals(2, get("level"));
        assertEquals(score, get("score"));
        assertArrayEquals(layout(2), board());
    }

    @Test
    public void gameOverAsksNameForBestScoreAndStoresItOnTop() throws Exception {
        newGame();
        // The crystal at the bottom of column 4; two more of its type on top make three, which
        // burst for 3 × (10 + type), so type 4 gives 42.
        int base = board()[8][4];
        drop(base, 4);
        drop(base, 4);
        await(() -> board()[8][4] == 0);
        assertEquals(3 * (10 + base), get("totalScore"));
        fillColumnFourUntilGameOver();
        int score = total();

        // # moves from game over to name entry (state 12); the five key presses turn the name into
        // bzaaa, and # stores it.
        press(HASH);
        assertEquals(12, get("menuState"));
        press(KEY8);
        press(KEY6);
        press(KEY2);
        press(KEY2);
        press(KEY4);
        press(HASH);
        // State 11 is the best-score table; the new score becomes record 1 of rec_score with the
        // name as entered, dots included.
        assertEquals(11, get("menuState"));
        assertEquals("bzaaa.....", get("bestNames[0]"));
        Object[] top = scoreStored(1);
        assertEquals(score, top[0]);
        assertEquals("bzaaa.....", top[1]);
        assertEquals(1, scoreStored(2)[0]);
        press(HASH);
        assertEquals(0, get("menuState"));
    }

    @Test
    public void gameOverWithNoBestScoreGoesBackToMenu() throws Exception {
        newGame();
        // Filling column 4 scores nothing here, so # skips name entry and returns to the menu,
        // drops the saved game and leaves rec_score empty.
        fillColumnFourUntilGameOver();
        press(HASH);
        assertEquals(0, get("menuState"));
        assertEquals(false, get("hasSavedGame"));
        assertEquals(0, RecordStore.openRecordStore("rec_score", true).getNumRecords());
    }

    @Test
    public void completedLevelShowsPrizeThenNextLevel() throws Exception {
        newGame();
        finishLevel();
        // State 9 shows the completed level; # moves on with levelIntro set, and the second #
        // comes only after endBackgroundLoaded is true and drawn.
        assertEquals(9, get("menuState"));
        press(HASH);
        assertEquals(true, get("levelIntro"));
        await(() -> get("endBackgroundLoaded").equals(true) && get("needRedraw").equals(false));
        press(HASH);
        assertEquals(5, get("menuState"));
        await(() -> get("screenState").equals(0));
        assertEquals(2, get("level"));
        // Level 2 asks for 100 crystals, where level 1 asked for 50.
        assertEquals(100, get("levelTargetCount"));
        assertArrayEquals(layout(2), board());
    }

    @Test
    public void lastLevelWinsWithNameScoresAndPrizePictures() throws Exception {
        // Progress at level 5 with 100 points; picking continue starts that level.
        seedState(new int[]{5, 100, 0}, false);
        toMenu(HASH);
        press(KEY5);
        await(() -> get("screenState").equals(0));
        assertEquals(5, get("level"));
        assertArrayEquals(layout(5), board());
        finishLevel();
        // After the last level come state 10, name entry and the score table; the next # starts
        // the pictures, and the test waits for transitionStep 2 before the last # goes back to the
        // menu.
        assertEquals(10, get("menuState"));
        int score = total();
        assertTrue(score >= 100);
        press(HASH);
        assertEquals(12, get("menuState"));
        press(HASH);
        assertEquals(11, get("menuState"));
        assertEquals(score, scoreStored(1)[0]);
        press(HASH);
        await(() -> get("transitionStep").equals(2));
        press(HASH);
        assertEquals(0, get("menuState"));
        // Winning resets stored progress to level 1 with no score.
        assertArrayEquals(new int[]{1, 0, 0}, progressStored());
    }

    @Test
    public void optionsToggleAndAreReadBackAtNextStart() throws Exception {
        // * turns music and sound on; two presses of 8 reach entry 2, which opens options as state
        // 1.
        toMenu(STAR);
        press(KEY8);
        press(KEY8);
        press(KEY5);
        assertEquals(1, get("menuState"));
        // Inside options, 5 toggles the entry under the cursor and 8 moves down: music off, sound
        // off, then vibration off, on and off again.
        press(KEY5);
        press(KEY8);
        press(KEY5);
        press(KEY8);
        press(KEY5);
        assertEquals(false, get("musicOn"));
        assertEquals(false, get("soundOn"));
        assertEquals(false, get("vibraOn"));
        press(KEY5);
        assertEquals(true, get("vibraOn"));
        press(KEY5);
        press(HASH);
        assertEquals(0, get("menuState"));

        set("running", Boolean.FALSE);
        // The new start reads the options back from the store, so all three stay off.
        start();
        await(() -> get("menuState").equals(0));
        assertEquals(false, get("musicOn"));
        assertEquals(false, get("soundOn"));
        assertEquals(false, get("vibraOn"));
    }

    @Test
    public void scoresControlsHelpAndAboutOpenAndGoBack() throws Exception {
        toMenu(HASH);
        // Entries 3 to 6 open states 11, 2, 3 and 4, and # from each one returns to the main menu.
        int[] states = {11, 2, 3, 4};
        for (int k = 0; k < states.length; k++) {
            while (!get("mainMenuIndex").equals(3 + k)) {
                press(KEY8);
            }
            press(KEY5);
            assertEquals(states[k], get("menuState"));
            press(HASH);
            assertEquals(0, get("menuState"));
        }
    }

    @Test
    public void hiddenDuringPlayKeepsGameAndShowsMenu() throws Exception {
        newGame();
        finishLevel();
        int score = playLevelTwo();
        // Showing another Displayable hides the canvas; the game then pauses and saves by itself.
        Animagic.display.setCurrent(new Form("call"));
        await(() -> get("screenState").equals(1));
        assertEquals(true, get("hasSavedGame"));
        assertArrayEquals(new int[]{2, score, 0}, progressStored());
        // Back on screen the menu is shown, and 5 on continue resumes level 2.
        Animagic.display.setCurrent(game);
        assertEquals(0, get("menuState"));
        press(KEY5);
        await(() -> get("screenState").equals(0));
        assertEquals(2, get("level"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void burstsNeedThreeTogetherAndTwoOfAKindStay() throws Exception {
        newGame();
        int[] row8 = board()[8].clone();
        // t is the first even type unlike row8[2], row8[3] and row8[4], so t crystals in row 7
        // match nothing below them; u differs from both row8[3] and t.
        int t = 2;
        while (t == row8[2] || t == row8[3] || t == row8[4]) {
            t += 2;
        }
        int u = 2;
        while (u == row8[3] || u == t) {
            u += 2;
        }

        // A first drop of the bottom type in column 6 leaves two of a kind, and a second makes
        // three, which all burst.
        drop(row8[6], 6);
        await(() -> board()[7][6] == row8[6]);
        assertEquals("two stacked stay", row8[6], board()[8][6]);
        drop(row8[6], 6);
        await(() -> board()[8][6] == 0 && board()[7][6] == 0);
        assertEquals("three stacked burst", 3 * (10 + row8[6]), total());

        drop(t, 2);
        drop(t, 3);
        final int tt = t;
        await(() -> board()[7][3] == tt);
        assertEquals("two side by side stay", t, board()[7][2]);
        drop(t, 4);
        await(() -> board()[7][2] == 0 && board()[7][3] == 0 && board()[7][4] == 0);
        assertEquals("three in a row burst", 3 * (10 + row8[6]) + 3 * (10 + t), total());

        // t at row 7 column 2, u at row 7 column 3 and t above it at row 6 column 3 leave two t on
        // a diagonal; the fourth t lands at row 6 column 2, beside both, and all three burst.
        drop(t, 2);
        drop(u, 3);
        drop(t, 3);
        final int uu = u;
        await(() -> board()[6][3] == tt && board()[7][3] == uu);
        assertEquals("a diagonal alone stays", t, board()[7][2]);
        int before = total();
        drop(t, 2);
        await(() -> board()[7][2] == 0 && board()[6][3] == 0);
        assertEquals("a neighbour and its diagonal burst", before + 3 * (10 + t), total());
    }

    @Test
    public void bestScoresAreReadBackInOrder() throws Exception {
        // Seven records in falling score order; the top one is read as bestScore and playerName.
        String[] names = {"ann..", "bob..", "cid..", "dan..", "eve..", "fay..", "gus.."};
        Object[][] records = new Object[7][];
        for (int k = 0; k < 7; k++) {
            records[k] = new Object[]{700 - 100 * k, names[k]};
        }
        seed("rec_score", records);
        toMenu(HASH);
        assertEquals(700, get("bestScore"));
        assertEquals("ann..", get("playerName"));
        for (int k = 0; k < 7; k++) {
            assertEquals(700 - 100 * k, ((int[]) get("bestScores"))[k]);
            assertEquals(names[k], get("bestNames[" + k + "]"));
        }
    }

    // ---- helpers ----

    void start() throws Exception {
        // Remembers the current screen, so a second start in the same test waits for a new canvas
        // and not the old one.
        final Displayable previous = Animagic.display == null ? null : Animagic.display.getCurrent();
        // Launches the Animagic MIDlet headless with file-backed record stores, the ones
        // clearRecordStores deletes.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "Animagic"});
        await(() -> Animagic.display.getCurrent() instanceof CrystalCanvas && Animagic.display.getCurrent() != previous);
        game = (CrystalCanvas) Animagic.display.getCurrent();
    }

    void toMenu(int soundAnswer) throws Exception {
        start();
        // menuInitialized, menuState 0 and a drawn frame together show that the sound question is
        // waiting for its answer key.
        await(() -> get("menuState").equals(0) && get("needRedraw").equals(false) && get("menuInitialized").equals(true));
        press(soundAnswer);
        await(() -> get("needRedraw").equals(false));
    }

    void newGame() throws Exception {
        toMenu(HASH);
        press(KEY5);
        await(() -> get("screenState").equals(0) && get("needRedraw").equals(false));
    }

    void seedState(int[] progress, boolean options) throws Exception {
        // rec_state has three records, level, score and a third int, each followed by the same
        // options flag.
        seed("rec_state", new Object[][]{{progress[0], options}, {progress[1], options}, {progress[2], options}});
    }

    /** Writes records as the game does (an int, then a boolean or a name), from a started game whose thread is then stopped. */
    void seed(String name, Object[][] records) throws Exception {
        // The game is started so the store opens in the emulator's suite, then stopped before the
        // records are written; a later start reads them.
        start();
        set("running", Boolean.FALSE);
        RecordStore store = RecordStore.openRecordStore(name, true);
        for (int k = 0; k < records.length; k++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.writeInt((Integer) records[k][0]);
            if (records[k][1] instanceof Boolean) {
                data.writeBoolean((Boolean) records[k][1]);
            } else {
                data.writeUTF((String) records[k][1]);
            }
            // In a fresh store records get ids 1, 2 and so on in this order, which progressStored
            // and scoreStored rely on.
            store.addRecord(out.toByteArray(), 0, out.size());
        }
        store.closeRecordStore();
    }

    /** Lets the next drop be the level's last, drops it and waits for "completed" or "you win". */
    void finishLevel() throws Exception {
        // Waits for a crystal in hand before setting the target count to 1, so the drop on 8
        // completes the level.
        inHand();
        set("levelTargetCount", Integer.valueOf(1));
        press(KEY8);
        // levelDone with needRedraw true shows that the ending screen was requested; the second
        // wait lets it finish drawing.
        await(() -> get("levelDone").equals(true) && get("needRedraw").equals(true));
        await(() -> get("needRedraw").equals(false));
    }

    /** From "completed" past the prize to level 2 in play; returns the score it started with. */
    int playLevelTwo() throws Exception {
        press(HASH);
        press(HASH);
        await(() -> get("screenState").equals(0) && get("level").equals(2));
        // score minus levelScore gives the score the level began with.
        return (Integer) get("score") - (Integer) get("levelScore");
    }

    void fillColumnFourUntilGameOver() throws Exception {
        for (int k = 0; true; k++) {
            // Gives -1 once the game fails and otherwise the next crystal in hand; alternating
            // types 4 and 6 keep stacked neighbours from matching.
            int i = await(() -> get("gameFailed").equals(true) ? Integer.valueOf(-1) : blockWhere(2, 4));
            if (i < 0) {
                break;
            }
            ((int[]) get("blockType"))[i] = k % 2 == 0 ? 4 : 6;
            press(KEY8);
            // Waits for the crystal to leave the hand before taking the next one.
            await(() -> ((int[]) get("blockState"))[i] != 2);
        }
        await(() -> get("menuState").equals(8) && get("needRedraw").equals(false));
        assertEquals(1, get("screenState"));
    }

    /** The crystal in hand, set to type, moved to col and dropped; returns once it has landed or burst. */
    void drop(int type, int col) throws Exception {
        int i = inHand();
        ((int[]) get("blockType"))[i] = type;
        // One column per press, each awaited, since the game thread moves the crystal.
        while (col(i) != col) {
            final int at = col(i);
            press(col < at ? KEY4 : KEY6);
            await(() -> col(i) != at);
        }
        press(KEY8);
        // State 5 or an inactive slot means the crystal has landed or burst.
        await(() -> ((int[]) get("blockState"))[i] == 5 || !((boolean[]) get("blockActive"))[i]);
    }

    int inHand() throws Exception {
        return await(() -> blockWhere(2, 4));
    }

    Integer blockWhere(int state, int col) throws Exception {
        int[] states = (int[]) get("blockState");
        boolean[] active = (boolean[]) get("blockActive");
        // Scans all 60 slots and gives null when none match, so await keeps polling.
        for (int i = 0; i < 60; i++) {
            if (active[i] && states[i] == state && col(i) == col) {
                return i;
            }
        }
        return null;
    }

    int col(int i) throws Exception {
        return ((int[]) get("blockCol"))[i];
    }

    int total() throws Exception {
        return (Integer) get("totalScore");
    }

    int[][] board() throws Exception {
        return (int[][]) get("board");
    }

    int[][] layout(int level) throws Exception {
        // Each layout file gives 72 bytes, one per cell, row by row: byte k goes to row k/8,
        // column k%8, so byte 9 is row 1, column 1.
        InputStream in = getClass().getResourceAsStream("/l_" + level + ".aga");
        int[][] rows = new int[9][8];
        for (int k = 0; k < 72; k++) {
            rows[k / 8][k % 8] = in.read();
        }
        return rows;
    }

    int[] progressStored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("rec_state", true);
        int[] progress = new int[3];
        for (int k = 0; k < 3; k++) {
            // Reads only the int that starts each of records 1 to 3.
            progress[k] = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(k + 1))).readInt();
        }
        store.closeRecordStore();
        return progress;
    }

    Object[] scoreStored(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("rec_score", true);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(id)));
        Object[] record = {in.readInt(), in.readUTF()};
        store.closeRecordStore();
        return record;
    }

    /** Presses a key as the phone does. */
    void press(int keyCode) {
        game.keyPressed(keyCode);
    }

    Object get(String name) throws Exception {
        // A name such as introImages[9] reads the field, then takes the element at the index in
        // brackets through java.lang.reflect.Array.
        int index = name.indexOf('[');
        Field field = CrystalCanvas.class.getDeclaredField(index < 0 ? name : name.substring(0, index));
        field.setAccessible(true);
        Object value = field.get(game);
        return index < 0 ? value : java.lang.reflect.Array.get(value, Integer.parseInt(name.substring(index + 1, name.length() - 1)));
    }

    void set(String name, Object value) throws Exception {
        Field field = CrystalCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }

    /** Waits up to 30 s for a condition that is true or non-null, and returns its value. */
    <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            T value = condition.call();
            // Null and false mean not yet, and anything else, 0 included, is returned; that is why
            // blockWhere gives null rather than -1.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // Fails the test once 30 s have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
