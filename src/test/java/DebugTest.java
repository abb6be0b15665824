/*
 * Puts the shared game into debug mode, whose keys jump between floors, and checks what each
 * shortcut and each later-floor event leaves in the game's state; every test starts from newGame,
 * with 1000 hit points on floor 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Debug mode, and the jobs it reaches quickly: stairs, the floor-4 reward, info screens, losing. */
public class DebugTest extends GameDriver {
	/**
	 * The game lives for the whole JVM, so debug mode may already be on; the unlock keys are sent
	 * only when it is off.
	 */
	static PlayerController newDebugGame() {
		PlayerController hero = newGame();
		if (!game.debugMode) {
			debugOn();
		}
		return hero;
	}

	@Test
	public void oneFiveTimesThenThreeUnlocksTheDebugKeys() {
		PlayerController hero = newGame();
		// A lone 3, then a 7, leave debug mode off, and the full unlock sequence still works after
		// them.
		game.keyPressed(MagicTowerGame.KEY_3);
		assertFalse(game.debugMode);
		game.keyPressed(MagicTowerGame.KEY_7);
		debugOn();
		assertTrue(game.debugMode);
		assertEquals(0, game.stageIndex);
		// In debug mode 1 sets 1001 hit points, 30 attack, 20 defense and one key of each colour.
		game.keyPressed(MagicTowerGame.KEY_1);
		assertEquals(1001, hero.health);
		assertEquals(30, hero.attack);
		assertEquals(20, hero.defense);
		assertArrayEquals(new int[] {1, 1, 1}, new int[] {hero.redKeys, hero.yellowKeys, hero.blueKeys});
		debugUpTo(2);
		game.keyPressed(MagicTowerGame.KEY_9);
		waitFor("floor 1", () -> game.stageIndex == 1);
		waitIdle();
		game.keyPressed(MagicTowerGame.KEY_7);
		assertTrue(game.pictureOpen);
		assertFalse(hero().canAct);
		waitIdle();
		assertFalse(game.pictureOpen);
		// Debug mode prints a line with "memory: " to System.out, and one must show within 600 ms.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		sleep(600);
		System.setOut(old);
		assertTrue(out.toString().contains("memory: "));
	}

	@Test
	public void stairsChangeFloorsAndEachFloorKeepsItsChanges() {
		newDebugGame();
		debugUpTo(2);
		assertArrayEquals(new int[] {0, 9}, new int[] {hero().position.x, hero().position.y});
		arrow(DOWN);
		assertTrue((Boolean) field("floorChanging"));
		waitFor("floor 1", () -> game.stageIndex == 1);
		waitIdle();
		assertArrayEquals(new int[] {1, 10}, new int[] {hero().position.x, hero().position.y});
		step(UP);
		assertEquals(8, tile(1, 9));
		step(LEFT);
		// Stepping left from (1,9) climbs back to floor 2, arriving at (0,9) as debugUpTo(2) did.
		assertEquals(2, game.stageIndex);
		assertArrayEquals(new int[] {0, 9}, new int[] {hero().position.x, hero().position.y});
		step(DOWN);
		assertEquals(1, game.stageIndex);
		assertEquals(8, tile(1, 9));
		assertEquals(17, tile(0, 10));
	}

	@Test
	public void theWarriorOnFloorFourGivesFiveHundredHitPointsAndAPictureOnce() {
		newDebugGame();
		debugUpTo(4);
		step(RIGHT);
		step(RIGHT);
		step(RIGHT);
		for (int i = 0; i < 6; i++) {
			step(UP);
		}
		// Paging on from HERO_THANKS_MSG leads to the picture and the reward: 1000 + 500 = 1500
		// hit points.
		arrow(LEFT);
		assertEquals(MagicTowerGame.HERO_THANKS_MSG, field("dialogText"));
		pageUntil("the picture", () -> game.pictureOpen);
		assertEquals(1500, hero().health);
		waitIdle();
		// A second talk gives only SISTERS_MSG, with no picture and no more hit points.
		arrow(LEFT);
		assertEquals(MagicTowerGame.SISTERS_MSG, field("dialogText"));
		closeDialogs();
		assertFalse(game.pictureOpen);
		assertEquals(1500, hero().health);
	}

	@Test
	public void starAndPoundShowTheirScreensOnlyOffFloorZeroAndOutOfBattle() {
		newDebugGame();
		game.keyPressed(GameDriver.STAR);
		game.keyPressed(GameDriver.POUND);
		assertEquals(MagicTowerGame.STATE_PLAYING, game.gameState);
		debugUpTo(4);
		arrow(DOWN);
		assertTrue(game.battleActive);
		// * is ignored during a battle; 0 flees and waitIdle lets the battle end.
		game.keyPressed(GameDriver.STAR);
		assertEquals(MagicTowerGame.STATE_PLAYING, game.gameState);
		game.keyPressed(MagicTowerGame.KEY_0);
		waitIdle();
		game.keyPressed(GameDriver.STAR);
		assertEquals(MagicTowerGame.STATE_INFO, game.gameState);
		game.keyPressed(GameDriver.POUND);
		assertEquals(MagicTowerGame.STATE_INFO, game.gameState);
		game.keyPressed(GameDriver.STAR);
		waitIdle();
		// With the first screen closed, # opens the second one, and # again closes it.
		game.keyPressed(GameDriver.POUND);
		assertEquals(MagicTowerGame.STATE_INFO_2, game.gameState);
		game.keyPressed(GameDriver.POUND);
		waitIdle();
	}

	@Test
	public void losingABattleShowsGameOverAndReturnsToTheTitleMenu() {
		newDebugGame();
		debugUpTo(4);
		arrow(DOWN);
		waitFor("game over", () -> game.heroDead && (Boolean) field("floorChanging"));
		waitFor("the title menu", () -> current() == game.getMenu());
		assertEquals("新遊戲", game.getMenu().getString(0));
		assertEquals(MagicTowerGame.STATE_STAGE_OVER, game.gameState);
		// The loss leaves 57 at (5,7) in the stored floor-4 map.
		assertEquals(57, TileMap.tiles[4][5][7]);
		assertFalse((Boolean) field("floorChanging"));
	}
}
