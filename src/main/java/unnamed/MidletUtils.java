/*
 * Static helpers for a MIDlet: screen switching, badge drawing, single-record persistence and
 * string splitting. init must run first, because setScreen and showScreen use the stored display
 * and midlet. reportError shows an error form and then sets screenLocked, after which every
 * setScreen call is ignored. Each record store holds its data in record id 1, and opened stores
 * are cached by name in recordStores.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import root.MyMidlet;

public class MidletUtils {
	
	private static Display display;
	
	private static MyMidlet midlet;
	

	
	private static final Random random = new Random(System.currentTimeMillis());
	
	public static int randomBelow(int i) {
		if (i == 0) {
			return 0;
		}
		// Shifting left then unsigned right clears the sign bit, so the dividend is never
		// negative. The i == 0 check avoids a division by zero.
		return (random.nextInt() << 1 >>> 1) % i;
	}
	
	/**
	 * Once set, setScreen ignores every later call, so the error form stays on screen; nothing
	 * shown resets it.
	 */
	private static boolean screenLocked = false;
	
	private final static byte[] EMPTY = new byte[0];
	
	
	public static void setScreen(Displayable d) {
		if (screenLocked == false) {
			display.setCurrent(d);
		}
	}
	
	public static void showAlert(String msg, String title) {
		Form form = new Form(title);
		form.append(msg);
		setScreen(form);
	}
	
	
	public static void showScreen(Screen screen) {
		screen.setCommandListener(midlet);
		setScreen(screen);
	}
	
	
	
	

	
	
	
	/**
	 * stil - 0 - dymek nie rysowany
	 *        1 - rounded rectangle
	 *        2 - rectangle
	 */
	public static void drawBadge(Graphics g, String s, int x, int y, int color, int style, int bgcolor) {
		// The badge is 6 px wider than the text, centred on x, and starts 2 px above y. Any style
		// other than 1 or 2 draws only the text.
		int wi = g.getFont().stringWidth(s) + 6;
		int hi = g.getFont().getHeight();
		g.setColor(bgcolor);
		switch (style) {
			case 1:
				g.fillRoundRect(x - wi / 2, y - 2, wi, hi, 10, 6);
				break;
			case 2:
				g.fillRect(x - wi / 2, y - 2, wi, hi);
				break;
		}
		
		
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
	}
	

	
	
	public static void reportError(Exception e, String saveInfo) {
		e.printStackTrace();
		String msg = "Nieoczekiwany blad: " + e.toString() + " <" + saveInfo + ">";
		System.out.println(msg);
		showAlert(msg, "OPIS BLEDU");
		// The lock is set after showAlert so that the error form itself still gets displayed.
		screenLocked = true;
	}

	public static void init(MyMidlet midlet, Display display) {
		MidletUtils.display = display;
		MidletUtils.midlet = midlet;
	}
	
	
	
	
	
	

	
	

	/**
	 * Stores opened here stay open and are reused on later reads and writes.
	 */
	private static Hashtable recordStores = new Hashtable();

	public static final byte[] readRecord(String name) {
		byte[] b = EMPTY;
		try {
			RecordStore s = (RecordStore) recordStores.get(name);

			if (s == null) {
				s = RecordStore.openRecordStore(name, true);
				recordStores.put(name, s);
			}
			// Any failure, such as a new empty store with no record 1, ends in the catch and
			// returns null.
			b = s.getRecord(1);
			return b;
		} catch (Exception e) {
		}
		return null;


	}

	public static final void writeRecord(String name, byte[] data) {
		writeRecordLength(name, data, data.length);
	}
	
	public static final void writeRecordLength(String name, byte[] data, int length) {
		try {
			RecordStore s = (RecordStore) recordStores.get(name);

			if (s == null) {
				s = RecordStore.openRecordStore(name, true);
				recordStores.put(name, s);
			}
			
			try {
				s.setRecord(1, data, 0, length);
			} catch (InvalidRecordIDException e) {
				// In a fresh store the first added record gets id 1, so later writes can replace
				// it with setRecord.
				s.addRecord(data, 0, length);
			}
		} catch (RecordStoreFullException e) {
			reportError(e, "The storage memory is full. You must free memory and run application again. ");
		} catch (Exception e) {
			reportError(e, "writeBytesToRMS name=" + name + " " + length);
		}
	}
	
	
	
	
	/**
	 * Split string on separator c and keep the trimmed last line of each part
	 */
	public static String[] splitTrimmed(String s, char c) {
		int j = -1;
		int i = 0;
		//zliczamy separatory
		int ile = 0;
		// Counts the separators plus one, for example "a,b" gives 2 parts.
		while(i != -1) {
			i = s.indexOf(c, j + 1);
			j = i;
			ile++;
		}
	 	
		String[] lines = new String[ile];
		j = -1;
		i = 0;
		ile = 0;
		while(i != -1) {
			i = s.indexOf(c, j + 1);
			String line;
			// With no separator left, the part runs to the end of the string.
			if (i == -1) {
				line = lastLine(s.substring(j + 1));
			} else {
				line = lastLine(s.substring(j + 1, i));
				j = i;
			}
			lines[ile] = line;
			ile++;
		}
		return lines;
	}
	
	
	/**
	 * Returns the trimmed text after the last newline, for example "x\n y " gives "y".
	 */
	public static String lastLine(String s) {
		//Find last '\n'
		int j = 0;
		int i = -1;
		if (s == null) {
			return null;
		}
		while(j != -1) {
			j = s.indexOf('\n', i + 1);
			if (j != -1) {
				i = j;
			}
		}
	
		if (i != -1) {
			s = s.substring(i + 1);
		}
		s = s.trim();
		return s;
	}
	

	public static int parseIntOrMinusOne(String s) {
		if (s == null) return -1;
		// Text that is not a number throws NumberFormatException; only null maps to -1.
		return Integer.parseInt(s);
	}
	
}
