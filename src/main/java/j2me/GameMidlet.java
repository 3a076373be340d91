/*
 * Starts the game: the first startApp builds the one shared GameCanvas and every later start shows
 * it again; quit ends the MIDlet.
 */
package j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMidlet extends MIDlet
{
	public static GameCanvas canvas;

	protected void startApp() {
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void quit() {
		notifyDestroyed();
	}
}
