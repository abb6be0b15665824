/*
 * Ties the MIDlet lifecycle to a single game canvas: the constructor builds it and makes it the
 * current display, then start, pause and destroy forward to resumeIfShown, pauseGame and quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
	MagicTowerGame gameCanvas;
	public GameMidlet() {
		System.out.println("GameMidlet");
		gameCanvas = new MagicTowerGame(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
	protected void startApp() throws MIDletStateChangeException {
		System.out.println("startApp");
		// this midlet is starting or resuming
		gameCanvas.resumeIfShown();
	}
	protected void pauseApp() {
		System.out.println("pauseApp");
		// this midlet is suspending
		gameCanvas.pauseGame();
	}
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		System.out.println("destroyApp");
		// this midlet is being removed
		gameCanvas.quit();
	}
}
