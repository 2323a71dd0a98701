/*
 * Stand-in for the game's online server, which can't be had here. It listens on loopback and
 * answers the one request the game sends, the ranking request "rank|<user>|<secret>|", with
 * "rank|" followed by one "<name>|<song>|<score>|" row per line of its table, highest score
 * first. Any other request gets "unknown|", which is no command word of the game.
 *
 * Run from the project root: java stubs/RankServer.java [port] [table]
 * (defaults 8080 and stubs/ranking.txt; the table holds one name|song|score row per line).
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RankServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path table = Paths.get(args.length > 1 ? args[1] : "stubs/ranking.txt");
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("RankServer listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket, table);
                } catch (IOException e) {
                    System.out.println("request failed: " + e);
                }
            }
        }
    }

    private static void answer(Socket socket, Path table) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(line.substring("content-length:".length()).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        String request = new String(body, StandardCharsets.UTF_8);
        System.out.println("request: " + request);
        byte[] reply = (request.startsWith("rank|") ? ranking(table) : "unknown|").getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(reply);
        out.flush();
    }

    private static String ranking(Path table) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] row = line.split("\\|");
            if (row.length == 3) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Integer.parseInt(b[2].trim()) - Integer.parseInt(a[2].trim()));
        StringBuilder reply = new StringBuilder("rank|");
        for (String[] row : rows) {
            reply.append(row[0]).append('|').append(row[1]).append('|').append(row[2].trim()).append('|');
        }
        return reply.toString();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
