import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The online ranking: sub-menu entry 4, the wait screen, then the list or the failure paths. */
public class RankingTest {
    private Game game;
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
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private void pointGameAt(int port) {
        System.setProperty("game.server", "http://127.0.0.1:" + port + "/audition4");
    }

    private void requestRanking() throws Exception {
        game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    }

    @Test
    public void rankingListShowsTheStandInServersRowsAndScrolls() throws Exception {
        int port = freePort();
        // the README's command for the stand-in server
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java",
                "" + port, "stubs/ranking.txt").inheritIO().start();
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
        assertEquals(14, rows.length);
        assertArrayEquals(new String[]{"阿强", "青春舞曲", "30100"}, rows[0]);
        assertArrayEquals(new String[]{"思思", "快乐节拍", "7600"}, rows[13]);

        Thread.sleep(200);
        int visible = (Integer) game.field("visibleRows");
        assertTrue(visible < rows.length);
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

    @Test
    public void aReplyThatIsNotARankingShowsTheFailureMessage() throws Exception {
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = busy.accept()) {
                    InputStream in = socket.getInputStream();
                    String request = "";
                    while (!request.endsWith("rank|||")) {
                        request += (char) in.read();
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nbusy|".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            pointGameAt(busy.getLocalPort());
            requestRanking();
            game.waitState(4, 10000);
        }
        Object box = game.field("messageBox");
        game.waitFor("the failure message", 2000, () -> Game.get(box, "lines") != null);
        assertTrue(String.join("", (String[]) Game.get(box, "lines")).contains("获取成绩列表失败！"));
    }

    @Test
    public void withoutAServerTheWaitScreenGivesUpAfterTenSeconds() throws Exception {
        pointGameAt(freePort());
        requestRanking();
        game.waitFor("the wait screen to give up", 15000, () -> (Integer) game.field("rightKeyAction") == 1);
        assertTrue((Long) game.field("httpElapsed") >= 10000);
        assertEquals(8, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
    }
}
