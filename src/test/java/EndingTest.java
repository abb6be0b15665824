import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ending and score upload, then the gallery it unlocks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest extends GameDriver {
	static volatile String proxyRequest;
	static volatile int firstTunnelledByte = -1;

	/**
	 * A loopback socket that the proxy properties send the score upload to. It answers a CONNECT
	 * and keeps the first byte sent through the tunnel.
	 */
	static void listenForTheScore() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
		}
		Thread accept = new Thread(() -> {
			try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
				StringBuilder head = new StringBuilder();
				for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1;) {
					head.append((char) c);
				}
				proxyRequest = head.toString();
				if (proxyRequest.startsWith("CONNECT ")) {
					socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					firstTunnelledByte = in.read();
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** Debug mode up to floor 11, where the picture ends the game; then the name and phone boxes. */
	static void finishGame() throws Exception {
		listenForTheScore();
		newGame();
		debugOn();
		debugUpTo(11);
		game.keyPressed(MagicTowerGame.KEY_7);
		waitFor("the name box", () -> current() instanceof TextBox);
		assertEquals(1, game.getPrefs().getInt("win", 0));
		((TextBox) current()).setString("Hero");
		command(current(), "確定");
		waitFor("the phone box", () -> "上傳資料--電話".equals(current().getTitle()));
		((TextBox) current()).setString("0912345678");
		command(current(), "傳送");
		waitFor("the title menu", () -> current() == game.getMenu());
	}

	@Test
	public void aTheEndingRecordsTheWinUploadsTheScoreAndUnlocksTheGallery() throws Exception {
		finishGame();
		waitFor("the score upload", () -> proxyRequest != null);
		assertTrue(proxyRequest, proxyRequest.startsWith("CONNECT "));
		// The name and phone number go through the tunnel inside TLS, which starts with a handshake record.
		waitFor("the TLS handshake", () -> firstTunnelledByte != -1);
		assertEquals(0x16, firstTunnelledByte);
		assertArrayEquals(new String[] {"新遊戲", "欣賞圖片", "音效:開", "說明", "關於", "退出"}, menuItems());
	}

	@Test
	public void bTheGalleryShowsTheThreePicturesThenTheMenu() throws Exception {
		if (game == null || game.getPrefs().getInt("win", 0) != 1) {
			finishGame();
		}
		game.onItemSelected("欣賞圖片");
		waitFor("the first picture", () -> current() == game && game.gameState == MagicTowerGame.STATE_GIRL);
		for (int i = 1; i <= 3; i++) {
			int shown = i;
			waitFor("picture " + i, () -> (Integer) field("girlIndex") == shown && field("images") != null
					&& ((Object[]) field("images"))[12] != null);
		}
		waitFor("the menu", () -> current() == game.getMenu());
		assertEquals(4, field("girlIndex"));
	}
}
