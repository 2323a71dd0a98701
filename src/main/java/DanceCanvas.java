/*
 * Runs the whole game on one canvas. A worker thread started by the constructor first shows a
 * logo, asks about sound and plays a scripted intro, then loops forever: each pass advances the
 * play engines, the effects, the network replies or the stepped loader for the current
 * screenState, and then calls repaint. paint and keyPressed both switch on screenState, and
 * setState is the usual way a screen is entered, resetting shared fields such as menuIndex,
 * scrollOffset and the soft-key actions and loading that screen's images. Running effects are
 * six-int arrays in a shared Vector; paintEffects advances them and updateEffects removes them.
 * Saved replays and the sound flag live in one record store as three records.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class DanceCanvas extends GameCanvas implements GameConfig, Runnable
{
    /**
     * Image from "/last.png", loaded lazily by the 851656 and 851657 screens and by the quit key
     * handler, then reused by later paints.
     */
    private Image lastImage = null;

    /**
     * 0 lets music play, because playMusicIfOn and resumeMusic act only on 0, and 1 keeps it
     * silent. The sound options screen flips it with ++ then % 2, and saveReplays stores it as a
     * one-byte record.
     */
    private int soundSetting = 0;

    /**
     * Started at the end of the constructor, after all shared images are loaded and the first
     * state is set, because run reads both.
     */
    private Thread gameThread;
    /**
     * Set by openStore and closed by closeStore. saveReplays and loadReplays each open and close
     * it within one call, so it is never held open between calls.
     */
    private RecordStore recordStore;
    /**
     * ARGB pixel arrays built by createGradient when a round starts. Only effect id 2 in
     * paintEffects draws them, along the four screen edges.
     */
    private int topShadow[], leftShadow[], rightShadow[], bottomShadow[];

    /**
     * Percent shown by paintLoading. setState sets it to 0 for an asynchronous switch, and the
     * game loop adds 5 per pass while screenState is 14, running the load step that matches its
     * current value.
     */
    private int loadProgress = 100;
    /**
     * Screen that an asynchronous setState will reach; the loading branch of run copies it into
     * screenState once loadProgress hits 100.
     */
    private int pendingState = 0;

    /**
     * Set by hideNotify. While it is true, paint shows only a notice, the loop skips all updates,
     * and keyPressed accepts nothing but 5.
     */
    private boolean paused = false;

    /**
     * The single midi Player. playMusic releases any earlier one before loading, and releaseMusic
     * sets this back to null, so at most one player is held.
     */
    private Player musicPlayer = null;

    /**
     * Shared popup. While it still has remaining frames and lines, keyPressed drops keys for every
     * normal screen.
     */
    private MessageBox messageBox = new MessageBox();
    /**
     * Engine for the local player's notes, score, streak and life. initPlayScreen creates it, so
     * it is null until the first round has loaded.
     */
    private GameEngine playerTrack;
    /**
     * Second engine, built with a third argument of true, that plays a loaded replay in challenge
     * mode. It is updated on every play pass but painted only when gameSettings[3] is 2.
     */
    private GameEngine replayTrack;

    /**
     * Sent as the user and secret fields of sendRankRequest; this class assigns them nowhere else.
     */
    private String userName = "";
    private String userSecret = "";
    /**
     * Rows of four strings parsed from a "list" reply. Columns 3, 0 and 2 are drawn, columns 0 and
     * 1 go into a fight request, and column 2 is parsed as the selected score.
     */
    private String[][] challengeList;
    /**
     * Rows of three strings parsed from a "rank" reply, drawn left, centre and right on one line.
     */
    private String[][] rankingList;
    /**
     * Replay bytes the challenge engine plays. They come from the song's slot in replays or from
     * the bytes after "replay|" in a network reply.
     */
    private byte[] replayData;

    /**
     * Play statistics. The code bumps them when a round starts and on the result screen, saving
     * each time.
     */
    private GameRecord gameRecord = new GameRecord();
    /**
     * Two strings per entry from gameRecord.buildSummary, built once on entering screen 13 and
     * drawn as a title line above a value line.
     */
    private String[][] recordRows;

    /**
     * Chooses what paint draws, what keyPressed does and what the loop advances. The values
     * 187988, 851655, 851656 and 851657 take paint's second branch, which has no white fill, no
     * soft keys and no message box.
     */
    private int screenState;
    /**
     * One reader shared by every loader. Each loader opens a .dat file, reads a fixed count of
     * images in order and closes it, so two loads must never overlap and each count must match its
     * file.
     */
    private ResourceReader resourceLoader = new ResourceReader();

    /**
     * [0] is "/BG_<difficulty>.png", drawn at the top of the play screen; [1] is "/BG_3.png",
     * drawn anchored to the bottom edge.
     */
    private Image[] bgImages;

    /**
     * Soft-key images, indexed by the action values given to setSoftKeys.
     */
    private Image[] cmdImages = new Image[8];

    /**
     * Fifteen images from result.dat. paintResult uses [0] as the panel, [2 + grade] as the grade,
     * [6] to [10] as row labels, and [11] or [14] as the challenge outcome.
     */
    private Image[] resultImages = new Image[15];
    private Image aboutImage = null;

    /**
     * One digit strip per paintNumber id (0, 1, 2). paintNumber clips each strip to a single digit
     * cell.
     */
    private Image[] numImages;

    /**
     * [0] is the panel that the pause, in-game help and in-game sound screens share; [1] to [4]
     * are the four pause menu entries.
     */
    private Image[] pauseImages = new Image[5];

    /**
     * [2] and [3] are the top and bottom bars, and paintBackground picks [0] or [1] for the
     * middle. The height of [0] also places the down arrow under every scrolling list.
     */
    private Image[] menuBackImages = new Image[4];

    /**
     * Six main menu labels, one per menuIndex value from 0 to 5.
     */
    private Image[] fontImages = null;

    /**
     * [0] is the selection highlight, and [1] an arrow drawn as is, mirrored or rotated. [2] is
     * the loading bar frame, [3] its end cap and [4] its fill segment.
     */
    private Image[] commonImages;

    /**
     * Labels of the five entries on screen 4. setState sets this to null when leaving for most
     * screens, and loadSelectImages rebuilds it on entry.
     */
    private Image[] selectFontImages = new Image[5];

    /**
     * Row labels of the settings screen 10, reloaded by loadStageImages; setState sets this to
     * null like selectFontImages.
     */
    private Image[] stageFontImages = new Image[5];

    /**
     * Two backdrop parts of the settings screen, drawn at y 0 and y 65.
     */
    private Image[] stageBackImages = new Image[2];

    /**
     * Spotlight drawn once under each dancer, bottom-anchored at y 160.
     */
    private Image lightImage;

    /**
     * [0] is the outer icon and [1] the bar background; [2] to [5] are the segment colours picked
     * by segment position in paintScoreBar.
     */
    private Image[] lifeImages = new Image[6];

    private Midlet midlet = null;

    /**
     * Used by paintRole to pick the next random dance move.
     */
    public Random random = new Random();

    /**
     * Cursor shared by every menu, list and the result screen. setState resets it to 0 for most
     * states so each screen starts on its first entry; on screen 6 it picks whose statistics are
     * shown.
     */
    private int menuIndex = 0;

    /**
     * The five choices made on screen 10: [0] role, [1] song, [2] level, [3] mode and [4] pet.
     * Each indexes the GameConfig array of the same order in paintSelectMenu and getOptionCount.
     */
    private byte[] gameSettings = new byte[5];

    /**
     * One replay byte array per song, sized to songNames.length in the constructor. A null slot
     * has never been loaded or saved.
     */
    private Vector replays = new Vector(0, 1);
    /**
     * Set by the pause menu's fourth entry. paint then shows a return-to-menu question, and
     * keyPressed handles only -6 (go to menu) and -7 (dismiss).
     */
    private boolean exitConfirm = false;
    /**
     * Action index for the centre soft key, or -1 to hide it.
     */
    private byte centerKeyAction = -1;

    /**
     * Static start-up flags read in state 187988, in this order: showLogo for the first two
     * seconds, showSoundAsk until -6 or -7 is pressed, then playingIntro while introFrames play.
     */
    private static boolean showLogo = true;
    private static boolean showSoundAsk = true;
    private static boolean playingIntro = false;
    private static boolean skipIntro = false;

    /**
     * Each entry is int[6] {id, state, x, y, type, layer}. Ids below 100 are drawn directly, and
     * their state counts down by one per paint. Ids of 100 and above name animation id - 100 of
     * the layer's EffectPlayer, with state as the current frame.
     */
    private Vector effects = new Vector(0, 1);

    /**
     * Intro images, all set back to null when the intro ends so the memory can be reclaimed.
     */
    private Image gameLogoImage;
    private Image[] logoImages;
    private Image logo51Image = null;
    private Image logo52Image = null;
    private Image bgImage = null;
    private Image[] soundAskImages;

    /**
     * Row of introFrames currently shown; run increments it after each delay.
     */
    private static int introFrame = 0;

    /**
     * Time the previous intro frame ended. run uses it to pad a frame to at least frameDelay ms; 0
     * means no frame has ended yet.
     */
    private long lastFrameTime = 0;
    /**
     * Default per-frame delay in ms. Most intro rows use it as their delay entry.
     */
    private static int frameDelay = 40;

    private static int noKeyCode = -1;

    /**
     * x of the three intro columns, relative to bgImage's left edge, because paint translates the
     * origin before drawing them.
     */
    private int[] lanePositionsX =
    {
        35, 88, 140
    };
    /**
     * Vertical offsets for intro images. Index 6 (value 2) is the resting position, and the larger
     * values place an image lower, since they are added to y.
     */
    private int[] stepOffsets =
    {
        16, 14, 5, 1, -3, -2, 2
    };
    /**
     * When an intro row's image entry is 5, its offset entry holds one of these values to pick
     * what is drawn. [0] draws logo51, [1] logoImages[5], [2] logo52, and [3] matches no branch,
     * so nothing is drawn that frame.
     */
    private int[] moveTypes =
    {
        18, 15, -2, 0
    };

    /**
     * Each row holds three (image, offset) pairs for columns 0 to 2, then a delay in ms at index
     * 6. Image -1 hides a column, and 3 and 4 are drawn at the x of columns 0 and 2. Some rows
     * carry an eighth value, but run and paint read indexes 0 to 6 only. The first row shows image
     * 2 in every column at rest for 500 ms.
     */
    private int[][] introFrames =
    {
        {
        2, stepOffsets[6], 0, stepOffsets[6], 1, stepOffsets[6], 500
    },
        {
        2, stepOffsets[2], 0, stepOffsets[2], 1, stepOffsets[2], frameDelay
    },
        {
        2, stepOffsets[1], 0, stepOffsets[1], 1, stepOffsets[1], frameDelay
    },
        {
        2, stepOffsets[0], 0, stepOffsets[0], 1, stepOffsets[0], frameDelay, 2
    },
        {
        -1, moveTypes[0], -1, moveTypes[0], -1, moveTypes[0], frameDelay
    },
        {
        -1, moveTypes[0], 5, moveTypes[0], -1, moveTypes[0], frameDelay
    },
        {
        -1, moveTypes[0], 5, moveTypes[1], -1, moveTypes[0], frameDelay
    },
        {
        -1, moveTypes[0], 5, moveTypes[2], -1, moveTypes[0], frameDelay
    },
        {
        -1, moveTypes[0], 5, moveTypes[3], -1, moveTypes[0], frameDelay
    },
        {
        -1, moveTypes[0], 5, moveTypes[0], -1, moveTypes[0], frameDelay
    },
        {
        -1, moveTypes[0], 5, moveTypes[1], 5, moveTypes[0], frameDelay, 1
    },
        {
        -1, moveTypes[0], 5, moveTypes[2], 5, moveTypes[1], frameDelay
    },
        {
        5, moveTypes[0], 5, moveTypes[3], 5, moveTypes[2], frameDelay
    },
        {
        5, moveTypes[1], 5, moveTypes[0], 5, moveTypes[3], frameDelay
    },
        {
        5, moveTypes[2], 5, moveTypes[1], 5, moveTypes[0], frameDelay
    },
        {
        5, moveTypes[3], 5, moveTypes[2], 5, moveTypes[1], frameDelay
    },
        {
        5, moveTypes[0], 5, moveTypes[3], 5, moveTypes[2], frameDelay
    },
        {
        5, moveTypes[1], 5, moveTypes[0], 5, moveTypes[3], frameDelay
    },
        {
        5, moveTypes[2], 2, stepOffsets[0], 5, moveTypes[0], frameDelay
    },
        {
        5, moveTypes[3], 2, stepOffsets[1], 5, moveTypes[1], frameDelay
    },
        {
        5, moveTypes[0], 2, stepOffsets[2], 5, moveTypes[2], frameDelay
    },
        {
        5, moveTypes[1], 2, stepOffsets[3], 5, moveTypes[3], frameDelay
    },
        {
        5, moveTypes[2], 2, stepOffsets[4], 5, moveTypes[0], frameDelay
    },
        {
        5, moveTypes[3], 2, stepOffsets[5], 5, moveTypes[1], frameDelay
    },
        {
        3, stepOffsets[0], 2, stepOffsets[6], 5, moveTypes[2], frameDelay
    },
        {
        3, stepOffsets[1], 2, stepOffsets[6], 5, moveTypes[3], frameDelay
    },
        {
        3, stepOffsets[2], 2, stepOffsets[6], 5, moveTypes[0], frameDelay
    },
        {
        3, stepOffsets[3], 2, stepOffsets[6], 5, moveTypes[1], frameDelay
    },
        {
        3, stepOffsets[4], 2, stepOffsets[6], 5, moveTypes[2], frameDelay
    },
        {
        3, stepOffsets[5], 2, stepOffsets[6], 5, moveTypes[3], frameDelay
    },
        {
        4, stepOffsets[0], 2, stepOffsets[6], 3, stepOffsets[6], frameDelay
    },
        {
        4, stepOffsets[1], 2, stepOffsets[6], 3, stepOffsets[6], frameDelay
    },
        {
        4, stepOffsets[2], 2, stepOffsets[6], 3, stepOffsets[6], frameDelay
    },
        {
        4, stepOffsets[6], 2, stepOffsets[6], 3, stepOffsets[6], 1000
    }
    };

    /**
     * On each pass previousTime takes the last pass's currentTime, so their difference is the ms
     * since the previous pass that both engines receive.
     */
    private long currentTime = 0, previousTime = 0;
    /**
     * Key now held down, or 999 after release. Painters nudge an arrow 3 px while its matching key
     * is held.
     */
    private int lastKeyCode = 999;
    /**
     * EffectPlayers for effect layers: 1 bgInEffect, 2 roleInEffect, 3 barEffect, 6
     * backgroundEffect, 7 petEffect, 8 textureEffect. roleEffect draws the dancers and crowdEffect
     * the audience. setState sets them all to null for most states.
     */
    private EffectPlayer roleEffect = null;
    private EffectPlayer backgroundEffect = null;
    private EffectPlayer roleInEffect = null;
    private EffectPlayer bgInEffect = null;
    private EffectPlayer barEffect = null;

    EffectPlayer crowdEffect = null;
    private EffectPlayer petEffect = null;
    private EffectPlayer textureEffect = null;
    private int frameCounter;

    /**
     * One row per dancer: [0] animation id, [1] current frame, [2] a tick counter that paintRole
     * counts down before moving to the next frame.
     */
    public int[][] roleStates;
    /**
     * cmdImages index for the left soft key; -1 hides it.
     */
    private int leftKeyAction = -1;

    private int rightKeyAction = -1;

    /**
     * Sender for the server requests. Its status tells updateNetwork how to read a reply: 1
     * expects "success" or "error", 2 a "list", 3 a "replay" and 4 a "rank". responseData holds
     * the reply once it arrives.
     */
    private HttpSender network = new HttpSender();
    /**
     * httpStartTime is set on entering state 8, and updateNetwork refreshes httpElapsed from it
     * each pass; paint shows whole seconds and switches text at 10000 ms.
     */
    private long httpStartTime = 0, httpElapsed = 0;
    /**
     * Copy of the last reply, drawn by paint as decimal byte values in red over any normal screen
     * once set.
     */
    private byte[] debugData = null;
    /**
     * Computed by each list painter and read by the key handlers to limit scrolling, so scrolling
     * depends on the list having been painted at least once.
     */
    private int visibleRows = 0;
    /**
     * Index of the first list or help row drawn; setState resets it to 0 for most states.
     */
    private int scrollOffset = 0;
    /**
     * Score from column 2 of the chosen challenge row, parsed when a fight request is sent.
     */
    private int selectedScore = 0;

    /**
     * Help text split into display lines by MessageBox.wrapText with a width of 180, then scrolled
     * by paintHelp and handleHelpKey.
     */
    private String[] helpLines;

    /**
     * Builds the canvas in an order that matters: full screen, replay slots sized before
     * loadReplays fills them, shared images loaded, the start-up state set, and only then the
     * thread started, because run reads images and state right away.
     */
    DanceCanvas(Midlet midlet)
    {
        // Passing false keeps key events flowing to keyPressed, even for keys the platform maps to
        // game actions.
        super(false);

        helpLines = MessageBox.wrapText("\u64cd\u4f5c\u8bf4\u660e:|\u65b9\u5411\u952e\u4e0a\u4e0b\u5de6\u53f3\uff0c\u6570\u5b57\u952e2846\u5206\u522b\u5bf9\u5e94\u6e38\u620f\u4e2d\u7684\u4e0a\u4e0b\u5de6\u53f3\u56db\u4e2a\u65b9\u5411\u7bad\u5934\u3002\u4e2d\u95f4\u952e\uff0c\u6570\u5b575\u952e\uff0c\u5bf9\u5e94\u6e38\u620f\u4e2d\u7684\u8282\u62cd\u952e\u3002\u5de6\u8f6f\u952e\uff1a\u83dc\u5355|\u73a9\u6cd5\u8bf4\u660e:|\u6e38\u620f\u73a9\u6cd5\u548c\u7f51\u7edc\u7248\u4e00\u6837\uff0c\u5728\u52a8\u4f5c\u6761\u51fa\u6765\u4e4b\u540e\uff0c\u73a9\u5bb6\u6839\u636e\u63d0\u793a\u7684\u65b9\u5411\u952e\u8fc5\u901f\u9009\u62e9\uff0c\u7136\u540e\u7b49\u5f85\u8282\u62cd\u79fb\u52a8\u5230\u8282\u62cd\u70b9\uff0c\u6309\u4e0b\u8282\u62cd\u952e\uff0c\u5219\u5c31\u7b97\u5b8c\u6210\u4e00\u6bb5\u821e\u8e48\u3002\u6839\u636e\u73a9\u5bb6\u6309\u952e\u51c6\u786e\u7387\u4ee5\u53ca\u8282\u62cd\u638c\u63e1\u83b7\u53d6\u5206\u6570\u3002\u6e38\u620f\u4e2d\u6709\u5fc3\u60c5\u6307\u6570\uff0c\u5fc3\u60c5\u6307\u6570\u4e3a0\u65f6\uff0c\u6e38\u620f\u5c31\u4f1a\u7ed3\u675f\u3002\u6e38\u620f\u5c06\u4f1a\u6709\u7b80\u5355\uff0c\u666e\u901a\uff0c\u6311\u62183\u4e2a\u4e0d\u540c\u7684\u6a21\u5f0f\u63d0\u4f9b\u73a9\u5bb6\u9009\u62e9\u3002|\u6a21\u5f0f\u8bf4\u660e:|\u6e38\u620f\u4e2d\u5171\u67093\u79cd\u6a21\u5f0f\u63d0\u4f9b\u73a9\u5bb6\u9009\u62e9\uff0c\u5206\u522b\u662f\u7b80\u5355\u6a21\u5f0f\uff0c\u666e\u901a\u6a21\u5f0f\uff0c\u6311\u6218\u6a21\u5f0f\u3002\u7b80\u5355\u6a21\u5f0f\u662f\u4e3a\u65b0\u624b\u63d0\u4f9b\u7684\u6a21\u5f0f\uff0c\u91cc\u9762\u7bad\u5934\u6700\u591a\u51fa\u73b04\u4e2a\uff0c\u4f46\u73a9\u5bb6\u5728\u7b80\u5355\u6a21\u5f0f\u8fdb\u884c\u6e38\u620f\u7684\u6570\u636e\u4e0d\u80fd\u4fdd\u5b58\u3002\u666e\u901a\u6a21\u5f0f\u662f\u63d0\u4f9b\u7ed9\u719f\u7ec3\u6e38\u620f\u7684\u73a9\u5bb6\u7684\u6a21\u5f0f\uff0c\u5728\u8fd9\u4e2a\u6a21\u5f0f\u4e2d\uff0c\u6839\u636e\u73a9\u5bb6\u7684\u6c34\u5e73\u96be\u5ea6\u4f1a\u9010\u6e10\u63d0\u9ad8\u3002\u6311\u6218\u6a21\u5f0f\u662f\u73a9\u5bb6\u53ef\u4ee5\u5728\u4fdd\u5b58\u6709\u81ea\u5df1\u8df3\u821e\u7684\u6570\u636e\u65f6\u624d\u53ef\u4ee5\u9009\u62e9\u7684\u6a21\u5f0f\uff0c\u6e38\u620f\u4e2d\u6dfb\u52a0\u53cd\u5411\u952e\u529f\u80fd\uff0c\u589e\u52a0\u6e38\u620f\u96be\u5ea6\u3002\u73a9\u5bb6\u53ef\u4ee5\u5728\u6311\u6218\u6a21\u5f0f\u4e2d\u6311\u6218\u81ea\u5df1\u66fe\u7ecf\u5728\u666e\u901a\u6a21\u5f0f\u4fdd\u5b58\u7684\u8df3\u821e\u6570\u636e\u3002|\u4e0d\u7ba1\u6311\u6218\u5931\u8d25\u6216\u662f\u6210\u529f\u90fd\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u6570\u636e\uff0c\u6ce8\u610f\u4e0d\u8981\u8986\u76d6\u9519\u54e6\u3002",
                180);

        this.midlet = midlet;
        setFullScreenMode(true);
        // Must come before loadReplays, which fills slots with setElementAt; that call throws for
        // an index past the Vector's current size.
        replays.setSize(GameConfig.songNames.length);
        loadReplays();
        loadImages();
        // State 187988 is drawn by paint's start-up branch, showing the logo, the sound question
        // or the intro as the static flags select.
        gotoState(187988);

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Restarts a round from the result screen (the pound key) without reloading resources. It
     * clears effects, resets both engines and full life, restarts music, counts the play, rebuilds
     * the shadows and resets the dancers. It then sets screenState to 5 directly, because
     * setState(5) would set the EffectPlayers to null.
     */
    private void setupRound()
    {
        effects.removeAllElements();
        setSoftKeys((byte) 3, (byte) -1, (byte) -1);
        // Layer 6 background animations 0 and 1 at y 320, with type 1 so they loop rather than
        // play once.
        addEffect(100, 0, 0, 320, 1, 6);
        addEffect(101, 0, 0, 320, 1, 6);
        playerTrack.clearJudgements();
        playerTrack.clearReplay();
        // 10000 is the value paintScoreBar draws as a full bar.
        playerTrack.life = 10000;
        // Challenge play needs both saved replay bytes and mode 2; otherwise only the player's
        // track runs.
        if (replayData != null && gameSettings[3] == 2)
        {
            // The pet animation is picked by gameSettings[4] on layer 7, at x 110 beside two
            // dancers or x 160 beside one.
            addEffect(100 + gameSettings[4], 0, 110, 160, 1, 7);
            System.out.println("挑战模式开始");
            replayTrack.replay.loadReplay(replayData);
            replayTrack.clearJudgements();
            replayTrack.startGame();
            playerTrack.reset();
            // Layer 1 effect 100 under each dancer, at the x values 70 and 170 that paintPlay uses
            // for the two dancers.
            addEffect(100, 0, 70, 160, 1, 1);
            addEffect(100, 0, 170, 160, 1, 1);
        }
        else
        {
            addEffect(100, 0, 120, 160, 1, 1);
            addEffect(100 + gameSettings[4], 0, 160, 160, 1, 7);
            playerTrack.reset();
            // Mode 1 turns auto-play off, and every other mode turns it on.
            if (gameSettings[3] == 1)
            {
                playerTrack.setAutoPlay(false);
            }
            else
            {
                playerTrack.setAutoPlay(true);
            }
        }
        playerTrack.setSong(gameSettings[1]);
        replayTrack.setSong(gameSettings[1]);
        // Starts the song's midi with a loop count of 1, and only when sound is on.
        playMusicIfOn(gameSettings[1], 1);
        // Counts this play per role, song, level and mode, then saves the record right away.
        gameRecord.roleUsage[gameSettings[0]]++;
        gameRecord.songUsage[gameSettings[1]]++;
        gameRecord.levelCounts[gameSettings[2]]++;
        gameRecord.partCounts[gameSettings[3]]++;
        gameRecord.save();

        // Four semi-transparent red edge fades. Top and left are strongest at the screen edge (c0)
        // and fade inward; right and bottom pass the colours the other way round so they are
        // strongest at their own edges.
        topShadow = createGradient(240, 20, 0xA0FF0000, 0, 20);
        leftShadow = createGradient(20, 320, 0xA0FF0000, 0, 20);
        rightShadow = createGradient(20, 320, 0, 0xA0FF0000, 20);
        bottomShadow = createGradient(240, 20, 0, 0xA0FF0000, 20);

        //初始化人物
        for (int i = 0; i < roleStates.length; i++)
        {
            // Dancer 0 starts on idle animation 7 for role 0 and on 0 otherwise, at frame 0 with
            // one tick.
            if (gameSettings[0] == 0)
            {
                roleStates[0][0] = 7;
                roleStates[0][1] = 0;
                roleStates[0][2] = 1;
            }
            else
            {
                roleStates[0][0] = 0;
                roleStates[0][1] = 0;
                roleStates[0][2] = 1;
            }
        }

        // The second dancer stays on the idle of its own animation group: 7 if its id is 7 or
        // more, else 0.
        if (roleStates.length > 1)
        {
            if (roleStates[1][0] >= 7)
            {
                roleStates[1][0] = 7;
            }
            else
            {
                roleStates[1][0] = 0;
            }
        }

        // Set directly so the play resources loaded for the previous round stay in place.
        screenState = 5;
    }

    /**
     * Synchronous shortcut: setup runs now and the screen switches at once.
     */
    private void gotoState(int state)
    {
        setState(state, false);
    }

    /**
     * Enters a screen. Synchronous calls run the state's setup and then assign screenState.
     * Asynchronous calls only record pendingState and show loading screen 14, leaving the work to
     * run. Printing the state goes to the console only.
     */
    public final void setState(int state, boolean async)
    {
        System.out.println("setState = " + state);
        // States 6, 7, 16 and 17 keep the play resources, because they draw the play backdrop
        // under their panels and 7 can resume play. Every other state sets the effect players and
        // stage images to null, clears the cursors and hides the soft keys.
        if (state != 6 && state != 7 && state != 16 && state != 17)
        {
            System.out.println("cancelRes");
            roleEffect = null;
            backgroundEffect = null;
            roleInEffect = null;
            bgInEffect = null;
            barEffect = null;
            crowdEffect = null;
            petEffect = null;
            textureEffect = null;
            menuIndex = 0;
            scrollOffset = 0;
            stageFontImages = null;
            stageBackImages = null;
            selectFontImages = null;
            setSoftKeys((byte) -1, (byte) -1, (byte) -1);
        }

        if (!async)
        {
            switch (state)
            {
                case 3:
                    menuIndex = 0;
                    break;
                case 4:
                {
                    // Stops music and zeroes all five settings, so screen 10 starts on the first
                    // option of each row, then reloads the labels that the block above set to
                    // null.
                    releaseMusic();

                    menuIndex = 0;
                    for (int i = 0; i < gameSettings.length; i++)
                    {
                        gameSettings[i] = 0;
                    }

                    loadSelectImages();
                    setSoftKeys((byte) 0, (byte) -1, (byte) 1);
                    break;
                }

                // Synchronous entry into play. When the current screen is 7 the resources already
                // exist and nothing is rebuilt; screenState still holds the previous screen here
                // because it is assigned only after the switch.
                case 5:
                    {
                        effects.removeAllElements();
                        setSoftKeys((byte) 3, (byte) -1, (byte) -1);
                        if (screenState != 7)
                        {
                            backgroundEffect = new EffectPlayer();
                            roleInEffect = new EffectPlayer();
                            barEffect = new EffectPlayer();
                            crowdEffect = new EffectPlayer();
                            backgroundEffect.load("eff_background.dat");
                            roleInEffect.load("eff_in_role.dat");
                            barEffect.load("eff_in_bar.dat");
                            crowdEffect.load("guanzhong.dat");
                            addEffect(100, 0, 0, 320, 1, 6);
                            addEffect(101, 0, 0, 320, 1, 6);
                            initPlayScreen();
                            loadPauseImages();
                            playerTrack.clearJudgements();
                            playerTrack.clearReplay();
                            if (replayData != null && gameSettings[3] == 2)
                            {
                                System.out.println("挑战模式开始");
                                replayTrack.replay.loadReplay(replayData);
                                replayTrack.clearJudgements();
                                replayTrack.startGame();
                                playerTrack.reset();
                            }
                            else
                            {
                                playerTrack.reset();
                                if (gameSettings[3] == 1)
                                {
                                    playerTrack.setAutoPlay(false);
                                }
                                else
                                {
                                    playerTrack.setAutoPlay(true);
                                }
                            }
                            playerTrack.setSong(gameSettings[1]);
                            replayTrack.setSong(gameSettings[1]);
                            playMusicIfOn(gameSettings[1], 1);
                            gameRecord.roleUsage[gameSettings[0]]++;
                            gameRecord.songUsage[gameSettings[1]]++;
                            gameRecord.levelCounts[gameSettings[2]]++;
                            gameRecord.partCounts[gameSettings[3]]++;
                            gameRecord.save();

                            topShadow = createGradient(240, 20, 0xA0FF0000, 0, 20);
                            leftShadow = createGradient(20, 320, 0xA0FF0000, 0, 20);
                            rightShadow = createGradient(20, 320, 0, 0xA0FF0000, 20);
                            bottomShadow = createGradient(240, 20, 0, 0xA0FF0000, 20);
                        }
                        break;
                    }
                // Result screen: updates the per-song best combo, lowest played time and best
                // score, counts a challenge win or loss, stops music, loads the result images and
                // sets soft keys by mode.
                case 6:
                    {
                        menuIndex = 0;
                        // Example: a stored best combo of 30 is replaced only if this round's
                        // maxStreak is 31 or more.
                        int maxCombo = gameRecord.maxCombos[gameSettings[1]];
                        if (playerTrack.maxStreak > maxCombo)
                        {
                            gameRecord.maxCombos[gameSettings[1]] = playerTrack.maxStreak;
                        }
                        // Keeps the lowest played time seen for this song. A slot at 0 holds no
                        // time yet, so the first time is kept.
                        int failTime = gameRecord.failTimes[gameSettings[1]];
                        if (failTime == 0 || failTime > playerTrack.playedTime)
                        {
                            gameRecord.failTimes[gameSettings[1]] = playerTrack.playedTime;
                        }
                        System.out.println("log.music_fail_time[selectGameProperty[1]] = " + gameRecord.failTimes[gameSettings[1]]);
                        // The best score follows the same rule as the combo: a strictly higher
                        // score replaces it.
                        int maxScore = gameRecord.maxScores[gameSettings[1]];
                        if (playerTrack.score > maxScore)
                        {
                            gameRecord.maxScores[gameSettings[1]] = playerTrack.score;
                        }
                        if (gameSettings[3] == 2)
                        {
                            // A tie counts as a failure, because the player must score strictly
                            // more than the replay.
                            if (playerTrack.score > replayTrack.score)
                            {
                                ++gameRecord.successCount;
                            }
                            else
                            {
                                ++gameRecord.failCount;
                            }
                        }
                        else if (playerTrack.playedTime > 0)
                        {
                            // Non-challenge rounds count here only if some play time passed, so a
                            // round that ended at time 0 is not counted.
                            ++gameRecord.nonChallengeFailCount;
                        }
                        gameRecord.save();

                        releaseMusic();

                        loadResultImages();
                        // Challenge and mode 1 get left action 2 (saving a replay on -6); mode 0
                        // hides the left key. Challenge shows centre action 6, the others 7.
                        if (gameSettings[3] == 2)
                        {
                            setSoftKeys((byte) 2, (byte) 6, (byte) 1);
                        }
                        else if (gameSettings[3] == 1)
                        {
                            setSoftKeys((byte) 2, (byte) 7, (byte) 1);
                        }
                        else
                        {
                            setSoftKeys((byte) -1, (byte) 7, (byte) 1);
                        }
                        break;
                    }

                case 7:
                    menuIndex = 0;
                    setSoftKeys((byte) 0, (byte) -1, (byte) 1);
                    break;
                case 8:
                    // Starting point of the 10-second wait that paint shows as a countdown.
                    httpStartTime = System.currentTimeMillis();
                    setSoftKeys((byte) -1, (byte) -1, (byte) -1);
                    break;
                case 9:
                    menuIndex = 0;
                    setSoftKeys((byte) 0, (byte) -1, (byte) 1);
                    break;
                case 10:
                    loadStageImages();
                    setSoftKeys((byte) 0, (byte) -1, (byte) 1);
                    break;
                case 12:
                case 16:
                    setSoftKeys((byte) -1, (byte) -1, (byte) 1);
                    break;
                case 13:
                    // Built once on entry, so the list shows the statistics as they were when the
                    // screen opened.
                    recordRows = gameRecord.buildSummary();
                    break;
                case 15:
                case 17:
                    setSoftKeys((byte) -1, (byte) -1, (byte) 1);
                    break;
                case 18:
                    setSoftKeys((byte) -1, (byte) -1, (byte) 1);
                    break;
            }

            // Assigned after the setup so the new screen is not selected before its images are
            // loaded.
            screenState = state;
        }
        else
        {
            // The loading screen shows progress from 0, and run performs the steps for
            // pendingState one pass at a time.
            pendingState = state;
            loadProgress = 0;
            screenState = 14;
        }
    }

    /**
     * Loads the images shared by many screens once, at construction: five common, eight soft-key,
     * three digit strips, the menu backgrounds and the main menu labels.
     */
    private void loadImages()
    {
        // The count of 5 must match the images stored in common.dat, because readImage returns
        // them in order.
        commonImages = new Image[5];
        resourceLoader.open("common.dat");
        for (int i = 0; i < commonImages.length; i++)
        {
            commonImages[i] = resourceLoader.readImage();
        }
        resourceLoader.close();

        resourceLoader.open("cmd.dat");
        for (int i = 0; i < cmdImages.length; i++)
        {
            cmdImages[i] = resourceLoader.readImage();
        }
        resourceLoader.close();

        numImages = new Image[3];
        // Digit strips are plain PNG resources. A failure stops the loop, leaves later strips null
        // and is only logged.
        try
        {
            for (int i = 0; i < numImages.length; i++)
            {
                numImages[i] = Image.createImage("/num/num" + i + ".png");
            }
        }
        catch (IOException e)
        {
            System.out.println("loadNumRes error = " + e);
        }
        loadMenuBackImages();

        loadMenuImages();
    }

    /**
     * Loads the six main menu labels and the about image; a missing about image is only logged.
     */
    private void loadMenuImages()
    {
        fontImages = new Image[6];
        resourceLoader.open("mainMenuFont.dat");
        for (int i = 0; i < fontImages.length; i++)
        {
            fontImages[i] = resourceLoader.readImage();
        }
        resourceLoader.close();

        try
        {
            aboutImage = Image.createImage("/about.png");
        }
        catch (Exception ex)
        {
            System.out.println("load aboutImg error = " + ex);
        }
    }

    /**
     * Reads exactly four backgrounds, in the index order paintBackground expects.
     */
    private void loadMenuBackImages()
    {
        resourceLoader.open("menuBackImg.dat");
        for (int i = 0; i < menuBackImages.length; i++)
        {
            menuBackImages[i] = resourceLoader.readImage();
        }
        resourceLoader.close();
    }

    /**
     * Draws the highlight at y 250, the label of the current entry over it, and arrows at x 60 and
     * 180 that hint at left and right.
     */
    private void paintMainMenu(Graphics g)
    {
        paintBackground(g);

        g.drawImage(commonImages[0], 120, 250, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(fontImages[menuIndex], 120, 258, Graphics.HCENTER | Graphics.TOP);

        if (lastKeyCode != -3 && lastKeyCode != KEY_NUM4)
        {
            // The mirror transform flips the right arrow to point left. Holding left or 4
            // nudges it 3 px outward.
            g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_MIRROR, 60, 260, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_MIRROR, 60 - 3, 260, Graphics.HCENTER | Graphics.TOP);
        }

        // Holding right or 6 pushes the right arrow 3 px outward, the same nudge the left arrow
        // gets.
        if (lastKeyCode != -4 && lastKeyCode != KEY_NUM6)
        {
            g.drawImage(commonImages[1], 180, 260, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.drawImage(commonImages[1], 180 + 3, 260, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Select keys (-6, -5, 5) act on the entry. Right and 6 or left and 4 cycle through six
     * entries with wrap-around, so right on entry 5 gives 0 and left on entry 0 gives 5.
     */
    private void handleMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -6:
            case -5:
            case KEY_NUM5:
                switch (menuIndex)
                {
                    case 0:
                        gotoState(4);
                        break;
                    case 1:
                        gotoState(12);
                        break;
                    case 2:
                        // Asks the platform to open the game channel and stays on the menu.
                        openWebsite();
                        break;
                    case 3:
                        gotoState(15);
                        break;
                    case 4:
                        gotoState(18);
                        break;
                    case 5:
                        // Entry 5 opens the quit question in state 851655.
                        gotoState(851655);
                        break;
                }
                break;
            case -4:
            case KEY_NUM6:
                if (menuIndex < 5)
                {
                    menuIndex++;
                }
                else
                {
                    menuIndex = 0;
                }
                break;
            case -3:
            case KEY_NUM4:
                if (menuIndex > 0)
                {
                    menuIndex--;
                }
                else
                {
                    menuIndex = 5;
                }
                break;
        }
    }

    /**
     * Asks the platform to open a fixed web address, then sleeps 1.5 s. Any failure is ignored, so
     * the menu simply stays.
     */
    private void openWebsite()
    {
        try
        {
            midlet.platformRequest("http://portal.example/go/game");
            Thread.sleep(1500);
        }
        catch (Exception ex)
        {
        }
    }

    private int getScreenState()
    {
        return screenState;
    }

    /**
     * Top bar at the top and bottom bar anchored to y 320. The middle image sits right under the
     * top bar: image 0 for screens 2 and 3, image 1 for the rest.
     */
    private void paintBackground(Graphics g)
    {
        g.drawImage(menuBackImages[2], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(menuBackImages[3], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        int y = menuBackImages[2].getHeight();
        switch (screenState)
        {
            case 2:
            case 3:
                g.drawImage(menuBackImages[0], 0, y, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                g.drawImage(menuBackImages[1], 0, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Two branches. Normal screens get a white fill, then the pause notice, the exit question or
     * the screen's painter, followed by soft keys, the message box and any debug bytes. The
     * start-up and quit screens draw their own full frame with no soft keys.
     */
    public final void paint(Graphics g)
    {
        final int w = 240;
        final int h = 320;

        if (getScreenState() != 851657 && getScreenState() != 851655 && getScreenState() != 851656 && getScreenState() != 187988)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
            // Pause wins over the exit question, which wins over the screen itself, so only one of
            // them draws.
            if (paused)
            {
                g.setColor(0);
                g.drawString("暂停中", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
                g.drawString("按5键继续", w / 2, h / 2 + 30, Graphics.HCENTER | Graphics.TOP);
            }
            else if (exitConfirm)
            {
                try
                {
                    g.setColor(0);
                    g.fillRect(0, 0, w, h);
                    g.setColor(0xffffff);
                    g.drawString("是否返回主菜单", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);

                    g.drawString("确认", 15, 290, 0);
                    g.drawString("返回", 190, 290, 0);
                }
                catch (IllegalArgumentException illegalArgumentException)
                {
                    illegalArgumentException.printStackTrace();
                }
            }
            else
            {
                // Painting errors are caught and logged by screen number, so a null image cannot
                // stop the repaint loop.
                g.setFont(GameConfig.font);
                try
                {
                    switch (screenState)
                    {
                        case 2:
                            paintBackground(g);
                            break;
                        case 3:
                            paintMainMenu(g);
                            break;
                        case 4:
                        {
                            paintBackground(g);
                            for (int i = 0; i < 5; i++)
                            {
                                if (menuIndex == i)
                                {
                                    g.drawImage(commonImages[0], 120, 71 + i * 40, Graphics.HCENTER | Graphics.TOP);
                                }
                                g.drawImage(selectFontImages[i], 120, 76 + i * 40, Graphics.HCENTER | Graphics.TOP);
                            }
                            break;
                        }
                        case 5:
                            paintPlay(g);
                            break;
                        case 6:
                            paintResult(g);
                            break;
                        case 7:
                            paintPause(g);
                            break;
                        case 8:
                            paintBackground(g);
                            g.setColor(0xffffff);
                            // httpElapsed / 1000 gives whole seconds, so 3500 ms shows 3. From
                            // 10000 ms the failure text appears and only the right soft key stays.
                            if (httpElapsed < 10000)
                            {
                                g.drawString("联网中请稍后.." + httpElapsed / 1000, 120, 160, Graphics.HCENTER | Graphics.TOP);
                            }
                            else
                            {
                                g.drawString("联网失败请返回", 120, 160, Graphics.HCENTER | Graphics.TOP);
                                // Changes the soft keys from inside paint, so the back key appears
                                // on the first frame past the timeout.
                                setSoftKeys((byte) -1, (byte) -1, (byte) 1);
                            }
                            break;
                        case 9:
                            paintChallengeList(g);
                            break;
                        case 10:
                            paintSelectMenu(g);
                            break;
                        case 11:
                            paintRankList(g);
                            break;
                        case 12:
                            paintHelp(g, false);
                            break;
                        case 13:
                            paintRecordList(g);
                            break;
                        case 14:
                            paintLoading(g);
                            break;
                        case 15:
                            paintSoundOptions(g, false);
                            break;
                        case 16:
                            paintHelp(g, true);
                            break;
                        case 17:
                            paintSoundOptions(g, true);
                            break;
                        case 18:
                            paintBackground(g);
                            g.drawImage(aboutImage, 120, 90, Graphics.HCENTER | Graphics.TOP);
                            break;
                    }

                    paintSoftKeys(g);
                    messageBox.paint(g);
                }
                catch (Exception t)
                {
                    System.out.println(screenState + "paint error = " + t);
                }

                // Ten byte values per row, 24 px apart, with rows 20 px apart. yPos is bumped
                // before the first row, so row one sits at y 20. Byte index 13 is drawn at x 72, y
                // 40.
                if (debugData != null)
                {
                    int yPos = 0;
                    g.setColor(0xff0000);
                    for (int i = 0; i < debugData.length; i++)
                    {
                        if (i % 10 == 0)
                        {
                            yPos++;
                        }
                        g.drawString(" " + (debugData[i] & 0xff), (i % 10) * 24, yPos * 20, 0);
                    }
                    // Ends the console line only; nothing is drawn.
                    System.out.println();
                }
            }
        }
        else
        {
            switch (getScreenState())
            {
                case 187988:
                {
                    // Start-up drawing, with showLogo checked first, then showSoundAsk, then
                    // playingIntro. run and keyPressed move between them.
                    g.setClip(0, 0, w, h);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);

                    if (showLogo)
                    {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 240, 320);
                        if (gameLogoImage != null)
                        {
                            g.drawImage(gameLogoImage, 120 - gameLogoImage.getWidth() / 2, 0, 0);
                        }
                    }
                    else if (showSoundAsk)
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(gameLogoImage, 120 - gameLogoImage.getWidth() / 2, 0, 0);

                        g.drawImage(soundAskImages[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawImage(soundAskImages[1], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                        // Tiles image 2 across the width with 240 / width + 1 copies, so a partial
                        // last tile covers the rest. A 50 px tile gives 5 copies and covers 250
                        // px.
                        for (int i = 0; i < (240 / soundAskImages[2].getWidth()) + 1; i++)
                        {
                            // The strip sits 2 px above bottom image 0, and image 3 is centred 5
                            // px above the strip.
                            g.drawImage(soundAskImages[2], i * soundAskImages[2].getWidth(), 320 - soundAskImages[0].getHeight() - soundAskImages[2].getHeight() - 2,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        g.drawImage(soundAskImages[3], 120, 320 - soundAskImages[0].getHeight() - soundAskImages[2].getHeight() - soundAskImages[3].getHeight() - 5, Graphics.HCENTER | Graphics.TOP);
                    }
                    else if (playingIntro)
                    {
                        // iy centres bgImage vertically, and the translate centres it
                        // horizontally, so lane x values and iy are measured from the image's
                        // top-left corner.
                        final int iy = 160 - bgImage.getHeight() / 2;

                        g.setClip(0, 0, w, h);
                        g.setColor(0x1b1b1b);
                        g.fillRect(0, 0, w, h);
                        g.translate(120 - bgImage.getWidth() / 2, 0);
                        g.drawImage(bgImage, 0, 160 - bgImage.getHeight() / 2, 0);

                        // For column i, entry i << 1 is the image and entry (i << 1) + 1 its
                        // offset or move type; column 2 reads entries 4 and 5.
                        for (int i = 0; i < 3; ++i)
                        {
                            if (introFrames[introFrame][i << 1] == -1)
                            {
                                continue;
                            }

                            int x = lanePositionsX[i];
                            // Images 3 and 4 reuse the x of columns 0 and 2; other images use the
                            // column's own x.
                            if (introFrames[introFrame][i << 1] == 3)
                            {
                                x = lanePositionsX[0];
                            }
                            else if (introFrames[introFrame][i << 1] == 4)
                            {
                                x = lanePositionsX[2];
                            }

                            // Image 5 draws one of three variants chosen by the move type. xoffset
                            // moves logo51 and logo52 1 px left in columns 1 and 2.
                            if (introFrames[introFrame][i << 1] == 5)
                            {
                                int[] xoffset =
                                {
                                    0, -1, -1
                                };
                                if (introFrames[introFrame][(i << 1) + 1] == moveTypes[0])
                                {
                                    g.drawImage(logo51Image, x + xoffset[i] + 32, iy + 73, Graphics.HCENTER | Graphics.TOP);
                                }
                                else if (introFrames[introFrame][(i << 1) + 1] == moveTypes[1])
                                {
                                    g.drawImage(logoImages[introFrames[introFrame][i << 1]], x + 32, iy + 100, Graphics.HCENTER | Graphics.VCENTER);
                                }
                                else if (introFrames[introFrame][(i << 1) + 1] == moveTypes[2])
                                {
                                    g.drawImage(logo52Image, x + xoffset[i] + 32, iy + 72, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                            else
                            {
                                // Other images are centred at y = offset + 100 + iy; image 2 at
                                // offset 2 lands at iy + 102.
                                g.drawImage(logoImages[introFrames[introFrame][i << 1]], x + 32, introFrames[introFrame][(i << 1) + 1] + 100 + iy, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                    break;
                }
                // Quit question. keyPressed sends -7 back to the main menu and -6 to 851656.
                case 851655:
                {
                    g.setColor(0x0);
                    g.fillRect(0, 0, w, h);

                    g.setColor(0xFFFFFF);
                    g.drawString("确认退出", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);

                    g.drawString("是", 0, h - Font.getDefaultFont().getHeight(), 0);
                    // The right label is placed using the width of the left label; both are single
                    // characters here, so it ends near the right edge.
                    g.drawString("否", w - Font.getDefaultFont().stringWidth("是"), h - Font.getDefaultFont().getHeight(), 0);
                    break;
                }
                // Exit prompt with an image at the top. -6 asks the platform to open the game
                // channel and ends the midlet; -7 returns to the main menu.
                case 851657:
                {
                    int fontHeight = Font.getDefaultFont().getHeight() + 2;
                    g.setColor(0x0);
                    g.fillRect(0, 0, w, h);
                    g.setColor(0xFFFFFF);
                    try
                    {
                        // Loaded only once; a load failure is ignored, leaving the image null.
                        if (lastImage == null)
                        {
                            lastImage = Image.createImage("/last.png");
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    g.drawImage(lastImage, w / 2, 0, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("您确定要访问", w / 2, h / 2 - fontHeight * 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("游戏频道并退", w / 2, h / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("出游戏么？", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);

                    g.drawString("是", 0, h - Font.getDefaultFont().getHeight(), 0);

                    g.drawString("否", w - Font.getDefaultFont().stringWidth("是"), h - Font.getDefaultFont().getHeight(), 0);
                    break;
                }
                // Farewell screen with the image centred behind three text lines. -7 opens the
                // game channel and then ends the midlet; -6 only ends it.
                case 851656:
                {
                    int fontHeight = Font.getDefaultFont().getHeight() + 2;
                    g.setColor(0x0);
                    g.fillRect(0, 0, w, h);
                    try
                    {
                        if (lastImage == null)
                        {
                            lastImage = Image.createImage("/last.png");
                        }
                    }
                    catch (IOException e)
                    {
                    }
                    g.drawImage(lastImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(0xFFFFFF);

                    g.drawString("更多精彩游戏", w / 2, h / 2 - fontHeight * 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("尽在游戏频道", w / 2, h / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("wap.portal.example", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);

                    g.drawString("退出", 0, h - Font.getDefaultFont().getHeight(), 0);

                    g.drawString("确认", w - Font.getDefaultFont().stringWidth("退出"), h - Font.getDefaultFont().getHeight(), 0);
                    break;
                }
            }
        }
    }

    /**
     * Builds what a round needs for the chosen difficulty: both engines, the life images, both
     * backgrounds, the light image, bgInEffect, the dancer animations and dancer states. Challenge
     * mode gets two dancers of different groups, with a layer 1 effect under each.
     */
    private void initPlayScreen()
    {
        byte difficulty = gameSettings[2];

        {
            // Player engine with a bottom track area, a progress bar and a marker offset.
            playerTrack = new GameEngine(this, difficulty, false);
            playerTrack.setBackground(0, 260, 240, 37, 5);
            playerTrack.setProgressBar(0, 238, 127, 21, 7);
            playerTrack.setMarkerOffset(77, 5);
            // The replay engine gets a smaller area higher up and an all-zero progress bar and
            // marker.
            replayTrack = new GameEngine(this, difficulty, true);
            replayTrack.setBackground(85, 205, 153, 26, 4);
            replayTrack.setProgressBar(0, 0, 0, 0, 0);
            replayTrack.setMarkerOffset(0, 0);

            // Reads exactly six images, matching the indexes paintScoreBar uses.
            resourceLoader.open("life.dat");
            for (int i = 0; i < lifeImages.length; i++)
            {
                lifeImages[i] = resourceLoader.readImage();
            }
            resourceLoader.close();

            {
                try
                {
                    bgImages = new Image[2];
                    // Difficulty picks the top background, while "/BG_3.png" is the bottom strip
                    // for every level. Any failure leaves later images null and is only logged.
                    bgImages[0] = Image.createImage("/BG_" + difficulty + ".png");
                    bgImages[1] = Image.createImage("/BG_" + 3 + ".png");
                    lightImage = Image.createImage("/light.png");
                    bgInEffect = new EffectPlayer();
                    bgInEffect.load("eff_in_background.dat");
                }
                catch (IOException e)
                {
                    System.out.println("loadBackGround error = " + e);
                }
            }

            // One EffectPlayer holds every dancer animation; roleStates selects which one each
            // dancer plays.
            roleEffect = new EffectPlayer();
            roleEffect.load("role.dat");
            // Two dancers only in mode 2, one for the player and one for the replay.
            int roleCnt = (gameSettings[3] == 2) ? 2 : 1;
            roleStates = new int[roleCnt][3];

            // 0-6是女生，7-13是男生
            if (gameSettings[0] == 0)
            {
                roleStates[0][0] = 7;
                roleStates[0][1] = 0;
                roleStates[0][2] = 1;
            }
            else
            {
                roleStates[0][0] = 0;
                roleStates[0][1] = 0;
                roleStates[0][2] = 1;
            }

            // The opponent takes the other idle animation: 0 when the player has 7, else 7.
            if (roleCnt == 2)
            {
                if (roleStates[0][0] == 7)
                {
                    roleStates[1][0] = 0;
                }
                else
                {
                    roleStates[1][0] = 7;
                }

                roleStates[1][1] = 0;
                roleStates[1][2] = 1;
                addEffect(100, 0, 70, 160, 1, 1);
                addEffect(100, 0, 170, 160, 1, 1);
            }
            else
            {
                addEffect(100, 0, 120, 160, 1, 1);
            }

            // Sets the shared animation to dancer 0's current frame entry.
            roleEffect.setAnimation(roleStates[0][1]);
        }
    }

    /**
     * Draws play from back to front: backdrop, layer 6, lights, layer 1, dancers, layers 7 and 8,
     * layer 2, crowd, life bar, bottom strip, score, tracks, then layers 3 and 4. Any exception is
     * logged and the rest of the frame is skipped.
     */
    private void paintPlay(Graphics g)
    {
        boolean twoPlayers = (gameSettings[3] == 2);

        try
        {
            // Only the top background here; paintBackdrop skips the bottom strip in state 5
            // because it is drawn later, over the crowd.
            paintBackdrop(g);
            paintEffects(g, 6);

            int bgY = 320;

            // The dancer x values (70 and 170 for two, 120 for one) match those used by
            // addFightEffect and addFeedbackEffect.
            if (twoPlayers)
            {
                g.drawImage(lightImage, 70, 160, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawImage(lightImage, 170, 160, Graphics.HCENTER | Graphics.BOTTOM);
                // 画效果 1 角色效果层
                paintEffects(g, 1);
                //角色1
                paintRole(g, 0, 70, 160);
                //角色2
                paintRole(g, 1, 170, 160);
                paintEffects(g, 7);
                paintEffects(g, 8);
            }
            else
            {
                g.drawImage(lightImage, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                // 画效果 1 角色效果层
                paintEffects(g, 1);
                paintRole(g, 0, 120, 160);
                paintEffects(g, 7);
                paintEffects(g, 8);
            }

            paintEffects(g, 2);

            // 观众
            {
                // The crowd is advanced in paint, not in the loop. Row 0 of its animation lists
                // frames and row 1 holds ticks per frame. A frame with 2 ticks is shown for 3
                // paints (tick 0, 1, 2), then the next frame starts, and after the last frame
                // nextAnim begins.
                if (crowdEffect.tick < ((int[][]) crowdEffect.frames.elementAt(crowdEffect.animIndex))[1][crowdEffect.frameIndex])
                {
                    crowdEffect.tick++;
                }
                else if (crowdEffect.frameIndex < ((int[][]) crowdEffect.frames.elementAt(crowdEffect.animIndex))[0].length - 1)
                {
                    crowdEffect.frameIndex++;
                    crowdEffect.tick = 0;
                }
                else
                {
                    crowdEffect.setAnimation(crowdEffect.nextAnim);
                }

                // Drawn with its origin at x 0 and the bottom edge y 320.
                crowdEffect.draw(g, crowdEffect.animIndex, crowdEffect.frameIndex, 0, bgY);
            }

            // Only the player's life is shown; the replay track has no bar.
            paintScoreBar(g, 5, 2, playerTrack.life);

            // Bottom strip drawn over the crowd and under the score and tracks.
            g.drawImage(bgImages[1], 0, 320, Graphics.LEFT | Graphics.BOTTOM);

            int playerScoreY = 240;

            // Score right-aligned at x 230, y 240, using digit strip 1.
            paintNumber(g, 1, playerTrack.score, 230, playerScoreY, Graphics.RIGHT | Graphics.TOP);

            playerTrack.paint(g);
            // The replay track is drawn only in challenge mode, although run updates it every
            // pass.
            if (twoPlayers)
            {
                replayTrack.paint(g);
            }

            // 画效果 3
            paintEffects(g, 3);

            // 画效果 4
            paintEffects(g, 4);
        }
        catch (Exception e)
        {
            System.out.println("drawPlay error = ");
        }
    }

    /**
     * Two phases. Start-up loads the intro images and the theme, shows the logo for 2 s, polls
     * every 200 ms for the sound answer, plays the intro rows and then opens the main menu. After
     * that an endless loop advances the current screen unless paused, repaints and sleeps 80 ms.
     */
    public final void run()
    {
        try
        {
            // A failed load is only logged, so start-up continues with whatever images exist.
            try
            {
                gameLogoImage = Image.createImage("/gameLogo.png");
                soundAskImages = new Image[4];
                for (int i = 0; i < soundAskImages.length; i++)
                {
                    soundAskImages[i] = Image.createImage("/soundAsk_" + i + ".png");
                }

                bgImage = Image.createImage("/bg.png");
                logoImages = new Image[6];
                for (int i = 0; i < 6; i++)
                {
                    logoImages[i] = Image.createImage("/logo" + i + ".png");
                }
                logo51Image = Image.createImage("/logo51.png");
                logo52Image = Image.createImage("/logo52.png");

                // 999.mid is the theme music
                loadMusic(999);
            }
            catch (Exception e)
            {
                System.out.println("there is a error when init");
            }

            // Static, so the logo is shown only while it is still true.
            if (showLogo)
            {
                repaint();
                serviceRepaints();
                System.out.println("G_Plus_showGameLogo");
                Thread.sleep(2000);
                showLogo = false;
                // sound stays off until the player answers the sound question
                soundSetting = 1;
            }

            // Polls every 200 ms while the sound question is open. Once it is answered, the intro
            // plays to its end and the loop is left.
            while (true)
            {
                if (!showSoundAsk)
                {
                    // Loops until the last intro row clears playingIntro; an answer that leaves
                    // playingIntro false skips straight to the break.
                    while (playingIntro)
                    {
                        // The theme starts on the first row only, and only with sound on (0).
                        if (introFrame == 0 && soundSetting == 0)
                        {
                            playMusic(999, 1);
                        }
                        repaint();
                        serviceRepaints();
                        // Sleeps the row's own delay, then adds a sleep only if less than
                        // frameDelay has passed since the previous frame ended.
                        Thread.sleep(introFrames[introFrame][6]);
                        introFrame++;

                        // The first frame has no previous end time, so it is never padded.
                        if (lastFrameTime != 0)
                        {
                            long thisFrameTime = System.currentTimeMillis();
                            long diff = thisFrameTime - lastFrameTime;
                            if (diff < frameDelay)
                            {
                                Thread.sleep(frameDelay - diff);
                            }
                        }
                        lastFrameTime = System.currentTimeMillis();

                        // After the last row, drops the intro images, stops and closes the theme,
                        // and opens the main menu.
                        if (introFrame >= introFrames.length)
                        {
                            playingIntro = false;
                            gameLogoImage = null;
                            soundAskImages = null;
                            bgImage = null;
                            logoImages = null;
                            logo51Image = null;
                            logo52Image = null;

                            // Closing the theme here means playMusic later always loads a new
                            // player.
                            if (musicPlayer != null)
                            {
                                try
                                {
                                    musicPlayer.stop();
                                    musicPlayer.close();
                                }
                                catch (MediaException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                            musicPlayer = null;
                            gotoState(3);
                        }
                    }
                    // Leaves the outer polling loop, so any exception or this break leads into the
                    // main loop.
                    break;
                }
                // waiting for the sound question to be answered
                repaint();
                serviceRepaints();
                Thread.sleep(200);
            }
        }
        catch (Exception e)
        {
        }

        /**************游戏循环中的核心动作写在下面**************/
        while (true)
        {
            // The guard keeps previousTime from moving backward. On the first pass both are 0, so
            // the first difference is large, but engines only run once a round has loaded.
            if (previousTime < currentTime)
            {
                previousTime = currentTime;
            }
            // currentTime - previousTime is the real time between passes, about 80 ms plus the
            // work done.
            currentTime = System.currentTimeMillis();

            // Nothing advances while paused, but repaint below still runs so the notice stays
            // drawn.
            if (!paused)
            {
                switch (screenState)
                {
                    // Both engines get the same elapsed time, so the replay stays in step with the
                    // player.
                    case 5:
                    {
                        playerTrack.update(currentTime - previousTime);
                        replayTrack.update(currentTime - previousTime);

                        updateEffects();
                        break;
                    }

                    // Polls for a reply and updates the wait time.
                    case 8:
                        updateNetwork();
                        break;

                    // Stepped loader. Each pass runs the step matching loadProgress and then adds
                    // 5, so 0 to 100 takes 21 passes, at least 1.6 s. Only pendingState 5 has
                    // steps; other targets just show the bar filling.
                    case 14:
                    {
                        switch (pendingState)
                        {
                            case 5:
                                // Step 5 creates fresh players, and steps 10 to 30 load one or two
                                // files each, spreading the work across frames.
                                if (loadProgress == 5)
                                {
                                    effects.removeAllElements();
                                    backgroundEffect = new EffectPlayer();
                                    roleInEffect = new EffectPlayer();
                                    barEffect = new EffectPlayer();
                                    crowdEffect = new EffectPlayer();
                                    petEffect = new EffectPlayer();
                                    textureEffect = new EffectPlayer();
                                }
                                // Loads must follow step 5, which creates these players.
                                if (loadProgress == 10)
                                {
                                    backgroundEffect.load("eff_background.dat");
                                }
                                if (loadProgress == 15)
                                {
                                    roleInEffect.load("eff_in_role.dat");
                                }
                                if (loadProgress == 20)
                                {
                                    barEffect.load("eff_in_bar.dat");
                                }
                                if (loadProgress == 25)
                                {
                                    crowdEffect.load("guanzhong.dat");
                                }
                                if (loadProgress == 30)
                                {
                                    petEffect.load("pet.dat");
                                    textureEffect.load("texiao.dat");

                                    // Adds two copies of layer 6 background animation 0 and one of
                                    // animation 1, all looping.
                                    addEffect(100, 0, 0, 320, 1, 6);
                                    addEffect(100, 0, 0, 320, 1, 6);
                                    addEffect(101, 0, 0, 320, 1, 6);
                                }
                                if (loadProgress == 35)
                                {
                                    // Creates both engines and the dancers; every later step uses
                                    // playerTrack, so it must stay after 35.
                                    initPlayScreen();
                                }
                                if (loadProgress == 40)
                                {
                                    loadPauseImages();
                                }
                                if (loadProgress == 45)
                                {
                                    playerTrack.clearJudgements();
                                    playerTrack.clearReplay();
                                }
                                if (loadProgress == 50)
                                {
                                    // Challenge needs non-empty replay bytes; otherwise the round
                                    // starts single-player, with the pet beside one dancer.
                                    if (replayData != null && gameSettings[3] == 2 && replayData.length != 0)
                                    {
                                        addEffect(100 + gameSettings[4], 0, 110, 160, 1, 7);
                                        System.out.println("挑战模式开始");
                                        replayTrack.replay.loadReplay(replayData);
                                        replayTrack.clearJudgements();
                                        replayTrack.startGame();
                                        playerTrack.resetGame();
                                    }
                                    else
                                    {
                                        addEffect(100 + gameSettings[4], 0, 160, 160, 1, 7);
                                        playerTrack.resetGame();
                                        if (gameSettings[3] == 1)
                                        {
                                            playerTrack.setAutoPlay(false);
                                        }
                                        else
                                        {
                                            playerTrack.setAutoPlay(true);
                                        }
                                    }
                                }
                                // Picks the song for both engines and counts this play.
                                if (loadProgress == 55)
                                {
                                    playerTrack.setSong(gameSettings[1]);
                                    replayTrack.setSong(gameSettings[1]);
                                    gameRecord.roleUsage[gameSettings[0]]++;
                                    gameRecord.songUsage[gameSettings[1]]++;
                                    gameRecord.levelCounts[gameSettings[2]]++;
                                    gameRecord.partCounts[gameSettings[3]]++;
                                    gameRecord.save();
                                }
                                // Builds the edge shadows and shows the left soft key before the
                                // switch.
                                if (loadProgress == 95)
                                {
                                    topShadow = createGradient(240, 20, 0xA0FF0000, 0, 20);
                                    leftShadow = createGradient(20, 320, 0xA0FF0000, 0, 20);
                                    rightShadow = createGradient(20, 320, 0, 0xA0FF0000, 20);
                                    bottomShadow = createGradient(240, 20, 0, 0xA0FF0000, 20);

                                    setSoftKeys((byte) 3, (byte) -1, (byte) -1);
                                }
                                if (loadProgress == 100)
                                {
                                    // Music starts at the last step with a loop count of 10,
                                    // unlike setupRound, which uses 1.
                                    playMusicIfOn(gameSettings[1], 10);
                                }
                                break;
                            default:
                                break;
                        }
                        // At 100 the screen switches to the target. loadProgress then becomes 105,
                        // which no step matches, and this branch is no longer reached.
                        if (loadProgress == 100)
                        {
                            screenState = pendingState;
                        }

                        // Progress moves 5 per pass even for targets without steps.
                        loadProgress += 5;
                        break;
                    }
                }
            }

            // Repaints every pass whatever the state.
            repaint();
            frameCounter++;
            try
            {
                // The 80 ms sleep caps the loop at about 12 passes per second.
                Thread.sleep(80);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches a key press. The four start-up and quit states read gameAction but only compare
     * it with -6 and -7, which are kept unchanged. Pause, the exit question and an open message
     * box then take priority, and everything else is handled per screen on the raw key code.
     */
    public final void keyPressed(int keyCode)
    {
        int gameAction = keyCode;

        // Soft keys and codes at or above KEY_POUND keep their raw value; others are converted
        // with getGameAction.
        if (keyCode != -6 && keyCode != -7)
        {
            if (keyCode < KEY_POUND)
            {
                gameAction = getGameAction(keyCode);
            }
        }

        // This switch does not return, so keys for these states also reach the checks below.
        switch (getScreenState())
        {
            case 187988:
            {
                // -6 turns sound on (0) and -7 leaves it off (1); either answer starts the intro.
                if (showSoundAsk)
                {
                    if (gameAction == -6)
                    {
                        soundSetting = 0;
                        playingIntro = true;
                        showSoundAsk = false;
                    }
                    else if (gameAction == -7)
                    {
                        soundSetting = 1;
                        playingIntro = true;
                        showSoundAsk = false;
                    }
                }
                break;
            }
            // Quit question: -7 back to the menu, -6 preloads the image and shows the farewell
            // screen.
            case 851655:
            {
                if (gameAction == -7)
                {
                    gotoState(3);
                }
                else if (gameAction == -6)
                {
                    // Preloaded so the farewell screen can draw it; a failure is ignored.
                    try
                    {
                        lastImage = Image.createImage("/last.png");
                    }
                    catch (IOException e)
                    {
                    }
                    gotoState(851656);
                }
                break;
            }
            // Farewell: -7 opens the game channel before ending, -6 ends at once.
            case 851656:
            {
                if (gameAction == -7)
                {
                    try
                    {
                        midlet.platformRequest("http://portal.example/go/game");
                        midlet.notifyDestroyed();
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else if (gameAction == -6)
                {
                    midlet.notifyDestroyed();
                }
                break;
            }
            // Exit prompt: -6 opens the game channel and ends the midlet, -7 goes back to the
            // menu.
            case 851657:
            {
                if (gameAction == -6)
                {
                    try
                    {
                        midlet.platformRequest("http://portal.example/go/game");
                    }
                    catch (Exception ex)
                    {
                    }
                    midlet.notifyDestroyed();
                }
                else if (gameAction == -7)
                {
                    gotoState(3);
                }
                break;
            }
        }
        // While paused only 5 is accepted. If play was running, it opens the pause menu instead of
        // resuming directly.
        if (paused)
        {
            if (keyCode == KEY_NUM5)
            {
                paused = false;

                if (screenState == 5)
                {
                    setState(7, false);
                }
            }
            return;
        }
        // Exit question: -7 dismisses it and -6 goes to the main menu; all other keys are
        // swallowed.
        if (exitConfirm)
        {
            switch (keyCode)
            {
                case -7:
                {
                    exitConfirm = false;
                    break;
                }
                case -6:
                {
                    exitConfirm = false;
                    gotoState(3);
                    return;
                }
            }
            return;
        }
        // Keys are ignored while a message is still on screen.
        if (messageBox.remainingFrames > 0 && messageBox.lines != null)
        {
            return;
        }
        // Recorded only for keys that pass the checks above, so arrow nudges follow handled keys
        // only.
        lastKeyCode = keyCode;
        switch (screenState)
        {
            case 2:
            {
                return;
            }
            case 3:
                handleMenuKey(keyCode);
                return;
            case 4:
            {
                // Screen 4: up and down clamp to entries 0 to 4 rather than wrap. Selecting entry
                // 0 opens the settings, 2 the records and 4 the ranking request; 1 and 3 do
                // nothing.
                switch (keyCode)
                {
                    case -7:
                        setState(3, false);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Each entry of screen 4 that acts is paired with the screen it opens.
                        switch (menuIndex)
                        {
                            case 0:
                                setState(10, false);
                                return;
                            case 2:
                                setState(13, false);
                                return;
                            case 4:
                                // The request is sent first, so network.status is already 4 when
                                // state 8 starts polling.
                                sendRankRequest();
                                setState(8, false);
                                break;
                        }
                        break;
                    // The code pairs -2 with 8 for down, -1 with 2 for up, -3 with 4 and -4 with
                    // 6, as on every screen.
                    case -2:
                    case KEY_NUM8:
                    {
                        menuIndex++;
                        if (menuIndex >= 5)
                        {
                            menuIndex = 4;
                        }
                        break;
                    }
                    case -1:
                    case KEY_NUM2:
                    {
                        menuIndex--;
                        if (menuIndex < 0)
                        {
                            menuIndex = 0;
                        }
                        break;
                    }
                }
                return;
            }
            case 5:
            {
                // Play keys work only while the player's engine runs and it is not replaying a
                // recording.
                if (playerTrack.running)
                {
                    // keys are ignored while the recorded replay is running
                    if (!playerTrack.replay.isReplaying())
                    {
                        switch (keyCode)
                        {
                            // -6 pauses the music and opens the pause menu without resetting the
                            // round.
                            case -6:
                            {
                                pauseMusic();
                                setState(7, false);
                                break;
                            }
                            case -5:
                            case KEY_NUM5:
                            {
                                // Beat key. If the arrows are up, it judges at the engine's
                                // elapsed time. Result 4 sets dancer 0 to state 0 and crowd
                                // animation 0; any other result starts dance state 1 (only from
                                // idle 0 or 7) and crowd animation 1. Result 4 decreases the
                                // arrows, others increase them, and the arrows are then cleared.
                                // Without raised arrows it restores them.
                                if (playerTrack.isArrowsRaised())
                                {
                                    byte judgeResult;
                                    if ((judgeResult = playerTrack.judge(playerTrack.getElapsedTime(), false)) == 4)
                                    {
                                        setRoleState(0, 0);
                                        crowdEffect.setAnimation(0);
                                    }
                                    else
                                    {
                                        if (roleStates[0][0] == 7 || roleStates[0][0] == 0)
                                        {
                                            setRoleState(0, 1);
                                            roleStates[0][1] = 0;
                                        }
                                        crowdEffect.setAnimation(1);
                                    }
                                    // The arrow count grows after a non-4 result and shrinks after
                                    // result 4.
                                    if (judgeResult != 4)
                                    {
                                        playerTrack.increaseArrows();
                                    }
                                    else
                                    {
                                        playerTrack.decreaseArrows();
                                    }
                                    playerTrack.clearArrows();
                                }
                                else
                                {
                                    // A beat press before the arrows are up only restores them.
                                    playerTrack.restoreArrows();
                                }
                                break;
                            }
                            // Direction keys give arrow ids: 6 gives 3, 4 gives 2, 8 gives 1 and 2
                            // gives 0.
                            case -4:
                            case KEY_NUM6:
                                playerTrack.hitArrow((byte) 3);
                                break;
                            case -3:
                            case KEY_NUM4:
                                playerTrack.hitArrow((byte) 2);
                                break;
                            case -2:
                            case KEY_NUM8:
                                playerTrack.hitArrow((byte) 1);
                                break;
                            case -1:
                            case KEY_NUM2:
                                playerTrack.hitArrow((byte) 0);
                                break;
                        }
                    }
                }
                return;
            }
            case 6:
            {
                // Result screen: -7 goes to the main menu, -6 saves a replay, left or right flips
                // the view in challenge mode, and pound plays again.
                switch (keyCode)
                {
                    case -7:
                    {
                        setState(3, false);
                        break;
                    }
                    case -6:
                    {
                        // Modes 1 and 2 save the round as this song's replay, replacing any
                        // earlier one, and rewrite the whole store.
                        if (gameSettings[3] > 0)
                        {
                            System.out.println("savereplay");
                            replays.setElementAt(playerTrack.replay.toByteArray(),
                                    gameSettings[1]);
                            saveReplays();
                            messageBox.show("|^17保存成功", 47, 106, 145, 107, 15);
                        }
                        break;
                    }
                    // In challenge mode left and right switch between the player's and the
                    // opponent's figures.
                    case -4:
                    case -3:
                    case KEY_NUM4:
                    case KEY_NUM6:
                        // Flips menuIndex between 0 and 1, which paintResult reads to choose the
                        // player's or the replay's statistics.
                        if (gameSettings[3] == 2)
                        {
                            menuIndex = (menuIndex == 0) ? 1 : 0;
                        }
                        break;
                    // Replays the round at once without the loading screen.
                    case KEY_POUND:
                        setupRound();
                        break;
                }
                return;
            }
            case 7:
            {
                // Pause menu: -7 resumes. Entries 0 to 3 are resume, help, sound and exit
                // question; up and down wrap through the four.
                switch (keyCode)
                {
                    case -7:
                    {
                        resumeMusic();
                        // Set directly because setState(5) would set the play effect players to
                        // null.
                        screenState = 5;
                        setSoftKeys((byte) 3, (byte) -1, (byte) -1);
                        break;
                    }
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Help and sound are states 16 and 17, which keep the play resources so
                        // play can resume later.
                        switch (menuIndex)
                        {
                            case 0:
                            {
                                resumeMusic();
                                screenState = 5;
                                setSoftKeys((byte) 3, (byte) -1, (byte) -1);
                                return;
                            }
                            case 1:
                                setState(16, false);
                                return;
                            case 2:
                                setState(17, false);
                                return;
                            case 3:
                                // Only raises the exit question; paint and keyPressed take it from
                                // there.
                                exitConfirm = true;
                                break;
                        }
                        break;
                    // Example: down on entry 3 wraps to 0, up on 0 wraps to 3.
                    case -2:
                    case KEY_NUM8:
                        if (++menuIndex >= 4)
                        {
                            menuIndex = 0;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (--menuIndex < 0)
                        {
                            menuIndex = 3;
                        }
                        break;
                }
                return;
            }
            case 8:
                handleNetworkKey(keyCode);
                return;
            case 9:
                handleChallengeListKey(keyCode);
                return;
            case 10:
            {
                // Settings screen: -7 to the menu, -6 starts the round, left and right change the
                // focused value, up and down move the focus with wrap-around.
                switch (keyCode)
                {
                    case -7:
                        setState(3, false);
                        break;
                    case -6:
                        // Challenge needs this song's slot. A null slot gives one message. A slot
                        // under 10 bytes gives another, and that includes the one-byte placeholder
                        // saveReplays writes for songs without a replay.
                        if (gameSettings[3] == 2)
                        {
                            replayData = (byte[]) replays.elementAt(gameSettings[1]);
                            if (replayData == null)
                            {
                                messageBox.show("|^17请先在普通模式保存游戏", 52, 106, 155, 107, 18);
                                break;
                            }
                            System.out.println("httpReplay =" + replayData.length);
                            // 10 bytes is the minimum length accepted as a real replay.
                            if (replayData.length < 10)
                            {
                                System.out.println("请先保存游戏");
                                messageBox.show("|^17请先保存游戏", 47, 106, 145, 107, 20);
                                break;
                            }
                            setState(5, true);
                            break;
                        }
                        // Other modes start the asynchronous load at once.
                        setState(5, true);
                        break;
                    case -4:
                    case KEY_NUM6:
                    {
                        // Cycles the focused value through getOptionCount choices. With three
                        // levels, right on 2 gives 0 and left on 0 gives 2.
                        if (gameSettings[menuIndex] < getOptionCount() - 1)
                        {
                            ++gameSettings[menuIndex];
                        }
                        else
                        {
                            gameSettings[menuIndex] = 0;
                        }
                        break;
                    }
                    case -3:
                    case KEY_NUM4:
                    {
                        // Left wraps from 0 to the last choice.
                        if (gameSettings[menuIndex] > 0)
                        {
                            --gameSettings[menuIndex];
                        }
                        else
                        {
                            gameSettings[menuIndex] = (byte) (getOptionCount() - 1);
                        }
                        break;
                    }
                    // Focus wraps through rows 0 to 4.
                    case -2:
                    case KEY_NUM8:
                    {
                        System.out.println("menuIndex = " + menuIndex + "/" + 5);
                        ++menuIndex;
                        if (menuIndex >= 5)
                        {
                            menuIndex = 0;
                        }
                        break;
                    }
                    case -1:
                    case KEY_NUM2:
                    {
                        --menuIndex;
                        if (menuIndex < 0)
                        {
                            menuIndex = 4;
                        }
                        break;
                    }
                }
                return;
            }
            case 11:
                handleRankingListKey(keyCode);
                return;
            case 12:
                handleHelpKey(keyCode, false);
                return;
            case 13:
                handleRecordKey(keyCode);
                return;
            case 15:
                handleSoundOptionKey(keyCode, false);
                return;
            case 16:
                handleHelpKey(keyCode, true);
                return;
            case 17:
                handleSoundOptionKey(keyCode, true);
                return;
            case 18:
                handleAboutKey(keyCode);
                break;
        }
    }

    /**
     * -7 goes back to the main menu; every other key is ignored.
     */
    private void handleAboutKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                setState(3, false);
                break;
        }
    }

    /**
     * -7 saves the store, which also writes the sound flag, then returns to the pause menu in game
     * or to the main menu outside. Left or right toggles the setting between 0 and 1 without
     * starting or stopping music.
     */
    private void handleSoundOptionKey(int keyCode, boolean ingame)
    {
        switch (keyCode)
        {
            // saveReplays rewrites every replay as well, since the flag shares the store.
            case -7:
                saveReplays();
                if (ingame)
                {
                    setState(7, false);
                    return;
                }
                setState(3, false);
                break;

            case -4:
            case -3:
            case KEY_NUM4:
            case KEY_NUM6:
                // Toggles 0 and 1: 0 → 1 → 0.
                ++soundSetting;
                soundSetting %= 2;
                return;
        }
    }

    /**
     * Adds a one-shot (type 0) layer 2 effect at y 110 above a dancer: x 70 or 170 in challenge
     * mode, 120 otherwise. When layer 2 effect 105 finishes, updateEffects opens the result
     * screen.
     */
    public final void addFightEffect(int id, boolean opponent)
    {
        boolean twoPlayers = (gameSettings[3] == 2);
        int x = twoPlayers ? (opponent ? 170 : 70) : 120;

        System.out.println("addFightEffect_inRole = " + id + "_" + opponent);

        // The id is passed through, so ids of 100 and above pick roleInEffect animation id - 100.
        addEffect(id, 0, x, 110, 0, 2);
    }

    /**
     * Adds a one-shot layer 8 effect at the dancer's feet, y 160. The 100 offset makes effect the
     * textureEffect animation index.
     */
    public final void addFeedbackEffect(int effect, boolean opponent)
    {
        boolean twoPlayers = (gameSettings[3] == 2);
        int x = twoPlayers ? (opponent ? 170 : 70) : 120;

        // x follows the same rule as addFightEffect, so feedback lines up with its dancer.
        addEffect(100 + effect, 0, x, 160, 0, 8);
    }

    /**
     * 999 matches none of the codes the painters compare, so every arrow returns to its rest
     * position.
     */
    public final void keyReleased(int keyCode)
    {
        lastKeyCode = 999;
    }

    /**
     * Writes three records: 1 holds a 4-byte little-endian length per song, 2 holds every replay
     * concatenated in song order, and 3 holds one sound byte. Null slots are written as one zero
     * byte. Replays of 3 bytes and null store lengths 3 and 1, with 4 bytes in record 2.
     */
    private void saveReplays()
    {
        System.out.println("saveRmsreplay");
        // An existing store has its records 1 to 3 overwritten. A new one gets them added in that
        // order, so in a fresh store their ids come out 1, 2, 3.
        boolean isReplaysExists = openStore("audiRE");
        // Sized by songNames.length, the same size the constructor gives replays, so i << 2 stays
        // in range.
        byte totals[] = new byte[4 * GameConfig.songNames.length];
        byte soundFlag[] = new byte[1];

        int len = 0;

        for (int i = 0; i < replays.size(); i++)
        {
            byte data[] = (byte[]) replays.elementAt(i);
            // The placeholder keeps every length at least 1, so loadReplays can split record 2 by
            // the lengths alone.
            if (data == null)
            {
                data = new byte[1];
                data[0] = 0;
            }
            len += data.length;

            int val = data.length;

            byte lengthBytes[] = new byte[4];
            // Little-endian, lowest byte first: 300 is stored as 44, 1, 0, 0.
            lengthBytes[3] = (byte) (val >>> 24);
            lengthBytes[2] = (byte) (val >> 16);
            lengthBytes[1] = (byte) (val >> 8);
            lengthBytes[0] = (byte) val;

            System.arraycopy(lengthBytes, 0, totals, i << 2, 4);
        }

        // len is the sum of all lengths written to record 2.
        byte joined[] = new byte[len];

        int index = 0;
        for (int i = 0; i < replays.size(); i++)
        {
            byte data[] = (byte[]) replays.elementAt(i);
            if (data == null)
            {
                data = new byte[1];
                data[0] = 0;
            }
            System.arraycopy(data, 0, joined, index, data.length);
            index += data.length;
        }
        // Stored as 1 for off and 0 for on, matching soundSetting.
        soundFlag[0] = (soundSetting == 1) ? (byte) 1 : (byte) 0;
        // This flag decides between overwriting and appending, so record ids stay 1 to 3.
        if (isReplaysExists)
        {
            setRecord(recordStore, 1, totals, totals.length);
            setRecord(recordStore, 2, joined, joined.length);
            setRecord(recordStore, 3, soundFlag, soundFlag.length);
        }
        else
        {
            addRecord(recordStore, totals, totals.length);
            addRecord(recordStore, joined, joined.length);
            addRecord(recordStore, soundFlag, soundFlag.length);
        }

        closeStore(recordStore);
    }

    /**
     * Reverses saveReplays. It reads the lengths, sums them, reads record 2 into a buffer of that
     * size, splits it back into slots, then reads the sound flag. An empty store loads nothing and
     * leaves soundSetting at 0.
     */
    private void loadReplays()
    {
        boolean isReplaysExists = openStore("audiRE");

        byte totals[] = new byte[4 * GameConfig.songNames.length];

        int len = 0;

        int index = 0;

        byte soundFlag[] = new byte[1];

        // Only a store that already has records is read; a new one is just closed again.
        if (isReplaysExists)
        {
            getRecord(recordStore, 1, totals);

            // Each 4-byte group is one song's length, undone by bytesToInt.
            for (int i = 0; i < totals.length; i += 4)
            {
                byte lengthBytes[] = new byte[4];
                System.arraycopy(totals, i, lengthBytes, 0, lengthBytes.length);

                int val = bytesToInt(lengthBytes);

                len += val;
            }
            // The local array hides the field of the same name, so slots are written through
            // this.replays below.
            byte replays[] = new byte[len];
            getRecord(recordStore, 2, replays);

            index = 0;
            // index walks record 2 by each song's length, in the order they were saved.
            for (int i = 0; i < totals.length; i += 4)
            {
                byte lengthBytes[] = new byte[4];
                System.arraycopy(totals, i, lengthBytes, 0, lengthBytes.length);

                int val = bytesToInt(lengthBytes);

                byte replay[] = new byte[val];
                System.arraycopy(replays, index, replay, 0, val);

                index += val;
                // i / 4 is the song index. A slot of length 1 holds the placeholder byte.
                this.replays.setElementAt(replay, i / 4);
            }

            // A failed read leaves the byte at 0, which means sound on.
            getRecord(recordStore, 3, soundFlag);
            if (soundFlag[0] == 1)
            {
                soundSetting = 1;
            }
            else
            {
                soundSetting = 0;
            }
        }

        closeStore(recordStore);
    }

    /**
     * Opens or creates the named store. It returns true only when the store already holds records;
     * on failure it returns false and recordStore keeps its old value.
     */
    private final boolean openStore(String recordName)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(recordName, true);//加上true，如果不存在，则自动创建一个

            // A store just created has no records, and this count is what tells saveReplays to add
            // instead of set.
            if (recordStore.getNumRecords() > 0)
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            System.out.println("openRecord error = " + ex);
        }
        return false;
    }

    /**
     * Appends data and returns true only if the store call succeeded; a thrown error is logged and
     * gives false.
     */
    private static boolean addRecord(RecordStore rs, byte[] data, int len)
    {
        try
        {
            rs.addRecord(data, 0, len);
        }
        catch (Exception re)
        {
            System.out.println("addRecord error: " + re);
            return false;
        }
        if (rs == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Overwrites the record with the given id, returning false if the call throws.
     */
    private static boolean setRecord(RecordStore rs, int index, byte[] data, int len)
    {
        try
        {
            rs.setRecord(index, data, 0, len);
        }
        catch (Exception re)
        {
            System.out.println("setRecord error: " + re);
            return false;
        }
        if (rs == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Copies the record into buffer from offset 0. Failures are only logged, so the buffer keeps
     * its earlier contents, zeros for a new array.
     */
    private static void getRecord(RecordStore rs, int recordId, byte[] buffer)
    {
        try
        {
            rs.getRecord(recordId, buffer, 0);
        }
        catch (Exception re)
        {
            System.out.println("getRecord error: " + re);
        }
        if (rs == null)
        {
            return;
        }
    }

    /**
     * Closes the store; errors are logged and ignored.
     */
    private static void closeStore(RecordStore recordStore)
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception re)
        {
            System.out.println("closedRecord error: " + re);
        }
    }

    /**
     * Top background, plus the bottom strip outside play, for screens that draw over the play
     * scene.
     */
    private void paintBackdrop(Graphics g)
    {
        g.drawImage(bgImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        // Play draws the strip itself later, above the dancers and crowd.
        if (screenState != 5)
        {
            g.drawImage(bgImages[1], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Sets a move while keeping the dancer's group: ids below 7 take state as is, others take 7 +
     * state. A dancer on 9 given state 1 becomes 8. The frame restarts with one tick.
     */
    public final void setRoleState(int roleId, int state)
    {
        if (roleStates[roleId][0] < 7)
        {
            roleStates[roleId][0] = state;
        }
        else
        {
            roleStates[roleId][0] = 7 + state;
        }
        roleStates[roleId][1] = 0;
        roleStates[roleId][2] = 1;
    }

    /**
     * Draws one dancer and advances it once per paint, always at y 160. A finished non-idle move
     * is replaced by a random move of the same group (1 to 6 or 8 to 13). A finished idle
     * animation restarts, and otherwise frames advance on the tick count.
     */
    private void paintRole(Graphics g, int roleId, int x, int y)
    {
        roleEffect.draw(g, roleStates[roleId][0], roleStates[roleId][1], x, 160);
        // Idle animations 0 and 7 loop instead of picking a new move, so a dancer rests until
        // setRoleState starts a dance.
        if (roleEffect.isFinished(roleStates[roleId][0], roleStates[roleId][1]) && roleStates[roleId][0] != 7 && roleStates[roleId][0] != 0)
        {
            // pick another random dance move of the same role
            roleStates[roleId][0] = roleStates[roleId][0] < 7 ? Math.abs(random.nextInt()) % 6 + 1 : Math.abs(random.nextInt()) % 6 + 8;
            roleStates[roleId][1] = 0;
        }
        else if (roleEffect.isFinished(roleStates[roleId][0], roleStates[roleId][1]))
        {// 一个人物动作结束时
            roleStates[roleId][1] = 0;
            roleStates[roleId][2] = 1;
        }
        else
        {
            // Post-decrement from 1 shows each frame for 3 paints (1, 0, -1) before the frame
            // advances and the counter resets to 1.
            if (roleStates[roleId][2]-- < 0)
            {
                roleStates[roleId][1]++;
                roleStates[roleId][2] = 1;
            }
        }
    }

    /**
     * Draws the life bar at fixed positions with up to 17 segments, using the life argument only.
     */
    private void paintScoreBar(Graphics g, int x, int y, int life)
    {
        final int maxLife = 10000;
        int limitedLife = life > maxLife ? maxLife : life;
        // Life is clamped to 10000 before scaling, so the product stays small and the bar never
        // passes 17. 5000 gives 8 segments, and negative life draws none.
        int segments = limitedLife * 17 / maxLife;
        int startX = 19;
        int startY = 7;
        int segmentImage = 2;
        // The step is one pixel less than a segment, so neighbours overlap by 1 px.
        int increment = lifeImages[2].getWidth() - 1;
        g.drawImage(lifeImages[1], 15, 5, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < segments; i++)
        {
            // Segments 0 to 3 use image 2, 4 to 7 image 3, 8 to 11 image 4 and 12 to 16 image 5.
            if (i > 3)
            {
                if (i < 8)
                {
                    segmentImage = 3;
                }
                else
                {
                    if (i < 12)
                    {
                        segmentImage = 4;
                    }
                    else
                    {
                        if (i <= 17)
                        {
                            segmentImage = 5;
                        }
                    }
                }
            }
            // segmentImage carries over between passes, so each colour band continues until the
            // next threshold.
            g.drawImage(lifeImages[segmentImage], startX + i * increment, startY, Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(lifeImages[0], 5, 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * A type of 0 plays once. Entries are only appended. They are removed in updateEffects or when
     * the whole list is cleared.
     */
    public final void addEffect(int id, int state, int x, int y, int type, int layer)
    {
        try
        {
            // The field order here is the one updateEffects and paintEffects read by index.
            int effect[] =
            {
                id, state, x, y, type, layer
            };
            effects.addElement(effect);
            System.out.println("添加效果 = " + id);
        }
        catch (Exception ex)
        {
            System.out.println("addEffect = " + ex);
        }
    }

    /**
     * Replaces the entry at effectIndex with a new array rather than changing the old one.
     */
    private void setEffect(int id, int state, int x, int y, int type, int layer, int effectIndex)
    {
        int effect[] =
        {
            id, state, x, y, type, layer
        };
        effects.setElementAt(effect, effectIndex);
    }

    /**
     * Runs on the game thread each play pass. It is synchronized with paintEffects so removals
     * never shift indexes while the other thread paints.
     */
    private synchronized void updateEffects()
    {
        int cnt = effects.size();
        for (int ii = 0; ii < cnt; ++ii)
        {
            int effect[] = (int[]) effects.elementAt(ii);
            int id = effect[0];
            int state = effect[1];
            int type = effect[4];
            int layer = effect[5];

            // Ids below 100 are removed once paintEffects has counted their state down to 0.
            if (id < 100)
            {
                if (state == 0)
                {
                    effects.removeElementAt(ii);
                    effects.trimToSize();
                    // Stepping back keeps the loop on the element that slid into this slot.
                    --ii;
                    --cnt;
                }
            }
            else
            {
                // Same layer-to-player mapping as paintEffects; both must change together.
                EffectPlayer player = null;
                if (layer == 1)
                {
                    player = bgInEffect;
                }
                if (layer == 2)
                {
                    player = roleInEffect;
                }
                if (layer == 3)
                {
                    player = barEffect;
                }
                if (layer == 6)
                {
                    player = backgroundEffect;
                }
                if (layer == 7)
                {
                    player = petEffect;
                }
                if (layer == 8)
                {
                    player = textureEffect;
                }

                // Checks the stored frame. Type 0 entries are removed when it is finished, and
                // others stay to loop.
                boolean stop = player.isFinished(id - 100, state);

                if (stop)
                {
                    // a type of 0 plays once, other effects loop
                    if (type == 0)
                    {
                        effects.removeElementAt(ii);
                        effects.trimToSize();
                        --ii;
                        --cnt;
                    }
                    // When layer 2 effect 105 ends, the result screen opens from here.
                    if (layer == 2 && id == 105)
                    {
                        //结算
                        setState(6, false);
                    }
                }
            }
        }
    }

    /**
     * Draws the entries of one layer in order. Ids below 100 are drawn by id (only 2, the edge
     * shadows) and their state drops by one. Ids of 100 and above draw their frame, then step to
     * the next frame or back to 0 once finished.
     */
    private synchronized void paintEffects(Graphics g, int layer)
    {
        int cnt = effects.size();
        for (int ii = 0; ii < cnt; ++ii)
        {
            int effect[] = (int[]) effects.elementAt(ii);
            int id = effect[0];
            int state = effect[1];
            int x = effect[2];
            int y = effect[3];
            int type = effect[4];
            int effectLayer = effect[5];
            // An entry added with state 3 is drawn three times as its state falls to 2, 1 and 0,
            // then updateEffects removes it.
            if (id < 100 && effectLayer == layer)
            {
                switch (id)
                {
                    case 2: // screen edge shadows
                    {
                        drawPixels(g, topShadow, 0, 0, 240, 20);
                        drawPixels(g, leftShadow, 0, 0, 20, 320);
                        drawPixels(g, rightShadow, 220, 0, 20, 320);
                        drawPixels(g, bottomShadow, 0, 300, 240, 20);
                        break;
                    }
                }
                // The decrement happens for any id below 100 on this layer, whether or not the
                // switch draws it.
                setEffect(id, state - 1, x, y, type, effectLayer, ii);
            }
            else if (id >= 100 && effectLayer == layer)
            {
                EffectPlayer player = null;
                if (layer == 1)
                {
                    player = bgInEffect;
                }
                if (layer == 2)
                {
                    player = roleInEffect;
                }
                if (layer == 3)
                {
                    player = barEffect;
                }
                if (layer == 6)
                {
                    player = backgroundEffect;
                }
                if (layer == 7)
                {
                    player = petEffect;
                }
                if (layer == 8)
                {
                    player = textureEffect;
                }

                try
                {
                    // A null player for an unmapped layer throws here; the error is caught and
                    // logged per entry.
                    player.draw(g, id - 100, state, x, y);

                    boolean stop = player.isFinished(id - 100, state);
                    if (stop)
                    {
                        // A finished frame goes back to 0, so looping entries repeat; type 0
                        // entries are removed by updateEffects.
                        setEffect(id, 0, x, y, type, effectLayer, ii);
                    }
                    else
                    {
                        state++;
                        // Also sets the shared player's frameIndex, which all entries of that
                        // player use.
                        player.frameIndex = state;
                        setEffect(id, state, x, y, type, effectLayer, ii);
                    }
                }
                catch (Exception ex)
                {
                    System.out.println("1111" + ex);
                }

                // The combo count follows role-layer effect 101. An x below 160 belongs to the
                // player (x 70 or 120), and 170 belongs to the replay track.
                if (id == 101 && layer == 2)
                {
                    // combo number
                    if (x < 160)
                    {
                        // Digit strip 2 is left-aligned 40 px right of the effect, with its bottom
                        // 10 px below it.
                        paintNumber(g, 2, playerTrack.streak, x + 40, y + 10, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    else
                    {
                        paintNumber(g, 2, replayTrack.streak, x + 40, y + 10, Graphics.LEFT | Graphics.BOTTOM);
                    }
                }
            }
        }
    }

    /**
     * Builds a new array because setState sets this field to null when leaving.
     */
    private void loadSelectImages()
    {
        selectFontImages = new Image[5];
        resourceLoader.open("selectFont.dat");
        for (int i = 0; i < selectFontImages.length; i++)
        {
            selectFontImages[i] = resourceLoader.readImage();
        }
        resourceLoader.close();
    }

    /**
     * Rebuilds both arrays, which setState sets to null for most screens.
     */
    private void loadStageImages()
    {
        stageFontImages = new Image[5];
        resourceLoader.open("stageFont.dat");
        for (int i = 0; i < stageFontImages.length; i++)
        {
            stageFontImages[i] = resourceLoader.readImage();
        }
        resourceLoader.close();

        stageBackImages = new Image[2];
        resourceLoader.open("stageBackImg.dat");
        for (int i = 0; i < stageBackImages.length; i++)
        {
            stageBackImages[i] = resourceLoader.readImage();
        }
        resourceLoader.close();
    }

    /**
     * Five rows 30 px apart from y 90 (row 2 at y 150). The focused row gets the highlight and
     * arrows at x 70 and 220, and each value is centred at x 145.
     */
    private void paintSelectMenu(Graphics g)
    {
        g.drawImage(stageBackImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(stageBackImages[1], 0, 65, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 5; i++)
        {
            // Arrows appear on the focused row only, nudged 3 px while their key is held.
            if (menuIndex == i)
            {
                g.drawImage(commonImages[0], 120, 85 + i * 30, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(stageFontImages[menuIndex], 10, 90 + i * 30, Graphics.LEFT | Graphics.TOP);
                if (lastKeyCode != -3 && lastKeyCode != KEY_NUM4)
                {
                    g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_MIRROR, 70, 92 + i * 30, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_MIRROR, 70 - 3, 92 + i * 30, Graphics.HCENTER | Graphics.TOP);
                }
                if (lastKeyCode != -4 && lastKeyCode != KEY_NUM6)
                {
                    g.drawImage(commonImages[1], 220, 92 + i * 30, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    g.drawImage(commonImages[1], 220 + 3, 92 + i * 30, Graphics.HCENTER | Graphics.TOP);
                }
            }

            // The value comes from the GameConfig array for that row, indexed by gameSettings[i].
            int x = 145;
            int y = 90 + i * 30;

            g.setColor(0xffffff);

            byte choice = gameSettings[i];
            switch (i)
            {
                case 0:
                    g.drawString(GameConfig.roleNames[choice], x, y, Graphics.HCENTER | Graphics.TOP);
                    break;
                case 1:
                    g.drawString(GameConfig.songNames[choice], x, y, Graphics.HCENTER | Graphics.TOP);
                    break;
                case 2:
                    g.drawString(GameConfig.levelNames[choice], x, y, Graphics.HCENTER | Graphics.TOP);
                    break;
                case 3:
                    g.drawString(GameConfig.modeNames[choice], x, y, Graphics.HCENTER | Graphics.TOP);
                    break;
                case 4:
                    g.drawString(GameConfig.petNames[choice], x, y, Graphics.HCENTER | Graphics.TOP);
                    break;
            }
            g.drawImage(stageFontImages[i], 10, 90 + i * 30, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Number of choices for the focused row. A menuIndex outside 0 to 4 gives 0.
     */
    private int getOptionCount()
    {
        int count = 0;
        switch (menuIndex)
        {
            case 0:
                count = GameConfig.roleNames.length;
                break;
            case 1:
                count = GameConfig.songNames.length;
                break;
            case 2:
                count = GameConfig.levelNames.length;
                break;
            case 3:
                count = GameConfig.modeNames.length;
                break;
            case 4:
                count = GameConfig.petNames.length;
                break;
        }
        return count;
    }

    /**
     * Values index cmdImages; -1 hides a key.
     */
    private void setSoftKeys(byte leftAction, byte centerAction, byte rightAction)
    {
        this.leftKeyAction = leftAction;
        this.rightKeyAction = rightAction;
        this.centerKeyAction = centerAction;
    }

    /**
     * Each non-negative action indexes cmdImages, which has 8 entries, so action ids must stay
     * below 8.
     */
    private void paintSoftKeys(Graphics g)
    {
        // Left, centre and right are drawn at x 5, 120 and 235, all bottom-anchored at y 318.
        if (leftKeyAction != -1)
        {
            g.drawImage(cmdImages[leftKeyAction], 5, 318, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (centerKeyAction != -1)
        {
            g.drawImage(cmdImages[centerKeyAction], 120, 318, Graphics.HCENTER | Graphics.BOTTOM);
        }

        if (rightKeyAction != -1)
        {
            g.drawImage(cmdImages[rightKeyAction], 235, 318, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * menuIndex 0 shows the player's grade, four judgement counts and score. Any other value,
     * reachable only in challenge mode, shows the same for the replay.
     */
    private void paintResult(Graphics g)
    {
        // Centres one text row in a 30 px band from y 18: a rowHeight of 20 gives y 23.
        int topY = 18 + ((30 - GameConfig.rowHeight) >> 1);
        byte songIndex = gameSettings[1];
        boolean twoPlayers = (gameSettings[3] == 2);

        paintBackdrop(g);

        g.drawImage(resultImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);

        g.drawString(GameConfig.songNames[songIndex], 120, topY, Graphics.HCENTER | Graphics.TOP);

        // The player view also shows the challenge outcome; the replay view does not.
        if (menuIndex == 0)
        {
            g.drawImage(resultImages[2 + playerTrack.getGrade()], 120, 130, Graphics.HCENTER | Graphics.VCENTER);

            if (twoPlayers)
            {
                // Image 11 when the player scores strictly more, 14 otherwise, ties included.
                if (playerTrack.score > replayTrack.score)
                {
                    g.drawImage(resultImages[11], 120, 170, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    g.drawImage(resultImages[14], 120, 170, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // Rows 35 px apart from y 80. Rows 0 to 3 show judgementCounts[1] to [4], and row 4
            // the score.
            for (int i = 0; i < 5; i++)
            {
                g.drawImage(resultImages[i + 6], 10, 80 + i * 35, Graphics.LEFT | Graphics.TOP);
                if (i < 4)
                {
                    paintNumber(g, 0, playerTrack.judgementCounts[i + 1], 230, 85 + i * 35, Graphics.RIGHT | Graphics.TOP);
                }
                else
                {
                    paintNumber(g, 0, playerTrack.score, 230, 85 + i * 35, Graphics.RIGHT | Graphics.TOP);
                }
            }
            return;
        }

        // Same layout for the replay engine, without the outcome image.
        g.drawImage(resultImages[2 + replayTrack.getGrade()], 120, 130, Graphics.HCENTER | Graphics.VCENTER);
        for (int i = 0; i < 5; i++)
        {
            g.drawImage(resultImages[i + 6], 10, 80 + i * 35, Graphics.LEFT | Graphics.TOP);
            if (i < 4)
            {
                paintNumber(g, 0, replayTrack.judgementCounts[i + 1], 230, 85 + i * 35, Graphics.RIGHT | Graphics.TOP);
            }
            else
            {
                paintNumber(g, 0, replayTrack.score, 230, 85 + i * 35, Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    /**
     * Reads all fifteen images in the index order paintResult uses.
     */
    private void loadResultImages()
    {
        resourceLoader.open("result.dat");
        for (int i = 0; i < resultImages.length; i++)
        {
            resultImages[i] = resourceLoader.readImage();
        }
        resourceLoader.close();
    }

    /**
     * -7 while waiting leaves for the screen tied to the pending request: 1 to the result screen,
     * 2 to settings, 3 to the challenge list, 4 to screen 4.
     */
    private void handleNetworkKey(int keyCode)
    {
        if (keyCode == -7)
        {
            // After a reply the status is 0, which matches no case, so the key does nothing.
            switch (network.status)
            {
                case 1:
                    setState(6, false);
                    return;
                case 2:
                    setState(10, false);
                    return;
                case 3:
                    setState(9, false);
                    return;
                case 4:
                    setState(4, false);
                    break;
            }
        }
    }

    /**
     * Polled each pass in state 8. When a reply is present it copies it to debugData, parses it
     * according to the status, then clears both so each reply is handled once.
     */
    private void updateNetwork()
    {
        byte[] reply;
        System.out.println("httpstate = " + network.status + "_" + (network.responseData != null));
        // Refreshed on every pass so paint's countdown and timeout follow real time.
        httpElapsed = System.currentTimeMillis() - httpStartTime;
        // No reply yet means only the timer moves.
        if (network.responseData != null)
        {
            reply = network.responseData;
            System.out.println("----getRe()------");
            {
                debugData = new byte[reply.length];
                for (int i = 0; i < reply.length; i++)
                {
                    System.out.print("," + (reply[i]));
                    debugData[i] = reply[i];
                }
            }
            System.out.println();
            System.out.println("-----getRe()-----");
            System.out.println("re length = " + reply.length);

            // The status chosen when the request was sent decides how the bytes are read.
            switch (network.status)
            {
                // Decodes the reply as UTF-8. Exactly "success" or "error" shows a message,
                // anything else none, and the result screen opens either way.
                case 1:
                {
                    String result = "";
                    try
                    {
                        result = new String(reply, "UTF-8");
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        ex.printStackTrace();
                    }
                    // Unlike the other replies, this one is compared whole, not split at '|'.
                    if (result.equals("success"))
                    {
                        messageBox.show("|^17成绩上传成功！", 47, 106, 145, 107, 15);
                    }
                    else if (result.equals("error"))
                    {
                        messageBox.show("|^17成绩上传失败！", 47, 106, 145, 107, 15);
                    }

                    setState(6, false);
                    break;
                }
                // Splits at '|' into UTF-8 fields, plus any trailing field without a '|'. "list"
                // rows take four fields each: "list|a|b|c|d|" gives 1 row, and leftover fields are
                // dropped.
                case 2:
                {
                    try
                    {
                        int cnt = reply.length;
                        Vector fields = new Vector(0, 1);
                        int prev = 0;
                        int i = 0;
                        byte b;
                        // Each '|' closes the field that started at prev.
                        while (i < cnt)
                        {
                            b = reply[i];
                            System.out.println("b = " + b);
                            i++;
                            if (b == '|')
                            {
                                // i - prev - 1 leaves out the '|' just read.
                                byte temp[] = new byte[i - prev - 1];
                                System.arraycopy(reply, prev, temp, 0, temp.length);
                                String field = new String(temp, "UTF-8");
                                System.out.println("temps = " + field);
                                fields.addElement(field);

                                prev = i;
                            }
                        }

                        // A reply that does not end in '|' keeps its last field.
                        if (i != prev)
                        {
                            byte temp[] = new byte[i - prev];
                            System.arraycopy(reply, prev, temp, 0, temp.length);
                            fields.addElement(new String(temp, "UTF-8"));
                        }
                        // An empty reply has no field 0; the exception is caught and shown as a
                        // failure.
                        String command = (String) fields.elementAt(0);
                        System.out.println("command =" + command);
                        if (command.equals("list"))
                        {
                            // (fields - 1) / 4 leaves out the command field. With 10 fields, 9 / 4
                            // gives 2 rows.
                            int rowCount = (fields.size() - 1) / 4;
                            challengeList = new String[rowCount][4];
                            int index = 1;
                            for (int row = 0; row < rowCount; row++)
                            {
                                challengeList[row][0] = (String) fields.elementAt(index++);
                                challengeList[row][1] = (String) fields.elementAt(index++);
                                challengeList[row][2] = (String) fields.elementAt(index++);
                                challengeList[row][3] = (String) fields.elementAt(index++);
                            }

                            setState(9, false);
                        }
                        else
                        {
                            messageBox.show("|^17获取挑战列表失败！", 47, 106, 145, 107, 15);
                            setState(4, false);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        messageBox.show("|^17获取挑战列表失败！", 47, 106, 145, 107, 15);
                        setState(4, false);
                    }
                    break;
                }

                // Only the first field is checked. "replay" takes every byte after "replay|"
                // unsplit as replayData and starts the round; any other field shows a failure and
                // returns to the list.
                case 3:
                {
                    int len = reply.length;
                    String field;
                    int i = 0;
                    int j = 0;
                    try
                    {
                        // Setting j and i to len ends the loop and skips the trailing-field check
                        // once the replay is taken.
                        while (j < len)
                        {
                            byte b = reply[j];
                            System.out.println("b = " + b);
                            j++;
                            if (b == '|')
                            {
                                byte temp[] = new byte[j - i - 1];
                                System.arraycopy(reply, i, temp, 0, temp.length);
                                field = new String(temp, "UTF-8");
                                // The replay is binary, so it is copied raw rather than decoded as
                                // text.
                                if (field.equals("replay"))
                                {
                                    // everything after "replay|" is the recorded replay
                                    replayData = new byte[len - j];

                                    System.arraycopy(reply, j, replayData, 0, replayData.length);
                                    j = len;
                                    i = len;
                                    setState(5, true);
                                }
                                else
                                {
                                    messageBox.show("|^17获取数据失败！|^17" + field, 47, 106, 145, 107, 15);
                                    setState(9, false);
                                }
                            }
                        }
                        // A reply with no '|' at all is shown whole as the failure text.
                        if (j != i)
                        {
                            byte temp[] = new byte[j - i];
                            System.arraycopy(reply, i, temp, 0, temp.length);

                            field = new String(temp, "UTF-8");
                            messageBox.show("|^17获取数据失败！|^17" + field, 47, 106, 145, 107, 15);
                            setState(9, false);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                }
                // Same split as the list reply, but "rank" rows take three fields each.
                case 4:
                {
                    byte b;

                    {
                        int cnt = reply.length;
                        int prev = 0;
                        int i = 0;
                        Vector fields = new Vector(0, 1);
                        try
                        {
                            while (i < cnt)
                            {
                                b = reply[i];
                                System.out.println("b = " + b);
                                i++;
                                if (b == '|')
                                {
                                    byte temp[] = new byte[i - prev - 1];
                                    System.arraycopy(reply, prev, temp, 0, temp.length);
                                    String field = new String(temp, "UTF-8");
                                    System.out.println("temps = " + field);
                                    fields.addElement(field);

                                    prev = i;
                                }
                            }

                            if (i != prev)
                            {
                                byte temp[] = new byte[i - prev];
                                System.arraycopy(reply, prev, temp, 0, temp.length);
                                fields.addElement(new String(temp, "UTF-8"));
                            }
                            String command = (String) fields.elementAt(0);
                            System.out.println("command =" + command);
                            // Any other first field shows a failure and returns to screen 4.
                            if (command.equals("rank"))
                            {
                                // (fields - 1) / 3 rows: 7 fields give 2.
                                int rowCount = (fields.size() - 1) / 3;
                                rankingList = new String[rowCount][3];
                                int index = 1;
                                for (i = 0; i < rowCount; i++)
                                {
                                    rankingList[i][0] = (String) fields.elementAt(index++);
                                    rankingList[i][1] = (String) fields.elementAt(index++);
                                    rankingList[i][2] = (String) fields.elementAt(index++);
                                }
                                setState(11, false);
                            }
                            else
                            {
                                messageBox.show("|^17获取成绩列表失败！", 47, 106, 145, 107, 15);
                                setState(4, false);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            messageBox.show("|^17获取成绩列表失败！", 47, 106, 145, 107, 15);
                            setState(4, false);
                        }
                    }
                    break;
                }
            }
            // Clearing the status also makes the -7 cancel key inert.
            System.out.println("清空返回值");
            network.responseData = null;
            network.status = 0;
        }
    }

    /**
     * A null list draws nothing, not even the background. Otherwise up to visibleRows rows are
     * drawn from scrollOffset, 70 px down, with a red box on the focused row and arrows when rows
     * lie above or below.
     */
    private void paintChallengeList(Graphics g)
    {
        if (challengeList == null)
        {
            return;
        }
        int size = challengeList.length;
        System.out.println("size = " + size);
        int itemHeight = GameConfig.rowHeight + 2;
        // 200 px of list: a rowHeight of 18 gives 10 rows, capped by the list size.
        visibleRows = 200 / itemHeight;
        if (visibleRows > size)
        {
            visibleRows = size;
        }
        paintBackground(g);
        // Row i sits (i - scrollOffset) item heights below y 70.
        for (int i = scrollOffset; i < scrollOffset + visibleRows; i++)
        {
            int itemY = itemHeight * (i - scrollOffset);

            // menuIndex is an absolute row index, so the box appears only when that row is
            // visible.
            if (menuIndex == i)
            {
                g.setColor(0xff0000);
                g.drawRect(4, 70 + itemY - 1, 231, itemHeight + 2);
            }
            g.setColor(0xffffff);
            g.drawString(challengeList[i][3], 5, 70 + itemY, Graphics.LEFT | Graphics.TOP);
            g.drawString(challengeList[i][0], 120, 70 + itemY, Graphics.HCENTER | Graphics.TOP);
            g.drawString(challengeList[i][2], 235, 70 + itemY, Graphics.RIGHT | Graphics.TOP);
        }

        System.out.println("keyp = " + lastKeyCode);
        if (lastKeyCode != -1 && lastKeyCode != KEY_NUM2)
        {
            if (scrollOffset != 0)
            {
                // TRANS_ROT270 turns the arrow image, drawn unturned on the right,
                // to point up. Holding up lifts it 3 px.
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT270, 120, 62, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        else
        {
            if (scrollOffset != 0)
            {
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT270, 120, 62 - 3, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        // The down arrow shows while rows remain below the visible ones, placed by the height of
        // menuBackImages[0].
        if (lastKeyCode != -2 && lastKeyCode != KEY_NUM8)
        {
            if (scrollOffset + visibleRows != challengeList.length)
            {
                // TRANS_ROT90 turns the same arrow to point down, under the list.
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT90, 120, 70 + menuBackImages[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }
        else
        {
            if (scrollOffset + visibleRows != challengeList.length)
            {
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT90, 120, 70 + menuBackImages[0].getHeight() + 3, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * -7 clears the list and returns to screen 4. -6 sends a fight request for the focused row.
     * Down and up move the focus within the list and scroll to keep it visible.
     */
    private void handleChallengeListKey(int keyCode)
    {
        switch (keyCode)
        {
            // Clearing the list makes the next visit wait for a new reply.
            case -7:
                {
                    challengeList = null;
                    setState(4, false);
                    break;
                }
            // Builds "fight|room|user|song|" from columns 0 and 1 and the chosen song index as
            // decimal text, then waits in state 8.
            case -6:
                {
                    int row = menuIndex;
                    byte[] room = null;
                    byte[] command = null;
                    byte[] userName = null;
                    byte[] song = null;
                    try
                    {
                        room = challengeList[row][0].getBytes("UTF-8");
                        command = "fight".getBytes("UTF-8");
                        userName = challengeList[row][1].getBytes("UTF-8");
                        // The song index is sent as text, so song 3 becomes "3".
                        song = ("" + gameSettings[1]).getBytes("UTF-8");
                        selectedScore = Integer.parseInt(challengeList[row][2]);
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        ex.printStackTrace();
                    }

                    byte separator[] =
                    {
                        '|'
                    };
                    // One separator follows each of the four parts.
                    int length = command.length + 1 + room.length + 1 + userName.length + 1 + song.length + 1;

                    // fight|room|user|song|
                    byte src[] = new byte[length];
                    int index = 0;
                    System.arraycopy(command, 0, src, index, command.length);
                    index += command.length;
                    System.arraycopy(separator, 0, src, index, separator.length);
                    index += separator.length;
                    System.arraycopy(room, 0, src, index, room.length);
                    index += room.length;
                    System.arraycopy(separator, 0, src, index, separator.length);
                    index += separator.length;
                    System.arraycopy(userName, 0, src, index, userName.length);
                    index += userName.length;
                    System.arraycopy(separator, 0, src, index, separator.length);
                    index += separator.length;
                    System.arraycopy(song, 0, src, index, song.length);
                    index += song.length;

                    // The final separator is the last byte, so index is not advanced again.
                    System.arraycopy(separator, 0, src, index, separator.length);

                    // Status 3 tells updateNetwork to read the reply as a replay; state 8 restarts
                    // the wait timer.
                    network.status = 3;
                    network.send(src);
                    setState(8, false);
                    return;
                }
            // Down clamps to the last row. With 10 visible rows, moving to row 10 sets
            // scrollOffset to 1.
            case -2:
            case KEY_NUM8:
                {
                    ++menuIndex;
                    if (menuIndex >= challengeList.length - 1)
                    {
                        menuIndex = challengeList.length - 1;
                    }
                    // Scrolls just enough to keep the focused row on the last visible line.
                    if (menuIndex >= scrollOffset + visibleRows)
                    {
                        scrollOffset = menuIndex - visibleRows + 1;
                    }
                    break;
                }
            // Up clamps at row 0 and scrolls so the focus becomes the top row.
            case -1:
            case KEY_NUM2:
                {
                    --menuIndex;
                    if (menuIndex < 0)
                    {
                        menuIndex = 0;
                    }
                    if (menuIndex < scrollOffset)
                    {
                        scrollOffset = menuIndex;
                    }
                    break;
                }
        }
    }

    /**
     * Builds "rank|user|secret|" as UTF-8 and sends it. The caller then enters state 8 to wait.
     */
    private void sendRankRequest()
    {
        byte[] userName = null;
        byte[] command = null;
        byte[] secret = null;
        try
        {
            userName = this.userName.getBytes("UTF-8");
            command = "rank".getBytes("UTF-8");
            secret = this.userSecret.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }

        byte separator[] =
        {
            '|'
        };
        // One separator after each of the three parts.
        int length = command.length + 1 + userName.length + 1 + secret.length + 1;

        // rank|user|secret|
        byte src[] = new byte[length];
        int index = 0;
        System.arraycopy(command, 0, src, index, command.length);
        index += command.length;
        System.arraycopy(separator, 0, src, index, separator.length);
        index += separator.length;
        System.arraycopy(userName, 0, src, index, userName.length);
        index += userName.length;
        System.arraycopy(separator, 0, src, index, separator.length);
        index += separator.length;
        System.arraycopy(secret, 0, src, index, secret.length);
        index += secret.length;

        System.arraycopy(separator, 0, src, index, separator.length);

        // Status 4 tells updateNetwork to read a "rank" reply.
        network.status = 4;
        network.send(src);
    }

    /**
     * Draws a non-negative integer one digit at a time from strip numImages[id]. Each digit is
     * clipped to one cell and the strip is shifted so that digit fills it; recursion draws the
     * rest. Cells are 16 px wide for id 0, 13 for id 1 and 22 for id 2, and 19 px tall, or 25 for
     * id 2.
     */
    private void paintNumber(Graphics g, int id, int number, int x, int y, int anchor)
    {
        int numWidth = 16;
        if (id == 1)
        {
            numWidth = 13;
        }
        if (id == 2)
        {
            numWidth = 22;
        }
        int numHeight = 19;
        if (id == 2)
        {
            numHeight = 25;
        }
        // Strip 1 places digits 1 px closer, overlapping neighbours.
        final int numIntersectionW = (id == 1) ? -1 : 0;
        int clipY = y;
        int index = number;
        int numLength = 1;
        // Digit count: 0 gives 1, 305 gives 3.
        while (index > 9)
        {
            index /= 10;
            ++numLength;
        }
        // Bottom anchors move the clip up by the digit height so it covers the drawn cell.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            clipY = y - numHeight;
        }
        // Right anchors draw the last digit in the cell ending at x, then recurse on number / 10
        // one cell to the left.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
        {
            // the digit strip is clipped so that only the last digit shows
            g.setClip(x - numWidth, clipY, numWidth, numHeight);
            // Putting the strip's right edge at x + (9 − d) × width lands cell d, counting 0 to 9
            // left to right, exactly in the clip. For 42 at x 230 with id 0, the 2 is drawn with a
            // shift of 112, then the 4 at x 214.
            int shift = (9 - number % 10) * numWidth;
            g.drawImage(numImages[id], x + shift, y, anchor);
            int last = number / 10;
            if (numLength > 1)
            {
                paintNumber(g, id, last, x - (numWidth + numIntersectionW), y, anchor);
            }
        }
        else if ((anchor & Graphics.LEFT) == Graphics.LEFT)
        {
            // Left anchors draw the leading digit in the cell starting at x, then the zeros that
            // follow it, then recurse on the remainder.
            g.setClip(x, clipY, numWidth, numHeight);
            int n = 1;
            for (int i = 1; i < numLength; ++i)
            {
                n *= 10;
            }
            // Left-anchored drawing takes the leading digit first. For example, 42 uses n = 10,
            // draws 4, and recurses on 2 one cell to the right. The zeros after the leading digit,
            // such as the 0 of 105, are drawn one by one first, as the rest has fewer digits.
            int shift = (number / n) * numWidth;
            g.drawImage(numImages[id], x - shift, y, anchor);
            int first = number % n;
            // For 1005 this draws two zeros (n = 100 and 10), then recurses on 5 in the fourth
            // cell. For 100 it draws one zero and the recursion on 0 draws the last.
            while ((n /= 10) > first && n > 1)
            {
                x += numWidth + numIntersectionW;
                paintNumber(g, id, 0, x, y, anchor);
            }
            // The remainder starts one cell past the last digit drawn.
            if (numLength > 1)
            {
                paintNumber(g, id, first, x + (numWidth + numIntersectionW), y, anchor);
            }
        }
        // Clears the clip so later drawing covers the whole screen.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Pause menu over the play backdrop: four entries 40 px apart from y 90, with the highlight 10
     * px above the focused one.
     */
    private void paintPause(Graphics g)
    {
        paintBackdrop(g);
        g.drawImage(pauseImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 4; i++)
        {
            if (menuIndex == i)
            {
                g.drawImage(commonImages[0], 120, 80 + i * 40, Graphics.HCENTER | Graphics.TOP);
            }
            g.drawImage(pauseImages[i + 1], 120, 90 + i * 40, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Reads five images: the panel and the four entries.
     */
    private void loadPauseImages()
    {
        resourceLoader.open("pause.dat");
        for (int i = 0; i < pauseImages.length; i++)
        {
            pauseImages[i] = resourceLoader.readImage();
        }
        resourceLoader.close();
    }

    /**
     * Same layout and arrows as the challenge list, with three columns and no focus box. A null
     * list draws nothing.
     */
    private void paintRankList(Graphics g)
    {
        if (rankingList == null)
        {
            return;
        }
        int itemHeight = GameConfig.rowHeight + 2;
        // Rows fit in 200 px, capped by the list size.
        visibleRows = 200 / itemHeight;
        if (visibleRows > rankingList.length)
        {
            visibleRows = rankingList.length;
        }
        String username;
        String musicName;
        String score;
        paintBackground(g);
        // Row i is drawn (i - scrollOffset) item heights below y 70.
        for (int i = scrollOffset; i < scrollOffset + visibleRows; i++)
        {
            username = rankingList[i][0];
            musicName = rankingList[i][1];
            score = rankingList[i][2];

            g.setColor(0xffffff);
            g.drawString(username, 5, 70 + itemHeight * (i - scrollOffset), Graphics.LEFT | Graphics.TOP);
            g.drawString(musicName, 120, 70 + itemHeight * (i - scrollOffset), Graphics.HCENTER | Graphics.TOP);
            g.drawString(score, 235, 70 + itemHeight * (i - scrollOffset), Graphics.RIGHT | Graphics.TOP);
        }

        if (lastKeyCode != -1 && lastKeyCode != KEY_NUM2)
        {
            if (scrollOffset != 0)
            {
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT270, 120, 62, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        else
        {
            if (scrollOffset != 0)
            {
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT270, 120, 62 - 3, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        if (lastKeyCode != -2 && lastKeyCode != KEY_NUM8)
        {
            if (scrollOffset + visibleRows != rankingList.length)
            {
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT90, 120, 70 + menuBackImages[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }
        else
        {
            if (scrollOffset + visibleRows != rankingList.length)
            {
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT90, 120, 70 + menuBackImages[0].getHeight() + 3, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * -7 returns to screen 4. Down and up move the focus and scroll as in the challenge list,
     * using visibleRows from the last paint.
     */
    private void handleRankingListKey(int keyCode)
    {
        switch (keyCode)
        {
            // Leaves for screen 4, where menuIndex restarts at 0.
            case -7:
            {
                challengeList = null;
                setState(4, false);
                break;
            }
            // Down clamps to the last row and scrolls to keep it visible.
            case -2:
            case KEY_NUM8:
                {
                    ++menuIndex;
                    if (menuIndex >= rankingList.length - 1)
                    {
                        menuIndex = rankingList.length - 1;
                    }
                    if (menuIndex >= scrollOffset + visibleRows)
                    {
                        scrollOffset = menuIndex - visibleRows + 1;
                    }
                    break;
                }
            case -1:
            case KEY_NUM2:
                {
                    --menuIndex;
                    if (menuIndex < 0)
                    {
                        menuIndex = 0;
                    }
                    if (menuIndex < scrollOffset)
                    {
                        scrollOffset = menuIndex;
                    }
                    break;
                }
        }
    }

    /**
     * Rebuilds an int from 4 little-endian bytes, as written by saveReplays.
     */
    private static int bytesToInt(byte[] bytes)
    {
        // The masks stop sign extension: bytes 44, 1, 0, 0 give 300, and byte -1 counts as 255.
        return ((bytes[3] << 24) & 0xff000000) | ((bytes[2] << 16) & 0x00ff0000) | ((bytes[1] << 8) & 0x0000ff00) | (bytes[0] & 0x000000ff);
    }

    /**
     * Plays only when sound is on (0).
     */
    private void playMusicIfOn(int id, int repeat)
    {
        if (soundSetting == 0)
        {
            playMusic(id, repeat);
        }
    }

    /**
     * The in-game version draws the play backdrop under the pause panel; the menu version draws
     * the menu background. Then visibleRows help lines are drawn from scrollOffset, with arrows
     * when more lines lie above or below.
     */
    private void paintHelp(Graphics g, boolean ingame)
    {
        if (ingame)
        {
            paintBackdrop(g);
            g.drawImage(pauseImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            paintBackground(g);
        }

        int itemHeight = GameConfig.rowHeight + 2;
        // 190 px minus one row: a rowHeight of 18 gives 190 / 20 - 1 = 8 lines.
        visibleRows = (190 / itemHeight) - 1;

        g.setColor(0xffffff);
        // Lines start at y 80, one item height apart.
        for (int i = scrollOffset; i < scrollOffset + visibleRows; i++)
        {
            int lineY = 80 + itemHeight * (i - scrollOffset);

            g.drawString(helpLines[i], 10, lineY, Graphics.LEFT | Graphics.TOP);
        }

        if (lastKeyCode != -1 && lastKeyCode != KEY_NUM2)
        {
            if (scrollOffset != 0)
            {
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT270, 120, 67, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        else
        {
            if (scrollOffset != 0)
            {
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT270, 120, 67 - 3, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        if (lastKeyCode != -2 && lastKeyCode != KEY_NUM8)
        {
            if (scrollOffset + visibleRows != helpLines.length)
            {
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT90, 120, 80 + menuBackImages[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }
        else
        {
            if (scrollOffset + visibleRows != helpLines.length)
            {
                g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT90, 120, 80 + menuBackImages[0].getHeight() + 3, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * -7 returns to the pause menu or the main menu. Down and up scroll one line within 0 to
     * helpLines.length - visibleRows, using visibleRows from the last paint.
     */
    private void handleHelpKey(int keyCode, boolean ingame)
    {
        switch (keyCode)
        {
            case -7:
                if (ingame)
                {
                    setState(7, false);
                    return;
                }
                else
                {
                    setState(3, false);
                }
                break;
            case -2:
            case KEY_NUM8:
                // Stops once the last line is visible.
                if (scrollOffset < (helpLines.length - visibleRows))
                {
                    ++scrollOffset;
                    return;
                }
                break;
            case -1:
            case KEY_NUM2:
                if (scrollOffset > 0)
                {
                    --scrollOffset;
                    return;
                }
                break;
        }
    }

    /**
     * Each entry uses two text rows: a green title centred, and its value right-aligned half an
     * item lower. A null summary draws only the background.
     */
    private void paintRecordList(Graphics g)
    {
        // Doubled height: a rowHeight of 18 gives 40 px per entry, so 200 / 40 = 5 entries fit.
        int itemHeight = ((GameConfig.rowHeight + 2) << 1);
        visibleRows = 200 / itemHeight;
        paintBackground(g);
        if (recordRows != null)
        {
            g.setColor(0xffffff);
            for (int i = scrollOffset; i < scrollOffset + visibleRows; i++)
            {
                g.setColor(0x00ff00);
                // Entry i starts (i - scrollOffset) item heights below y 75.
                g.drawString(recordRows[i][0], 120, 75 + itemHeight * (i - scrollOffset), Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xffffff);
                g.drawString(recordRows[i][1], 235, 75 + itemHeight * (i - scrollOffset) + itemHeight / 2, Graphics.RIGHT | Graphics.TOP);
            }

            if (lastKeyCode != -1 && lastKeyCode != KEY_NUM2)
            {
                if (scrollOffset != 0)
                {
                    g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT270, 120, 62, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            else
            {
                if (scrollOffset != 0)
                {
                    g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT270, 120, 62 - 3, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }

            if (lastKeyCode != -2 && lastKeyCode != KEY_NUM8)
            {
                if (scrollOffset + visibleRows != recordRows.length)
                {
                    g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT90, 120, 75 + menuBackImages[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
                }
            }
            else
            {
                if (scrollOffset + visibleRows != recordRows.length)
                {
                    g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_ROT90, 120, 75 + menuBackImages[0].getHeight() + 3, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * -7 returns to screen 4. Down and up scroll one entry within range, using visibleRows from
     * the last paint.
     */
    private void handleRecordKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                setState(4, false);
                break;
            case -2:
            case KEY_NUM8:
                // Stops when the last entry is visible.
                if (scrollOffset < (recordRows.length - visibleRows))
                {
                    ++scrollOffset;
                    return;
                }
                break;
            case -1:
            case KEY_NUM2:
                if (scrollOffset > 0)
                {
                    --scrollOffset;
                    return;
                }
                break;
        }
    }

    // blends c0 into c1 along a side that is 20 pixels long
    private static int[] createGradient(int w, int h, int c0, int c1, int band)
    {
        // Per-pixel ARGB. When h is 20 the colour steps along y, when w is 20 it steps along x,
        // and x wins if both are 20. Each step is c0 + diff × k / 20, so the last row reaches only
        // 19/20 of the way to c1.
        int[] tmp = new int[w * h];
        // c0 >>> 24 reads alpha unsigned, so 0xA0 gives 160 even though the int is negative.
        int alpha0 = c0 >>> 24,
                red0 = (c0 >> 16) & 0xff,
                green0 = (c0 >> 8) & 0xff,
                blue0 = c0 & 0xff,
                alpha1 = c1 >>> 24,
                red1 = (c1 >> 16) & 0xff,
                green1 = (c1 >> 8) & 0xff,
                blue1 = c1 & 0xff,
                alphaDiff = alpha1 - alpha0,
                redDiff = red1 - red0,
                greenDiff = green1 - green0,
                blueDiff = blue1 - blue0,
                alpha = 0,
                red = 0,
                green = 0,
                blue = 0;
        for (int y = 0; y < h; ++y)
        {
            // For the top shadow alpha falls from 160 at y 0 to 160 - 152 = 8 at y 19.
            if (20 == h)
            {
                alpha = alpha0 + (alphaDiff * y / 20);
                red = red0 + (redDiff * y / 20);
                green = green0 + (greenDiff * y / 20);
                blue = blue0 + (blueDiff * y / 20);
            }
            for (int x = 0; x < w; ++x)
            {
                // The left and right shadows vary along x, since their width is 20.
                if (20 == w)
                {
                    alpha = alpha0 + (alphaDiff * x / 20);
                    red = red0 + (redDiff * x / 20);
                    green = green0 + (greenDiff * x / 20);
                    blue = blue0 + (blueDiff * x / 20);
                }
                // Channels are masked back into ARGB order.
                tmp[w * y + x] = ((alpha << 24) & 0xff000000) | ((red << 16) & 0x00ff0000) | ((green << 8) & 0x0000ff00) | (blue & 0xff);
            }
        }
        return tmp;
    }

    /**
     * Draws a w × h block from data whose rows are w pixels long.
     */
    private static void drawPixels(Graphics g, int[] data, int x, int y, int w, int h)
    {
        // true keeps the alpha, so the shadows blend with the scene.
        g.drawRGB(data, 0, w, x, y, w, h, true);
    }

    /**
     * Draws the loading screen: the percentage above a centred bar frame, then the fill segments
     * and end caps clipped to the loaded share of the width.
     */
    private void paintLoading(Graphics g)
    {
        paintBackground(g);

        // filledW is the loaded share of the bar: a 200 px bar at 35 % shows 70 px.
        int barW = commonImages[2].getWidth(),
                barH = commonImages[2].getHeight(),

                loadingPicX = (240 - barW) / 2,
                loadingPicY = (320 - barH) / 2,

                filledW = (barW * loadProgress) / 100,

                procBarStartX = 8,

                procBarEndX = barW - 8,
                segmentW = commonImages[4].getWidth();
        g.setColor(0xffffff);
        g.drawString("载入中..." + loadProgress, 120, loadingPicY - 4, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(commonImages[2], loadingPicX, loadingPicY, Graphics.LEFT | Graphics.TOP);

        // Everything drawn up to the clip reset is cut at filledW, so the fill grows with
        // progress.
        g.setClip(loadingPicX, loadingPicY, filledW, barH);
        for (int x = loadingPicX + procBarStartX; x < loadingPicX + procBarEndX; x += segmentW)
        {
            g.drawImage(commonImages[4], x + 2, loadingPicY + 2, Graphics.LEFT | Graphics.TOP);
        }
        // End caps sit at both ends, the right one mirrored, and appear only once the clip reaches
        // them.
        g.drawImage(commonImages[3], loadingPicX + 2, loadingPicY + 2, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(commonImages[3], 0, 0, commonImages[3].getWidth(), commonImages[3].getHeight(), Sprite.TRANS_MIRROR, loadingPicX + barW - 2, loadingPicY + 2, Graphics.RIGHT | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
    }

    /** Called when the system is about to interrupt the program, e.g. for an incoming call. */
    public final void hideNotify()
    {
        // Music is paused before the flag is set, so it is silent during the interruption.
        pauseMusic();
        paused = true;
    }

    /**
     * Shows the sound state centred with left and right arrows over the play backdrop in game, or
     * the menu background outside it.
     */
    private void paintSoundOptions(Graphics g, boolean gameplay)
    {
        if (gameplay)
        {
            paintBackdrop(g);
            g.drawImage(pauseImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            paintBackground(g);
        }

        g.setColor(0xffffff);

        // 0 shows the on text and 1 the off text.
        if (soundSetting == 0)
        {
            g.drawString("声音：开启", 120, 160, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.drawString("声音：关闭", 120, 160, Graphics.HCENTER | Graphics.TOP);
        }

        if (lastKeyCode != -3 && lastKeyCode != KEY_NUM4)
        {
            g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_MIRROR, 60, 160, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.drawRegion(commonImages[1], 0, 0, commonImages[1].getWidth(), commonImages[1].getHeight(), Sprite.TRANS_MIRROR, 60 - 3, 160, Graphics.HCENTER | Graphics.TOP);
        }

        if (lastKeyCode != -4 && lastKeyCode != KEY_NUM6)
        {
            g.drawImage(commonImages[1], 180, 160, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.drawImage(commonImages[1], 180 + 3, 160, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Reuses an existing unclosed player. Otherwise it opens "/<id>.mid" (999 gives "/999.mid")
     * and returns false if the resource is missing or the player cannot be made.
     */
    private boolean loadMusic(int id)
    {
        InputStream is = null;
        // A player that is not closed is kept, whatever song it holds.
        if (musicPlayer != null)
        {
            if (musicPlayer.getState() != Player.CLOSED)
            {
                return true;
            }
        }
        try
        {
            // A missing resource gives false and no player.
            if ((is = this.getClass().getResourceAsStream("/" + id + ".mid")) == null)
            {
                return false;
            }
            musicPlayer = Manager.createPlayer(is, "audio/midi");
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /** Plays the midi resource named after id. */
    private void playMusic(int id, int loopCount)
    {
        // Releasing first means loadMusic always builds a new player for id.
        releaseMusic();
        if (!loadMusic(id))
        {
            return;
        }
        try
        {
            musicPlayer.setLoopCount(loopCount);
            // Realizes and prefetches as needed before starting; errors are ignored, so a failure
            // just means silence.
            if (musicPlayer.getState() == Player.UNREALIZED)
            {
                musicPlayer.realize();
                musicPlayer.prefetch();
            }
            else if (musicPlayer.getState() == Player.REALIZED)
            {
                musicPlayer.prefetch();
            }
            musicPlayer.start();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stops a running player without releasing it, so resumeMusic can start it again. Returns true
     * when a player exists.
     */
    private boolean pauseMusic()
    {
        try
        {
            if (musicPlayer != null)
            {
                if (musicPlayer.getState() == Player.STARTED)
                {
                    musicPlayer.stop();
                }
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Restarts the held player only when sound is on (0). Returns false when off, with no player,
     * or on error.
     */
    private boolean resumeMusic()
    {
        if (soundSetting != 0)
        {
            return false;
        }
        try
        {
            if (musicPlayer != null)
            {
                musicPlayer.start();
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Stops a started player, closes it and sets the field to null. Returns true when there was a
     * player to release.
     */
    private boolean releaseMusic()
    {
        try
        {
            if (musicPlayer != null)
            {
                if (musicPlayer.getState() == Player.STARTED)
                {
                    musicPlayer.stop();
                    musicPlayer.close();
                }
                else
                {
                    musicPlayer.close();
                }
                musicPlayer = null;
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }
}
