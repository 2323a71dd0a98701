/*
 * Tests the online ranking request made from game sub-menu entry 4 against local HTTP endpoints.
 * These are a separate server process fed from a rows file, a thread that answers requests on a
 * ServerSocket with scripted replies, or a port with nothing listening. Each test points the game
 * at a loopback port through the game.server system property. It then checks whether the ranking
 * list (state 11) appears or the game falls back to the sub-menu (state 4) with a failure message.
 * It also checks how the wait screen (state 8) gives up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The online ranking: sub-menu entry 4, the wait screen, then the list or the failure paths. */
public class RankingTest {
    private Game game;
    /**
     * This is set only by the test that starts a server process; stopServer destroys it after each
     * test, so the process does not outlive the test.
     */
    private Process server;

    @Before
    public void start() throws Exception {
        game = new Game();
        game.toMainMenu();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free loopback port; the socket is closed before
        // the number is returned. The port is free only at that moment, and in the no-server test
        // nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private void pointGameAt(int port) {
        // Each test sets this after the MIDlet is already running, so the tests rely on the game
        // reading it when it makes the request.
        System.setProperty("game.server", "http://127.0.0.1:" + port + "/audition4");
    }

    private void requestRanking() throws Exception {
        // FIRE opens the sub-menu from the main menu, four downs reach entry 4, and FIRE sends the
        // request.
        game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    }

    @Test
    public void rankingListShowsTheStandInServersRowsAndScrolls() throws Exception {
        int port = freePort();
        // the README's command for the stand-in server
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java",
                "" + port, "stubs/ranking.txt").inheritIO().start();
        // Polls by connecting until the server accepts, allowing 20 s for the source file to be
        // compiled and started.
        game.waitFor("the stand-in server", 20000, () -> {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        pointGameAt(port);
        requestRanking();
        game.waitState(11, 10000);

        String[][] rows = (String[][]) game.field("rankingList");
        // The file yields 14 rows of three strings each: player, song and score.
        assertEquals(14, rows.length);
        assertArrayEquals(new String[]{"阿强", "青春舞曲", "30100"}, rows[0]);
        assertArrayEquals(new String[]{"思思", "快乐节拍", "7600"}, rows[13]);

        // The pause lets a paint set visibleRows.
        Thread.sleep(200);
        int visible = (Integer) game.field("visibleRows");
        assertTrue(visible < rows.length);
        // Pressing down visible times scrolls the list by only one row, and as many presses of 2
        // bring the offset back to 0.
        for (int i = 0; i < visible; i++) {
            game.press(Game.DOWN);
        }
        assertEquals(1, game.field("scrollOffset"));
        for (int i = 0; i < visible; i++) {
            game.press(Game.KEY_2);
        }
        assertEquals(0, game.field("scrollOffset"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
    }

    /** Answers one ranking request on the socket with the given parts, flushed 300 ms apart. */
    private static void answer(ServerSocket server, CountDownLatch ready, String... parts) {
        // Accepts one connection and reads it one char at a time until the request ends in
        // rank|||. It then waits on the latch before replying. The socket closes once all parts
        // are written, which ends the body of the Connection: close reply.
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            String request = "";
            while (!request.endsWith("rank|||")) {
                request += (char) in.read();
            }
            ready.await();
            OutputStream out = socket.getOutputStream();
            for (String part : parts) {
                out.write(part.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Each part is flushed, then followed by a 300 ms pause, so the header and the
                // body reach the game in separate reads.
                Thread.sleep(300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The given length must equal the body's UTF-8 byte count.
     */
    private static String head(int length) {
        return "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + length + "\r\n\r\n";
    }

    @Test
    public void aReplyInPartsIsReadWholeAndAnEmptyOrOtherReplyShowsTheFailureMessage() throws Exception {
        // A latch at zero lets every reply go out at once. A backlog of one is enough, because the
        // three answers accept one request after another on one thread.
        CountDownLatch now = new CountDownLatch(0);
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // The 31 bytes add up as follows: rank| is 5, a two-character name at three UTF-8
                // bytes each is 6, a separator 1, a four-character song name 12, a separator 1,
                // and 30100| 6.
                answer(slow, now, head(31), "rank|阿强|青春舞曲|30100|");
                answer(slow, now, head(0));
                answer(slow, now, head(5) + "busy|");
            }).start();
            pointGameAt(slow.getLocalPort());
            requestRanking();
            game.waitState(11, 10000);
            assertArrayEquals(new String[]{"阿强", "青春舞曲", "30100"}, ((String[][]) game.field("rankingList"))[0]);

            // Back in the sub-menu, the cursor is again at entry 0, so four downs reach the
            // ranking. That second request gets an empty body, and the game returns to state 4
            // with the failure message.
            game.press(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
            game.waitState(4, 10000);
            assertTrue(game.message().contains("获取成绩列表失败！"));

            // The third request gets a body that does not start with rank, and it fails the same
            // way.
            game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
            game.waitState(4, 10000);
            assertTrue(game.message().contains("获取成绩列表失败！"));
        }
    }

    @Test
    public void aReplyAfterTheWaitScreenGaveUpIsNotTakenForTheNextRequest() throws Exception {
        // The first answer reads the request, then holds its busy reply until this latch is
        // counted down. The test does so only after the wait screen has given up.
        CountDownLatch back = new CountDownLatch(1);
        try (ServerSocket late = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                answer(late, back, head(5) + "busy|");
                answer(late, new CountDownLatch(0), head(31), "rank|阿强|青春舞曲|30100|");
            }).start();
            pointGameAt(late.getLocalPort());
            requestRanking();
            // rightKeyAction becomes 1 when the wait screen gives up; the right soft key then
            // leads back to the sub-menu.
            game.waitFor("the wait screen to give up", 15000, () -> (Integer) game.field("rightKeyAction") == 1);
            game.press(Game.RIGHT_SOFT);
            assertEquals(4, game.state());
            // Releases the first reply when no request is waiting for it; the network object still
            // stores it in responseData.
            back.countDown();
            Object network = game.field("network");
            game.waitFor("the late reply", 5000, () -> Game.get(network, "responseData") != null);
            // A new request gets the second answer, a valid list. Reaching state 11 shows the
            // stale busy reply was not read as its answer.
            game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
            game.waitState(11, 10000);
        }
    }

    @Test
    public void withoutAServerTheWaitScreenGivesUpAfterTenSeconds() throws Exception {
        // With nothing listening, the wait screen (state 8) still stays until httpElapsed has
        // passed 10000 ms before giving up.
        pointGameAt(freePort());
        requestRanking();
        game.waitFor("the wait screen to give up", 15000, () -> (Integer) game.field("rightKeyAction") == 1);
        assertTrue((Long) game.field("httpElapsed") >= 10000);
        assertEquals(8, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
    }
}
