/*
 * Holds shared fonts and a five-colour ARGB palette, set once by a static initializer;
 * CompressedMap copies the palette into its slots 1 to 5.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class UiTheme {

    public static Font plainFont, boldFont;
    public static Font labelFont, valueFont;
    public static int fontSize;
    public static int plainFontHeight;
    public static int labelFontSize, valueFontSize;
    public static final int[] palette = new int[]{
        0xff0040f0,
        0xff20d010,
        0xfff00000,
        0xffe0e000,
        0xff9000a8
    };

    static {
        fontSize = 11;
        // In MIDP, size 8 is Font.SIZE_SMALL and 0 is Font.SIZE_MEDIUM; labelFont and valueFont
        // share the bold font object, and the size ints hold 11 rather than a font height.
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 8);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 0);
        plainFontHeight = plainFont.getHeight();
        labelFont = boldFont;
        labelFontSize = fontSize;
        valueFont = boldFont;
        valueFontSize = fontSize;
    }
}
