/*
 * Drives the main menu and every screen reached from it by key presses, checking the canvas fields
 * screenState, menuIndex and scrollOffset after each key. Each test starts a new Game already on
 * the main menu (state 3) with the cursor on entry 0. openMainEntry presses right until the cursor
 * reaches an entry, then opens it. The tests also check the record store written by the sound
 * screen, the host's platform requests, the end of the MIDlet, and statistics read back after a
 * restart on the same memory record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game();
        // toMainMenu answers the sound question and waits for state 3, so the cursor starts at 0;
        // the first test relies on this when left gives 5.
        game.toMainMenu();
    }

    /**
     * Right wraps from 5 to 0, so any entry is reached from any start; FIRE then opens it.
     */
    private void openMainEntry(int entry) throws Exception {
        while ((Integer) game.field("menuIndex") != entry) {
            game.press(Game.RIGHT);
        }
        game.press(Game.FIRE);
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() throws Exception {
        // The main menu has six entries: left from 0 wraps to 5, and right from 5 wraps to 0. Keys
        // 6 and 4 act as right and left, so 6, 6, 4 from 0 ends on 1.
        game.press(Game.LEFT);
        assertEquals(5, game.field("menuIndex"));
        game.press(Game.RIGHT);
        assertEquals(0, game.field("menuIndex"));
        game.press(Game.KEY_6, Game.KEY_6, Game.KEY_4);
        assertEquals(1, game.field("menuIndex"));

        // Pairs of a main-menu entry and the state it opens: 0 the game sub-menu (4), 1 help (12),
        // 3 sound (15), 4 about (18), 5 the exit question. Entry 2 stays on the main menu and has
        // its own test. The right soft key returns to state 3 from each.
        int[][] entries = {{0, 4}, {1, 12}, {3, 15}, {4, 18}, {5, 851655}};
        for (int[] entry : entries) {
            openMainEntry(entry[0]);
            assertEquals(entry[1], game.state());
            game.press(Game.RIGHT_SOFT);
            assertEquals(3, game.state());
        }
    }

    @Test
    public void gameSubMenuClampsOpensSongSelectAndRecordsAndGoesBack() throws Exception {
        // Key 5 opens the selected entry, as FIRE does.
        game.press(Game.KEY_5);
        assertEquals(4, game.state());
        // Unlike the main menu, the sub-menu cursor does not wrap: up at 0 stays at 0, and six
        // presses of down stop at 4, its last entry.
        game.press(Game.UP);
        assertEquals(0, game.field("menuIndex"));
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(4, game.field("menuIndex"));
        // Up, then 2, moves the cursor from 4 to 2. The left soft key opens that entry as FIRE
        // does, and entry 2 is the records screen (13).
        game.press(Game.UP, Game.KEY_2);
        game.press(Game.LEFT_SOFT);
        assertEquals(13, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());

        // FIRE reaches the song select, which is entry 0, so the cursor is back at 0 after
        // returning from the records.
        game.press(Game.FIRE);
        assertEquals(10, game.state());
        game.choose(1, 2);
        // The right soft key in the song select goes to the main menu, not to the sub-menu. Once
        // the sub-menu is open again, all five song-select settings read zero, so the song choice
        // of 2 is gone.
        game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.state());
        game.press(Game.FIRE);
        assertArrayEquals(new byte[5], (byte[]) game.field("gameSettings"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.state());
    }

    @Test
    public void helpScrollsItsWrappedTextAndGoesBack() throws Exception {
        openMainEntry(1);
        assertEquals(12, game.state());
        String[] lines = (String[]) game.field("helpLines");
        // The pause lets the canvas paint, which is expected to set visibleRows for this screen.
        Thread.sleep(200);
        int visible = (Integer) game.field("visibleRows");
        assertTrue(lines.length > visible);
        // every wrapped line fits the 180 px the text is wrapped to
        int charWidth = (Integer) game.canvas().getClass().getField("charWidth").get(null);
        // Each wrapped line's character count times the width of one character must stay within
        // the 180 px wrap width.
        for (String line : lines) {
            assertTrue(line, line.length() * charWidth <= 180);
        }
        // Scrolling is clamped at both ends. Up at the top stays at 0. Down and 8 each scroll one
        // row forward and 2 scrolls one back. As many downs as there are lines stop at
        // lines.length - visible.
        game.press(Game.UP);
        assertEquals(0, game.field("scrollOffset"));
        game.press(Game.DOWN, Game.KEY_8);
        assertEquals(2, game.field("scrollOffset"));
        game.press(Game.KEY_2);
        assertEquals(1, game.field("scrollOffset"));
        for (int i = 0; i < lines.length; i++) {
            game.press(Game.DOWN);
        }
        assertEquals(lines.length - visible, game.field("scrollOffset"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.state());

        // the next list starts at its top
        game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(13, game.state());
        assertEquals(0, game.field("scrollOffset"));
    }

    @Test
    public void soundOptionsToggleAndAreWrittenWithTheReplays() throws Exception {
        openMainEntry(3);
        assertEquals(15, game.state());
        // There are two settings, 0 and 1. Right and 4 switch between them, and left from 0 gives
        // 1, the value found in the store after leaving.
        assertEquals(0, game.field("soundSetting"));
        game.press(Game.RIGHT);
        assertEquals(1, game.field("soundSetting"));
        game.press(Game.KEY_4);
        assertEquals(0, game.field("soundSetting"));
        game.press(Game.LEFT);
        game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.state());

        // The store is opened with create set to false, so it must already exist once the sound
        // screen is left. It holds three records: record 3 is the sound setting and record 2 is
        // the empty replay data.
        RecordStore store = RecordStore.openRecordStore("audiRE", false);
        assertEquals(3, store.getNumRecords());
        assertArrayEquals(new byte[]{1}, store.getRecord(3));
        // an empty replay slot is written as one zero byte per song
        assertArrayEquals(new byte[]{0, 0, 0}, store.getRecord(2));
        store.closeRecordStore();
    }

    @Test
    public void aboutShowsItsPictureAndGoesBack() throws Exception {
        openMainEntry(4);
        assertEquals(18, game.state());
        // The about screen loads its picture on entry.
        assertNotNull(game.field("aboutImage"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.state());
    }

    @Test
    public void portalLinkAsksTheHostToOpenThePortal() throws Exception {
        // Entry 2 opens no screen. The host gets a platform request, seen through the message
        // listener, and the state stays on the main menu.
        openMainEntry(2);
        game.waitFor("the platform request", 5000,
                () -> game.hostMessages.toString().contains("http://portal.example/go/game"));
        assertEquals(3, game.state());
        // the game goes on: the menu takes keys once the request returns
        game.press(Game.RIGHT);
        // The cursor moves from 2 to 3 only if the canvas takes keys again after the request.
        game.waitFor("the menu to move", 3000, () -> (Integer) game.field("menuIndex") == 3);
    }

    @Test
    public void exitConfirmsThenTheNoticeEndsTheMidlet() throws Exception {
        Object midlet = game.midlet();
        openMainEntry(5);
        // The right soft key on the exit question cancels back to the main menu.
        game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.state());
        openMainEntry(5);
        // Confirming with the left soft key shows the exit notice (851656) with its picture; the
        // notice's own left soft key then ends the MIDlet.
        game.press(Game.LEFT_SOFT);
        assertEquals(851656, game.state());
        assertNotNull(game.field("lastImage"));
        game.press(Game.LEFT_SOFT);
        game.waitFor("the MIDlet to end", 5000, () -> game.midlet() != midlet);
        // hostMessages collects every MicroEmulator message text, so an empty list means no
        // platform request was made.
        assertTrue(game.hostMessages.isEmpty());
    }

    @Test
    public void exitNoticeRightSoftKeyOpensThePortalAndEndsTheMidlet() throws Exception {
        Object midlet = game.midlet();
        openMainEntry(5);
        // Left soft confirms the exit. On the notice, the right soft key both ends the MIDlet and
        // sends the platform request.
        game.press(Game.LEFT_SOFT, Game.RIGHT_SOFT);
        game.waitFor("the MIDlet to end", 5000, () -> game.midlet() != midlet);
        game.waitFor("the platform request", 5000,
                () -> game.hostMessages.toString().contains("http://portal.example/go/game"));
    }

    @Test
    public void recordsShowTheStatisticsKeptAcrossARestartAndScroll() throws Exception {
        // Statistics are written straight into the canvas's record object and saved, then read
        // back by a new canvas after a restart on the same memory stores.
        Object record = game.field("gameRecord");
        Game.set(record, "successCount", 2);
        ((int[]) Game.get(record, "failTimes"))[1] = 65000;
        ((int[]) Game.get(record, "maxScores"))[0] = 1234;
        Game.call(record, "save");

        Object canvas = game.canvas();
        game.restart();
        assertNotSame(canvas, game.canvas());
        game.toMainMenu();
        game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(13, game.state());
        String rows = java.util.Arrays.deepToString((String[][]) game.field("recordRows"));
        assertTrue(rows, rows.contains("[挑战成功次数：, 2]"));
        // A time of 65000 ms shows as 1:05, minutes then two-digit seconds. maxScores[0] is
        // labelled with the first song's name.
        assertTrue(rows, rows.contains("[最快失败时间：, 1:05]"));
        assertTrue(rows, rows.contains("[青春舞曲最高分数：, 1234]"));

        // The records list scrolls one row per down and clamps at 0 on up. Its right soft key
        // returns to the sub-menu (4), not to the main menu.
        game.press(Game.DOWN);
        assertEquals(1, game.field("scrollOffset"));
        game.press(Game.UP, Game.UP);
        assertEquals(0, game.field("scrollOffset"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
    }
}
