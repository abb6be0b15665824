import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless mode and acts on it as a player
 * does: menu choices by label, keys by code, commands by label, waiting on the game's own state.
 */
class GameDriver {
	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
	static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
	static GameMidlet midlet;
	static MagicTowerGame game;

	/** Starts the MIDlet once and waits for the title menu. */
	static MagicTowerGame start() {
		if (game == null) {
			new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"})).start();
			waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
			midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
			game = midlet.gameCanvas;
			waitFor("the title menu", () -> current() == game.getMenu());
		}
		return game;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static String[] menuItems() {
		String[] items = new String[game.getMenu().size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = game.getMenu().getString(i);
		}
		return items;
	}

	/** A private field of the game, read as the tests need it. */
	static Object field(String name) {
		try {
			Field f = MagicTowerGame.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static PlayerController hero() {
		return (PlayerController) field("hero");
	}

	/** Fires the command with this label on the displayable, as the host does. */
	static void command(Displayable d, String label) {
		try {
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
			commands.setAccessible(true);
			listener.setAccessible(true);
			for (Object c : (Vector<?>) commands.invoke(d)) {
				if (((Command) c).getLabel().equals(label)) {
					((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Chooses 新遊戲 and pages through the banner and the narration. */
	static PlayerController newGame() {
		start();
		game.onItemSelected("新遊戲");
		waitFor("floor 0", () -> game.gameState == MagicTowerGame.STATE_PLAYING && game.stageIndex == 0
				&& game.dialogOpen);
		closeDialogs();
		return hero();
	}

	/** Pages every open dialog, and those it chains into, until the hero is free. */
	static void closeDialogs() {
		pageUntil("the dialogs to close", GameDriver::idle);
		sleep(300);
		pageUntil("the dialogs to close", GameDriver::idle);
	}

	/** Pages open dialogs with a key that does nothing else, until the condition holds. */
	static void pageUntil(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			if (game.dialogOpen) {
				game.keyPressed(MagicTowerGame.KEY_0);
				sleep(100);
			}
			return condition.getAsBoolean();
		});
	}

	static boolean idle() {
		return hero() != null && hero().canAct && !game.battleActive && !game.messageShowing && !game.dialogOpen
				&& !(Boolean) field("floorChanging") && game.gameState == MagicTowerGame.STATE_PLAYING;
	}

	/** Presses the key whose game action is the given one. */
	static void arrow(int gameAction) {
		game.keyPressed(game.getKeyCode(gameAction));
	}

	/** Waits until the hero is free again after a step, message, battle or floor change. */
	static void waitIdle() {
		waitFor("the hero to be free", GameDriver::idle);
		sleep(300);
		waitFor("the hero to be free", GameDriver::idle);
	}

	/** Steps and waits until the hero is free again. */
	static void step(int gameAction) {
		arrow(gameAction);
		waitIdle();
	}

	/** Floor 0: kills both slimes, talks to the priest and arrives on floor 1. */
	static PlayerController rescue() {
		newGame();
		step(UP);
		step(UP);
		step(UP);
		step(LEFT);
		step(UP);
		step(RIGHT);
		step(RIGHT);
		step(UP);
		step(LEFT);
		arrow(UP);
		pageUntil("floor 1", () -> game.stageIndex == 1);
		closeDialogs();
		return hero();
	}

	/** 1 five times, then 3. */
	static void debugOn() {
		for (int i = 0; i < 5; i++) {
			game.keyPressed(MagicTowerGame.KEY_1);
		}
		game.keyPressed(MagicTowerGame.KEY_3);
	}

	/** In debug mode, goes up with 3 to the given floor, closing the dialogs of each arrival. */
	static void debugUpTo(int floor) {
		while (game.stageIndex < floor) {
			int next = game.stageIndex + 1;
			game.keyPressed(MagicTowerGame.KEY_3);
			waitFor("floor " + next, () -> game.stageIndex == next);
			closeDialogs();
		}
	}

	static byte tile(int x, int y) {
		return game.currentMap[x][y];
	}
}
