/*
 * Checks the game's scoring, arrow, life, replay and statistics rules by reaching into its classes
 * through `Game`'s create, call, get and set helpers. One `Game`, brought to the main menu once in
 * `start`, serves every test. Each engine test builds a fresh engine, so scores, streaks and
 * arrows start new in every test. The record tests write to and read from the `dancer4Log` record
 * store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the rounds and records rest on, on the game's own classes inside the running MIDlet. */
public class RulesTest {
    private static Game game;

    /**
     * Runs once before all tests, so every test shares this game and its main-menu state.
     */
    @BeforeClass
    public static void start() throws Exception {
        game = new Game();
        game.toMainMenu();
    }

    private static Object engine() throws Exception {
        return game.create("GameEngine", game.canvas(), 0, false);
    }

    /**
     * Judges one press at the given offset and returns the judgement code, where 1 is the best and
     * 4 the worst.
     */
    private static byte judge(Object engine, long offset) throws Exception {
        return (Byte) Game.call(engine, "judge", offset, false);
    }

    private static Object[] arrows(Object engine) throws Exception {
        return (Object[]) Game.get(engine, "arrows");
    }

    private static byte pressState(Object arrow) throws Exception {
        return (Byte) Game.get(arrow, "pressState");
    }

    /**
     * Narrows the direction to a byte before the call, as `hitArrow` takes one.
     */
    private static void hit(Object engine, int direction) throws Exception {
        Game.call(engine, "hitArrow", (byte) direction);
    }

    @Test
    public void judgingWindowsHaveExclusiveBoundsAroundEightyPercentOfTheBeat() throws Exception {
        // Each pair is an offset and its expected judgement. Distance from 2000 under 150 gives 1,
        // under 300 gives 2, under 450 gives 3, and anything else gives 4. So 1850 (150 away)
        // already falls to 2 and 2450 (450 away) to 4.
        long[][] cases = {{1851, 1}, {2000, 1}, {2149, 1}, {1850, 2}, {2150, 2}, {1701, 2}, {2299, 2},
                {1700, 3}, {2300, 3}, {1551, 3}, {2449, 3}, {1550, 4}, {2450, 4}, {0, 4}};
        Object engine = engine();
        for (long[] c : cases) {
            assertEquals("offset " + c[0], c[1], judge(engine, c[0]));
        }
        // Each judgement is counted by its code. The cases give three 1s, four 2s, four 3s and
        // three 4s, and slot 0 stays unused.
        assertArrayEquals(new byte[]{0, 3, 4, 4, 3}, (byte[]) Game.get(engine, "judgementCounts"));
    }

    @Test
    public void perfectStreaksAddBonusAndLifeAndFullLifeDoublesTheAward() throws Exception {
        Object engine = engine();
        // A first perfect scores 300 but starts no streak.
        judge(engine, 2000);
        assertEquals(300, Game.get(engine, "score"));
        assertEquals(0, Game.get(engine, "streak"));
        // The second perfect in a row raises the streak to 1 and life to 11000, and brings the
        // score to 1100.
        judge(engine, 2000);
        assertEquals(11000, Game.get(engine, "life"));
        assertEquals(1, Game.get(engine, "streak"));
        assertEquals(300 + 200 + 300 + 300, Game.get(engine, "score"));
        // 1750 is 250 away from 2000, so it judges as 2. That adds 360, ends the streak and leaves
        // life alone.
        judge(engine, 1750);
        assertEquals(11000, Game.get(engine, "life"));
        assertEquals(0, Game.get(engine, "streak"));
        assertEquals(1100 + 180 + 180, Game.get(engine, "score"));
        // The first of these five perfects again starts no streak, so the streak ends at 4.
        for (int i = 0; i < 5; i++) {
            judge(engine, 2000);
        }
        assertEquals(4, Game.get(engine, "streak"));
        assertEquals(4, Game.get(engine, "maxStreak"));
        assertEquals(2, Game.get(engine, "comboBonus"));
        // 100 is far outside every window, so it judges as 4 and the streak drops to 0.
        judge(engine, 100);
        assertEquals(0, Game.get(engine, "streak"));
    }

    @Test
    public void arrowsArePressedInLaneOrderAndAWrongKeyPutsThemBack() throws Exception {
        Object engine = engine();
        assertFalse((Boolean) Game.call(engine, "isArrowsRaised"));
        // With the default lane count, mode 0 spawns three arrows.
        Game.call(engine, "spawnArrows", 0);
        Object[] arrows = arrows(engine);
        assertEquals(3, arrows.length);
        byte first = (Byte) Game.get(arrows[0], "direction");
        byte second = (Byte) Game.get(arrows[1], "direction");

        hit(engine, first);
        assertEquals(1, pressState(arrows[0]));
        // This key is not the second arrow's direction, so it counts as wrong and takes the first
        // arrow back to unpressed.
        hit(engine, (second + 1) % 4);
        assertEquals(0, pressState(arrows[0]));

        // The arrows count as raised only once every arrow has been pressed in lane order.
        for (Object arrow : arrows) {
            assertFalse((Boolean) Game.call(engine, "isArrowsRaised"));
            hit(engine, (Byte) Game.get(arrow, "direction"));
        }
        assertTrue((Boolean) Game.call(engine, "isArrowsRaised"));
        // pressed arrows pick the pressed pictures: code 8 + direction
        assertEquals((byte) (8 + first), Game.get(arrows[0], "imageIndex"));
    }

    @Test
    public void spawnModesCapLanesAndReverseArrows() throws Exception {
        Object engine = engine();
        // Seven lanes are asked for, but the spawn holds at four arrows.
        Game.set(engine, "laneCount", (byte) 7);
        Game.call(engine, "spawnArrows", 0);
        assertEquals(4, arrows(engine).length);
        for (Object arrow : arrows(engine)) {
            assertEquals(0, pressState(arrow));
        }

        // Mode 2 reverses exactly one arrow, which shows as press state 2.
        Game.call(engine, "spawnArrows", 2);
        int reversed = 0;
        for (Object arrow : arrows(engine)) {
            reversed += pressState(arrow) == 2 ? 1 : 0;
        }
        assertEquals(1, reversed);

        Game.set(engine, "laneCount", (byte) 3);
        // Mode 5 reverses every arrow.
        Game.call(engine, "spawnArrows", 5);
        for (Object arrow : arrows(engine)) {
            assertEquals(2, pressState(arrow));
        }
        // a reversed arrow takes the key of its direction
        Object arrow = arrows(engine)[0];
        hit(engine, (Byte) Game.get(arrow, "direction"));
        assertEquals(1, pressState(arrow));

        // Mode 1 reverses none.
        Game.call(engine, "spawnArrows", 1);
        for (Object a : arrows(engine)) {
            assertEquals(0, pressState(a));
        }
    }

    @Test
    public void lifeDrainsByWholeSecondsAndItsEndFinishesTheRecording() throws Exception {
        Object engine = engine();
        Game.call(engine, "reset");
        // The 2300 ms are counted as 2000 of played time, with 300 carried in `frameTime`, and
        // life drops 300 to 9700.
        Game.call(engine, "update", 2300L);
        assertEquals(9700, Game.get(engine, "life"));
        assertEquals(2000, Game.get(engine, "playedTime"));
        assertEquals(300L, Game.get(engine, "frameTime"));

        // With only 100 life left, the 300 carried plus these 800 bring life to its end. The run
        // stops and the full 1100 joins the played time.
        Game.set(engine, "life", 100);
        Game.call(engine, "update", 800L);
        assertFalse((Boolean) Game.get(engine, "running"));
        assertEquals(2000 + 1100, Game.get(engine, "playedTime"));
        Object replay = Game.get(engine, "replay");
        byte[] outcome = (byte[]) Game.call(replay, "getEvent", 0);
        // the beat it ended in (still the lead-in, -1) and its time
        assertArrayEquals(new byte[]{-1, 55, 0x1c, 0x0c, 0, 0}, outcome);
    }

    @Test
    public void replayChunksRoundTripThroughTheirByteLayout() throws Exception {
        Object recorder = game.create("ReplayRecorder");
        Game.call(recorder, "recordSpawn", (byte) 0, (byte) 3, new byte[]{1, 2, 3});
        Game.call(recorder, "recordEvent", (byte) 0, 1234L, (byte) 2);
        Game.call(recorder, "recordOutcome", (byte) 25, 70000);
        byte[] bytes = (byte[]) Game.call(recorder, "toByteArray");
        // Numbers are stored least significant byte first. So 1234 becomes 0xd2, 0x04, 0, 0, and
        // 70000 (0x011170) becomes 0x70, 0x11, 0x01, 0.
        assertArrayEquals(new byte[]{0, 33, 3, 1, 2, 3, 0, 44, (byte) 0xd2, 0x04, 0, 0, 2, 25, 55, 0x70, 0x11, 0x01, 0},
                bytes);

        Object copy = game.create("ReplayRecorder");
        Game.call(copy, "loadReplay", (Object) bytes);
        assertArrayEquals(bytes, (byte[]) Game.call(copy, "toByteArray"));
        // Event 2 is the outcome chunk, read back as its tag byte and the bytes that follow it.
        assertArrayEquals(new byte[]{25, 55, 0x70, 0x11, 0x01, 0}, (byte[]) Game.call(copy, "getEvent", 2));

        // playing back stops recording
        Game.call(copy, "setReplaying", true);
        Game.call(copy, "recordSpawn", (byte) 2, (byte) 1, new byte[]{0});
        Game.call(copy, "recordOutcome", (byte) 3, 0);
        // Neither record call adds bytes while replaying, so the length stays the same.
        assertEquals(bytes.length, ((byte[]) Game.call(copy, "toByteArray")).length);
    }

    @Test
    public void statisticsAreSavedAndReadBackInTheirLayout() throws Exception {
        Object record = game.create("GameRecord");
        ((int[]) Game.get(record, "roleUsage"))[0] = 0x01020304;
        ((int[]) Game.get(record, "maxScores"))[2] = 777;
        Game.set(record, "failCount", 5);
        Game.call(record, "save");

        // The record is read straight from the store to check the layout `save` wrote.
        RecordStore store = RecordStore.openRecordStore("dancer4Log", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // 2 roles, 3 songs, 3 levels, 3 modes, 3 x 3 per-song values and 5 counters, 4 bytes each
        assertEquals((2 + 3 + 3 + 3 + 9 + 5) * 4, saved.length);
        // 0x01020304 is written least significant byte first.
        assertArrayEquals(new byte[]{4, 3, 2, 1}, java.util.Arrays.copyOf(saved, 4));

        // A fresh record shows the saved values, so it reads record 1 back from the store.
        Object again = game.create("GameRecord");
        assertEquals(0x01020304, ((int[]) Game.get(again, "roleUsage"))[0]);
        assertEquals(777, ((int[]) Game.get(again, "maxScores"))[2]);
        assertEquals(5, Game.get(again, "failCount"));
    }

    @Test
    public void summaryPicksTheMostUsedAndTheFastestKeptFailure() throws Exception {
        Object record = game.create("GameRecord");
        String[][] rows = (String[][]) Game.call(record, "buildSummary");
        assertEquals(6 + 2 * 3, rows.length);
        // With no failures kept, the fastest failure row shows 0:00.
        assertEquals("0:00", rows[5][1]);

        int[] roles = (int[]) Game.get(record, "roleUsage");
        roles[0] = 2;
        roles[1] = 2;
        ((int[]) Game.get(record, "songUsage"))[2] = 1;
        int[] failTimes = (int[]) Game.get(record, "failTimes");
        // Zero slots are skipped. 65000 ms beats 83450 ms and shows as 1:05.
        failTimes[1] = 83450;
        failTimes[2] = 65000;
        rows = (String[][]) Game.call(record, "buildSummary");
        // Roles 0 and 1 tie at two uses each, and the expected row names the role shown here.
        assertArrayEquals(new String[]{"最常选用角色：", "女生"}, rows[0]);
        assertArrayEquals(new String[]{"最常选用歌曲：", "星光之夜"}, rows[1]);
        assertArrayEquals(new String[]{"最快失败时间：", "1:05"}, rows[5]);
    }
}
