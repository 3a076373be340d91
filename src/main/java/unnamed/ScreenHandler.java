/*
 * Callbacks for a screen: set up, read keys, advance one tick, and draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ScreenHandler
{
	void init();

	void handleInput();

	void tick();

	void paint(Graphics g);
}
