package unnamed;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import root.MyMidlet;

/*
 * Test helper: starts root.MyMidlet once per test JVM in MicroEmulator, headless and with
 * memory record stores, presses the phone's keys on the game canvas and reads where the menu is.
 */
public final class Phone {
	public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4, POUND = 35;
	static MyMidlet midlet;
	static GameScreen game;

	/** The running game, on its main menu the first time. */
	public static synchronized GameScreen start() {
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--appclassloader", "system", "--device", "phone/device.xml", "root.MyMidlet"});
			started();
		}
		return game;
	}

	private static void started() {
		midlet = (MyMidlet) MIDletBridge.getCurrentMIDlet();
		game = midlet.game;
		waitFor(() -> GameScreen.gameState == 10 && game.menu != null, 15000);
	}

	/** Exits with the back key from the main menu, as it stands, and waits for the MIDlet to end. */
	public static void exit() {
		press(SOFT_RIGHT);
		waitFor(() -> game.finished && MIDletBridge.getCurrentMIDlet() != midlet, 5000);
	}

	/** The phone starts the MIDlet again, with the record stores it had. */
	public static GameScreen launch() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started();
		return game;
	}

	/** Back on the main menu, the way the game returns there, with no game in progress. */
	public static GameScreen menu() {
		start();
		GameScreen.gameActive = 0;
		game.openMenu(0, true);
		pause(100);
		return game;
	}

	/** The id of the menu item under the cursor. */
	public static int row() {
		return game.menu.visibleIds[game.menu.itemIndex];
	}

	/** The id of the first item on the current menu page. */
	public static int page() {
		return game.menu.visibleIds[0];
	}

	/** No error alert has replaced the game screen. */
	public static void noError() {
		assertSame(game, Display.getDisplay(midlet).getCurrent());
	}

	public static void press(int... keys) {
		for (int key : keys) {
			hold(key, 120);
			pause(60);
		}
	}

	public static void hold(int key, long ms) {
		waitFor(() -> System.currentTimeMillis() > game.inputBlockUntil, 2000);
		game.keyPressed(key);
		pause(ms);
		game.keyReleased(key);
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			pause(20);
		}
	}
}
