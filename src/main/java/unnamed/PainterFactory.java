/*
 * Each call wraps the Graphics in a new Painter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PainterFactory
{
	public static Painter create(Graphics g) {
		return new Painter(g);
	}
}
