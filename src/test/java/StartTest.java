/*
 * Starting the MIDlet ends on the five-item title menu.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadingEndsOnTheTitleMenu() {
		GameDriver.start();
		assertArrayEquals(new String[] {"新遊戲", "音效:開", "說明", "關於", "退出"}, GameDriver.menuItems());
	}
}
