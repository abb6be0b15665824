/*
 * Checks the title and in-game menus against the game's sound player, record store, screens and
 * pause state, and that command changes made from two threads at once throw nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

import app.core.Util;
import app.game.MidiPlayer;

/** Sound, help and about, the menu and pausing. */
public class MenuTest extends GameDriver {
	/** The preferences as the record store holds them. */
	static Hashtable<String, String> storedPrefs() throws IOException, RecordStoreException {
		// Opened without creating, so the test fails if nothing has been stored yet; the record is
		// copied out before the store closes.
		RecordStore store = RecordStore.openRecordStore("Prefs", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		Hashtable<String, String> prefs = new Hashtable<>();
		// Record 1 holds a count, then that many key and value pairs written as UTF strings.
		for (int size = in.readInt(); size-- > 0;) {
			prefs.put(in.readUTF(), in.readUTF());
		}
		return prefs;
	}

	@Test
	public void theSoundItemFlipsItsLabelThePlayerAndTheStoredChoice() throws Exception {
		start();
		assertTrue(game.soundPlayer.isPlaying());
		// Turning sound off stops the title music, relabels item 1 and stores "2" under sound.
		game.onItemSelected("音效:開");
		assertEquals("音效:關", game.getMenu().getString(1));
		assertFalse(game.soundPlayer.isEnabled());
		assertFalse(game.soundPlayer.isPlaying());
		assertEquals("2", storedPrefs().get("sound"));
		newGame();
		assertFalse(game.soundPlayer.isPlaying());

		game.onItemSelected("音效:關");
		// In the in-game menu the sound item sits at index 3, not 1.
		assertEquals("音效:開", game.getMenu().getString(3));
		assertTrue(game.soundPlayer.isEnabled());
		assertEquals("1", storedPrefs().get("sound"));
		step(UP);
		step(UP);
		step(UP);
		step(LEFT);
		// The walk leads to the floor-0 monster at (4,6); the battle starts a track now that sound
		// is on.
		arrow(UP);
		assertTrue(game.soundPlayer.isPlaying());
		waitIdle();
	}

	/** A missing track, last in the list, leaves no player current; the others still play. */
	@Test
	public void aTrackThatFailsToLoadStopsNoOtherTrack() {
		start();
		MidiPlayer player = new MidiPlayer(new byte[][] {game.soundPlayer.getTrack(0), Util.readResource("/snd/none.mid")});
		assertEquals(Player.CLOSED, player.getState());
		// Track 1 fails to load; track 0 must still play after it.
		player.play(1);
		player.play(0);
		assertTrue(player.isPlaying());
		player.stop();
	}

	@Test
	public void helpAndAboutShowTheirFormsAndReturnToTheMenu() {
		start();
		game.onItemSelected("說明");
		waitFor("the help form", () -> current() instanceof Form);
		assertEquals("說明", current().getTitle());
		command(current(), "返回");
		waitFor("the menu", () -> current() == game.getMenu());
		game.onItemSelected("關於");
		waitFor("the about form", () -> current() instanceof Form);
		assertEquals("關於", current().getTitle());
		command(current(), "確定");
		waitFor("the menu", () -> current() == game.getMenu());
	}

	@Test
	public void theMenuAndPauseCommandsAndTheHostPausingTheMidlet() {
		PlayerController hero = newGame();
		command(game, "選單");
		waitFor("the menu", () -> current() == game.getMenu());
		assertEquals("繼續遊戲", game.getMenu().getString(0));
		game.onItemSelected("繼續遊戲");
		waitFor("the game", () -> current() == game);
		waitIdle();

		// While paused, up leaves the hero at y 10; once resumed, the same key moves him to 9.
		command(game, "暫停");
		assertTrue(game.isPaused());
		arrow(UP);
		assertEquals(10, hero.position.y);
		command(game, "繼續");
		assertFalse(game.isPaused());
		arrow(UP);
		assertEquals(9, hero.position.y);

		// The host pausing the MIDlet brings up the menu too.
		midlet.pauseApp();
		waitFor("the menu", () -> current() == game.getMenu());
	}

	/**
	 * The loader thread sets the menu command while the event thread pauses or resumes; both end
	 * as at the title.
	 */
	@Test
	public void twoThreadsCanChangeTheCommandsAtOnce() throws InterruptedException {
		start();
		AtomicReference<Throwable> error = new AtomicReference<>();
		Thread loader = new Thread(() -> {
			try {
				// Each loop alternates its value, so every call changes the state; with i ending
				// at 19999 the menu ends enabled and the game unpaused.
				for (int i = 0; i < 20000; i++) game.setMenuEnabled(i % 2 == 1);
			} catch (Throwable t) {
				error.set(t);
			}
		});
		loader.start();
		try {
			for (int i = 0; i < 20000; i++) game.setPaused(i % 2 == 0);
		} catch (Throwable t) {
			error.set(t);
		}
		// Join before the check so an error from the loader is seen.
		loader.join();
		assertNull(error.get());
	}
}
