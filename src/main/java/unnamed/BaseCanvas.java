/*
 * Turns key events into bit masks for the game loop. keyPressed and keyReleased run on the UI
 * thread and update pending and held; once per frame the loop calls updateKeys, which moves
 * pending into pressed. isKeyPressed therefore reports a press for one frame only, while isKeyDown
 * follows whether the key is held.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Key state is kept as bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft, 64 right
 * soft, and 128, 256, 512 for the skill keys 7, 9 and 0.
 */
public abstract class BaseCanvas extends Canvas
{
	/**
	 * Presses collected since the last updateKeys; pressed is the set for the current frame.
	 */
	private static int pending;
	private static int pressed;
	private static int held;
	private static boolean keyRepeat;

	private final int leftSoftKey;
	private final int rightSoftKey;

	public BaseCanvas(int leftSoftKey, int rightSoftKey) {
		// 手机发送负的软键码
		this.leftSoftKey = -leftSoftKey;
		this.rightSoftKey = -rightSoftKey;
	}

	public abstract void paintScreen(Painter painter, Graphics g);

	public abstract Painter getCanvasPainter(Graphics g);

	public final void paint(Graphics g) {
		paintScreen(getCanvasPainter(g), g);
	}

	protected final void keyPressed(int keyCode) {
		int mask = keyMask(keyCode);
		synchronized (BaseCanvas.class) {
			pending |= mask;
			held |= mask;
		}
	}

	protected final void keyRepeated(int keyCode) {
		// Repeats count as new presses only while key repeat is enabled.
		if (keyRepeat)
			keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		int mask = keyMask(keyCode);
		synchronized (BaseCanvas.class) {
			// A release clears only held, so a tap shorter than a frame still shows up as pressed.
			held &= ~mask;
		}
	}

	private int keyMask(int keyCode) {
		// Soft keys are checked first, then digit keys, and only then getGameAction; an unknown
		// key gives 0 and has no effect.
		if (keyCode == leftSoftKey)
			return 32;
		if (keyCode == rightSoftKey)
			return 64;
		switch (keyCode) {
		case KEY_NUM4:
			return 1;
		case KEY_NUM6:
			return 2;
		case KEY_NUM2:
			return 4;
		case KEY_NUM8:
			return 8;
		case KEY_NUM5:
			return 16;
		case KEY_NUM7:
			return 128;
		case KEY_NUM9:
			return 256;
		case KEY_NUM0:
			return 512;
		}
		switch (getGameAction(keyCode)) {
		case LEFT:
			return 1;
		case RIGHT:
			return 2;
		case UP:
			return 4;
		case DOWN:
			return 8;
		case FIRE:
			return 16;
		}
		return 0;
	}

	/**
	 * The presses since the last frame become this frame's presses.
	 */
	public static synchronized void updateKeys() {
		pressed = pending;
		pending = 0;
	}

	public static boolean isKeyPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean isKeyDown(int mask) {
		return (held & mask) != 0;
	}

	public static synchronized void clearKeys() {
		pending = 0;
		pressed = 0;
		held = 0;
	}

	public static void setKeyRepeat(boolean repeat) {
		keyRepeat = repeat;
	}
}
