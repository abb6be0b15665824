import app.game.GameScreen;
import java.util.TimerTask;

class StateTicker extends TimerTask {
	private MagicTowerGame game;
	StateTicker (MagicTowerGame game) {
		this.game = game;
	}
	// dispatches each timer tick by the current game state
	public void run () {
		// Runs on the Timer's thread. States other than 1, 3, 4, 6, 7 and 10 ignore the tick.
		if (game.gameState == 1 || game.gameState == 6) game.onTimerTick ();
		else
		if (game.gameState == 3) game.animateMap ();
		else
		if (game.gameState == 7) game.showInfo ();
		else
		if (game.gameState == 4) {
			((GameScreen)game).flush ();
		}
		else
		if (game.gameState == 10) game.showGirlSequence ();
	}
}
