package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter
{
	private final Graphics g;

	public Painter(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int transform, int anchor) {
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Anchor 0 means top left, as for Graphics.drawImage.
	 */
	public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * Soft-key face id (1 confirm, 2 back, 3 yes, 4 no) is the id-th cell of the strip.
	 */
	public void drawButton(int id, Image img, int x, int y, int sx, int sy, int w, int h) {
		// Id 3 with w 20 reads from sx + 40.
		drawRegion(img, sx + (id - 1) * w, sy, w, h, 0, x, y, 0);
	}

	/**
	 * Each character of value is drawn as its cell of a one-row strip laid out in chars, with
	 * spacing pixels between the cells.
	 */
	public void drawNumber(Image img, String value, String chars, int x, int y, int charW, int charH, int anchor,
			int transform, int spacing) {
		// Spacing counts only between characters: 3 characters of width 8 with spacing 1 give 26.
		int offset = anchorOffset(anchor, transform, value.length() * (charW + spacing) - spacing, charH);
		// High 16 bits are dx; the low 16 are read back as a signed short.
		x -= offset >> 16;
		y -= (short) offset;
		for (int i = 0; i < value.length(); i++) {
			drawRegion(img, chars.indexOf(value.charAt(i)) * charW, 0, charW, charH, transform,
					x + i * (charW + spacing), y, 0);
		}
	}

	/**
	 * The anchor point's offset from the top left, packed as dx << 16 | dy. The 90-degree
	 * transforms (4 to 7) swap width and height.
	 */
	public static int anchorOffset(int anchor, int transform, int w, int h) {
		if (transform >= 4) {
			int t = w;
			w = h;
			h = t;
		}
		int dx = (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
		int dy = (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? h : 0;
		// Centre across a width of 40 and bottom on a height of 19 pack as 20 << 16 | 19.
		return dx << 16 | dy;
	}
}
