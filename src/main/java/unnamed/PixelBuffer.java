/*
 * Holds a width by height int pixel array and one prepared row: fill sets every entry of that row
 * to a colour, and blit copies it into each line of the buffer.
 */
package unnamed;

public class PixelBuffer {
  public int[] pixels;
  private int[] fillRow;
   public int width;
   public int height;
  public int centerX;
  public int offsetX;
  public int offsetY;
  public int maxX;
  public int maxY;

  public PixelBuffer(int w , int h)
  {
    pixels = new int[w * h];
    width = w;
    height = h;
    centerX = w >> 1;
    offsetX = 0;
    offsetY = 0;
    maxX = width - 1;
    maxY = height - 1;
  }

  public void fill(int color, byte pattern)
  {
    if (color < 0)
    {

      return;
    }
    if (fillRow == null) {
      fillRow = new int[width];
    }
    int i = 0;
    while (i < width)
    {
      fillRow[i] = color;
      i++;
    }
  }

  public void blit()
  {
    int y = 0;
    int offset = 0;
    // Does nothing until fill has built the row.
    if(fillRow==null)
            return;
    while (y < height)
    { System.arraycopy(fillRow, 0, pixels, offset, width);
      offset += width;
      y++;
    }
  }
}
