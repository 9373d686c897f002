package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import root.MyMidlet;

/*
 * Test helper: starts root.MyMidlet once per test JVM in MicroEmulator, headless and with
 * memory record stores, and presses the phone's keys on the game canvas.
 */
public final class Phone {
	public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;
	static MyMidlet midlet;
	static GameScreen game;

	/** The running game, on its main menu the first time. */
	public static synchronized GameScreen start() {
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--appclassloader", "system", "--device", "phone/device.xml", "root.MyMidlet"});
			midlet = (MyMidlet) MIDletBridge.getCurrentMIDlet();
			game = midlet.game;
			waitFor(() -> GameScreen.gameState == 10 && game.menu != null, 15000);
		}
		return game;
	}

	public static void press(int key) {
		waitFor(() -> System.currentTimeMillis() > game.inputBlockUntil, 2000);
		game.keyPressed(key);
		pause(120);
		game.keyReleased(key);
		pause(60);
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
