import java.util.TimerTask;

class StateTicker extends TimerTask {
	private MagicTowerGame game;
	StateTicker (MagicTowerGame game) {
		this.game = game;
	}
	// dispatches each timer tick by the current game state
	public void run () {
		// Runs on the Timer's thread. Other states ignore the tick.
		if (game.gameState == MagicTowerGame.STATE_TITLE || game.gameState == MagicTowerGame.STATE_LOADING) game.onTimerTick ();
		else
		if (game.gameState == MagicTowerGame.STATE_PLAYING) game.animateMap ();
		else
		if (game.gameState == MagicTowerGame.STATE_INFO) game.showInfo ();
		else
		if (game.gameState == MagicTowerGame.STATE_STAGE_OVER) {
			game.flush ();
		}
		else
		if (game.gameState == MagicTowerGame.STATE_GIRL) game.showGirlSequence ();
	}
}
