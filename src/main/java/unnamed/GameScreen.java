/*
 * Runs the whole game on one background thread. The constructor loads stored settings and high
 * scores, then starts a loop. Each pass of at least 50 ms reacts to the last key, advances the
 * current game state, renders and flushes the canvas. The static gameState picks between logo,
 * title, menu, high score or name entry, and level play. Every change of gameState goes through
 * setState, which drops the old state's images and loads the new ones. Key callbacks on the UI
 * thread only record keys in shared fields that the loop reads on its next pass, while threadState
 * separately marks running, paused or exiting.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import root.MyMidlet;

public class GameScreen extends GameCanvas implements Runnable  {

    /**
     * gameState holds the screen, as the loop and render test it: 1 logo, 2 title, 10 menu, 15
     * high scores, 20 level, and 400 while setState is switching. threadState is 10 when running,
     * 20 when paused and 30 when exiting.
     */
    public static int gameState, previousState, threadState;
    public static int levelCounter = 0;
    public static int selectedLevel = 0;

    /**
     * Length of the last loop pass in ms, measured after pacing and then raised to at least 50; it
     * is also the time step handed to handleNameInput.
     */
    public static int frameTime;
    private static long frameStartTime;
    private static long pauseStartTime;
    private static long levelClock;
    public int spareKey = 0;
    public int spareTimer = 0;
    /**
     * heldKey is the key currently down, 0 after release. pendingKey is what the per-state
     * handlers read through getPendingKey. keyBlocked is set by clearInput and cleared by the next
     * press. keyRepeatCount counts passes the pending key has waited, and is -1 after clearing or
     * release.
     */
    public int heldKey = 0;

    public int pendingKey = 0;
    public boolean keyBlocked = false;
    public int keyRepeatCount = 0;

    /**
     * viewX and viewY mirror the translation currently applied to the Graphics object, since
     * translate calls add up; offsetX and offsetY are the origin used during play.
     */
    public static int screenWidth,  screenHeight, viewX, viewY;
    public  static  int offsetX, offsetY;
    public boolean needsCenterView = false;
    public boolean needsViewReset = false;
    public boolean pauseRequested = false;
    public Thread gameThread;
    public MyMidlet midlet;
    public static Runtime runtime;
    public static long memA, memB, memC;

    public int startPhase = 0;
    public boolean needsRedraw = true;
    public boolean firstLoad = true;
    public boolean finished = false;
    /**
     * Time in ms before which keyPressed drops every key; -1 leaves input open.
     */
    public long inputBlockUntil = -1L;
    public Runner player;
    /**
     * Frame lengths and count summed during play until they cover 2.5 s, when fps is recomputed
     * from them.
     */
    public int frameTimeSum;
    public int frameCount;
    public int fps;
    public int frameStat = 0;
    public boolean skipExitDelay = false;
    public boolean levelReady = false;
    public PixelBuffer spriteBuffer;
    public CompressedMap tileMap;
    public WallRenderer mapRenderer;

    public SkyBackground skyBackground;
    public Image menuImage, menuBackground, menuAltImage, logoImage, titleImage;
    public Menu menu;
    public MidiPlayer music;

    public static byte gameActive, levelNum, gameFirstMap;
    public static int musicActivated = 1;
    public static int volumeLevel = 4;
    public static int firstMap = 0;
    public static int unlockedLevels = 1;
    public boolean levelStarted = false;
    public int levelCount = 9;
    public int lastKeyCode = 0;
    public static boolean firstLevel = true;
    public Graphics graphics;
    public int levelTime;
    public int accentColor;

    public short[] highScores;
    public String[] highNames;
    // rank reached in the high score table after a game, -1 when none
    public static int newHighScoreRank;
    /**
     * Row of the high score table whose name is being typed, or -1 when the table is only shown.
     */
    public int nameRow;


    public GameScreen(MyMidlet midlet) {
        // false keeps key events delivered to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        screenWidth = 132;
        screenHeight = 176;
        // With the size fixed at 132 by 176 both offsets come out (132 - 132) >> 1 = 0.
        offsetX = screenWidth - 132 >> 1;
        offsetY = screenHeight - 176 >> 1;
        loadSettings();
        loadHighScores();
        this.midlet = midlet;
        runtime = Runtime.getRuntime();

        // Settings, scores and the logo loaded by setState(1) are in place before the thread
        // starts, so its first pass can draw them.
        threadState = 10;
        setState(1);
        startPhase=1;
        gameThread = new Thread(this);
        gameThread.start();

    }

    /**
     * Runs once, guarded by startPhase. The loop ends when threadState becomes 30, which also sets
     * finished, or when an exception escapes; the exception is reported and ends the thread too.
     */
    public void run() {
        graphics = getGraphics();
        if (startPhase == 1) {
            startPhase = 0;
            try {
                while (true) {
                    if (threadState == 30) {
                        finished = true;
                        return;
                    }

                    frameStartTime = System.currentTimeMillis();


                    // While paused no key is handled and no state advances, but the frame is still
                    // rendered so the pause badge shows.
                    if (threadState == 10) {
                        // react to the last pressed key
                        if (lastKeyCode != 0) {
                            if (gameState == 15) {
                                // With nameRow -1 the table is only shown; -4 returns to the menu
                                // with its cursor moved to item 2.
                                if (nameRow == -1 && lastKeyCode == -4) {
                                    openMenu(0, true);
                                    menu.cursor = 2;
                                    menu.moveCursor(0);
                                }
                                // A name is saved only once it has a letter, either committed or
                                // still cycling.
                                if (nameRow != -1 && (nameLength != 0 || pendingDigit != -1) && (lastKeyCode == -1 || lastKeyCode == -26)) {
                                    saveHighScores();
                                    openMenu(0, true);
                                }
                            }
                            if (gameState == 20) {
                                // After game over, -26 or -1 goes to name entry when the score
                                // earned a rank, or else to the menu.
                                if (player.gameOver) {
                                    if (lastKeyCode == -26 || lastKeyCode == -1) {
                                        if (newHighScoreRank != -1) {
                                            startNameEntry(newHighScoreRank);
                                        } else {
                                            openMenu(0, true);
                                        }
                                    }
                                } else if (player.levelComplete && player.levelScored) {
                                    if (lastKeyCode == -26 || lastKeyCode == -1) {
                                        // With levelCount 9, finishing levelNum 8 ends the game
                                        // instead of starting level 9. Otherwise the next level
                                        // keeps lives and score and adds one to stage.
                                        if (player.levelNum + 1 == levelCount) {
                                            player.endGame(false);
                                        } else {
                                            startLevel(player.levelNum + 1, player.stage + 1, player.lives, player.score);
                                        }
                                    }
                                    if (lastKeyCode == -4) {
                                        openMenu(0, true);
                                    }
                                } else if (lastKeyCode == -4) {
                                    openMenu(0, true);
                                }
                            }
                            lastKeyCode = 0;
                        }
                        switch (gameState) {
                            case 1:
                                if (firstLoad) {
                                    render(graphics);
                                    flushGraphics();


                                    // Loading time counts toward the 1500 ms the logo stays up. If
                                    // loading took 400 ms the sleep is 1100 ms; past 1500 ms the
                                    // negative value makes sleep return at once.
                                    long loadStart = System.currentTimeMillis();
                                    spriteBuffer = new PixelBuffer(120, 120);
                                    spriteBuffer.fill(0, (byte) 127);

                                    music = new MidiPlayer(this);
                                    new TrigTables();

                                    sleep(1500 - (System.currentTimeMillis() - loadStart));
                                } else {
                                    sleep(1500L);
                                }
                                setState(2);

                                break;

                            case 2:


                                if (firstLoad) {
                                    render(graphics);
                                    flushGraphics();
                                    long loadStart = System.currentTimeMillis();

                                    // firstLoad is cleared only after both boot stages, so later
                                    // passes through states 1 and 2 just wait.
                                    firstLoad = false;
                                    player = new Runner(this, "/shark.char");

                                    menu = new Menu("/Menu.data", this);

                                    // Same rule as the logo, with a minimum of 3000 ms for the
                                    // title.
                                    sleep(3000 - (System.currentTimeMillis() - loadStart));
                                } else {
                                    sleep(3000L);
                                }

                                setState(10);



                                break;


                            case 10:
                                if (menu != null) {
                                    menu.handleKey();
                                }
                                break;

                            case 15:
                                // Name input runs only while a row is being edited; frameTime from
                                // the previous pass feeds its blink and commit timers.
                                if (nameRow >= 0)
                                    handleNameInput(frameTime);
                                break;
                            case 20:
                                // Ticks only once a renderer exists and the game is not over;
                                // levelReady tells render that a fresh tick is waiting to be
                                // drawn.
                                if (mapRenderer != null && player != null && !player.gameOver) {
                                    long tickStart = System.currentTimeMillis();
                                    player.tick();
                                    levelTime = (int) (System.currentTimeMillis() - tickStart);
                                    levelReady = true;
                                }
                                break;
                            default:
                                break;
                        }


                        // Once input was cleared, or a press has waited more than one pass, the
                        // key still held is copied back into pendingKey each pass. keyReleased
                        // zeroes heldKey, so this stops with the release.
                        if (keyBlocked || keyRepeatCount > 1)
                            pendingKey = heldKey;

                        if (pendingKey != 0)
                            keyRepeatCount++;
                    }

                    if (isShown() && threadState != 30) {
                        render(graphics);
                        flushGraphics();
                    }

                    frameTime = (int) (System.currentTimeMillis() - frameStartTime);

                    // Pads each pass to at least 50 ms, about 20 passes per second at most;
                    // frameTime is measured again so it includes the sleep.
                    if (frameTime < 50) {
                        sleep(50 - frameTime);
                        frameTime = (int) (System.currentTimeMillis() - frameStartTime);
                    }



                    if (gameState == 20) {
                        frameTimeSum += frameTime;
                        frameCount++;

                        // Example: 50 passes of 50 ms sum to 2500 ms, so fps = 50 * 1000 / 2500 =
                        // 20.
                        if (frameTimeSum >= 2500) {
                            fps = frameCount * 1000 / frameTimeSum;
                            frameTimeSum = 0;
                            frameCount = 0;

                        }

                    }


                    // Applied after the fps sum, so that sum sees real lengths while later users
                    // of frameTime get at least 50.
                    if (frameTime < 50)
                        frameTime = 50;

                    // resume only sets pauseRequested, and the unpause happens here at the end of
                    // a pass. Keys are cleared, then the menu is shown again or a level's player
                    // is frozen for 250, and only then does threadState return to running.
                    if (threadState == 20 && pauseRequested) {
                        clearInput();
                        if (gameState == 10)
                            menu.visible = true;
                        if (gameState == 20 && player != null) {
                            player.skipTime = true;
                            player.freezeFrames = 250;
                        }

                        threadState = 10;
                        pauseRequested = false;
                    }

                }
            } catch (Exception ex) {
                MidletUtils.reportError(ex, "watek 1. ");
            }
        }
    }

    /**
     * Called by the game thread each pass. Pending translation requests are applied first so viewX
     * and viewY keep matching the Graphics origin; then the screen is cleared when asked and the
     * current state drawn. Any exception is reported instead of stopping the loop.
     */
    public void render(Graphics g) {
        try {
            if (needsViewReset) {
                needsViewReset = false;
                // Undoes the whole current translation, back to the untranslated origin.
                g.translate(-viewX, -viewY);
                viewX = 0;
                viewY = 0;
            }
            if (needsCenterView) {
                needsCenterView = false;
                // Moves by the difference so the total translation equals offsetX, offsetY; forces
                // a clear because the drawn area moved.
                g.translate(offsetX - viewX, offsetY - viewY);
                viewX = offsetX;
                viewY = offsetY;
                needsRedraw = true;
            }
            g.setFont(UiTheme.boldFont);
            // Clip covers the physical screen, expressed in translated coordinates.
            g.setClip(-viewX, -viewY, screenWidth, screenHeight);
            // During play the clear waits for a frame that will really be drawn, so the screen is
            // not blanked between ticks.
            if (needsRedraw && (gameState != 20 || levelReady)) {
                g.setColor(0);
                g.fillRect(-viewX, -viewY, screenWidth, screenHeight);
                needsRedraw = false;
            }
            switch (gameState) {
                case 1:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 2:
                    g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

                    break;
                case 5:
                    g.drawImage(menuAltImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 10:
                    if (menu != null)
                        menu.paint(g);
                    break;

                case 15:
                    drawHighScores(g);
                    break;
                case 20:
                    if (player.gameOver) {
                        // Drawn in untranslated coordinates, and the translation is restored
                        // afterwards so viewX and viewY stay accurate.
                        g.translate(-viewX, -viewY);
                        if (menuBackground == null)
                            menuBackground = Image.createImage("/menu2.jpg");

                        g.drawImage(menuBackground, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

                        player.drawMessage(g);

                        g.translate(viewX, viewY);
                        Menu.drawArrows(g, 0, -1);
                    } else {
                        if (mapRenderer != null && levelReady) {
                            g.setClip(0, 0, 132, 176);
                            mapRenderer.update(player.tx, player.ty, player.eyeHeight, player.olddir, 0, 0);
                            // Shifts the sky horizontally by the integer part of tx (tx >> 16)
                            // minus half of mapWidth * size.
                            skyBackground.draw(g, (player.tx >> 16) - ((tileMap.mapWidth * tileMap.size) >> 1), player.eyeHeight);
                            player.collectSprites();
                            mapRenderer.render(g, spriteBuffer, player);
                            player.drawHud(g);
                            if (player.levelComplete && player.levelScored)
                                Menu.drawArrows(g, 0, 2);
                            else
                                Menu.drawArrows(g, -1, 2);

                            // Cleared so the same tick is not drawn twice; the loop sets it again
                            // after the next tick.
                            levelReady = false;
                        }
                    }
                    break;
                default:
                    break;

            }

            // Overlays the pause badge on whatever the state drew, at x 66 with the title two font
            // heights above y 88.
            if (threadState == 20) {
                g.setFont(UiTheme.plainFont);

                MidletUtils.drawBadge(g, "GAME PAUSED", 66, 88 - (2 * UiTheme.plainFontHeight), 0, 2, 0xCCFF99);
                MidletUtils.drawBadge(g, "# - continue", 66, 88, 0, 2, 0xCCFF99);

                g.setFont(UiTheme.boldFont);
            }

        } catch (Exception ex) {
            MidletUtils.reportError(ex, "DRAW");
        }
    }

    /**
     * Setting threadState 30 makes the loop return at its next check. Unless skipped, the 300 ms
     * wait gives it time to do so before music is released. Scores and settings are then written,
     * and so is the player state when a level is active.
     */
    public void stop() {
        threadState = 30;

        if (!skipExitDelay) {
            sleep(300L);
        }
        if (music != null) {
            music.pause();
            music.release();
        }
        saveHighScores();
        saveSettings();

        gameThread = null;
    }

    /**
     * Key tracking is always cleared, but only an unfinished level actually pauses; other screens
     * keep running.
     */
    public void pause() {
        heldKey = 0;
        pendingKey = 0;
        keyRepeatCount = -1;
        pauseRequested = false;
        if (gameState == 20 && !player.gameOver) {
            threadState = 20;
            if (music != null)
                music.pause();
        }

    }

    /**
     * Does not unpause directly: it sets pauseRequested, which the loop applies at the end of its
     * pass. Music restarts only for an unfinished level with music enabled.
     */
    public void resume() {
        pauseStartTime = System.currentTimeMillis();
        pauseRequested = true;
        frameTime = 0;
        if (gameState == 20 && !player.gameOver)
            if (music != null && musicActivated == 1)
                music.play(0);
    }

    /**
     * When the system hides the canvas, an active level pauses so play does not continue unseen;
     * this is ignored while exiting.
     */
    public void hideNotify() {
        if (threadState == 30)
            return;
        if (gameState == 20 && !player.gameOver)
            pause();
    }

    public void showNotify() {
    }

    /**
     * Example: blockInputFor(300) drops every key pressed in the next 300 ms and clears any key
     * already pending.
     */
    public void blockInputFor(int milis) {
        clearInput();
        inputBlockUntil = System.currentTimeMillis() + milis;
    }

    /**
     * Runs on the UI thread and only records state for the loop. During play # resumes when paused
     * with no resume pending, and otherwise pauses. While paused every other key is dropped,
     * except -4 in a level, which opens the menu and then requests the resume.
     */
    public void keyPressed(int keyCode) {
        if (threadState != 30) {
            if (inputBlockUntil > System.currentTimeMillis())
                return;
            if (keyCode == KEY_POUND && gameState == 20) {
                if (threadState == 20 && !pauseRequested)
                    resume();
                else
                    pause();
                return;
            }
            if (threadState == 20) {
                if (keyCode == -4 && gameState == 20) {
                    openMenu(0, true);
                    resume();
                }
                return;
            }
            lastKeyCode = keyCode;
            if (gameState == 20)
                player.pressKey(keyCode);
            // The title state and play get no repeat tracking; in play keys go straight to
            // player.pressKey.
            if (gameState != 2 && gameState != 20) {

                heldKey = keyCode;
                pendingKey = keyCode;
                keyBlocked = false;
                keyRepeatCount = 0;
            }
        }
    }

    /**
     * Zeroing heldKey stops the loop from refilling pendingKey with this key.
     */
    public void keyReleased(int keyCode) {
        if (gameState == 20) {
            player.releaseKey(keyCode);
        }

        heldKey = 0;
        keyRepeatCount = -1;
    }

    /**
     * keyBlocked stays true until the next keyPressed, which handleNameInput relies on so that a
     * held key acts only once.
     */
    public void clearInput() {
        keyBlocked = true;
        pendingKey = 0;
        keyRepeatCount = -1;
        if (player != null)
            player.clearKeys();
    }

    public int getPendingKey() {
        if (pendingKey != 0) {
            return pendingKey;
        }
        return 0;
    }

    /**
     * Non-positive times return at once, so callers may pass remaining-time values that turned
     * negative; an interruption is reported and cuts the wait short.
     */
    public void sleep(long sleepTime) {
        if (sleepTime <= 0)
            return;
        try {
            Thread.sleep(sleepTime);
        } catch (Exception e) {
            MidletUtils.reportError(e, "threadSleep");
        }
    }

    /**
     * Builds a level from the inline table, where each '#'-separated entry is
     * map;texture;skyType;seconds;scale. Index 0 reads 0;t2;4;120;180: map /0.lev, texture /t2,
     * skyType 4, a 120 000 ms limit and scale 180. Failures are reported and gameState stays as it
     * was.
     */
    public void startLevel(int levelIdx, int stage, int lives, int score) {
        try {
            String[] levels = MidletUtils.splitTrimmed("0;t2;4;120;180#1;t1;1;180;180#2;t1;1;240;180#5;t1;4;180;180#4;t2;2;240;180#6;t1;4;170;180#8;t2;2;140;180#3;t2;2;240;180#7;t2;4;160;180#", '#');

            String[] levelInfo;



            // An index at or past levels.length - 1 falls back to entry 0.
            if (levelIdx >= levels.length - 1)
                levelInfo = MidletUtils.splitTrimmed(levels[0], ';');
            else
                levelInfo = MidletUtils.splitTrimmed(levels[levelIdx], ';');

            int idx = 0;
            String mapFile = "/" + levelInfo[idx++] + ".lev";
            String textureFile = "/" + levelInfo[idx++];
            int skyType = MidletUtils.parseIntOrMinusOne(levelInfo[idx++]);
            int timeSeconds = MidletUtils.parseIntOrMinusOne(levelInfo[idx++]);
            int scaleFactor = MidletUtils.parseIntOrMinusOne(levelInfo[idx++]);
            // A missing or unparsable scale (parsed as -1), or zero, becomes 128.
            if (scaleFactor <= 0)
                scaleFactor = 128;
            int fogColor = 0;

            // skyType picks the renderer's fog colour and accentColor; any other value leaves fog
            // at 0 and accentColor as it was.
            switch (skyType) {
                case 1:

                    fogColor = 0xC0D0E0;
                    accentColor = 0xDDAA55;
                    break;
                case 2:

                    fogColor = 0xC0B0B0;
                    accentColor = 0xDDAA55;
                    break;
                case 3:

                    fogColor = 0xA08060;
                    accentColor = 0xDDEEAA;
                    break;
                case 4:

                    fogColor = 0x707070;
                    accentColor = 0x222244;
                    break;
                default:
                    break;
            }

            skyBackground = new SkyBackground("/sky" + skyType + ".jpg");
            tileMap = new CompressedMap(mapFile, textureFile, 32, 1, 16, skyType);
            // With scale 180 this passes 3200 / 180 = 17, and configure below gets 32 * 180 >> 8 =
            // 22.
            mapRenderer = new WallRenderer(tileMap, 3200/scaleFactor, 0xFF202020);
            int[] breakpoints = {0x70, 0xE0};
            mapRenderer.configure(0x21, 0x24, 0x19, 0x18, breakpoints, 8 * 0x100, 32 * scaleFactor >> 8, fogColor);
            mapRenderer.setClip(0, 174);
            // The player's data file is the map path plus "2", for example /0.lev2, and the time
            // limit is passed in ms.
            player.loadLevel(levelIdx, stage, mapFile + "2", timeSeconds * 1000, lives, score);
            // Copies the row prepared by fill into every line of the sprite buffer before the
            // first frame.
            spriteBuffer.blit();


            levelClock = 0L;
            // Drops keys for 300 ms so the press that chose the level does not carry into play.
            blockInputFor(300);


            frameCount = 0;
            frameTimeSum = 0;

            gameActive = 1;
            levelStarted = true;
            levelNum = (byte) levelIdx;
            if (music != null && musicActivated == 1)
                music.play(0);

            // Only the first level since start gets the longer 1500 freeze.
            if (firstLevel) {
                player.freezeFrames = 1500;
                firstLevel = false;
            }
            // setState(20) requests the centred view; levelReady false keeps render from drawing
            // the level until the first tick.
            setState(20);
            levelReady = false;
            System.gc();
        } catch (Exception ex) {
            MidletUtils.reportError(ex, "Rozpoczecie mapy: " + levelIdx);
        }
    }



    /**
     * If a level has been built since start, it simply resumes. Otherwise the saved level number
     * is rebuilt with 3 lives and score 0, and player.loadState then runs on top of it.
     */
    public void restartLevel() {
        player.skipTime = true;
        player.freezeFrames = 250;
        if (levelStarted) {
            if (music != null && musicActivated == 1)
                music.play(0);

            setState(20);
        } else {
            startLevel(levelNum, 0, 3, 0);
            player.loadState();
        }
    }

    /**
     * Records the starting map in gameFirstMap, which saveSettings stores, then starts with 3
     * lives and score 0.
     */
    public void startSelectedLevel() {
        gameFirstMap = (byte) firstMap;
        startLevel(firstMap, 0, 3, 0);
    }

    /**
     * One entry per unlocked level; with 2 unlocked the result is " \nLevel 1" and " \nLevel 2".
     */
    public String[] getLevelNames() {
        String[] names = new String[unlockedLevels];
        for (int i = 0; i < unlockedLevels; i++) {
            names[i] = " \nLevel " + (i + 1);
        }
        return names;
    }

    /**
     * Writes seven bytes in this order: music flag, volume, first map, game-active flag, level
     * number, the game's first map, unlocked count. loadSettings reads the same order. Each value
     * is cast to byte, so it must fit -128..127. The player state is saved too while a started
     * level is active.
     */
    public void saveSettings() {
        byte[] recData = new byte[7];
        recData[0] = (byte) musicActivated;
        recData[1] = (byte) volumeLevel;
        recData[2] = (byte) firstMap;
        recData[3] = gameActive;
        recData[4] = levelNum;
        recData[5] = gameFirstMap;
        recData[6] = (byte) unlockedLevels;
        MidletUtils.writeRecordLength("OpB", recData, 7);
        if (levelStarted && gameActive == 1) {
            player.saveState();
        }
    }

    /**
     * A missing or short record keeps the static defaults: music on, volume 4, one unlocked level.
     */
    public void loadSettings() {
        byte[] recData = MidletUtils.readRecord("OpB");
        if (recData == null || recData.length < 7) {
            return;
        }
        musicActivated = recData[0];
        volumeLevel = recData[1];
        firstMap = recData[2];
        gameActive = recData[3];
        levelNum = recData[4];
        gameFirstMap = recData[5];
        unlockedLevels = recData[6];
    }


    /**
     * Passing through 400 runs the old state's cleanup in setState, such as pausing music when
     * leaving a level, while the menu is reset. Entering 10 afterwards loads the menu images.
     * previousState keeps the state the menu was opened from.
     */
    public void openMenu(int focusIndex, boolean resetScroll)
    {
        previousState = gameState;

        setState(400);
        menu.openItem(0);
        menu.moveCursor(0);
        setState(10);
    }


    /**
     * Each of the five rows is stored as a short score, a length byte, then that many name bytes.
     * A missing, empty or unreadable record resets the table to zeros and empty names. A name
     * longer than the 6-byte buffer also counts as unreadable.
     */
    public void loadHighScores() {
        highScores = new short[5];
        highNames = new String[5];
        byte[] data = MidletUtils.readRecord("HiB");
        if (data == null || data.length == 0) {
            clearHighScores();
            return;
        }
        try {
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
            byte[] buffer = new byte[6];
            for (int i = 0; i < 5; i++) {
                highScores[i] = inputStream.readShort();
                byte nameLength = inputStream.readByte();
                for (int j = 0; j < nameLength; j++)
                    buffer[j] = inputStream.readByte();
                highNames[i] = new String(buffer, 0, nameLength);
            }
            inputStream.close();
        } catch (Exception ex) {
            clearHighScores();
        }
    }

    /**
     * Writes the layout loadHighScores reads, with length 0 for a null or empty name. If writing
     * fails the table is cleared and nothing is stored.
     */
    public void saveHighScores() {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteArray);
            for (int i = 0; i < 5; i++) {
                outputStream.writeShort(highScores[i]);
                if (highNames[i] == null || highNames[i] == "")
                    outputStream.writeByte(0);
                else {
                    byte[] buffer = highNames[i].getBytes();
                    int length = buffer.length;
                    outputStream.writeByte((byte) length);
                    for (int j = 0; j < length; j++)
                        outputStream.writeByte(buffer[j]);
                }
            }
            bytes = byteArray.toByteArray();
            outputStream.close();
        } catch (Exception ex) {
            clearHighScores();
            return;
        }
        MidletUtils.writeRecord("HiB", bytes);
    }

    /**
     * Bubbles the score up from the bottom row, pushing lower scores and their names down and
     * dropping the last one. With {500,400,300,200,100} and 350 the table becomes
     * {500,400,350,300,200} and 2 is returned. Row 2 keeps its old name until name entry
     * overwrites it. Equal scores stay above; a score not above the last row returns -1.
     */
    public int insertHighScore(int score) {
        int i = 5;
        while (i > 0 && highScores[i - 1] < score) {
            if (i != 5) {
                highScores[i] = highScores[i - 1];
                highNames[i] = highNames[i - 1];
            }
            highScores[i - 1] = (short) score;
            i--;
        }
        return (i < 0 || i >= 5) ? -1 : i;
    }

    public void clearHighScores() {
        for (int i = 0; i < 5; i++) {
            highScores[i] = 0;
            highNames[i] = "";
        }
    }

    /**
     * With -1 the table is only shown, without editing.
     */
    public void startNameEntry(int playerIndex) {
        nameRow = playerIndex;
        if (nameRow != -1) {
            resetNameEntry();
        }
        setState(15);
    }



    /**
     * Rows start at y 60, step Runner.charHeight, and rows with score 0 stay blank. On the row
     * being edited an empty name blinks "Enter Name" left aligned, 700 ms on and 700 off.
     * Otherwise the name is centred at x 42, with an underscore blinking every 250 ms while a
     * letter can be added and none is cycling.
     */
    public void drawHighScores(Graphics g) {
        g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

        int rowY = 60;
        int lineOffset = (Runner.charHeight - UiTheme.valueFontSize) >> 1;

        g.setFont(UiTheme.valueFont);

        for (int i = 0; i < 5; i++) {
            if (highScores[i] != 0) {
                g.setColor(0x222233);
                String playerName = highNames[i];
                if (i == nameRow) {
                    g.setColor(0xDDEE99);
                    if (nameLength == 0 && pendingDigit == -1) {
                        if ((keyTimer / 700) % 2 == 0) {
                            playerName = "Enter Name";
                        } else {
                            playerName = "";
                        }
                    }
                }

                if (i == nameRow && (nameLength == 0 && pendingDigit == -1))
                    g.drawString(playerName, 12, rowY + lineOffset, Graphics.TOP | Graphics.LEFT );
                else
                    g.drawString(playerName, 42, rowY + lineOffset, Graphics.TOP | Graphics.HCENTER );

                if (i == nameRow && pendingDigit == -1 && nameLength < 6 && nameLength != 0) {
                    if ((keyTimer / 250) % 2 == 0) {
                        g.drawString("_", 42 + (UiTheme.valueFont.stringWidth(playerName) >> 1), rowY + lineOffset, Graphics.TOP | Graphics.LEFT);
                    }
                }

                player.drawNumber(g, highScores[i], 120, rowY, Graphics.TOP | Graphics.RIGHT);

            }
            rowY += Runner.charHeight;
        }
        // Arrow hints: the table view uses (-1, 1), and editing shows (0, 4) only once the name
        // has a letter, matching when the loop accepts confirmation.
        if (nameRow == -1) {
            Menu.drawArrows(g, -1, 1);
        } else {
            if (nameLength != 0 || pendingDigit != -1) {
                 Menu.drawArrows(g, 0, 4);
                 }
        }
        g.setFont(UiTheme.boldFont);
    }


    /**
     * Row n lists the characters digit key n cycles through, letters first and then the digit.
     * handleNameInput takes cycleIndex modulo the row length, so key 7 gives P, Q, R, S, 7, then P
     * again.
     */
    public static final String[][] keypadLetters = new String[][]{
            {" ", "0"},
            {"1"},
            {"A", "B", "C", "2"},
            {"D", "E", "F", "3"},
            {"G", "H", "I", "4"},
            {"J", "K", "L", "5"},
            {"M", "N", "O", "6"},
            {"P", "Q", "R", "S", "7"},
            {"T", "U", "V", "8"},
            {"W", "X", "Y", "Z", "9"}};
    /**
     * Per name position, the digit key and the cycle position chosen; -1 in nameKeys ends the
     * name.
     */
    public int[] nameKeys = new int[6];
    public int[] nameCursors = new int[6];
    /**
     * pendingDigit is the key still cycling at position nameLength, -1 when none; keyTimer counts
     * ms since the last accepted key; nameLength counts committed letters.
     */
    public int pendingDigit, keyTimer, cycleIndex, nameLength;

    public void resetNameEntry() {
        for (int i = 0; i < 6; i++) {
            nameKeys[i] = -1;
            nameCursors[i] = 0;
        }
        pendingDigit = -1;
        nameLength = 0;
        keyTimer = 0;
    }

    /**
     * Multi-tap entry. Pressing 2 shows A, and 2 again within a second shows B; a second without
     * keys, or another digit, commits the letter. -4 cancels the cycling letter, or if there is
     * none deletes the last committed one. Digits are read as key - '0', so other keys, and any
     * press once six letters are committed, are ignored. The name is rebuilt into highNames after
     * each accepted key.
     */
    public void handleNameInput(int delta) {
        int key = getPendingKey();
        int index = 0;
        int keyDigit = 0;
        keyTimer += delta;
        // Commits the cycling letter after 1000 ms without a key.
        if (pendingDigit != -1 && keyTimer > 1000) {
            nameLength++;
            pendingDigit = -1;
        }
        // clearInput below sets keyBlocked, and only a fresh press clears it, so holding a key
        // does not repeat it.
        if (!keyBlocked) {
            if (key != 0) {
                if (key == -4) {
                    clearInput();
                    if (nameLength == 0 && pendingDigit == -1) {
                        return;
                    }
                    if (pendingDigit == -1) {
                        // The -1 written into nameKeys[nameLength] below then removes that letter.
                        nameLength--;
                    } else {
                        pendingDigit = -1;
                    }
                } else {
                    keyDigit = key - '0';
                    if (keyDigit < 0 || keyDigit >= 10 || nameLength >= 6) {
                        return;
                    }
                    clearInput();
                    if (keyDigit != pendingDigit) {
                        if (pendingDigit == -1) {
                            pendingDigit = keyDigit;
                        } else {
                            // A different digit while cycling commits the current letter; once
                            // this makes six, the new digit is dropped.
                            nameLength++;
                            if (nameLength < 6) {
                                pendingDigit = keyDigit;
                            } else {
                                pendingDigit = -1;
                            }
                        }
                        cycleIndex = 0;
                    } else {
                        cycleIndex = (cycleIndex + 1) % keypadLetters[pendingDigit].length;
                    }
                    keyTimer = 0;
                }
                // Stores the cycling letter, or -1 to end the name, at the position after the
                // committed letters.
                if (nameLength < 6) {
                    nameKeys[nameLength] = pendingDigit;
                    nameCursors[nameLength] = cycleIndex;
                }
                String buffer = "";
                // Stops at the first -1 or after six letters.
                while (index < 6 && nameKeys[index] != -1) {
                    buffer = buffer + keypadLetters[nameKeys[index]][nameCursors[index]];
                    index++;
                }
                highNames[nameRow] = buffer;
            }
        }
    }

    /**
     * Does nothing for the current state. During the switch gameState reads 400, so neither the
     * loop nor render acts on the old or the new state. The old state's images are dropped and gc
     * runs before the new ones load. Input is cleared on every change, and a load failure is
     * reported while gameState is still set.
     */
    public void setState(int state) {
        if (state == gameState) {
            return;
        }
        int oldState = gameState;
        gameState = 400;
        switch (oldState) {
            // Leaving play pauses music and asks the next render to undo the view translation.
            case 20:
                if (music != null) {
                    music.pause();
                }
                needsViewReset = true;
                needsCenterView = false;
                break;
            case 1:
            case 2:
                logoImage = null;
                break;
            case 5:

                menuAltImage = null;
                break;
            // Leaving the menu falls through to the next case; its images are kept when moving
            // between menu and high scores.
            case 10:
                titleImage = null;
            case 15:
                if (state != 10 && state != 15) {
                    menuImage = null;
                    menuBackground = null;
                }
                break;
            default:
                break;
        }
        System.gc();
        try {
            switch (state) {
                case 1:
                    logoImage = Image.createImage("/logo.png");
                    break;

                case 2:
                    logoImage = Image.createImage("/title.jpg");
                    break;

                case 5:

                    if (menuAltImage != null)
                    menuAltImage = Image.createImage("/menu.jpg");
                    break;

                // Entering the menu or high scores blocks keys for 300 ms and loads both
                // backgrounds if missing. menu.visible is set, so the menu created in state 2 must
                // exist first.
                case 10:
                case 15:

                    blockInputFor(300);
                    if (menuImage == null)
                        menuImage = Image.createImage("/menu.jpg");
                    if (menuBackground == null)
                        menuBackground = Image.createImage("/menu2.jpg");

                    menu.visible = true;
                    break;
                // Entering play asks render to move the view to offsetX, offsetY.
                case 20:
                    needsCenterView = true;
                    needsViewReset = false;

                    break;
                default:
                    break;
            }
            clearInput();
        } catch (Exception e) {
            MidletUtils.reportError(e, "Change Game State: " + oldState + " -> " + state);
        }
        gameState = state;
    }
}
