package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A black screen that goes on to the main menu on a key or after about 3 s.
 */
public class IntroScreen implements ScreenHandler
{
	private int ticks;

	public void init() {
		ticks = 0;
	}

	public void handleInput() {
		// 0x3ff covers every key bit, so any mapped key skips ahead.
		if (BaseCanvas.isKeyPressed(0x3ff))
			GameCanvas.getInstance().goTo(4, 7, null);
	}

	public void tick() {
		if (++ticks == 50)
			GameCanvas.getInstance().goTo(4, 7, null);
	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
	}
}
