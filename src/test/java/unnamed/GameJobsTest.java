/*
 * Tests whole game features end to end by pressing keys on the running game through Phone. Play
 * runs on the game thread, so each test acts and then polls with waitFor instead of checking at
 * once. startFirstMap and teleport are the shared setup steps, and game and p hold the screen and
 * runner of the current test. GameScreen's static settings outlive a test in the one running
 * MIDlet, so each test sets the values it depends on before it starts.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/* The game jobs, played with the phone's keys on the real MyMidlet and GameScreen and the shipped levels. */
public class GameJobsTest {
	GameScreen game;
	/**
	 * The runner of the level that was just started; startFirstMap replaces it each time.
	 */
	Runner p;

	/**
	 * Runs after every test: if an error alert has replaced the game screen, the test fails.
	 */
	@After
	public void noErrorAlert() {
		noError();
	}

	void startFirstMap(int level) {
		// Unlocks all nine levels first, so the level asked for in firstMap can always be chosen.
		GameScreen.unlockedLevels = 9;
		GameScreen.firstMap = level;
		game = menu();
		// The first FIRE opens the New Game page and the second starts the level.
		press(FIRE, FIRE);
		// State 20 is in play, as the other tests compare it; the runner must also be walking
		// before p is read.
		waitFor(() -> GameScreen.gameState == 20 && Runner.state == Runner.STATE_WALKING, 4000);
		p = game.player;
	}

	/** Moves the runner while the game is paused, the way the game itself pauses. */
	void teleport(int row) {
		// Pausing and waiting 100 ms first keeps the game thread from moving the runner while x
		// and y are half written.
		game.pause();
		pause(100);
		// Positions are 16.16 fixed point: column 16's centre is 16*32+16 = 528 pixels, shifted
		// left by 16.
		p.x = (16 * 32 + 16) << 16;
		p.y = (row * 32 + 16) << 16;
		game.resume();
	}

	@Test
	public void playingRunsSteersJumpsCollectsAndCountsDown() throws Exception {
		startFirstMap(0);
		int[] skyShift = {-1};
		// Records, on every frame, how far the sky's draw x lies from the runner's pixel x, then
		// draws as usual.
		game.skyBackground = new SkyBackground("/sky1.jpg") {
			public void draw(javax.microedition.lcdui.Graphics g, int x, int y) {
				skyShift[0] = (p.tx >> 16) - x;
				super.draw(g, x, y);
			}
		};
		waitFor(() -> skyShift[0] != -1, 1000);
		// 32 * 32 / 2 = 512 pixels, half the width of a 32-column map of 32-pixel tiles.
		assertEquals("the sky follows the runner from the map's middle", 32 * 32 / 2, skyShift[0]);
		int x = p.x, y = p.y, time = p.timeDist;
		// The key is held with direct calls until the first coin is taken, however long that takes
		// within 4 s.
		game.keyPressed('2');
		waitFor(() -> p.coins == 1, 4000);
		game.keyReleased('2');
		assertEquals(p.maxSpeed, p.speed);
		// Running forward lowers y, toward row 0.
		assertTrue(p.y < y);
		assertTrue(p.timeDist < time);
		hold(RIGHT, 400);
		assertTrue(p.x > x);
		// Floor height at the runner's pixel position; a jump shows as baseHeight rising more than
		// 3 above it.
		int floor = game.tileMap.sample(p.x >> 16, p.y >> 16);
		hold('5', 60);
		waitFor(() -> p.baseHeight >> 16 > floor + 3, 1000);
		assertEquals(Runner.STATE_JUMPING, Runner.state);
		waitFor(() -> p.sp > 0, 1000);
	}

	@Test
	public void completingALevelTalliesUnlocksAndGoesOnToTheNext() {
		// Set again after startFirstMap, which raises it to 9, so the unlock to 2 can be seen.
		GameScreen.unlockedLevels = 1;
		startFirstMap(0);
		GameScreen.unlockedLevels = 1;
		p.score = 100;
		p.lives = 2;
		p.coins = 2;
		p.keys = 1;
		teleport(5);
		waitFor(() -> p.levelComplete, 3000);
		// Read as soon as the level completes, before the tally uses up the time left.
		int seconds = p.timeDist / 1000;
		assertEquals("Congratulations!", p.lbl[0]);
		assertTrue(String.join(" ", p.lbl).endsWith("Level 1 completed."));
		assertEquals(2, GameScreen.unlockedLevels);
		// Byte 6 of the "OpB" settings record holds the unlocked count.
		assertEquals(2, MidletUtils.readRecord("OpB")[6]);
		waitFor(() -> p.levelScored, 10000);
		// 2 coins at 10 give 20, 1 key gives 50, and each whole second left gives 2.
		assertEquals(100 + 20 + 50 + seconds * 2, p.score);
		int score = p.score;
		press(FIRE);
		waitFor(() -> p.levelNum == 1 && !p.levelComplete, 2000);
		assertEquals(1, p.stage);
		assertEquals(2, p.lives);
		assertEquals(score, p.score);
		press(SOFT_RIGHT);
		waitFor(() -> GameScreen.gameState == 10, 2000);

		// Level index 8 is the last of the nine, so finishing it ends the game.
		startFirstMap(8);
		teleport(5);
		waitFor(() -> p.levelScored, 10000);
		press(FIRE);
		waitFor(() -> p.gameOver, 2000);
		assertTrue(String.join(" ", p.lbl).contains("You've completed the game."));
	}

	@Test
	public void poundPausesAndResumesAndBackWhilePausedGoesToTheMenu() {
		startFirstMap(0);
		press(POUND);
		// threadState is 20 while paused and 10 while running.
		assertEquals(20, GameScreen.threadState);
		int time = p.timeDist, y = p.y;
		pause(400);
		assertEquals(time, p.timeDist);
		assertEquals(y, p.y);
		press(POUND);
		waitFor(() -> p.timeDist < time, 2000);
		assertEquals(10, GameScreen.threadState);

		// hideNotify is the callback the platform makes when the canvas is hidden.
		game.hideNotify();
		assertEquals("hiding the game pauses it", 20, GameScreen.threadState);
		press(SOFT_RIGHT);
		waitFor(() -> GameScreen.gameState == 10 && GameScreen.threadState == 10, 2000);
		// Row id 1 is Continue, which can be chosen while a game is in progress.
		assertEquals(1, row());
		int level = p.levelNum, yNow = p.y;
		press(FIRE);
		assertEquals(20, GameScreen.gameState);
		assertEquals(level, p.levelNum);
		// The runner may have moved a little, but by less than one 32-pixel tile in fixed point.
		assertTrue(Math.abs(p.y - yNow) < 32 << 16);
	}

	@Test
	public void musicPlaysInALevelWhileSoundIsOnAndPoundStopsAndRestartsIt() {
		GameScreen.musicActivated = 1;
		menu();
		exit();
		launch(); // a new player: the host closes the old one at the end of the two-second piece
		game = menu();
		press(FIRE, FIRE);
		waitFor(() -> GameScreen.gameState == 20, 2000);
		// The same Player object is checked all through; a stopped MMAPI player goes back to
		// PREFETCHED.
		Player music = game.music.player;
		assertEquals(Player.STARTED, music.getState());
		press(POUND);
		assertEquals(Player.PREFETCHED, music.getState());
		press(POUND);
		assertEquals(Player.STARTED, music.getState());
		press(SOFT_RIGHT);
		waitFor(() -> GameScreen.gameState == 10, 2000);
		assertEquals(Player.PREFETCHED, music.getState());

		GameScreen.musicActivated = 0;
		menu();
		press(FIRE, FIRE);
		waitFor(() -> GameScreen.gameState == 20, 2000);
		// With sound off, starting a level leaves the player stopped.
		assertEquals("Sound off", Player.PREFETCHED, music.getState());
	}

	@Test
	public void continueAfterARestartRestoresTheSavedGame() {
		startFirstMap(2);
		game.keyPressed('2');
		waitFor(() -> p.coins == 1, 4000);
		game.keyReleased('2');
		p.score = 40;
		p.lives = 2;
		press(SOFT_RIGHT);
		waitFor(() -> GameScreen.gameState == 10, 2000);
		// The game is saved, the MIDlet ended and the statics cleared, so Continue can only
		// restore from the record store.
		exit();
		int y = p.y;
		GameScreen.gameActive = 0;
		GameScreen.levelNum = 0;
		game = launch();
		assertEquals(1, row());
		press(FIRE);
		waitFor(() -> GameScreen.gameState == 20, 2000);
		Runner q = game.player;
		assertNotSame(p, q);
		assertEquals(2, q.levelNum);
		assertEquals(2, q.lives);
		assertEquals(40, q.score);
		assertEquals(1, q.coins);
		// 1 marks the coin taken before the save.
		assertEquals(1, q.thingVisible[0]);
		assertTrue(Math.abs(q.y - y) < 32 << 16);
	}

	@Test
	public void losingTheLastLifeEndsTheGameAndATopScoreGetsAName() {
		startFirstMap(0);
		game.clearHighScores();
		// One score of 500 is kept, so 120 ranks second, rank 1 counted from 0.
		game.highScores[0] = 500;
		game.highNames[0] = "TOP";
		p.lives = 0;
		p.score = 120;
		// With no lives left and 1 ms of time, the next tick runs out of time and ends the game.
		p.timeDist = 1;
		waitFor(() -> p.gameOver, 2000);
		assertEquals("Game Over", p.lbl[0]);
		assertEquals(0, GameScreen.gameActive);
		assertEquals(1, GameScreen.newHighScoreRank);
		press(FIRE);
		assertEquals(15, GameScreen.gameState);
		assertEquals(1, game.nameRow);
		// Two taps on '2' give A then B.
		press('2', '2');
		assertEquals("B", game.highNames[1]);
		// Waiting past the multi-tap delay makes '3' start a new letter instead of cycling B.
		pause(1100);
		press('3');
		assertEquals("BD", game.highNames[1]);
		// Back deletes the last letter.
		press(SOFT_RIGHT);
		assertEquals("B", game.highNames[1]);
		press(FIRE);
		waitFor(() -> GameScreen.gameState == 10, 2000);
		game.highNames[1] = "";
		// Reloading from the store shows that the name and score were saved.
		game.loadHighScores();
		assertEquals("B", game.highNames[1]);
		assertEquals(120, game.highScores[1]);
		assertEquals("TOP", game.highNames[0]);
		press(FIRE);
		// The game has ended, so the first row is New Game and FIRE opens its page.
		assertEquals("select opens New Game, not Game Over again", 8, page());
	}
}
