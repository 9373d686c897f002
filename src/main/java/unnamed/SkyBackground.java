/*
 * Holds a sky image at least 132 by 176 and draws a crop of it that scrolls with the given x and
 * y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkyBackground {  
	public Image image;
	public int width, height;
	
	public SkyBackground(String fileName)throws Exception{
		image = Image.createImage(fileName);
		width = image.getWidth();
		height = image.getHeight();
		if(height<176 || width<132){
			throw new IllegalArgumentException("sky height error");
		}
	}
	public void draw(Graphics g, int x, int y){
		int left = width >> 1;
		// x is scaled by 4224/65536, so x 1000 moves the crop 64 pixels; left is clamped to
		// 66..width-67 and top to 88..height-89, and the point (left, top) is drawn at (66, 88).
		int move=x*4224>>16;
		left += move;
		if (width-left <= 66) {
			left = width-66-1;
		}
		if (left <= 66) {
			left = 66;
		}
		int top = height >> 1;
		move = ( y - 300) * 9856 >> 16;
		top -= move;
		if (height - top <= 88) {
			top = height-88-1;
		}
		if (top <= 88) {
			top = 88;
		}
		g.drawImage(image, -(left-66), -(top-88), Graphics.TOP | Graphics.LEFT);
	}    
}
