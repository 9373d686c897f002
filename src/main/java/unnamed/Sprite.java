/*
 * Loads a multi-layer, multi-angle sprite from a resource and draws one scaled, screen-clipped
 * cell of it. Each layer holds one RleImage per view angle, together with x and y offsets. The
 * angle table built from bounds maps a heading to a cell index. drawCell picks the cell, scales it
 * relative to viewScale, clips it to the 132 by 176 area, renders it into the PixelBuffer and
 * pushes the pixels with drawRGB.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {
   public RleImage[][] cells;
   public short[][] xOffsets;
   public short[][] yOffsets;
   public int[] layerCounts;
   public int layerCount;
   private int sideCount;
   private int viewScale;
   /**
    * View angles of the cells in order. null means each layer has a single cell.
    */
   private short[] bounds;
   private byte[] angleIndex;
   public int paletteSize;
   public int[] palette;

   public Sprite(String resource, short[] bounds, int viewScale) throws Exception {
      this.bounds = bounds;
      this.viewScale = viewScale;
      if(bounds == null) {
         this.sideCount = 1;
      } else {
         this.sideCount = bounds.length;
      }

      this.buildAngleTable();
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resource));
      // Stream layout: a header byte and the layer count, then for each layer a cell count, and
      // for each cell two offsets and the image, then the palette.
      byte bitsPerPixel = stream.readByte();
      this.layerCount = stream.readByte();
      this.layerCounts = new int[this.layerCount];
      this.cells = new RleImage[this.layerCount][];
      this.xOffsets = new short[this.layerCount][];
      this.yOffsets = new short[this.layerCount][];

      for(int layer = 0; layer < this.layerCount; ++layer) {
         byte count = stream.readByte();
         this.layerCounts[layer] = count;
         this.cells[layer] = new RleImage[count];
         this.xOffsets[layer] = new short[count];
         this.yOffsets[layer] = new short[count];

         for(int angle = 0; angle < count; ++angle) {
            this.xOffsets[layer][angle] = stream.readShort();
            this.yOffsets[layer][angle] = stream.readShort();
            this.cells[layer][angle] = new RleImage(stream, false, bitsPerPixel);
         }
      }

      this.paletteSize = stream.readByte();
      this.palette = new int[this.paletteSize];

      for(int i = 0; i < this.paletteSize; ++i) {
         // Forces full alpha on every palette entry so each colour draws opaque.
         this.palette[i] = 0xff000000 | stream.readInt();
      }
      stream.close();

      // The palette comes after the images in the stream, so it can only be attached once all
      // cells are read.
      for(int layer = this.layerCount - 1; layer >= 0; --layer) {
         for(int angle = this.layerCounts[layer] - 1; angle >= 0; --angle) {
            this.cells[layer][angle].setPalette(this.paletteSize, this.palette);
         }
      }

   }

   // Builds a lookup from angle / 4 to the cell that covers it; the limits lie halfway between neighbouring bounds.
   private void buildAngleTable() {
      if(this.sideCount > 1) {
         this.angleIndex = new byte[91];
         // Each limit is the midpoint of two bounds divided by 4. For bounds {0, 90, 180, 270} the
         // limits are 11, 33 and 56, so indices 0..11 map to cell 0, 12..33 to cell 1, 34..56 to
         // cell 2, and the rest to cell 3.
         int limit = this.bounds[0] + this.bounds[1] >> 3;
         byte side = 0;
         int maxIndex = 90;

         for(int i = 0; i <= maxIndex; ++i) {
            if(i > limit) {
               ++side;
               // Past the last gap the limit of 400 is beyond any index, so all remaining entries
               // keep the last cell.
               if(side >= this.sideCount - 1) {
                  limit = 400;
               } else {
                  limit = this.bounds[side] + this.bounds[side + 1] >> 3;
               }
            }

            this.angleIndex[i] = side;
         }
      }

   }

   public void drawCell(Graphics graphics, PixelBuffer buffer, int x, int y, int scale, int tint, int angle, int reserved, int layer, int effect, int effectArg) throws Exception {
      try {
         byte angleIdx;
         if(this.sideCount < 2) {
            angleIdx = 0;
         } else {
            // Brings the angle into 0..359, so angle >> 2 stays within the 91-entry table.
            for(; angle >= 360; angle -= 360) {
               ;
            }

            for(; angle < 0; angle += 360) {
               ;
            }

            angleIdx = this.angleIndex[angle >> 2];
         }

         RleImage image = this.cells[layer][angleIdx];
         // Rescales to 8.8 relative to viewScale: a scale equal to viewScale gives 256 and draws
         // at natural size.
         scale = scale * 256 / this.viewScale;
         int scaledHeight = image.height * scale >> 8;
         int scaledWidth = image.width * scale >> 8;
         y -= this.yOffsets[layer][angleIdx] * scale >> 8;
         // srcTop and srcBottom bound the rows of the scaled image that fall inside the 176-pixel
         // height. For example, height 40 at y -10 keeps rows 10 to 40, which is 30 rows.
         int srcTop = -y;
         if(srcTop < 0) {
            srcTop = 0;
         }

         int srcBottom;
         if(y < 176 - scaledHeight) {
            srcBottom = scaledHeight;
         } else {
            srcBottom = 176 - y;
         }

         int rows = srcBottom - srcTop;
         if(rows <= 0) {
            return;
         }

         x -= this.xOffsets[layer][angleIdx] * scale >> 8;
         // Same clipping across, against the 132-pixel width.
         int srcLeft = -x;
         if(srcLeft < 0) {
            srcLeft = 0;
         }

         int srcRight;
         if(x < 132 - scaledWidth) {
            srcRight = scaledWidth;
         } else {
            srcRight = 132 - x;
         }

         int cols = srcRight - srcLeft;
         if(cols <= 0) {
            return;
         }

         // Cells whose visible area does not fit in the buffer are skipped.
         if(cols * rows >= buffer.pixels.length) {
            return;
         }

         buffer.blit();
         image.drawScaled(buffer.pixels, scaledWidth, scaledHeight, srcLeft, srcTop, srcRight, srcBottom, tint, effect, effectArg);
         // drawRGB reads the buffer as rows cols wide and places them at the first on-screen pixel
         // of the cell.
         Draw.drawRGB(graphics, buffer.pixels, 0, cols, x + srcLeft, y + srcTop, cols, rows, true);
      } catch (Exception e) {
         MidletUtils.reportError(e, "Draw 3D " + x + " " + y + " " + scale + " " + tint + " " + effect);
      }

   }
}
