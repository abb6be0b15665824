/*
 * Stand-in for the game maker's score server, which can't be had. Not part of the game's build:
 * start it with `java stubs/ScoreServer.java PORT HOST`. It listens on a loopback port as the
 * HTTPS proxy that the start command names, opens the tunnel that a CONNECT asks for and answers
 * in it as HOST over TLS, with a certificate that it makes once with keytool in
 * target/score-server.p12 and that the start command trusts. It prints each connection and the
 * bytes it carries, and answers a request with 200.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ScoreServer {
    static final String PASSWORD = "score-server";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        SSLContext tls = tlsContext(args[1], new File("target/score-server.p12"));
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("score server on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("connection from " + socket.getRemoteSocketAddress());
                    String head = readRequest(socket.getInputStream());
                    System.out.println(head.isEmpty() ? "(closed with no bytes)" : head);
                    if (head.startsWith("CONNECT ")) {
                        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                        SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, false);
                        tunnel.setUseClientMode(false);
                        tunnel.startHandshake();
                        System.out.println(tunnel.getSession().getProtocol() + " " + tunnel.getSession().getCipherSuite());
                        String request = readRequest(tunnel.getInputStream());
                        System.out.println(request.isEmpty() ? "(closed with no bytes)" : request);
                        if (!request.isEmpty()) {
                            OutputStream out = tunnel.getOutputStream();
                            out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                    .getBytes(StandardCharsets.US_ASCII));
                            out.flush();
                        }
                    }
                } catch (IOException e) {
                    System.out.println(e);
                }
            }
        }
    }

    /** The TLS side of HOST, from a key store made with keytool on the first start. */
    static SSLContext tlsContext(String host, File store) throws Exception {
        if (!store.exists()) {
            store.getAbsoluteFile().getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "score-server",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD)
                    .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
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
