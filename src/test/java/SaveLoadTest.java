/*
 * Saves on floor 1, loses the game on floor 4 in debug mode, then loads and checks that the floor,
 * hero stats, the first 30 flags and the stored maps come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SaveLoadTest extends GameDriver {
	/**
	 * Floor, position, level, fighting stats, gold, experience and the three key counts, in one
	 * array for a single compare.
	 */
	static int[] stats(PlayerController hero) {
		return new int[] {game.stageIndex, hero.position.x, hero.position.y, hero.level, hero.attack, hero.defense,
				hero.health, hero.gold, hero.experience, hero.redKeys, hero.yellowKeys, hero.blueKeys};
	}

	@Test
	public void loadingRestoresWhatWasSavedAfterTheGameWasLost() {
		PlayerController hero = rescue();
		step(UP);
		step(UP);
		step(UP);
		step(LEFT);
		command(game, "選單");
		waitFor("the menu", () -> current() == game.getMenu());
		assertEquals("繼續遊戲", game.getMenu().getString(0));
		game.onItemSelected("儲存進度");
		assertEquals("儲存成功!", field("messageText"));
		waitFor("the game", () -> current() == game);
		waitIdle();
		int[] saved = stats(hero);
		boolean[] flags = Arrays.copyOf(game.statusFlags, 30);

		debugOn();
		debugUpTo(4);
		arrow(DOWN);
		waitFor("the title menu", () -> current() == game.getMenu());
		assertEquals("載入進度", game.getMenu().getString(1));
		// The loss put the floor-0 tile back to 31, so the load must restore the maps, not just
		// the hero.
		assertEquals(31, TileMap.tiles[0][4][6]);

		game.onItemSelected("載入進度");
		waitFor("the saved floor", () -> game.stageIndex == 1 && idle());
		assertArrayEquals(saved, stats(hero()));
		assertArrayEquals(flags, Arrays.copyOf(game.statusFlags, 30));
		assertEquals(8, tile(4, 7));
		assertEquals(6, TileMap.tiles[0][4][6]);
		assertEquals(6, TileMap.tiles[0][5][5]);
	}
}
