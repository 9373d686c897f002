/*
 * Thin helpers over the MIDP Graphics class. drawImageRegion applies the anchor itself and always
 * draws with a top-left anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Draw {
   public static void drawRGB(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
      graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
   }

   // Resolves the anchor into a top-left position, then draws the region anchored at TOP|LEFT.
   public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      int offsetY = 0;
      int offsetX = 0;
      // Example: anchor TOP|RIGHT with width 20 and x 130 moves the left edge to 110.
      // Vertical centre and bottom adjust y the same way.
      if((anchor & Graphics.VCENTER) != 0) {
         offsetY = height >> 1;
      } else if((anchor & Graphics.BOTTOM) != 0) {
         offsetY = height;
      }

      if((anchor & Graphics.HCENTER) != 0) {
         offsetX = width >> 1;
      } else if((anchor & Graphics.RIGHT) != 0) {
         offsetX = width;
      }

      graphics.drawRegion(image, srcX, srcY, width, height, transform, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
   }
}
