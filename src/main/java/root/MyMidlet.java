/*
 * Starts the game as a MIDlet. The constructor gives the MIDlet and its display to MidletUtils,
 * builds a GameScreen through createGame and shows it. The pause and destroy callbacks pass on to
 * that screen.
 */
package root;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.MidletUtils;

public class MyMidlet extends MIDlet implements CommandListener, Runnable {
	public GameScreen game; //gra

	public MyMidlet() {
		try {
			MidletUtils.init(this, Display.getDisplay(this));
			game = createGame();
			MidletUtils.setScreen(game);
			game.repaint();
			new Thread(this).start(); //wystartuj watek
		} catch (Exception e) {
			MidletUtils.reportError(e,"MIDletGame.<init>");
		}
	}

	public void startApp() {

	}

	public final void run() {
	}

	public final void commandAction(Command c, Displayable s) {

	}

	public void pauseApp() { // obsluga pauzy
		if (game != null)
			game.pause();
	}

	public void destroyApp(boolean unconditional) {
		if (game != null) {
			game.stop();
		}
	}

	/**
	 * Tworzy ekran gry
	 */
	public GameScreen createGame() throws Exception {
		return new GameScreen(this);
	}
}
