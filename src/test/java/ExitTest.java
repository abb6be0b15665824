/*
 * Chooses exit at the title menu and waits until the MIDlet stops being current.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {
	@Test
	public void exitDestroysTheMidlet() {
		start();
		game.onItemSelected("退出");
		waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
