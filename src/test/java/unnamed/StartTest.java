/*
 * Checks that starting the MIDlet loads the player, sprites and menu and reaches the main menu,
 * state 10.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void theHostCreatesTheMidletAndItReachesTheMainMenu() {
		GameScreen game = Phone.start();
		assertEquals(10, GameScreen.gameState);
		assertNotNull(game.player);
		assertNotNull(Runner.monsterSprites[1]);
		assertNotNull(Runner.itemsImage);
		assertEquals(6, game.menu.visibleIds.length);
		assertNotNull(game.menuImage);
	}
}
