package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.j2se.J2SEMutableImage;

import j2me.GameMidlet;

/**
 * Runs the game in MicroEmulator's headless host and presses its keys as a player would.
 */
public class Phone
{
	/**
	 * Arrow, fire and soft-key codes for the display; digits are sent as their characters, such as
	 * '7', which equal the Canvas.KEY_NUM codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Texts the emulator shows as messages, kept for the tests to search.
	 */
	public static final Vector messages = new Vector();

	public static GameCanvas game() {
		return GameMidlet.canvas;
	}

	/**
	 * Starts the MIDlet anew; keepSave false forgets the saved progress first.
	 */
	public static void start(boolean keepSave) throws Exception {
		GameCanvas old = game();
		if (old == null) {
			// The listener is added on the first start only, so it is never added twice.
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable throwable) {
					messages.add(text);
				}
			});
			// 208 by 208 matches the screen size the game paints.
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "208", "208", "j2me.GameMidlet" });
		} else {
			// quitting makes the running game end; the new start waits until it has.
			old.quitting = true;
			waitFor("the old game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
			// Cleared so startApp builds a new canvas instead of reusing the old one.
			GameMidlet.canvas = null;
			// A phone starts each MIDlet in a new VM: the players of the last run are gone there.
			GameCanvas.players = null;
			if (!keepSave) {
				// Deleting a store that does not exist throws, and that is ignored.
				try {
					RecordStore.deleteRecordStore("zgccl");
				} catch (Exception e) {
				}
			}
			// Starts the MIDlet again in the same host, through reflection.
			Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
			startMidlet.setAccessible(true);
			startMidlet.invoke(MIDletBridge.getMicroEmulator(), GameMidlet.class, MIDletBridge.getMIDletAccess());
		}
		// 102 is the logo screen; the logo actor must exist before its action is read.
		waitFor("the logo", () -> game() != null && screen() == 102 && game().logo != null);
	}

	/**
	 * From a new start to the main menu, answering the sound question.
	 */
	public static void toMenu(boolean sound) throws Exception {
		start(false);
		waitFor("the sound question", () -> game().logo != null && game().logo.getAction() == 1);
		// Fire answers yes, right soft answers no.
		press(sound ? FIRE : RIGHT_SOFT);
		waitFor("the main menu", () -> ready(4));
	}

	public static void toStage() throws Exception {
		toStage(false);
	}

	/**
	 * From a new start to stage 0, through the stage select.
	 */
	public static void toStage(boolean sound) throws Exception {
		toMenu(sound);
		press(FIRE);
		waitFor("the stage select", () -> ready(21));
		press(FIRE);
		// fadeDone waits out the stage's fade-in before any key is pressed.
		waitFor("the stage", () -> ready(10) && GameCanvas.fadeDone);
	}

	public static boolean ready(int screen) {
		// A screen counts only once it has finished loading.
		return screen() == screen && !game().loading;
	}

	public static int screen() {
		return ((Integer) get("screen")).intValue();
	}

	/**
	 * Reads a private field of the current canvas by name; a wrong name throws a RuntimeException.
	 */
	public static Object get(String field) {
		try {
			Field f = GameCanvas.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(game());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void press(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// The pauses give the game loop frames to act before the next step.
		Thread.sleep(100);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(150);
	}

	/**
	 * Holds the key until done or the time runs out.
	 */
	public static void hold(int keyCode, long millis, BooleanSupplier done) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		long end = System.currentTimeMillis() + millis;
		// Polls every 10 ms so the key is let go soon after done turns true.
		while (System.currentTimeMillis() < end && !done.getAsBoolean())
			Thread.sleep(10);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(150);
	}

	/**
	 * Walks the hero to within 8 pixels of (x, y), one axis at a time, until he leaves the stage.
	 */
	public static void walkTo(int x, int y) throws InterruptedException {
		// Up to four rounds, as a wall may block one axis until the other has moved; stops once
		// stage screen 10 is left.
		for (int i = 0; i < 4 && screen() == 10; i++) {
			// 8 pixels of slack, as the hero moves 4 at a time.
			hold(Actor.player.x < x ? RIGHT : LEFT, 3000, () -> Math.abs(Actor.player.x - x) <= 8 || screen() != 10);
			hold(Actor.player.y < y ? DOWN : UP, 3000, () -> Math.abs(Actor.player.y - y) <= 8 || screen() != 10);
		}
	}

	public static void killAll() throws InterruptedException {
		for (int i = 0; i < GameCanvas.monsterList.size; i++) {
			Actor enemy = (Actor) GameCanvas.monsterList.get(i);
			// Strikes until this enemy is dead before the next; strike gives up after 30 s.
			while (enemy.hp > 0)
				strike(enemy);
		}
	}

	/**
	 * Goes to the enemy, across first, and strikes until a blow lands.
	 */
	public static void strike(Actor enemy) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		int hp = enemy.hp;
		while (enemy.hp == hp) {
			assertTrue("a blow in time", System.currentTimeMillis() < end && ready(10));
			int dx = enemy.x - Actor.player.x;
			int dy = enemy.y - Actor.player.y;
			// 24 and 16 lie above the stop distances 20 and 8, so a small drift does not start
			// another walk.
			if (Math.abs(dx) > 24) {
				hold(dx > 0 ? RIGHT : LEFT, 2000, () -> Math.abs(enemy.x - Actor.player.x) <= 20);
			} else if (Math.abs(dy) > 16) {
				hold(dy > 0 ? DOWN : UP, 2000, () -> Math.abs(enemy.y - Actor.player.y) <= 8);
			} else {
				// A short press turns the hero toward the enemy, since blows land only in front.
				press(dx >= 0 ? RIGHT : LEFT);
				press(FIRE);
			}
		}
	}

	/**
	 * Plays stage 0 from a new start until its exit shows the rating.
	 */
	public static void clearStageZero() throws Exception {
		toStage();
		killAll();
		// The exit is type 5 and shows once its hidden flag 16 is cleared.
		waitFor("the exit", () -> actor(5) != null && !actor(5).hasFlag(16));
		walkTo(352, 160);
		// Screen 22 is the rating that the exit leads to.
		waitFor("the rating", () -> ready(22));
	}

	/**
	 * The first actor of the stage of this type.
	 */
	public static Actor actor(int typeId) {
		for (int i = 0; i < GameCanvas.monsterCount; i++)
			if (GameCanvas.monsters[i].typeId == typeId && GameCanvas.monsters[i].data != null)
				return GameCanvas.monsters[i];
		return null;
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// Fails after 30 s, naming what was awaited.
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Whether the phone's screen shows a pixel of this colour.
	 */
	public static boolean shows(int rgb) throws Exception {
		// Gives the game time to paint before the screen is read.
		Thread.sleep(200);
		// The emulator context is read through reflection to reach the display image.
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator()))
				.getDisplayComponent().getDisplayImage()).getImage();
		// Alpha is masked off, so only the RGB is compared.
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) == rgb)
					return true;
		return false;
	}
}
