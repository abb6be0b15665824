/*
 * Stand-in for the game maker's score server, which can't be had. Not part of the game's build:
 * start it with `java stubs/ScoreServer.java PORT`. It listens on a loopback port, prints each
 * connection and whatever bytes it carries, and answers a request with 200. The start command
 * points the game's fixed score address at it through the JVM's HTTP proxy properties.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ScoreServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("score server on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("connection from " + socket.getRemoteSocketAddress());
                    String request = readRequest(socket.getInputStream());
                    System.out.println(request.isEmpty() ? "(closed with no bytes)" : request);
                    if (!request.isEmpty()) {
                        OutputStream out = socket.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }
            }
        }
    }

    /** Reads the head and, by its Content-Length, the body; or whatever comes before the close. */
    static String readRequest(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int length = -1;
        int c;
        while ((c = in.read()) != -1) {
            bytes.write(c);
            String text = bytes.toString(StandardCharsets.UTF_8);
            int end = text.indexOf("\r\n\r\n");
            if (end >= 0) {
                if (length < 0) {
                    length = 0;
                    for (String line : text.substring(0, end).split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                }
                if (bytes.size() >= end + 4 + length) {
                    break;
                }
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
