/*
 * Plays floor 0 from a new game without debug keys: the opening dialogs, walking and view
 * scrolling, a fled and a won battle, and the priest's rescue that ends on floor 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, walking, battles and the rescue on floor 0, without debug mode. */
public class FloorZeroTest extends GameDriver {
	@Test
	public void newGameShowsTheBannerThenTheNarrationPagedTwelveCharactersAtATime() {
		// Uses start rather than newGame, so the banner is still up to check.
		start();
		game.onItemSelected("新遊戲");
		waitFor("the banner", () -> game.gameState == MagicTowerGame.STATE_PLAYING && game.dialogOpen);
		assertEquals(0, game.stageIndex);
		assertEquals(MagicTowerGame.TITLE_BANNER_TEXT, field("dialogText"));
		assertFalse(hero().canAct);
		game.keyPressed(MagicTowerGame.KEY_5);
		waitFor("the narration", () -> MagicTowerGame.RESCUE_NARRATION_TEXT.equals(field("dialogText")));
		// 18 characters: two pages, then the next key closes it
		game.keyPressed(MagicTowerGame.KEY_5);
		sleep(500);
		assertTrue(game.dialogOpen);
		// dialogScroll counts pages from 0, so characters 13 to 18 are on page 1.
		assertEquals(1, field("dialogScroll"));
		game.keyPressed(MagicTowerGame.KEY_5);
		waitFor("the dialog to close", () -> !game.dialogOpen && hero().canAct);
	}

	@Test
	public void theHeroWalksOnFloorTilesFacesTheWayPressedAndScrollsTheView() {
		PlayerController hero = newGame();
		assertEquals(5, hero.position.x);
		assertEquals(10, hero.position.y);
		assertEquals(2, game.mapX);
		step(LEFT);
		// KEY_4 acts at once on plain floor; mapX stays 2 with the hero at x 3, then becomes 1 at
		// x 2 and 0 at x 0.
		game.keyPressed(MagicTowerGame.KEY_4);
		assertEquals(3, hero.position.x);
		assertEquals(PlayerController.LEFT, hero.facing);
		assertEquals(2, game.mapX);
		step(LEFT);
		assertEquals(1, game.mapX);
		step(LEFT);
		step(LEFT);
		assertEquals(0, hero.position.x);
		assertEquals(0, game.mapX);
		assertEquals(6, tile(5, 10));
		// Six presses of 2 take y from 10 up to 4, and the view follows to mapY 3.
		for (int i = 0; i < 6; i++) {
			game.keyPressed(MagicTowerGame.KEY_2);
		}
		assertEquals(4, hero.position.y);
		assertEquals(PlayerController.UP, hero.facing);
		assertEquals(3, game.mapY);
		// a wall (7) stops the hero, who still turns
		game.keyPressed(MagicTowerGame.KEY_6);
		assertEquals(0, hero.position.x);
		assertEquals(PlayerController.RIGHT, hero.facing);
		assertEquals(7, tile(1, 4));
		step(DOWN);
		assertEquals(5, hero.position.y);
		assertEquals(PlayerController.DOWN, hero.facing);
	}

	@Test
	public void aWonBattlePaysAndClearsTheTileAndZeroFlees() {
		PlayerController hero = newGame();
		step(UP);
		step(UP);
		step(UP);
		step(RIGHT);
		arrow(UP);
		assertTrue(game.battleActive);
		// 0 flees: the battle ends at once, the monster's tile keeps 31 and no experience is
		// given.
		game.keyPressed(MagicTowerGame.KEY_0);
		assertFalse(game.battleActive);
		assertTrue(hero.canAct);
		assertEquals(31, tile(6, 6));
		assertEquals(0, hero.experience);

		step(LEFT);
		step(LEFT);
		// The monster at (4,6) is fought to the end: the hero pays 3 × 10 = 30 hit points, gets 2
		// experience, and its tile becomes 6.
		arrow(UP);
		waitFor("the battle to start", () -> game.battleActive);
		waitIdle();
		assertEquals(2, hero.experience);
		assertEquals(22, hero.gold);
		assertEquals(1000 - 3 * 10, hero.health);
		assertEquals(6, tile(4, 6));
		assertTrue(game.statusFlags[0]);
	}

	@Test
	public void thePriestCallsForHelpThenAfterBothSlimesSendsTheHeroToFloorOne() {
		newGame();
		step(UP);
		step(UP);
		step(UP);
		arrow(UP);
		assertEquals(MagicTowerGame.SWORDSMAN_CALL_MSG, field("dialogText"));
		closeDialogs();
		// Before the slimes are dead the talk leaves the hero on floor 0.
		assertEquals(0, game.stageIndex);

		PlayerController hero = rescue();
		assertEquals(1, game.stageIndex);
		assertEquals(5, hero.position.x);
		assertEquals(10, hero.position.y);
		assertTrue(game.statusFlags[5]);
		// Both rescue tiles on the stored floor-0 map read 6 after the move to floor 1.
		assertEquals(6, TileMap.tiles[0][5][5]);
		assertEquals(6, TileMap.tiles[0][4][6]);
	}
}
