/*
 * Checks the pieces under the menu directly on the running game's Menu: how TextBlock parses a
 * semicolon-separated item definition, MidletUtils' string helpers, wrapping, cursor moves, value
 * cycling and the settings record. The menu is taken from Phone.start(), which reuses the one
 * running MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/* The rules the menu jobs rest on: definition parsing, text splitting and wrapping, the cursor, values, settings. */
public class MenuRulesTest {
	Menu menu = Phone.start().menu;

	@Test
	public void parsesTheMenuDefinition() {
		TextBlock sound = menu.items[11];
		// Kind 2 is a value that cycles through labels, like Sound.
		assertEquals(2, sound.kind);
		assertEquals("Sound:", sound.text);
		assertEquals(1, sound.cycleData.mode);
		assertArrayEquals(new String[] {"off", "on"}, sound.cycleData.labels);
		assertArrayEquals(new int[] {26, 20, 21, 22}, menu.items[5].listData.values);
		assertEquals(1, menu.items[5].listData.type);
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, menu.items[0].listData.values);
		assertTrue(menu.items[24].wrapped);
		assertFalse(menu.items[10].wrapped);
		assertEquals(9, menu.items[9].cycleData.variant);

		// Fields are split on ';'; after the label come the mode, an empty field, a count of 6 and
		// that many labels.
		TextBlock volume = new TextBlock("12;2;Volume:;1;;6;0;1;2;3;4;5", menu);
		assertEquals(6, volume.cycleData.count);
		assertEquals("5", volume.cycleData.labels[5]);
	}

	@Test
	public void splitsOnTheSeparatorKeepingEachPartsTrimmedLastLine() {
		// Each part is trimmed, only the last line of a part is kept ("x\n y" gives "y"), and a
		// trailing separator adds an empty part.
		assertArrayEquals(new String[] {"10", "2", "First map:", "y", ""}, MidletUtils.splitTrimmed("10;2; First map: ;x\n y ;", ';'));
		assertEquals("b", MidletUtils.lastLine("a\nb"));
		assertNull(MidletUtils.lastLine(null));
		assertEquals(-1, MidletUtils.parseIntOrMinusOne(null));
	}

	@Test
	public void wrapsTextToTheWidthAtSpacesAndNewlines() {
		Font font = UiTheme.labelFont;
		String text = "Your goal is to complete all levels within given time";
		// Lines are wrapped to 64 pixels; every line must fit, and joined again they must give the
		// text back.
		String[] lines = TextBlock.wrapText(text, 64, font);
		assertTrue(lines.length > 2);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i].trim()) <= 64);
			joined.append(' ').append(lines[i].trim());
		}
		assertEquals(text, joined.toString().trim());
		assertArrayEquals(new String[] {"Level 1"}, TextBlock.wrapText(" Level 1 ", 64, font));
		assertArrayEquals(new String[] {"First map:", "Level 2"}, TextBlock.wrapText("First map:\nLevel 2", 64, font));
	}

	@Test
	public void theCursorWrapsAndWalksTheLinesOfAWrappedItem() {
		menu.openItem(21);
		assertEquals(24, menu.visibleIds[0]);
		// Moving up from the top of a wrapped item wraps to its last line, subIndex 4 of five.
		menu.moveCursor(-1);
		assertEquals(4, menu.cursor);
		assertEquals(0, menu.itemIndex);
		assertEquals(4, menu.subIndex);
		menu.moveCursor(1);
		assertEquals(0, menu.cursor);
		menu.openItem(2);
		menu.selectRow(2);
		assertEquals(2, menu.itemIndex);
		assertEquals(0, menu.subIndex);
		// Reopens the main menu, so the shared Menu is left as the other tests expect.
		menu.openItem(0);
	}

	@Test
	public void valuesCycleBothWaysAndSetsWrap() {
		TextBlock.CycleData volume = new TextBlock("12;2;Volume:;1;;6;0;1;2;3;4;5", menu).cycleData;
		assertEquals(5, volume.apply(0, -1));
		assertEquals(0, volume.apply(0, 1));
		// Results wrap within the six values: 8 comes back as 2, and -1 as 5.
		assertEquals(2, volume.apply(1, 8));
		assertEquals(5, volume.apply(1, -1));
		TextBlock level = new TextBlock("7;2;Level;0;;3;a;b;c", menu);
		level.cycleData.index = 2;
		level.layout(100, UiTheme.labelFont);
		// A mode-0 item shows its label and index, not the label text.
		assertEquals("Level 2", level.wrappedLines[0][0]);
	}

	@Test
	public void settingsRoundTripThroughTheirRecordAndAShortRecordIsIgnored() {
		GameScreen game = Phone.game;
		GameScreen.musicActivated = 0;
		GameScreen.volumeLevel = 2;
		GameScreen.firstMap = 3;
		GameScreen.unlockedLevels = 5;
		game.saveSettings();
		GameScreen.musicActivated = 1;
		GameScreen.volumeLevel = 4;
		GameScreen.firstMap = 0;
		GameScreen.unlockedLevels = 1;
		game.loadSettings();
		assertEquals(0, GameScreen.musicActivated);
		assertEquals(2, GameScreen.volumeLevel);
		assertEquals(3, GameScreen.firstMap);
		assertEquals(5, GameScreen.unlockedLevels);
		// A two-byte record is too short and is ignored, so the volume saved before stays 2.
		MidletUtils.writeRecord("OpB", new byte[] {1, 1});
		game.loadSettings();
		assertEquals(2, GameScreen.volumeLevel);
	}
}
