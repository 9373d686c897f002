/*
 * Walks the menu with Phone's key presses on the running game, reading the cursor with row() and
 * the page with page(), both as item ids. Each test starts from menu(), which clears any game in
 * progress, and sets the static settings it relies on first, because those outlive the test. Two
 * tests end the MIDlet with exit() and start it again with launch(), to show what the record
 * stores keep across a restart.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/* The menu jobs, with the phone's keys on the real MyMidlet and GameScreen. */
public class MenuJobsTest {
	/**
	 * After every test, fails if an error alert has replaced the game screen.
	 */
	@After
	public void noErrorAlert() {
		noError();
	}

	@Test
	public void navigationWrapsSkipsOpensAndGoesBack() {
		GameScreen game = menu();
		assertEquals("Continue is skipped with no game in progress", 2, row());
		// UP from the first row that can be chosen wraps to the last row, id 6.
		press(UP);
		assertEquals(6, row());
		press(DOWN);
		assertEquals(2, row());
		// From row 2, two DOWNs reach row 4, and FIRE opens the Options page.
		press(DOWN, DOWN, FIRE);
		assertEquals("Options page", 11, page());
		press(SOFT_RIGHT);
		assertEquals(1, page());
		// Back returns the cursor to the row that opened the page.
		assertEquals(4, row());
		// SOFT_LEFT opens the row under the cursor, as FIRE does.
		press(DOWN, DOWN, SOFT_LEFT);
		assertEquals("About page", 29, page());
		press(DOWN);
		// In wrapped text, DOWN moves through lines, counted by subIndex.
		assertTrue(game.menu.subIndex > 0);
		press(UP, UP, UP);
		assertEquals(0, game.menu.subIndex);
		press(SOFT_RIGHT);
		assertEquals(6, row());
	}

	@Test
	public void newGamePicksAnUnlockedLevelAndAsksBeforeLosingTheOldGame() {
		GameScreen.unlockedLevels = 3;
		GameScreen.firstMap = 0;
		GameScreen game = menu();
		press(FIRE);
		assertEquals(8, page());
		assertTrue(game.menu.items[10].altText.endsWith("You have 3/9 unlocked levels"));
		// DOWN reaches the level row, and RIGHT steps firstMap up.
		press(DOWN, RIGHT);
		assertEquals(1, GameScreen.firstMap);
		press(LEFT, LEFT);
		assertEquals("wraps to the last unlocked level", 2, GameScreen.firstMap);
		// FIRE on the level row changes the level too: from 2, FIRE then RIGHT ends on 1.
		press(FIRE, RIGHT);
		assertEquals(1, GameScreen.firstMap);
		press(UP, FIRE);
		waitFor(() -> GameScreen.gameState == 20, 2000);
		assertEquals(1, game.player.levelNum);
		assertEquals(3, game.player.lives);
		assertEquals(0, game.player.score);
		game.player.score = 77;

		press(SOFT_RIGHT);
		waitFor(() -> GameScreen.gameState == 10, 2000);
		assertEquals("Continue can be chosen now", 1, row());
		// With a game in progress, New Game asks first and puts the cursor on No, id 15.
		press(DOWN, FIRE, FIRE);
		assertEquals(14, page());
		assertEquals(15, row());
		press(FIRE);
		assertEquals("No goes back", 8, page());
		assertEquals(10, GameScreen.gameState);
		// Reopens New Game, moves down from No and confirms, which starts a fresh game.
		press(FIRE, DOWN, FIRE);
		waitFor(() -> GameScreen.gameState == 20, 2000);
		assertEquals(0, game.player.score);
		assertEquals(3, game.player.lives);
	}

	@Test
	public void hiScoresShowTheTextOrTheTableAndBackReturnsToTheirRow() {
		GameScreen game = menu();
		game.clearHighScores();
		press(DOWN, FIRE);
		// With no scores, Hi Scores shows a text page and the game state stays at 10.
		assertEquals(30, page());
		assertEquals(10, GameScreen.gameState);
		press(SOFT_RIGHT);
		assertEquals(3, row());

		game.highScores[0] = 120;
		game.highNames[0] = "ABC";
		press(FIRE);
		// With a score, the table is shown in state 15, and nameRow -1 means no name is being
		// edited.
		assertEquals("the table", 15, GameScreen.gameState);
		assertEquals(-1, game.nameRow);
		press(SOFT_RIGHT);
		waitFor(() -> GameScreen.gameState == 10, 2000);
		assertEquals(3, row());
	}

	@Test
	public void optionsChangeSoundVolumeAndClearScoresAndComeBackAfterARestart() {
		GameScreen.musicActivated = 1;
		GameScreen.volumeLevel = 4;
		GameScreen game = menu();
		press(DOWN, DOWN, FIRE);
		assertEquals(11, row());
		press(LEFT);
		assertEquals(0, GameScreen.musicActivated);
		assertEquals("Sound: off", game.menu.items[11].wrappedLines[0][0]);
		// Volume runs from 0 to 5 and wraps: RIGHT takes 4 to 5 and then 0, and three LEFTs take 0
		// to 3.
		press(DOWN, RIGHT);
		assertEquals(5, GameScreen.volumeLevel);
		press(RIGHT);
		assertEquals(0, GameScreen.volumeLevel);
		press(LEFT, LEFT, LEFT);
		assertEquals(3, GameScreen.volumeLevel);

		game.highScores[0] = 50;
		press(DOWN, FIRE);
		assertEquals(17, page());
		// The cursor starts on id 18; FIRE there goes back without clearing.
		assertEquals("the question is skipped", 18, row());
		press(FIRE);
		assertEquals(13, row());
		assertEquals(50, game.highScores[0]);
		press(FIRE, DOWN, FIRE);
		assertEquals(11, page());
		assertEquals(0, game.highScores[0]);

		GameScreen.unlockedLevels = 4;
		press(SOFT_RIGHT);
		// The statics are changed before launch, so the asserted values must come from the saved
		// records.
		exit();
		GameScreen.musicActivated = 1;
		GameScreen.volumeLevel = 4;
		GameScreen.unlockedLevels = 1;
		launch();
		assertEquals(0, GameScreen.musicActivated);
		assertEquals(3, GameScreen.volumeLevel);
		assertEquals(4, GameScreen.unlockedLevels);
	}

	@Test
	public void helpPagesShowTheirTextsAndLegends() {
		GameScreen game = menu();
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(26, page());
		press(FIRE);
		assertTrue(game.menu.items[27].altText.contains("complete all levels"));
		press(SOFT_RIGHT, DOWN, FIRE);
		assertTrue(game.menu.items[23].altText.contains("FIRE(5) - Jump"));
		press(SOFT_RIGHT, DOWN, FIRE);
		assertSame(GameTexts.bonusNames, game.menu.items[24].lines);
		assertEquals(5, game.menu.items[24].lineCount);
		// Short waits let each help page settle before the next key.
		pause(100);
		press(SOFT_RIGHT, DOWN, FIRE);
		assertSame(GameTexts.tileEffectNames, game.menu.items[25].lines);
		pause(100);
		press(SOFT_RIGHT, SOFT_RIGHT, DOWN, FIRE);
		assertEquals(29, page());
		assertTrue(game.menu.items[29].altText.contains("Lead Programmer"));
	}

	@Test
	public void backFromTheMainMenuSavesAndEndsTheProgram() {
		GameScreen game = menu();
		GameScreen.volumeLevel = 1;
		// Zeroes the settings record, so byte 1, the volume, must come from the save made on exit.
		MidletUtils.writeRecord("OpB", new byte[7]);
		exit();
		assertEquals(30, GameScreen.threadState);
		// The MIDlet has ended, so the emulator no longer holds the old instance.
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals(1, MidletUtils.readRecord("OpB")[1]);
		assertNotNull(MidletUtils.readRecord("HiB"));
		launch();
		assertNotSame(game, Phone.game);
	}
}
