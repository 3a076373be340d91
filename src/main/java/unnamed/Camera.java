package unnamed;

/**
 * A view of width x height that keeps the followed point at (anchorX, anchorY) on screen, inside
 * the bounds set by setBounds.
 */
public class Camera
{
	public int width;
	public int height;
	private int x;
	private int y;
	private int anchorX;
	private int anchorY;
	private int targetX;
	private int targetY;
	private int minX;
	private int minY;
	/**
	 * Unbounded until setBounds is called.
	 */
	private int maxX = Integer.MAX_VALUE;
	private int maxY = Integer.MAX_VALUE;

	public Camera(int x, int y, int width, int height, int anchorX, int anchorY) {
		this.x = targetX = x;
		this.y = targetY = y;
		this.width = width;
		this.height = height;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setBounds(int x1, int y1, int x2, int y2) {
		minX = x1;
		minY = y1;
		maxX = x2;
		maxY = y2;
	}

	/**
	 * Without jump the view catches up over a few frames, leading by vel + accel.
	 */
	public void followX(int pos, int vel, int accel, boolean jump) {
		// The view leads the followed point by vel + accel pixels.
		targetX = pos - anchorX + (jump ? 0 : vel + accel);
		if (jump)
			x = targetX;
	}

	public void followY(int pos, int vel, int accel, boolean jump) {
		targetY = pos - anchorY + (jump ? 0 : vel + accel);
		if (jump)
			y = targetY;
	}

	/**
	 * Moves toward the target and keeps the view inside the bounds; true when the view moved.
	 */
	public boolean update() {
		int oldX = x;
		int oldY = y;
		// max is the bound less the view size, so the view's far edge stops at maxX or maxY.
		x = clamp(x + step(targetX - x), minX, maxX - width);
		y = clamp(y + step(targetY - y), minY, maxY - height);
		return x != oldX || y != oldY;
	}

	private static int step(int distance) {
		// A third of the remaining distance, or all of it when under 3: 90 gives 30, 2 gives 2.
		return distance / 3 != 0 ? distance / 3 : distance;
	}

	private static int clamp(int value, int min, int max) {
		return value > max ? max : value < min ? min : value;
	}
}
