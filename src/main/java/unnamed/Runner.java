/*
 * Drives a character that moves forward over a tile height map, with the camera placed behind it.
 * loadLevel reads the start point, finish row, enemies and items. tick then calls advance, which
 * integrates motion in short time steps, and setPos, which places the camera. Key handlers record
 * press and release times, and computeSteering turns them into acceleration for each step. advance
 * classifies the ground ahead, switches among the STATE_ constants through setState and counts
 * down the level clock, while collectSprites handles pickups and enemy contact and fills the
 * sprite arrays. Positions, heights and speeds are 16.16 fixed point, map cells are 32 units and
 * times are milliseconds.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Runner {
	static final int MAX_SPRITES = 20;
	/**
	 * Horizontal screen bounds for projected sprites, -66 and 198: one 132-wide strip past each
	 * side of a view centred on 66, so sprites partly off screen are still listed.
	 */
	static final int LEFT_OFFSCREEN = 66-132;
	static final int RIGHT_OFFSCREEN = 132+66;
	static final int STATE_START = 0;
	static final int STATE_WALKING = 1;
	static final int STATE_JUMPING = 2;
	static final int STATE_FALLING = 3;
	static final int STATE_FLOOR_BUMP = 5;
	static final int STATE_POWERUP = 6;
	static final int STATE_FINISH_NICE = 8;
	static final int STATE_FINISH_HURT = 9;
	static final int STATE_BOUNCING = 10;
	static final int STATE_RESTART = 20;

	public boolean foundGuardian;
	public boolean levelDone;
	/**
	 * Holds one of the STATE_ values; change it through setState so that each state's setup and
	 * the animation reset take place.
	 */
	public static int state;
	public GameScreen game;
	public CompressedMap tileMap;
	public WallRenderer mapRenderer;
	public int levelNum;
	public int distStartLevel;
	public int timeDist;
	public int lives;
	public int score, coins, keys;
	public boolean levelComplete;
	public boolean levelScored;
	public boolean gameOver;
	public int stage;
	/**
	 * x, y and baseHeight are 16.16 fixed point world units; a cell is 32 units, so x >> 21 is a
	 * cell column. Forward motion decreases y.
	 */
	public int x, y, baseHeight, dir, speed;
	public int verticalSpeed;
	public int tx, ty;
	public int screenX, screenY;
	public int eyeHeight;
	public int olddir;
	/**
	 * Distance of the camera behind the character in setPos; drawCharacter also derives its scale
	 * from it (12288 >> 8 = 48).
	 */
	public int cameraDistance = 12288;
	public int cameraHeight = 96;
	/**
	 * Vertical speeds set by a jump and by a floor bump; gravity removes motionDecel * dt per
	 * step, so a jump at 32768 stops rising after about 683 ms (32768 / 48).
	 */
	public int motionJumpUp = 32768;
	public int motionJumpDown = 53248;
	public int sideSpeed;
	public int motionAccel = 16;
	public int motionDecel = 48;
	/**
	 * Forward speed range while walking; each step moves (speed * dt) >> 2 in 16.16, e.g. 12288
	 * over 32 ms gives 98304, which is 1.5 units.
	 */
	public int minSpeed = 9216;
	public int maxSpeed = 12288;
	public int shieldSpeed = 18432;
	public int minVerticalSpeed = -32768;
	public int maxVerticalSpeed = 65536;
	/**
	 * Character height in world units: the ceiling for the wall test in classifyAhead and the top
	 * of the pickup height window.
	 */
	public int sprheight = 75;
	/**
	 * Time of the last jump key press in ms; 0 means it has already been used.
	 */
	public long lastJumpPress;
	public boolean skipTime;
	/**
	 * Milliseconds of elapsed time that advance swallows before motion resumes.
	 */
	public int freezeFrames = 0;
	public int frame = 0;
	public int frameCount = -1;
	public int frameDelay;
	public int frameOffset;
	/**
	 * Checkpoint cell and the clock value saved there; homeX of -1 means there is no checkpoint,
	 * so restarts go to the level start.
	 */
	public int homeX;
	public int homeY;
	public int homeTime;
	/**
	 * Countdown in ms for timed states: the start grace period, the shield, the power-up and the
	 * pause after a finish animation.
	 */
	public int timeblock;
	public int constFade = 2000, constPowerup = 4000;
	public int constBase = 500, constFinish = 1200;
	public boolean liftoffDone;
	public boolean shieldOn;
	public boolean overEdge;
	public int bounces;
	/**
	 * Pending clock change from clock items, in ms. A positive value is paid into timeDist at ten
	 * times real speed, a negative one is taken out the same way, and the normal countdown pauses
	 * meanwhile.
	 */
	public int powerDepart;
	public int startX, startY;
	public int size;
	public int sizeLimit;
	public int finishRow;
	public int monsters;
	public Enemy[] monster;
	public int things;
	public short[] thingX, thingY;
	public short[] thingHeight;
	/**
	 * thingVisible is 0 for an item still in the level, 1 for one collected since the last
	 * checkpoint and 2 for one collected and banked by setCheckpoint.
	 */
	public byte[] thingType, thingVisible;
	/**
	 * Input indexed by keypad digit: 0 idle, 1 just pressed, 2 held, 3 just released. keyTime
	 * holds how many ms of the current step each key was down.
	 */
	public int keyState[] = new int[10];
	public int keyTime[] = new int[10];
	public long keysPress[] = new long[10];
	public long keysRel[] = new long[10];
	public int accel_x, accel_y;
	public long prevTime;
	public int dx, dy, newHeight;
	public int dt;
	public int terrainType;
	public int goalHeight;
	public int paletteSize;
	public int palette[];

	public RleImage images[][];
	public short offX[][], offY[][];
	/**
	 * Frame count of each animation sequence, used in advance as the wrap point or end point.
	 */
	public int frameSeqEnd[];
	public int charcount;
	public int spr_left = LEFT_OFFSCREEN;
	public int spr_right = RIGHT_OFFSCREEN;
	public int sp;
	public Sprite spr[] = new Sprite[MAX_SPRITES];
	public int sprDepth[] = new int[MAX_SPRITES];
	public int sprX[] = new int[MAX_SPRITES];
	public int sprHeight[] = new int[MAX_SPRITES];
	public int sprAngle[] = new int[MAX_SPRITES];
	public int sprRow[] = new int[MAX_SPRITES];
	public int sprSize[] = new int[MAX_SPRITES];
	public static Sprite monsterSprites[];
	public static Sprite itemSprites[];
	public short viewAngles[] = { 0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330 };
	public int spriteCount = 6;

	public String[] lbl;

	public int scoreAddTime;
	public int yOffset;
	public static Image i_font;
	public static int charWidth;
	public static int charHeight;
	public static int itemIconWidth;
	public static int itemIconHeight;
	public static Image completeImage;
	public static Image itemsImage;

	/**
	 * Loads animations, sprites and HUD images. A failure is reported through MidletUtils rather
	 * than thrown, and a failure in loadAnimations skips the two later loads.
	 */
	public Runner(GameScreen game, String animFilename) {
		this.game = game;
		try {
			loadAnimations(animFilename);
			loadSprites();
			loadImages();
		} catch (Exception e) {
			MidletUtils.reportError(e, "Load Freddy animation");
		}
	}

	/**
	 * Resets the per-level counters, then reads the level resource in this order: start x and y,
	 * size, sizeLimit, the enemies with their paths, then the items. It finally spawns the
	 * character 3 units above the start floor at the middle speed, (9216 + 12288) >> 1 = 10752.
	 * The finish row is rewritten in the tile map taken from game, so that map must already hold
	 * this level.
	 */
	public void loadLevel(int level, int thestage, String lvlFilename, int lastlevelTime, int last_lives, int lastlevelScore) throws Exception {
		levelComplete = false;
		levelScored = false;
		gameOver = false;

		levelNum = level;
		stage = thestage;	
		lives = last_lives;	
		if (last_lives > 9)
			last_lives = 9;	
		score = lastlevelScore;
		// timeDist is the level clock in ms; distStartLevel keeps its value for a full restart and
		// homeTime keeps it for a checkpoint restart.
		timeDist = lastlevelTime;
		distStartLevel = lastlevelTime;
		homeTime = lastlevelTime;
		powerDepart = 0;
		coins = 0;
		keys = 0;
		homeX = -1;

		tileMap = game.tileMap;
		mapRenderer = game.mapRenderer;

		// Now load the level data
		DataInputStream d = new DataInputStream(getClass().getResourceAsStream(lvlFilename));

		startX = readScaledShort(d);
		startY = readScaledShort(d);
		size = readScaledShort(d);
		sizeLimit = readScaledShort(d);
		// sizeLimit was stored as cell * 32 + 16, so >> 5 recovers the cell row, e.g. 112 >> 5 =
		// 3.
		finishRow = sizeLimit >> 5;

		// Replace the 'level finishes' blocks with something distinctive
		int index = finishRow * tileMap.mapWidth;
		byte[] mt = tileMap.indices;
		// Only non-zero cells become 4, so empty cells in the row stay empty; in advance the
		// finish test runs before the type 4 checkpoint test.
		for (int i = tileMap.mapWidth - 1; i >= 0; --i) {
			if (mt[index] != 0)
				mt[index] = 4;
			++index;
		}

		// Load all the monsters
		monsters = readUnsignedByte(d);
		monster = new Enemy[monsters];
		for (int i = 0; i < monsters; ++i) {
			// Each enemy record holds a point count, a speed byte, then that many scaled path
			// points, which are all passed to Enemy.
			byte n = d.readByte();
			byte speed = d.readByte();
			short pxa[] = new short[n];
			short pya[] = new short[n];
			for (int j = 0; j < n; ++j) {
				pxa[j] = readScaledShort(d);
				pya[j] = readScaledShort(d);
			}
			monster[i] = new Enemy(n, pxa, pya, speed, tileMap);
		}

		// Load all the items
		things = readUnsignedByte(d);
		thingX = new short[things];
		thingY = new short[things];
		thingHeight = new short[things];
		thingType = new byte[things];
		thingVisible = new byte[things];
		for (int i = 0; i < things; i++) {
			thingX[i] = readScaledShort(d);
			thingY[i] = readScaledShort(d);
			// Item heights are stored relative to the terrain beneath them.
			thingHeight[i] = (short) (readUnsignedByte(d) + tileMap.sample(thingX[i], thingY[i]));
			thingType[i] = d.readByte();
			thingVisible[i] = 0;					
		}

		d.close();
		moveCharacter(startX, startY, tileMap.sample(startX, startY) + 3, 90, (minSpeed + maxSpeed) >> 1, 0,
				STATE_START);

	}

	/**
	 * Widens a signed byte to 0..255, e.g. -1 becomes 255.
	 */
	private short readUnsignedByte(DataInputStream d) throws Exception {
		short tmp = d.readByte();
		if (tmp < 0)
			tmp += 256;
		return tmp;
	}
	
	// Converts a grid cell index to the centre of that cell
	private short readScaledShort(DataInputStream d) throws Exception {
		// For example, byte 3 gives 3 * 32 + 16 = 112.
		return (short) ((readUnsignedByte(d) << 5) + 16);
	}

	/**
	 * Takes whole-unit coordinates and converts them to 16.16. Resetting prevTime makes the next
	 * advance count time from now instead of integrating time spent before the move.
	 */
	public void moveCharacter(int ex, int ey, int baseHeight, int fdir, int fspeed, int m1, int tstate) {
		x = ex << 16;
		y = ey << 16;
		this.baseHeight = baseHeight << 16;
		dir = fdir;
		speed = fspeed;
		sideSpeed = fspeed;
		verticalSpeed = m1;
		setState(tstate);
		lastJumpPress = 0;
		prevTime = System.currentTimeMillis();
		setPos();
	}


	public void tick() {
		advance();
		setPos();
	}

	/**
	 * Maps keypad digits, and the negative codes grouped with them, to slots 1..9 of keyState;
	 * other codes are ignored. Slot 5 also stamps lastJumpPress so that advance can place the
	 * press inside one time step.
	 */
	public void pressKey(int k) {
		long t = System.currentTimeMillis();
		int si = -1;
		switch (k) {
			case '1' :
				si = 1;
				break;
			case '2' :
			case -59 :
				si = 2;
				break;
			case '3' :
				si = 3;
				break;
			case '4' :
			case -61 :
				si = 4;
				break;
			case '6' :
			case -62 :
				si = 6;
				break;
			case '7' :
				si = 7;
				break;
			case '8' :
			case -60 :
				si = 8;
				break;
			case '9' :
				si = 9;
				break;
			case '5' :
			case -26 :
				lastJumpPress = t;
				si = 5;
				break;
		}
		if (si != -1) {
			keyState[si] = 1;
			keysPress[si] = t;
		}
	}

	/**
	 * Uses the same mapping as pressKey; records when the key was released so that computeSteering
	 * counts only the part of a step before the release.
	 */
	public void releaseKey(int k) {
		long t = System.currentTimeMillis();
		int si = -1;
		switch (k) {
			case '1' :
				si = 1;
				break;
			case '2' :
			case -59 :
				si = 2;
				break;
			case '3' :
				si = 3;
				break;
			case '4' :
			case -61 :
				si = 4;
				break;
			case '6' :
			case -62 :
				si = 6;
				break;
			case '7' :
				si = 7;
				break;
			case '8' :
			case -60 :
				si = 8;
				break;
			case '9' :
				si = 9;
				break;
			case '5' :
			case -26 :
				si = 5;
				break;
		}
		if (si != -1) {
			keyState[si] = 3;
			keysRel[si] = t;
		}
	}

	/**
	 * Drops all input at once; timestamps are left unchanged because state 0 ignores them.
	 */
	public void clearKeys() {
		for (int i = 0; i < 10; i++)
			keyState[i] = 0;
	}

	/**
	 * Runs at the end of each advance, so each press and release is seen by exactly one advance
	 * call.
	 */
	public void ageKeys() {
		for (int i = 0; i < 10; i++) {
			// Turn "just pressed" into "held"
			if (keyState[i] == 1)
				keyState[i] = 2;
			// Turn "just released" into "no input"
			if (keyState[i] == 3)
				keyState[i] = 0;
		}
	}

	/**
	 * Turns key states into how many ms of [begin, end] each key was down, clamped to 0..td. It
	 * then sums the rows: keys 1-3 raise accel_y (faster) and 7-9 lower it; keys 3, 6, 9 push
	 * accel_x right and 1, 4, 7 push it left. Both results stay within ±td. For example, key 2
	 * held through a 32 ms step gives accel_y 32, and key 6 pressed 10 ms before end gives accel_x
	 * 10.
	 */
	public void computeSteering(long begin, long end) {
		long timediff = end - begin;
		int td = (int) timediff;
		for (int i = 0; i < 10; i++) {
			switch (keyState[i]) {
				case 0 :
					keyTime[i] = 0;
					break;
				case 1 :
					keyTime[i] = (int) (end - keysPress[i]);
					break;
				case 2 :
					keyTime[i] = td;
					break;
				case 3 :
					keyTime[i] = (int) (keysRel[i] - begin);
					break;
			}
			if (keyTime[i] > td)
				keyTime[i] = td;
			if (keyTime[i] < 0)
				keyTime[i] = 0;
		}
		accel_y = keyTime[1] + keyTime[2] + keyTime[3] - (keyTime[7] + keyTime[8] + keyTime[9]);
		if (accel_y > td)
			accel_y = td;
		if (accel_y < -td)
			accel_y = -td;

		accel_x = keyTime[3] + keyTime[6] + keyTime[9] - (keyTime[1] + keyTime[4] + keyTime[7]);
		if (accel_x > td)
			accel_x = td;
		if (accel_x < -td)
			accel_x = -td;
	}

	// Main motion routine
	public void advance() {
		// Limit difference to a quarter second.
		long time = System.currentTimeMillis();
		// Capping at 250 ms keeps a long stall from being integrated all at once; skipTime and
		// freezeFrames can then consume more of the elapsed time.
		int diff = (int) (time - prevTime);
		if (diff > 250)
			diff = 250;

		if (skipTime) {
			diff = 0;
			skipTime = false;
		}

		// Frozen time is spent first; for example, 40 ms frozen against a 100 ms diff leaves 60 ms
		// to simulate.
		if (freezeFrames > 0) {
			if (freezeFrames < diff) {
				diff -= freezeFrames;
				freezeFrames = 0;
			} else {
				freezeFrames -= diff;
				diff = 0;
			}
		}

		// prevTime moves on even during game over or scoring, so resuming play does not see a
		// large gap.
		long prev = prevTime;
		prevTime = time;

		if (gameOver)
			return;

		if (levelComplete) {
			tallyScore(diff);
			return;
		}

		// Enemies advance once by the whole diff, unlike the character, which moves in substeps.
		frameOffset += diff;
		for (int i = monsters - 1; i >= 0; i--)
			monster[i].advance(diff);

		// Move over the last time slice in steps of at most 32mS.
		while (diff > 0) {
			// Step size: over 64 ms takes 32, 33..63 takes half, anything else takes all of it.
			// For example, diff 100 runs 32, then 32, then splits 36 into 18 and 18.
			if (diff > 32)
				if (diff < 64)
					dt = diff >> 1;
				else
					dt = 32;
			else
				dt = diff;

			// With dt 32, a +10000 bonus moves 320 ms into timeDist per step and finishes after
			// about one second of play.
			if (powerDepart == 0)
				timeDist -= dt;
			else if (powerDepart > 0) {
				timeDist += (dt * 10);
				powerDepart -= (dt * 10);
				if (powerDepart < 0)
					powerDepart = 0;
			} else {
				timeDist -= (dt * 10);
				powerDepart += (dt * 10);
				if (powerDepart > 0)
					powerDepart = 0;
			}

			// Running out of time costs a life and returns to the level start, not to the
			// checkpoint.
			if (timeDist <= 0) {
				restartLevel(true);
				break;
			}

			diff -= dt;
			long next = prev + dt;
			computeSteering(prev, next);

			// Doing a jump. The time is correctly adjusted by using "dt".
			if (state == STATE_WALKING)
				if (lastJumpPress >= prev && lastJumpPress <= next)
					setState(STATE_JUMPING);

			// When timeblock runs out, the shield ends and the start grace period and power-up
			// both return to walking.
			if (timeblock > 0)
				timeblock -= dt;
			if (timeblock <= 0) {
				if (shieldOn) {
					shieldOn = false;
				}
				if (state == STATE_POWERUP)
					setState(STATE_WALKING);
				if (state == STATE_START) {
					setState(STATE_WALKING);
				}
			}
			// Finish sequence over: back to the last checkpoint
			if (((state == STATE_FINISH_HURT) || (state == STATE_FINISH_NICE)) && levelDone && (timeblock <= 0)) {
				restartLevel(false);
				return;
			}

			if (state == STATE_WALKING || state == STATE_POWERUP) {
				// Speed follows steering only while walking without the shield; it is not clamped
				// during the shield, so shieldSpeed 18432 lasts until the shield ends.
				if (state == STATE_WALKING && !shieldOn) {
					speed += (motionAccel * accel_y);
					if (speed > maxSpeed)
						speed = maxSpeed;
					if (speed < minSpeed)
						speed = minSpeed;
				}

				// Sideways controls are reversed while powered up
				if (state == STATE_POWERUP)
					sideSpeed = -speed;
				else
					sideSpeed = speed;
			}

			// Gravity takes 48 * 32 = 1536 per full step; the clamps keep vertical speed between
			// -32768 and 65536.
			if ((state == STATE_JUMPING) || (state == STATE_FALLING) || (state == STATE_FLOOR_BUMP)) {
				verticalSpeed -= (motionDecel * dt);
				if (verticalSpeed > maxVerticalSpeed)
					verticalSpeed = maxVerticalSpeed;
				if (verticalSpeed < minVerticalSpeed)
					verticalSpeed = minVerticalSpeed;
			}

			// Proposes the next position in dx, dy and newHeight. classifyAhead judges it, and the
			// position may be reverted before it is committed below.
			if ((state == STATE_JUMPING) || (state == STATE_FALLING) || (state == STATE_FLOOR_BUMP) || (state == STATE_WALKING) || (state == STATE_POWERUP)) {
				dy = y - ((speed * dt) >> 2);
				// accel_x already holds ms of steering within this step, so dt is not multiplied
				// in again.
				dx = x + ((sideSpeed * accel_x) >> 2);
				newHeight = baseHeight + ((verticalSpeed * dt) >> 2);
				int check = classifyAhead();
				switch (state) {
					case STATE_WALKING :
					case STATE_POWERUP :
						if (check == 3) { // Hit wall - bounce back
							dx = x;
							dy = y;
						}
						if (check == -1) // Over edge - start to fall
							setState(STATE_FALLING);
						break;
					case STATE_JUMPING :
					case STATE_FALLING :
					case STATE_FLOOR_BUMP :
						if (check == 3) // Hit wall - bounce up and back
						{
							dx = x;
							dy = y;
							// Retries at the old position so that a jump against a wall can still
							// rise or land; if it is still blocked, upward speed is cancelled.
							check = classifyAhead();
							if (check == 3)
								if (verticalSpeed > 0)
									verticalSpeed = 0;
						}
						// Landing needs a vertical speed of at most 4096, so touching a ledge
						// early in a jump does not end the jump.
						if (check == 1) // Hit floor
							if (verticalSpeed <= 4096)
								setState(STATE_WALKING);
						if (check == -1) // No support and far below the map
							if (baseHeight >> 16 < -40) {
								setState(STATE_RESTART);
								return;
							}
						break;
				}
				x = dx;
				y = dy;
				baseHeight = newHeight;
				// Ground states snap the feet to 3 units above the highest standing sample found
				// by the last classifyAhead call; spawns use the same +3.
				if (state == STATE_WALKING || state == STATE_POWERUP || state == STATE_FINISH_NICE || state == STATE_FINISH_HURT)
					baseHeight = ((goalHeight + 3) << 16);

				// Converts to whole units and looks 2 units ahead of the feet; the tile index is
				// the column (dx >> 5) plus the row (dy >> 5) times mapWidth.
				dx >>= 16;
				dy = (dy >> 16) - 2;
				terrainType = tileMap.indices[(dx >> 5) + tileMap.mapWidth * (dy >> 5)];
				int tileHeight = tileMap.sample(dx, dy);
				// overEdge re-arms bouncing: a type 3 cell bounces the character again only after
				// a cell of another type has been crossed.
				if (terrainType != 3) {
					overEdge = true;
				}
				if (terrainType != 0 && terrainType != 15) { // We hit some marker or other

					// Finish when the character's cell row (y >> 21) is at or before finishRow and
					// the tile top is no more than 5 units above the feet.
					if (y >> 21 <= finishRow && tileHeight - 5 <= baseHeight >> 16) {
						completeLevel();
						break;
					}
					if ((state == STATE_WALKING) || (state == STATE_POWERUP)) {
						// Marker effects apply only while standing, and only when the tile is
						// within 4 units of the standing height.
						if ((check == 1) && (tileHeight < (goalHeight + 5)) && (tileHeight > (goalHeight - 5))) {
							switch (terrainType) {
								case 1 : // Dangerous
									setState(STATE_FLOOR_BUMP);
									break;
								case 2 : // Shield - invulnerable
									shieldOn = true;
									timeblock = constFade;
									speed = shieldSpeed;
									sideSpeed = maxSpeed;
									break;
								case 3 :
									if (overEdge) {
										int cx = dx & tileMap.sizeMask;
										int cy = dy & tileMap.sizeMask;
										// Only in the middle of the cell
										if (cx > 2 && cx < tileMap.size - 2 && cy > 2 && cy < tileMap.size - 2) {
											setState(STATE_BOUNCING);
											overEdge = false;
										}
									}
									break;
								case 5 : // "Power up"
									if (state != STATE_POWERUP) {
										timeblock = constPowerup;
										setState(STATE_POWERUP);
									}
									break;
							}
						}
					}
				}
				// Type 4 sets a checkpoint at this cell in any moving state, provided the tile is
				// no more than 5 units above the feet.
				if (terrainType == 4)
					if (tileHeight - 5 <= baseHeight >> 16) {
						setCheckpoint(dx >> 5, dy >> 5);
					}
			}
			prev = next;
		}

		// Adjust the sprite frame.
		if (frameCount != -1) {
			frame = frameCount;
			frameOffset = 0;
			frameCount = -1;
		} else
			switch (state) {
				case STATE_POWERUP :
					// The liftoff sequence 6 plays once at 150 ms per frame; after that, power-up
					// falls through to the walking timing.
					if (!liftoffDone) {
						frameDelay = 150;
						while (frameOffset >= frameDelay) {
							frame++;
							frameOffset -= frameDelay;
						}
						if (frame >= frameSeqEnd[6]) {
							frame = 0;
							liftoffDone = true;
						}
						break;
					}
					// no break, drop through
				case STATE_WALKING :
					// Frame time falls linearly with speed: 140 ms at minSpeed, 110 at the middle
					// speed 10752, 80 at maxSpeed, and 70 above maxSpeed, as with the shield.
					if (speed > maxSpeed)
						frameDelay = 70;
					else
						frameDelay = 80 + 60 * (maxSpeed - speed) / (maxSpeed - minSpeed);
					while (frameOffset >= frameDelay) {
						frame++;
						frameOffset -= frameDelay;
					}
					frame %= frameSeqEnd[0];
					break;
				case STATE_JUMPING :
				case STATE_FLOOR_BUMP :
					// Jump and bump each play sequence 4 once, then hand over to falling.
					if (state == STATE_JUMPING)
						frameDelay = 180;
					if (state == STATE_FLOOR_BUMP)
						frameDelay = 220;
					while (frameOffset >= frameDelay) {
						frame++;
						frameOffset -= frameDelay;
					}
					if (frame >= frameSeqEnd[4])
						setState(STATE_FALLING);
					break;
				case STATE_FALLING :
					frameDelay = 160;
					while (frameOffset >= frameDelay) {
						frame++;
						frameOffset -= frameDelay;
					}
					frame %= frameSeqEnd[3];
					break;

				// With foundGuardian set, frames 0 and 1 play, then the flag clears and the frame
				// resets, so drawCharacter switches from sequence 9 to sequence 10. When sequence
				// 10 ends, its last frame holds for constFinish ms, then advance calls
				// restartLevel(false), which also takes a life.
				case STATE_FINISH_NICE :
					if (levelDone) {
						break;
					}
					if (frameOffset >= 200) {
						frame++;
						frameOffset = 0;
					}
					if (foundGuardian && frame > 1) // Run out the sequence
					{
						foundGuardian = false;
						frame = 0;
					}
					if (!foundGuardian)
					if (frame >= frameSeqEnd[10]) {
						levelDone = true;
						timeblock = constFinish;
						frame = frameSeqEnd[10] - 1;
					}
					break;

				case STATE_FINISH_HURT :
					if (levelDone)
						break;
					if (frameOffset >= 200) {
						frame++;
						frameOffset = 0;
					}
					if (frame >= frameSeqEnd[11]) {
						levelDone = true;
						timeblock = constFinish;
						frame = frameSeqEnd[11] - 1;
					}
					break;

				// Plays sequence 8 at 100 ms per frame; each remaining bounce replays it from
				// frame 2 until bounces reaches 0.
				case STATE_BOUNCING :
					if (frameOffset >= 100) {
						frame++;
						frameOffset -= 100;
					}
					if (frame >= frameSeqEnd[8]) {
						if (bounces == 0)
							setState(STATE_WALKING);
						else {
							frame = 2;
							bounces--;
						}
					}
					break;

			}

		ageKeys();
	}

	/**
	 * Samples floor heights 4 units to either side of the proposed (dx, dy), at that row and 4
	 * units further ahead, and classifies the move as 3 (wall), 1 (standing) or -1 (no support).
	 * It also leaves the highest standing floor in goalHeight, which advance reads afterwards.
	 */
	private int classifyAhead() {
		int check = -1;
		int x = dx >> 16;
		int y = dy >> 16;
		int[] cells = new int[4];
		int[] fh = new int[4];
		int rad = 4;
		fh[0] = tileMap.sample(x - rad, y - rad);
		fh[1] = tileMap.sample(x + rad, y - rad);
		fh[2] = tileMap.sample(x - rad, y);
		fh[3] = tileMap.sample(x + rad, y);

		// ch is the proposed foot height. Each sample is judged by ch minus floor: above 5 gives
		// no support, -2..5 is standing, down to -74 is a wall, and anything lower is a floor high
		// enough to pass under. For example, ch 40 over floor 43 is a wall, and over floor 38 it
		// is standing with goalHeight 38.
		int ch = newHeight >> 16;
		goalHeight = 0;
		for (int i = 0; i < 4; ++i) {
			if (fh[i] == -1)
				cells[i] = -1;
			else {
			int diff = ch - fh[i];
			if (diff > 5) // Falls into the hole under the floor
					cells[i] = -1;
			else if (diff >= -2) // Standing
			{
				if (goalHeight < fh[i])
					goalHeight = fh[i];
					cells[i] = 1;
			} else if (diff > -sprheight) // Runs into the floor
					cells[i] = 3;
				else
					cells[i] = -1;
			}
		}
		// A wall takes priority over standing; with neither, -1 means nothing supports the
		// character.
		if (cells[0] == 3 || cells[1] == 3 || cells[2] == 3 || cells[3] == 3)
			check = 3;
		else if (cells[0] == 1 || cells[1] == 1 || cells[2] == 1 || cells[3] == 1)
			check = 1;
		return check;
	}

	/**
	 * Any state change ends the shield, and any call made while in power-up restores sideSpeed and
	 * sets forward speed to 10752. Each stored state restarts its animation at frame 0.
	 * STATE_RESTART is never stored; it hands over to restartLevel, whose spawn sets STATE_START.
	 */
	public void setState(int nstate) {
		if (shieldOn)
			shieldOn = false;
		if (state == STATE_POWERUP) {
			sideSpeed = speed;
			speed = (minSpeed + maxSpeed) >> 1;
		}
		switch (nstate) {
			case STATE_START :
				// "Time out" used for safe resurrection...
				timeblock = constBase;
				break;
			case STATE_JUMPING :
				lastJumpPress = 0;
				verticalSpeed = motionJumpUp;
				break;
			case STATE_FLOOR_BUMP :
				lastJumpPress = 0;
				verticalSpeed = motionJumpDown;
				break;
			case STATE_POWERUP :
				liftoffDone = false;
				speed = minSpeed;
				break;
			case STATE_FINISH_NICE :
			case STATE_FINISH_HURT :
				timeblock = 0;
				levelDone = false;
				break;
			case STATE_BOUNCING :
				bounces = MidletUtils.randomBelow(3);
				break;
			case STATE_RESTART :
				restartLevel(false);
				return;
		}
		frameOffset = 0;
		frame = 0;
		state = nstate;
	}

	/**
	 * Places the camera point tx, ty behind the character, opposite dir, at a distance scaled by
	 * cameraDistance. Its cell goes in screenX and screenY (>> 16 to whole units, then >> 5 to
	 * cells), and eyeHeight sits 96 units above the feet.
	 */
	private void setPos() {
		tx = x + ((cameraDistance * TrigTables.cos(dir + 180)) >> 2);
		ty = y - ((cameraDistance * TrigTables.sin(dir + 180)) >> 2);
		screenX = tx >> 21;
		screenY = ty >> 21;
		eyeHeight = (baseHeight >> 16) + cameraHeight;
		olddir = dir;
	}

	/**
	 * Reads bits per pixel and the sequence count, then for each sequence a frame count and, for
	 * each frame, an x and y draw offset and an RleImage. Next comes a palette of RGB ints made
	 * opaque by setting the top byte, which is applied to every frame once the stream is closed.
	 */
	public void loadAnimations(String lvlFilename) throws Exception {
		DataInputStream d = new DataInputStream(getClass().getResourceAsStream(lvlFilename));
		byte bitsPerPixel = d.readByte();
		charcount = d.readByte();

		frameSeqEnd = new int[charcount];
		images = new RleImage[charcount][];
		offX = new short[charcount][];
		offY = new short[charcount][];

		for (int q = 0; q < charcount; ++q) {
			byte n = d.readByte();

			frameSeqEnd[q] = n;
			images[q] = new RleImage[n];
			offX[q] = new short[n];
			offY[q] = new short[n];

			for (int fi = 0; fi < n; ++fi) {
				offX[q][fi] = d.readShort();
				offY[q][fi] = d.readShort();
				images[q][fi] = new RleImage(d, false, bitsPerPixel);
			}
		}

		// Read and apply the stock palette
		paletteSize = d.readByte();
		palette = new int[paletteSize];
		for (int i = 0; i < paletteSize; ++i)
			palette[i] = 0xff000000 | d.readInt();
		d.close();
		for (int q = charcount - 1; q >= 0; --q)
			for (int fi = frameSeqEnd[q] - 1; fi >= 0; --fi)
				images[q][fi].setPalette(paletteSize, palette);

		// Build the finish sequence (10) from frames of the hurt (11) and finish (10) sequences
		RleImage frames[] = new RleImage[6];
		short ox[] = new short[6];
		short oy[] = new short[6];
		frames[0] = images[11][0];
		frames[1] = images[11][1];
		frames[2] = images[10][0];
		frames[3] = images[11][1];
		frames[4] = images[10][1];
		frames[5] = images[10][2];
		ox[0] = offX[11][0];
		ox[1] = offX[11][1];
		ox[2] = offX[10][0];
		ox[3] = offX[11][1];
		ox[4] = offX[10][1];
		ox[5] = offX[10][2];
		oy[0] = offY[11][0];
		oy[1] = offY[11][1];
		oy[2] = offY[10][0];
		oy[3] = offY[11][1];
		oy[4] = offY[10][1];
		oy[5] = offY[10][2];
		// From here on, sequence 10 has exactly six frames, and some of them are images from
		// sequence 11.
		images[10] = frames;
		offX[10] = ox;
		offY[10] = oy;
		frameSeqEnd[10] = 6;
	}

	/**
	 * Chooses the animation sequence from the state; while walking, sequence 1 is shown when
	 * steering left and sequence 2 when steering right. The frame is anchored so its offset point
	 * sits at x 66 and at the projected foot height. With the default cameraDistance, size is 48
	 * and sy is 18. Drawing errors are reported, not thrown.
	 */
	public void drawCharacter(Graphics g, PixelBuffer p) {
		int size = cameraDistance >> 8;
		int sy = (size >> 1) - 6;
		if (sy <= 0)
			sy = 1;
		int sx = 66;
		int p1 = 0;

		switch (state) {
			case STATE_START :
				p1 = 4;
				frame = 0;
				break;
			case STATE_WALKING :
			if (accel_x > 0)
					p1 = 2;
			else {
				if (accel_x == 0)
					p1 = 0;
				else
					p1 = 1;
			}
				break;
			case STATE_JUMPING :
				p1 = 4;
				break;
			case STATE_FALLING :
				p1 = 3;
				break;
			case STATE_FLOOR_BUMP :
				p1 = 5;
				break;
			case STATE_POWERUP :
				if (liftoffDone)
					p1 = 7;
				else
					p1 = 6;
				break;
			case STATE_FINISH_NICE :
				p1 = (foundGuardian ? 9 : 10);
				break;
			case STATE_FINISH_HURT :
				p1 = 11;
				break;
			case STATE_BOUNCING :
				p1 = 8;
				break;
		}

		int ymin = game.mapRenderer.projectY(baseHeight >> 16, size);
		int ofsx = offX[p1][frame];
		int ofsy = offY[p1][frame];
		ymin -= ofsy;
		int xmin = sx - ofsx;
		try {
			RleImage ima = images[p1][frame];
			int iw = ima.width, ih = ima.height;
			p.blit();
			ima.fillRows(p.pixels, 0, 0, iw, ih, sy, 0, 16);
			Draw.drawRGB(g, p.pixels, 0, iw, xmin, ymin, iw, ih, true);
		} catch (Exception e) {
			MidletUtils.reportError(e, "Drawing Character " + p1 + " " + frame);
		}
	}

	/**
	 * Rebuilds the sprite list from sp = 0 on each call. Items and enemies from 32 units behind
	 * the camera up to maxDepth ahead are tested for contact. Those beyond nearRow and inside
	 * spr_left..spr_right are projected, up to MAX_SPRITES.
	 */
	public void collectSprites() throws Exception {
		sp = 0;
		int dhom = baseHeight >> 16;
		int sx = tx >> 16;
		int sy = ty >> 16;
		int px = x >> 16;
		int py = y >> 16;

		// Step through all things, find any that are nearby and
		// haven't been collected yet. Due to the way the collection check
		// works, the numbers -must- be ints, not shorts.
		for (int i = things - 1; i >= 0; --i) {
			int depth = sy - thingY[i];
			if (depth > -32 && depth < mapRenderer.maxDepth && thingVisible[i] == 0) {
				int ex = thingX[i] - px;
				int ey = thingY[i] - py;
				// Pickup needs the item within 16 units horizontally (16² = 256) and its height
				// strictly between the feet and the top of the 75-unit character.
				if (ex * ex + ey * ey <= 256 && thingHeight[i] > dhom && thingHeight[i] < (dhom + sprheight)) {
					switch (thingType[i]) {
						case 0 :
						case 1 :
							coins++;
							break;
						case 2 :
							// Clock items add or remove 10 s through powerDepart; a second one
							// taken before the payout ends replaces what remains.
							powerDepart = 10000;
							break;
						case 3 :
							powerDepart = -10000;
							break;
						case 4 :
							lives++;
							if( lives > 9 ) {
								lives = 9;
							}
							break;
						case 5 :
							keys++;
							break;
					}
					// Marked 1 so that a checkpoint restart can give the item back.
					thingVisible[i] = 1;
				} else if (depth > mapRenderer.nearRow) {
					// Projects the horizontal offset from the camera: it is multiplied by the
					// reciprocal for this depth, shifted right by 8, and stepCount is added.
					int screenx = ((thingX[i] - sx) * mapRenderer.reciprocals[depth] >> 8) + mapRenderer.stepCount;
					if (sp < MAX_SPRITES && screenx >= spr_left && screenx <= spr_right) {
						sprRow[sp] = screenY - (thingY[i] >> 5);
						spr[sp] = itemSprites[thingType[i]];
						sprDepth[sp] = depth;
						sprX[sp] = screenx;
						sprHeight[sp] = mapRenderer.projectY(thingHeight[i], depth);
						// Item size scales 320 by stepScale at this depth; enemies use 388.
						sprSize[sp] = (mapRenderer.stepScale[depth] * 320) >> 16;
						sprAngle[sp++] = 0;
					}
				}
			}
		}

		// The big stuff
		for (int i = monsters - 1; i >= 0; --i) {
			Enemy s = monster[i];
			int depth = sy - s.posY;
			if (depth > -32 && depth < mapRenderer.maxDepth && s.status == 1) {
				int lx = s.posX - sx;
				int ex = s.posX - px;
				int ey = s.posY - py;
				int sca = TrigTables.atan2(lx, -depth);
				// Contact is ignored in the finish states, so a finish in progress cannot be
				// overridden.
				if ((terrainType != -1) && (ex * ex + ey * ey <= 256) && (state != STATE_FINISH_NICE) && (state != STATE_FINISH_HURT)) {
					// testh is feet minus enemy height. 26..44 while not rising is a stomp: it
					// bounces the character up and skips drawing this enemy this frame. -49..24 is
					// a collision: type 0 ends the level well and is retired with status 2, and
					// any other type hurts. Exactly 25 does neither.
					int testh = (baseHeight >> 16) - s.height;
					int loThresh = 25;
					int hiThresh = 45;
					int underthresh = -50;
					if (testh > loThresh && testh < hiThresh && verticalSpeed <= 0) {
						verticalSpeed = motionJumpUp;
						setState(STATE_FALLING);
						continue;
					}
					if (testh < loThresh && testh > underthresh) {
						if (s.type == 0) {
							setState(STATE_FINISH_NICE);
							foundGuardian = true;
							s.status = 2;
							continue;
						}
						if (state != STATE_FINISH_HURT && state != STATE_FINISH_NICE)
							setState(STATE_FINISH_HURT);
					}
				}
				if (depth > mapRenderer.nearRow) {
					int screenx = (lx * mapRenderer.reciprocals[depth] >> 8) + mapRenderer.stepCount;
					if (sp < MAX_SPRITES && screenx >= spr_left && screenx <= spr_right) {
						int angle;
						// An enemy at the end of its path turns to face the character; otherwise
						// the angle is its heading relative to the camera's view of it.
						if (s.atEnd)
							angle = TrigTables.atan2(ex, ey) - 90;
						else
							angle = 180 - (sca - s.heading);
						sprRow[sp] = screenY - (s.posY >> 5);
						spr[sp] = monsterSprites[s.type];
						sprDepth[sp] = depth;
						sprX[sp] = screenx;
						sprHeight[sp] = mapRenderer.projectY(s.height, depth);
						sprSize[sp] = (mapRenderer.stepScale[depth] * 388) >> 16;
						sprAngle[sp++] = angle;
					}
				}
			}
		}
	}

	/**
	 * Enemy sprites are indexed by Enemy.type and item sprites by thingType 0..5. A load failure
	 * is reported, and array slots not yet filled stay null.
	 */
	public void loadSprites() {
		try {
			monsterSprites = new Sprite[2];
			monsterSprites[0] = new Sprite("/orka.char", viewAngles, 320);
			monsterSprites[1] = new Sprite("/remus.char", viewAngles, 210);

			itemSprites = new Sprite[spriteCount];
			for (int i = 0; i < spriteCount; ++i) {
				itemSprites[i] = new Sprite("/object" + i + ".char", null, 256);
			}
		} catch (Exception e) {
			MidletUtils.reportError(e, "Create Sprites");
		}
	}

	/**
	 * Costs a life; when lives fall below zero the game ends instead. A true restart (out of time)
	 * resets the clock, inventory and checkpoint, and restores every item except extra lives. A
	 * checkpoint restart restores the checkpoint clock, respawns at the checkpoint cell or the
	 * start, and returns only items in state 1, taking back their coins and keys. Banked items
	 * (state 2) stay gone.
	 */
	public void restartLevel(boolean truerestart) {
		lives--;
		if (lives < 0) {
			endGame( true );
			return;
		}
		for (int i = monsters - 1; i >= 0; --i)
			monster[i].init();
		if (truerestart) {
			powerDepart = 0;
			timeDist = distStartLevel;
			coins = 0;
			keys = 0;
			homeX = -1;
			moveCharacter(startX, startY, tileMap.sample(startX, startY) + 3, 90, (minSpeed + maxSpeed) >> 1, 0, STATE_START);

			for (int item = things - 1; item >= 0; --item) {
				if (thingType[item] != 4)
					thingVisible[item] = 0;
			}
		} else {
			timeDist = homeTime;
			if (homeX != -1) {
				// homeX and homeY are cells: << 5 gives the cell corner and + 16 gives its centre.
				int hx = homeX << 5;
				int hy = homeY << 5;
				moveCharacter(hx + 16, hy + 16, tileMap.sample(hx, hy) + 3, 90,
						(minSpeed + maxSpeed) >> 1, 0, STATE_START);

			} else
				moveCharacter(startX, startY, tileMap.sample(startX, startY) + 3, 90, (minSpeed + maxSpeed) >> 1, 0, STATE_START);

			for (int item = things - 1; item >= 0; --item) {
				if (thingVisible[item] == 1) {
					switch (thingType[item]) {
						case 0 :
						case 1 :
							coins--;
							break;
						case 5 :
							keys--;
							break;
					}
					if (thingType[item] != 4)
						thingVisible[item] = 0;
					}
				}
			}
		}

	/**
	 * Re-entering the same cell is ignored, so standing on it does not keep re-saving the clock.
	 * Otherwise it records the cell and the current clock and banks collected items (1 becomes 2),
	 * so a later checkpoint restart keeps them.
	 */
	public void setCheckpoint(int x, int y) {
		if( x == homeX && y == homeY )
			return;
		homeX = x;
		homeY = y;
		homeTime = timeDist;
		for (int item = things - 1; item >= 0; --item) {
			if (thingVisible[item] == 1)
				thingVisible[item] = 2;
		}
	}

	/**
	 * Writes level, inventory and character fields, then each enemy and each item, to record
	 * "SaveB"; loadState reads them in the same order, so the two must change together. Enemy and
	 * item counts are not written, so the record only matches a level loaded with the same counts.
	 * Any write error abandons the save.
	 */
	public void saveState() {
		byte b[] = null;
		try {
			ByteArrayOutputStream fout = new ByteArrayOutputStream();
			DataOutputStream s = new DataOutputStream(fout);

			// Level stuff
			{
			s.writeBoolean(levelComplete);
			s.writeBoolean(levelScored);
			s.writeShort((short)yOffset);
			s.writeByte((byte)stage);
				s.writeInt(lives);
				s.writeInt(score);
				s.writeInt(distStartLevel);
			s.writeInt(timeDist);
			}

			// inventory
			{
				s.writeInt(coins);
				s.writeInt(keys);
			}

			// Character stuff
			{
				s.writeInt(state);
				s.writeInt(x);
				s.writeInt(y);
				s.writeInt(baseHeight);
				s.writeInt(dir);
				s.writeInt(speed);
				s.writeInt(verticalSpeed);
				s.writeBoolean(foundGuardian);
				s.writeBoolean(levelDone);
				s.writeInt(frame);
				s.writeInt(homeX);
				s.writeInt(homeY);
				s.writeInt(homeTime);
				s.writeInt(timeblock);
				s.writeBoolean(liftoffDone);
				s.writeBoolean(shieldOn);
				s.writeBoolean(overEdge);
				s.writeInt(bounces);
				s.writeInt(powerDepart);
			}

			// Enemy stuff
			for (int i = 0; i < monsters; ++i) {
				Enemy m = monster[i];
				s.writeByte(m.status);
				s.writeInt(m.posX);
				s.writeInt(m.posY);
				s.writeInt(m.heading);
			}

			// Item stuff
			for (int i = 0; i < things; ++i) {
				s.writeByte(thingVisible[i]);
			}
			b = fout.toByteArray();
			s.close();
		} catch (Exception e) {
			return;
		}

		MidletUtils.writeRecord("SaveB", b);
	}

	/**
	 * Restores a saveState record onto the arrays built by loadLevel. It returns early on a
	 * missing or empty record, and on a read error it stops at the field that failed. state is
	 * assigned directly, bypassing setState.
	 */
	public void loadState() {
		byte b[] = MidletUtils.readRecord("SaveB");

		if (b == null || b.length == 0)
			return;

		try {
			ByteArrayInputStream fin = new ByteArrayInputStream(b);
			DataInputStream s = new DataInputStream(fin);

			// Level stuff
			{
			levelComplete = s.readBoolean();
			levelScored = s.readBoolean();
			yOffset = s.readShort();
			stage = s.readByte();
				lives = s.readInt();
				score = s.readInt();
				distStartLevel = s.readInt();
			timeDist = s.readInt();
			}

			// inventory
			{
				coins = s.readInt();
				keys = s.readInt();
			}

			// Character stuff
			{
				state = s.readInt();
				x = s.readInt();
				y = s.readInt();
				baseHeight = s.readInt();
				dir = s.readInt();
				speed = s.readInt();
				verticalSpeed = s.readInt();
				foundGuardian = s.readBoolean();
				levelDone = s.readBoolean();
				frame = s.readInt();
				homeX = s.readInt();
				homeY = s.readInt();
				homeTime = s.readInt();
				timeblock = s.readInt();
				liftoffDone = s.readBoolean();
				shieldOn = s.readBoolean();
				overEdge = s.readBoolean();
				bounces = s.readInt();
				powerDepart = s.readInt();
			}

			// Enemy stuff
			for (int i = 0; i < monsters; ++i) {
				Enemy m = monster[i];
				m.status = s.readByte();
				m.posX = s.readInt();
				m.posY = s.readInt();
				m.heading = s.readInt();
			}

			// Item stuff
			for (int i = 0; i < things; ++i) {
				thingVisible[i] = s.readByte();
			}

			s.close();
		} catch (Exception e) {
			return;
		}

		// The camera fields are not saved, so setPos recomputes them; the level-complete message
		// is rebuilt as completeLevel builds it.
		setPos();

		scoreAddTime = 0;

		// Reconstruct the local vars
		if (levelComplete)
			lbl = TextBlock.wrapText("Congratulations!\nLevel " + (levelNum + 1) + " completed.", 106, UiTheme.boldFont);
	}

	/**
	 * gameended is true when the lives run out (restartLevel passes true), and false selects the
	 * completion text. stage, capped at 9, selects the no-level text when it is 0 or less. The
	 * panel appears at yOffset 94, the position tallyScore slides to.
	 */
	public void endGame(boolean gameended) {
		gameOver = true;
		GameScreen.gameActive = 0;
		yOffset = 94;
		if (stage > 9)
			stage = 9;
		String s = "Game Over\n\n";
		if (!gameended)
			s = "Congratulations. You've completed the game. Score:";
		else if (stage <= 0)
			s += "You haven't completed any level.";
		else
			s += "Score:";
		lbl = TextBlock.wrapText(s, 106, UiTheme.boldFont);
		GameScreen.newHighScoreRank = game.insertHighScore(score);
	}

	/**
	 * Raises unlockedLevels to at least levelNum + 2, capped at levelCount; settings are saved
	 * unless the cap had to be applied. The results panel starts at yOffset 176 so that tallyScore
	 * can slide it up.
	 */
	public void completeLevel() {
		if (GameScreen.unlockedLevels < levelNum + 2)
			GameScreen.unlockedLevels = levelNum + 2;
		if (GameScreen.unlockedLevels > game.levelCount)
			GameScreen.unlockedLevels = game.levelCount;
		else
			game.saveSettings();
		levelComplete = true;
		yOffset = 176;
		scoreAddTime = 0;
		lbl = TextBlock.wrapText("Congratulations!\nLevel " + (levelNum + 1) + " completed.", 106, UiTheme.boldFont);
	}

	/**
	 * Spends accumulated ms in phases, one phase per call, carrying leftover time forward. First
	 * the panel slides to 94 at one pixel per 10 ms (820 ms from 176). Then each coin costs 200 ms
	 * for 10 points and each key 500 ms for 50. Each remaining whole second costs 20 ms for 2
	 * points, e.g. 45 s adds 90 points over 900 ms. When nothing is left, levelScored is set.
	 */
	public void tallyScore(int diff) {
		scoreAddTime += diff;
		if (yOffset > 94) {
			int s = scoreAddTime / 10;
			yOffset -= s;
			if (yOffset < 94)
				yOffset = 94;
			scoreAddTime -= s * 10;
			return;
		}
		if (coins > 0) {
			int k = scoreAddTime / 200;
			if (k > coins)
				k = coins;
			coins -= k;
			score += k * 10;
			scoreAddTime -= k * 200;
			return;
		}
		if (keys > 0) {
			int g = scoreAddTime / 500;
			if (g > keys)
				g = keys;
			keys -= g;
			score += g * 50;
			scoreAddTime -= g * 500;
			return;
		}
		int ti = timeDist / 1000;
		if (ti > 0) {
			int t = scoreAddTime / (1000 / 50);
			if (t > ti)
				t = ti;
			timeDist -= t * 1000;
			score += t * 2;
			scoreAddTime -= t * (1000 / 50);
			return;
		}
		levelScored = true;
	}

	/**
	 * The font strip holds 11 equal glyphs and the item strip 5 equal icons, so cell widths come
	 * from dividing the image widths.
	 */
	public void loadImages() {
		try {
			i_font = Image.createImage("/font.png");
			charWidth = i_font.getWidth() / 11;
			charHeight = i_font.getHeight();
			itemsImage = Image.createImage("/items.png");
			itemIconWidth = itemsImage.getWidth() / 5;
			itemIconHeight = itemsImage.getHeight();
			
			completeImage = Image.createImage("/complete.jpg");
		} catch (Exception e) {
			MidletUtils.reportError(e, "HUD images");
		}
	}

	/**
	 * Draws the remaining time as one minute glyph, glyph 10, and two seconds glyphs; for example,
	 * 125000 ms gives 2, 0, 5. Coins and keys are drawn beside icons 0 and 1, with a tens digit
	 * only from 10, and lives beside icon 2. During game over or level completion, the results
	 * panel is drawn at yOffset.
	 */
	public void drawHud(Graphics g) {
		int td = timeDist / 1000;
		if( td < 0 )
			td = 0;
		int mins = td / 60;
		int secs = td - mins * 60;
		int l10 = secs / 10;
		int l1 = secs - l10 * 10;

		Draw.drawImageRegion(g, i_font, mins * charWidth, 0, charWidth, charHeight, 0, 48, 6, Graphics.TOP | Graphics.LEFT);
		Draw.drawImageRegion(g, i_font, 10 * charWidth, 0, charWidth, charHeight, 0, 57, 6, Graphics.TOP | Graphics.LEFT);
		Draw.drawImageRegion(g, i_font, l10 * charWidth, 0, charWidth, charHeight, 0, 65, 6, Graphics.TOP | Graphics.LEFT);
		Draw.drawImageRegion(g, i_font, l1 * charWidth, 0, charWidth, charHeight, 0, 76, 6, Graphics.TOP | Graphics.LEFT);

		Draw.drawImageRegion(g, itemsImage, 0, 0, itemIconWidth, itemIconHeight, 0, 12, 28, Graphics.VCENTER | Graphics.HCENTER);
		int cointl = 22;
		if (coins >= 10) {
			Draw.drawImageRegion(g, i_font, (coins / 10) * charWidth, 0, charWidth, charHeight, 0, cointl, 28, Graphics.VCENTER | Graphics.LEFT);
			cointl += 10;
		}
		Draw.drawImageRegion(g, i_font, (coins % 10) * charWidth, 0, charWidth, charHeight, 0, cointl, 28, Graphics.VCENTER | Graphics.LEFT);

			Draw.drawImageRegion(g, itemsImage, itemIconWidth, 0, itemIconWidth, itemIconHeight, 0, 12, 53, Graphics.VCENTER | Graphics.HCENTER);

		int keytl = 22;
		if (keys >= 10) {
			Draw.drawImageRegion(g, i_font, (keys / 10) * charWidth, 0, charWidth, charHeight, 0, keytl, 53, Graphics.VCENTER | Graphics.LEFT);
			keytl += charWidth;
		}
		Draw.drawImageRegion(g, i_font, (keys % 10) * charWidth, 0, charWidth, charHeight, 0, keytl, 53, Graphics.VCENTER | Graphics.LEFT);

		Draw.drawImageRegion(g, itemsImage, itemIconWidth<<1, 0, itemIconWidth, itemIconHeight, 0, 120, 28, Graphics.VCENTER | Graphics.HCENTER );
		// Lives left negative by the final death are shown as 0.
		if( lives < 0 )
			lives = 0;
		Draw.drawImageRegion(g, i_font, lives*charWidth, 0, charWidth, charHeight, 0, 110, 28, Graphics.VCENTER | Graphics.RIGHT );

		if (gameOver || levelComplete) {
			int cx = 66;
			int y = yOffset + 5;
			g.drawImage(completeImage, cx, yOffset, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0x222233);
			for (int i = 0; i < lbl.length; ++i, y += UiTheme.fontSize + 4)
				g.drawString(lbl[i], cx, y, Graphics.TOP | Graphics.HCENTER);

			// A game-over panel with a score of 0 leaves out the number.
			if (!gameOver || score != 0)
				drawNumber(g, score, cx, y + 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Shows the same text and score as the results panel, centred on the full screen width and
	 * starting at y 64.
	 */
	public void drawMessage(Graphics g2) {
		g2.setColor(0x222233);
		int cx = GameScreen.screenWidth >> 1;
		int y = 64;
		for (int i = 0; i < lbl.length; ++i, y += UiTheme.fontSize + 4)
			g2.drawString(lbl[i], cx, y, Graphics.TOP | Graphics.HCENTER);

		if (!gameOver || score != 0)
			drawNumber(g2, score, cx, y + 2, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws up to four digits from the font strip without leading zeros, adjusting x and y for the
	 * anchor before drawing left to right. For example, in 305 the thousands digit 0 drops to
	 * three digits and the hundreds digit 3 keeps them, giving 3, 0, 5; the value 7 draws one
	 * digit.
	 */
	public void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		int numDigits = 4;
		int v1000 = value / 1000;
		if (v1000 == 0)
			--numDigits;
		int v100 = (value - v1000 * 1000) / 100;
		if (numDigits == 3 && v100 == 0)
			--numDigits;
		int v10 = (value - (v1000 * 1000 + v100 * 100)) / 10;
		if (numDigits == 2 && v10 == 0)
			--numDigits;
		int v1 = value % 10;

		int w = charWidth * numDigits;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= w >> 1;
		if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= charHeight >> 1;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= charHeight;

		if (numDigits == 4) {
			Draw.drawImageRegion(g, i_font, v1000 * charWidth, 0, charWidth, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += charWidth;
		}
		if (numDigits >= 3) {
			Draw.drawImageRegion(g, i_font, v100 * charWidth, 0, charWidth, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += charWidth;
		}
		if (numDigits >= 2) {
			Draw.drawImageRegion(g, i_font, v10 * charWidth, 0, charWidth, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += charWidth;
		}
		Draw.drawImageRegion(g, i_font, v1 * charWidth, 0, charWidth, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
