/*
 * Plays floor 1 after the rescue, which leaves the hero at (5,10), and checks key pick-ups, a
 * locked door and buying from the fairy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pick-ups, doors and the fairy's shop on floor 1, reached by the floor-0 rescue. */
public class FloorOneTest extends GameDriver {
	@Test
	public void aKeyIsPickedUpWithItsMessageAndItsTileCleared() {
		PlayerController hero = rescue();
		step(UP);
		step(UP);
		step(UP);
		// From (5,7), pressing left takes the key at (4,7) without moving the hero.
		arrow(LEFT);
		assertEquals(MagicTowerGame.GOT_BLUE_KEY_MSG, field("messageText"));
		assertEquals(1, hero.blueKeys);
		assertEquals(8, tile(4, 7));
		assertEquals(5, hero.position.x);
		waitIdle();
	}

	@Test
	public void aDoorOpensOnlyWithItsKeyWhichIsSpent() {
		PlayerController hero = rescue();
		step(UP);
		step(UP);
		step(UP);
		step(UP);
		assertEquals(21, tile(5, 6));
		assertEquals(7, hero.position.y);
		// The door at (5,6) blocked the fourth step up; this left press only takes the blue key.
		step(LEFT);
		assertEquals(1, hero.blueKeys);
		step(UP);
		assertEquals(8, tile(5, 6));
		assertEquals(0, hero.blueKeys);
		assertEquals(7, hero.position.y);
		assertEquals(0, hero.yellowKeys);
		assertEquals(0, hero.redKeys);
	}

	@Test
	public void theFairySellsAKeyForGoldRefusesWithoutAndLeaves() {
		PlayerController hero = rescue();
		step(UP);
		arrow(LEFT);
		pageUntil("the fairy's shop", () -> game.spriteMenuOpen && !game.dialogOpen);
		assertEquals(24, hero.gold);
		game.keyPressed(MagicTowerGame.KEY_8);
		game.keyPressed(MagicTowerGame.KEY_2);
		// This 5 buys one yellow key for 20 gold, 24 down to 4.
		game.keyPressed(MagicTowerGame.KEY_5);
		assertEquals(1, hero.yellowKeys);
		assertEquals(4, hero.gold);
		waitFor("the message to go", () -> !game.messageShowing);
		assertFalse(hero.canAct);
		// With 4 gold the same purchase is refused and nothing changes.
		game.keyPressed(MagicTowerGame.KEY_5);
		assertEquals(1, hero.yellowKeys);
		assertEquals(4, hero.gold);
		// After four presses of 8, a 5 closes the shop and frees the hero.
		for (int i = 0; i < 4; i++) {
			game.keyPressed(MagicTowerGame.KEY_8);
			sleep(250);
		}
		game.keyPressed(MagicTowerGame.KEY_5);
		assertFalse(game.spriteMenuOpen);
		assertTrue(hero.canAct);
	}
}
