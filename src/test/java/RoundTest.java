/*
 * Plays rounds from the song select. Each test starts in state 10, sets rows (role, song, level,
 * mode, pet) with choose, and drives play (state 5). It does so by pressing each spawn's arrows,
 * then 5 at the beat point. The tests check the judgement counts, score and life on the player's
 * track. They check the game record's statistics after the result screen (state 6), and a replay
 * saved from a normal round and danced back as the opponent in a challenge after a restart. They
 * also check the pause menu, the music player's state, and the end of a round by lost life.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.microemu.MIDletBridge;

import org.junit.Before;
import org.junit.Test;

/** Song select, rounds in every mode, the result screen, saved replays and the pause menu. */
public class RoundTest {
    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game();
        game.toMainMenu();
        game.toSongSelect();
    }

    private static int[] copy(byte[] counts) {
        // Takes an int snapshot of the judgement counts so they can be compared later with another
        // track's counts as int arrays.
        int[] out = new int[counts.length];
        for (int i = 0; i < counts.length; i++) {
            out[i] = counts[i];
        }
        return out;
    }

    /** Dances every spawn of the round, then waits for the result screen. */
    private void danceWholeRound() throws Exception {
        Object track = game.player();
        // Dances spawns until the track's beatIndex reaches 22, then waits up to 10 s for the
        // result screen.
        while ((Byte) Game.get(track, "beatIndex") < 22) {
            game.danceBeat();
        }
        game.waitState(6, 10000);
    }

    @Test
    public void songSelectRowsWrapAndChallengeWithoutAReplayShowsAMessage() throws Exception {
        // Rows wrap. Left on the role row goes from 0 to 1 of the two roles, and 6 goes back to 0.
        // Up from row 0 goes to row 4, and 8 then down go through 0 to 1. Key 4 on the song row
        // wraps from 0 to 2.
        game.press(Game.LEFT);
        assertEquals(1, ((byte[]) game.field("gameSettings"))[0]);
        game.press(Game.KEY_6);
        assertEquals(0, ((byte[]) game.field("gameSettings"))[0]);
        game.press(Game.UP);
        assertEquals(4, game.field("menuIndex"));
        game.press(Game.KEY_8, Game.DOWN);
        assertEquals(1, game.field("menuIndex"));
        game.press(Game.KEY_4);
        assertEquals(2, ((byte[]) game.field("gameSettings"))[1]);

        // Challenge mode (2) needs a saved replay. With none, the message asks for a save in
        // normal mode and the song select stays.
        game.choose(3, 2);
        game.press(Game.LEFT_SOFT);
        assertTrue(game.message().contains("请先在普通模式保存游戏"));
        assertEquals(10, game.state());

        // Easy mode starts at once: state 14 first, then play with one dancer and no opponent.
        game.choose(3, 0);
        game.press(Game.LEFT_SOFT);
        assertEquals(14, game.state());
        game.waitState(5, 5000);
        assertEquals(1, ((int[][]) game.field("roleStates")).length);
    }

    @Test
    public void easyRoundSpawnsEveryBeatUpToFourArrowsAndEndsAtTheLastBeat() throws Exception {
        game.startRound();
        Object track = game.player();
        // Each beat is danced and its arrows are allowed to clear, so each beat adds to exactly
        // one of rows 1 to 3 of the judgement counts, the rows SCORE_TABLE scores.
        for (int i = 0; i < 3; i++) {
            game.danceBeat();
            game.waitFor("the arrows to clear", 1000, () -> Game.get(track, "arrows") == null);
        }
        byte[] counts = (byte[]) Game.get(track, "judgementCounts");
        assertEquals(3, counts[1] + counts[2] + counts[3]);
        int score = (Integer) Game.get(track, "score");
        assertTrue(score > 0);
        // the next beat spawns again: easy mode spawns on every beat, at most four lanes
        game.waitFor("arrows", 3000, () -> Game.get(track, "arrows") != null);
        assertTrue(((Object[]) Game.get(track, "arrows")).length <= 4);

        // The rest is left undanced for up to 70 s, enough for the 60 s first song. Undanced beats
        // add no score, so the score stays as it was.
        game.waitState(6, 70000);
        assertEquals(score, Game.get(track, "score"));
        Object record = game.field("gameRecord");
        // The record keeps this score as the first song's best. It counts one easy-mode round in
        // partCounts[0] and one in nonChallengeFailCount.
        assertEquals(score, ((int[]) Game.get(record, "maxScores"))[0]);
        // the first played time is kept (the last update may still add its second after the save)
        int kept = ((int[]) Game.get(record, "failTimes"))[0];
        // For example, a kept 59000 with a playedTime of 60000 passes.
        assertTrue(kept > 50000 && (Integer) Game.get(track, "playedTime") - kept <= 1000);
        assertEquals(1, ((int[]) Game.get(record, "partCounts"))[0]);
        assertEquals(1, Game.get(record, "nonChallengeFailCount"));

        // easy rounds are not saved
        game.press(Game.LEFT_SOFT);
        assertNull(((Vector<?>) game.field("replays")).elementAt(0));

        // Key # starts the round again: play resumes with score 0 and life back at 10000.
        game.press(Game.POUND);
        assertEquals(5, game.state());
        assertEquals(0, Game.get(track, "score"));
        assertEquals(10000, Game.get(track, "life"));
    }

    @Test
    public void normalRoundIsSavedAndItsReplayDancesTheChallengeAfterARestart() throws Exception {
        // Role 1 and normal mode. The song stays 0, so the saved replay goes to slot 0.
        game.choose(0, 1);
        game.choose(3, 1);
        game.startRound();
        Object track = game.player();
        // the first spawn is left undanced: its beat ends with the arrows still up
        game.waitFor("arrows", 6000, () -> Game.get(track, "arrows") != null);
        game.waitFor("the beat to end", 6000, () -> Game.get(track, "arrows") == null);
        danceWholeRound();
        int[] counts = copy((byte[]) Game.get(track, "judgementCounts"));
        assertEquals(1, counts[4]);
        int score = (Integer) Game.get(track, "score");
        Object record = game.field("gameRecord");
        // the per-song records go to the song (0), not to the role (1)
        assertEquals(score, ((int[]) Game.get(record, "maxScores"))[0]);
        // The best combo kept for the first song is the track's maxStreak.
        assertEquals(Game.get(track, "maxStreak"), ((int[]) Game.get(record, "maxCombos"))[0]);
        assertEquals(0, ((int[]) Game.get(record, "maxScores"))[1]);

        // The left soft key saves the normal round as a replay.
        game.press(Game.LEFT_SOFT);
        assertTrue(game.message().contains("保存成功"));

        game.restart();
        game.toMainMenu();
        game.toSongSelect();
        // After the restart the replay is read back: slot 0 holds more than ten bytes.
        assertTrue(((byte[]) ((Vector<?>) game.field("replays")).elementAt(0)).length > 10);
        // Challenge mode now starts, with a second dancer whose track plays the saved replay.
        game.choose(3, 2);
        game.startRound();
        assertEquals(2, ((int[][]) game.field("roleStates")).length);
        Object opponent = game.field("replayTrack");
        Object replay = Game.get(opponent, "replay");
        assertTrue((Boolean) Game.call(replay, "isReplaying"));

        // Only one beat is danced, so the player scores less than the opponent. The replay
        // reproduces the saved round's judgement counts and score exactly, and the lost challenge
        // is counted as a fail.
        game.danceBeat();
        game.waitState(6, 70000);
        assertArrayEquals(counts, copy((byte[]) Game.get(opponent, "judgementCounts")));
        assertEquals(score, Game.get(opponent, "score"));
        assertTrue((Integer) Game.get(game.player(), "score") < score);
        record = game.field("gameRecord");
        assertEquals(1, Game.get(record, "failCount"));
        assertEquals(0, Game.get(record, "successCount"));

        // On the result screen, right moves the cursor to 1 and 4 moves it back to 0; the right
        // soft key leads to the main menu.
        game.press(Game.RIGHT);
        assertEquals(1, game.field("menuIndex"));
        game.press(Game.KEY_4);
        assertEquals(0, game.field("menuIndex"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.state());
    }

    @Test
    public void pauseMenuFromTheSoftKeyAndFromTheHostPausingTheGame() throws Exception {
        game.choose(3, 1);
        game.startRound();
        // The left soft key in play opens the pause menu (7). Its entries open states 16 and 17,
        // each closed by the right soft key, and 5 resumes play.
        game.press(Game.LEFT_SOFT);
        assertEquals(7, game.state());
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(16, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals(7, game.state());
        game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(17, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals(7, game.state());
        game.press(Game.KEY_5);
        assertEquals(5, game.state());

        Object track = game.player();
        // The host pausing the MIDlet sets paused and freezes the track's elapsed time, so two
        // reads 300 ms apart agree.
        MIDletBridge.getMIDletAccess(game.midlet()).pauseApp();
        assertTrue((Boolean) game.field("paused"));
        Thread.sleep(100);
        long elapsed = (Long) Game.call(track, "getElapsedTime");
        Thread.sleep(300);
        assertEquals(elapsed, Game.call(track, "getElapsedTime"));
        // While paused, the left soft key is ignored. Key 5 clears paused but lands on the pause
        // menu rather than in play.
        game.press(Game.LEFT_SOFT);
        assertEquals(5, game.state());
        game.press(Game.KEY_5);
        assertFalse((Boolean) game.field("paused"));
        assertEquals(7, game.state());

        // Up, then FIRE, asks to exit. The right soft key cancels; FIRE asks again and the left
        // soft key confirms, leading to the main menu.
        game.press(Game.UP, Game.FIRE);
        assertTrue((Boolean) game.field("exitConfirm"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(7, game.state());
        game.press(Game.FIRE, Game.LEFT_SOFT);
        assertEquals(3, game.state());
    }

    private int musicState() throws Exception {
        // The state of the javax.microedition.media Player kept by the canvas as musicPlayer.
        return ((javax.microedition.media.Player) game.field("musicPlayer")).getState();
    }

    @Test
    public void musicFollowsTheSoundSetting() throws Exception {
        game.startRound();
        assertEquals(javax.microedition.media.Player.STARTED, musicState());
        // During play, the sound screen is reached from the pause menu. Right sets soundSetting to
        // 1, and after resuming with the right soft key and FIRE the music is not started.
        game.press(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE, Game.RIGHT);
        assertEquals(1, game.field("soundSetting"));
        game.press(Game.RIGHT_SOFT, Game.FIRE);
        assertEquals(5, game.state());
        assertFalse(musicState() == javax.microedition.media.Player.STARTED);

        // Left sets the setting back to 0, and resuming starts the music again.
        game.press(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE, Game.LEFT, Game.RIGHT_SOFT, Game.FIRE);
        assertEquals(5, game.state());
        assertEquals(javax.microedition.media.Player.STARTED, musicState());
    }

    @Test
    public void roundEndsWithTheGameOverEffectWhenLifeRunsOut() throws Exception {
        game.startRound();
        Object track = game.player();
        // With life set to 100, it runs out within the 3 s the test waits.
        Game.set(track, "life", 100);
        game.waitFor("the game-over effect", 3000, () -> {
            // The vector is copied with toArray so it can change while the check runs. Each effect
            // is an int array whose first value identifies it.
            for (Object effect : ((Vector<?>) game.field("effects")).toArray()) {
                if (((int[]) effect)[0] == 105) {
                    return true;
                }
            }
            return false;
        });
        // Once life is out the track stops running, and the result screen still follows.
        assertFalse((Boolean) Game.get(track, "running"));
        game.waitState(6, 5000);
    }
}
