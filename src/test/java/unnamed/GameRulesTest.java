/*
 * Checks the game rules by calling GameScreen, Runner, CompressedMap, RleImage, Enemy and
 * TrigTables directly instead of through keys. Before each test the shipped first level is started
 * and the game thread paused, so only the test moves the runner. placeAt stands the runner on a
 * cell's floor, step runs one advance as if 30 ms had passed, and collectSprites checks items and
 * monsters near the runner. Cells are 32 pixels, so cell c has its centre at c*32+16, and the
 * asserts name cells of the first level by column and row.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/* The rules the game jobs rest on, on the shipped first level with the game thread paused. */
public class GameRulesTest {
	GameScreen game;
	Runner p;
	CompressedMap map;

	@Before
	public void firstLevelPaused() {
		game = Phone.start();
		game.startLevel(0, 0, 3, 0);
		game.pause();
		Phone.pause(100);
		p = game.player;
		p.freezeFrames = 0;
		map = game.tileMap;
	}

	/**
	 * Pixel centre of a cell, e.g. 16 gives 528.
	 */
	static int centre(int cell) {
		return cell * 32 + 16;
	}

	void placeAt(int col, int row) {
		// The height is the sampled floor plus 3, so the runner stands just above the tile it is
		// on.
		p.moveCharacter(centre(col), centre(row), map.sample(centre(col), centre(row)) + 3, 90, p.minSpeed, 0, Runner.STATE_WALKING);
	}

	void step() {
		// Clears skipTime and backdates prevTime by 30 ms, so advance sees a 30 ms step instead of
		// skipping the frame.
		p.skipTime = false;
		p.prevTime = System.currentTimeMillis() - 30;
		p.advance();
	}

	@Test
	public void theMapDecodesItsRunsAndSamplesHeights() throws Exception {
		assertEquals(32, map.mapWidth);
		assertEquals(64, map.mapHeight);
		// -100 marks a cell with no floor.
		assertEquals("empty border", -100, map.sample(16, 16));
		// A stored height of 4 samples as 8.
		assertEquals("height 4 shifted by 1", 8, map.sample(centre(16), centre(57)));
		assertEquals(-100, map.sample(centre(16), centre(40)));
		assertEquals(4, map.indices[16 + 54 * 32]);
		assertEquals(5, map.indices[16 + 28 * 32]);
		// Plain floor cells are given a shade index from 6 to 13.
		int plain = map.indices[5 + 10 * 32];
		assertTrue("plain floor gets a random shade", plain >= 6 && plain <= 13);
		// Adding the map's full width of 32*32 pixels lands on the same cell.
		assertEquals("positions wrap around the map", map.sample(centre(16), centre(57)), map.sample(centre(16) + 32 * 32, centre(57)));
		assertEquals("the finish row is marked", 4, map.indices[10 + 3 * 32]);
		// 2 bits of run: 40 empty from the run array, then 0xC1, a run of 3 packed with its top bit set
		CompressedMap packed = new CompressedMap("/packed.lev", "", 32, 1, 16, 0);
		// Bytes 39 to 43 check the edges of the packed run of 3 and its neighbours.
		assertArrayEquals(new byte[] {0, 1, 1, 1, 0}, Arrays.copyOfRange(packed.indices, 39, 44));
		assertEquals(6, packed.sample(centre(10), centre(1)));
	}

	@Test
	public void rleImagesDecodeRunsFromTheRunArrayOrPackedInTheEntry() throws Exception {
		// 4x2, shift 0: colour 1 for 3, transparent for 2, colour 2 for 3
		RleImage plain = new RleImage(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 4, 0, 2, 0, 3, 0, 3, 1, 0, 2, 3, 2, 3})), false, 0);
		assertArrayEquals(new byte[] {1, 0, 2}, plain.indices);
		assertArrayEquals(new byte[] {3, 2, 3}, plain.runLengths);
		plain.setPalette(3, new int[] {0, 0xff0000ff, 0xff00ff00});
		int[] out = new int[8];
		// fillRows turns runs into ARGB pixels, and a transparent run leaves 0.
		plain.fillRows(out, 0, 0, 4, 2, 0, 0, 0);
		assertEquals(0xff0000ff, out[2]);
		assertEquals(0, out[3]);
		assertEquals("the pixel after a transparent run", 0xff00ff00, out[5]);
		assertEquals(0xff00ff00, out[7]);
		int[] same = new int[8];
		// drawScaled with these arguments gives the same pixels as fillRows.
		plain.drawScaled(same, 4, 2, 0, 0, 4, 2, 0, -1, 16);
		assertArrayEquals(out, same);
		// shift read from the stream: 2 bits of run packed in 0x41, the other entry takes the run array
		RleImage packed = new RleImage(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 2, 0, 2, 2, 0, 2, 0, 1, 0x41, 2, 3})), false, -1);
		assertArrayEquals(new byte[] {1, 2}, packed.indices);
		assertArrayEquals(new byte[] {1, 3}, packed.runLengths);
		RleImage topBit = new RleImage(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 2, 0, 2, 2, 0, 2, 0, 1, (byte) 0xC1, 2, 1})), false, -1);
		assertArrayEquals("0xC1 packs a run of 3", new byte[] {3, 1}, topBit.runLengths);
		int[] scaled = new int[16];
		RleImage solid = new RleImage(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 2, 0, 2, 0, 1, 0, 1, 1, 4})), false, 0);
		solid.setPalette(2, new int[] {0, 7});
		// The 2x2 image drawn into a 4x4 area fills all 16 pixels.
		solid.drawScaled(scaled, 4, 4, 0, 0, 4, 4, 0, -1, 16);
		assertArrayEquals(new int[] {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, scaled);
	}

	@Test
	public void enemiesWalkToEachWaypointThenTurnAtALimitedRate() {
		// Three waypoints: (528,1000), then (628,1000) along x, then (628,900) back toward row 0.
		Enemy e = new Enemy((byte) 3, new short[] {528, 628, 628}, new short[] {1000, 1000, 900}, (byte) 1, map);
		assertEquals(1, e.status);
		assertEquals(0, e.heading);
		assertEquals(13, e.height);
		// At heading 0 a step moves along x only.
		e.advance(50);
		assertTrue(e.posX > 528);
		assertEquals(1000, e.posY);
		// The loop is capped at 100 calls so a stuck enemy fails the test instead of hanging it.
		for (int i = 0; i < 100 && e.moving; i++)
			e.advance(50);
		assertTrue(e.posX >= 628);
		assertEquals(2, e.wayIndex);
		assertEquals("aims at the next waypoint from where it stands", TrigTables.atan2(e.dx, e.dy), e.targetAngle);
		// The next waypoint lies almost straight toward smaller y, and atan2(0, -10) is 90, so the
		// aim sits just past 90.
		assertTrue(e.targetAngle >= 90 && e.targetAngle < 100);
		e.advance(50);
		// Turns by at most 9 degrees a call instead of snapping to the target.
		assertEquals("9 degrees a call", 9, e.heading);
		for (int i = 0; i < 100 && !e.moving; i++)
			e.advance(50);
		assertEquals(e.targetAngle, e.heading);
		int y = e.posY;
		e.advance(50);
		assertTrue("moves toward row 0", e.posY < y);

		// With a single waypoint it is at its end at once and does not move.
		Enemy parked = new Enemy((byte) 1, new short[] {432}, new short[] {656}, (byte) 0, map);
		parked.advance(50);
		assertTrue(parked.atEnd);
		assertEquals(432, parked.posX);
	}

	@Test
	public void touchingAnItemCollectsItOnce() throws Exception {
		placeAt(16, 56);
		p.collectSprites();
		assertEquals(1, p.coins);
		assertEquals(1, p.thingVisible[0]);
		// A taken item stays marked in thingVisible, so a second pass adds nothing.
		p.collectSprites();
		assertEquals(1, p.coins);
		placeAt(16, 47);
		p.collectSprites();
		assertEquals(1, p.keys);
		placeAt(16, 44);
		p.collectSprites();
		assertEquals(10000, p.powerDepart);
		placeAt(16, 26);
		p.collectSprites();
		assertEquals(-10000, p.powerDepart);
		p.lives = 9;
		placeAt(16, 32);
		p.collectSprites();
		assertEquals("lives stop at 9", 9, p.lives);
		placeAt(16, 52);
		// Raises the runner 100 pixels, in fixed point, above the item's height.
		p.baseHeight += 100 << 16;
		p.collectSprites();
		assertEquals("passing high above misses it", 0, p.thingVisible[1]);
		placeAt(16, 55);
		p.collectSprites();
		assertTrue("items ahead are queued as sprites", p.sp > 0);
		assertSame(Runner.itemSprites[1], p.spr[p.sp - 1]);
		// Puts 25 items on one cell in view, more than the sprite queue holds.
		short[] xs = new short[25], ys = new short[25], hs = new short[25];
		Arrays.fill(xs, (short) centre(16));
		Arrays.fill(ys, (short) centre(52));
		Arrays.fill(hs, (short) (map.sample(centre(16), centre(52)) + 5));
		p.thingX = xs;
		p.thingY = ys;
		p.thingHeight = hs;
		p.thingType = new byte[25];
		p.thingVisible = new byte[25];
		p.things = 25;
		p.collectSprites();
		assertEquals("more in view than the sprite queue holds", Runner.MAX_SPRITES, p.sp);
	}

	@Test
	public void specialTilesActWhenTheRunnerStandsOnThem() {
		placeAt(16, 50);
		step();
		assertEquals(Runner.STATE_FLOOR_BUMP, Runner.state);
		placeAt(16, 46);
		step();
		assertTrue(p.shieldOn);
		assertEquals(p.shieldSpeed, p.speed);
		placeAt(16, 34);
		// The bounce tile at row 34 is only tested with overEdge set.
		p.overEdge = true;
		step();
		assertEquals(Runner.STATE_BOUNCING, Runner.state);
		placeAt(16, 54);
		step();
		assertEquals(16, p.homeX);
		assertEquals(54, p.homeY);
		assertEquals(p.timeDist, p.homeTime);
		placeAt(16, 28);
		step();
		assertEquals(Runner.STATE_POWERUP, Runner.state);
		// On the step after the powerup, sideways speed is the negated forward speed.
		step();
		assertEquals("steering is reversed", -p.speed, p.sideSpeed);
		placeAt(16, 3);
		step();
		assertTrue(p.levelComplete);
	}

	@Test
	public void monstersActOnContactAndTheSequenceCostsALife() throws Exception {
		// Touching monster 0 at (13,20) ends the run well and sets its status to 2.
		placeAt(13, 20);
		p.collectSprites();
		assertEquals(Runner.STATE_FINISH_NICE, Runner.state);
		assertEquals(2, p.monster[0].status);
		placeAt(16, 30);
		// Moves monster 1 onto the runner at a height near the floor, so they touch.
		p.monster[1].posX = (short) centre(16);
		p.monster[1].posY = (short) centre(30);
		p.monster[1].height = map.sample(centre(16), centre(30)) + 5;
		p.collectSprites();
		assertEquals(Runner.STATE_FINISH_HURT, Runner.state);
		// Steps up to 200 times, until the hurt sequence ends and a life is lost; monster 0 is
		// then back at status 1.
		for (int i = 0; i < 200 && p.lives == 3; i++)
			step();
		assertEquals(2, p.lives);
		assertEquals(1, p.monster[0].status);
	}

	@Test
	public void restartsGoBackToTheCheckpointOrTheStart() throws Exception {
		placeAt(16, 56);
		p.collectSprites();
		placeAt(16, 54);
		step();
		int checkpointTime = p.homeTime;
		placeAt(16, 47);
		p.collectSprites();
		assertEquals(1, p.keys);
		// Spends 5000 ms, so going back to the checkpoint's time can be seen.
		p.timeDist -= 5000;
		placeAt(16, 40);
		Runner.state = Runner.STATE_FALLING;
		// Falling over a cell with no floor, 41 pixels below in fixed point.
		p.baseHeight = -41 << 16;
		step();
		assertEquals("falling costs a life", 2, p.lives);
		assertEquals(centre(16), p.x >> 16);
		assertEquals(centre(54), p.y >> 16);
		assertEquals(checkpointTime, p.timeDist);
		assertEquals("taken before the checkpoint", 1, p.coins);
		assertEquals("taken after it", 0, p.keys);

		// One step of 30 ms uses up the last 1 ms.
		p.timeDist = 1;
		step();
		assertEquals("running out of time costs a life", 1, p.lives);
		// Running out of time sends the runner to the level start and clears every item taken.
		assertEquals(p.startX, p.x >> 16);
		assertEquals(p.startY, p.y >> 16);
		assertEquals(p.distStartLevel, p.timeDist);
		assertEquals(0, p.coins);
		assertEquals(0, p.thingVisible[0]);
	}

	@Test
	public void theTallyTurnsCoinsKeysAndSecondsIntoScore() {
		p.score = 10;
		p.coins = 3;
		p.keys = 1;
		p.timeDist = 5500;
		p.completeLevel();
		for (int i = 0; i < 10 && !p.levelScored; i++)
			p.tallyScore(100000);
		// 3 coins at 10, 1 key at 50, and 5 whole seconds of 5500 ms at 2 each; 500 ms is left
		// over.
		assertEquals(10 + 30 + 50 + 10, p.score);
		assertEquals(0, p.coins);
		assertEquals(0, p.keys);
		assertEquals(500, p.timeDist);
	}

	@Test
	public void aSavedGameLoadsBackAsItWas() throws Exception {
		placeAt(16, 56);
		p.collectSprites();
		p.setCheckpoint(16, 54);
		p.score = 321;
		p.lives = 2;
		p.monster[0].status = 2;
		p.monster[1].posX = 500;
		int x = p.x, y = p.y;
		// Saves, changes every saved value, then loads, so each assert shows a value that came
		// back.
		p.saveState();
		placeAt(16, 20);
		p.score = 0;
		p.lives = 3;
		p.coins = 0;
		p.thingVisible[0] = 0;
		p.homeX = -1;
		p.monster[0].status = 1;
		p.monster[1].posX = 0;
		p.loadState();
		assertEquals(x, p.x);
		assertEquals(y, p.y);
		assertEquals(321, p.score);
		assertEquals(2, p.lives);
		assertEquals(1, p.coins);
		assertEquals(2, p.thingVisible[0]);
		assertEquals(16, p.homeX);
		assertEquals(2, p.monster[0].status);
		assertEquals(500, p.monster[1].posX);
	}

	@Test
	public void highScoresInsertInOrderAndShiftTheNamesDown() {
		game.clearHighScores();
		// A score of 0 is not entered, and -1 means no rank.
		assertEquals(-1, game.insertHighScore(0));
		assertEquals(0, game.insertHighScore(100));
		game.highNames[0] = "A";
		assertEquals(0, game.insertHighScore(300));
		game.highNames[0] = "B";
		assertEquals("A", game.highNames[1]);
		// An equal score goes after the one already there, at index 2.
		assertEquals(2, game.insertHighScore(100));
		assertArrayEquals(new short[] {300, 100, 100, 0, 0}, game.highScores);
		game.insertHighScore(50);
		game.insertHighScore(50);
		// The table is now 300, 100, 100, 50, 50, so 40 is too low and 60 goes in at index 3.
		assertEquals(-1, game.insertHighScore(40));
		assertEquals(3, game.insertHighScore(60));
	}

	void tap(int key) {
		// Hands one key straight to name input, unblocking input first so it is not ignored.
		game.pendingKey = key;
		game.keyBlocked = false;
		game.handleNameInput(50);
	}

	@Test
	public void multiTapCyclesLettersAndStopsAtSix() {
		// Set to 20, paused, for the test and put back to 10 at its end.
		GameScreen.threadState = 20;
		game.highScores[0] = 100;
		game.nameRow = 0;
		game.resetNameEntry();
		for (int i = 0; i < 5; i++)
			tap('2');
		assertEquals("A B C 2 A", "A", game.highNames[0]);
		tap('7');
		assertEquals("another key takes the letter", "AP", game.highNames[0]);
		// '1' gives 1, '0' a space, '9' W and '3' D; the name is then full at six letters, so '4'
		// and '5' add nothing.
		tap('1');
		tap('0');
		tap('9');
		tap('3');
		tap('4');
		assertEquals("AP1 WD", game.highNames[0]);
		tap('5');
		assertEquals(6, game.nameLength);
		assertEquals("AP1 WD", game.highNames[0]);
		// -4 is the back key, which deletes the last letter.
		tap(-4);
		assertEquals("AP1 W", game.highNames[0]);
		GameScreen.threadState = 10;
	}

	@Test
	public void trigTablesGiveDegreesScaledBy1024() {
		// Angles are in degrees and results are scaled by 1024, so 0.5 becomes 512.
		assertEquals(512, TrigTables.sin(30));
		assertEquals(512, TrigTables.cos(60));
		assertEquals(-1024, TrigTables.sin(-90));
		assertEquals(1024, TrigTables.sin(450));
		assertEquals(-1024, TrigTables.cos(180));
		assertEquals(1024, TrigTables.tan(45));
		// atan2 takes x first: (10,0) is 0 and (0,-10) is 90, the same order Enemy uses with dx
		// and dy.
		assertEquals(0, TrigTables.atan2(10, 0));
		assertEquals(90, TrigTables.atan2(0, -10));
		assertEquals(180, TrigTables.atan2(-10, 0));
		assertEquals(270, TrigTables.atan2(0, 10));
		assertEquals(45, TrigTables.atan2(10, -10));
		assertEquals(225, TrigTables.atan2(-10, 10));
		assertEquals(0, TrigTables.atan2(0, 0));
		assertEquals(6, TrigTables.log2(64));
		// A number that is not a power of two gives -1.
		assertEquals(-1, TrigTables.log2(48));
	}
}
