/*
 * Checks single parts against one shared game left at the main menu, started once for the class:
 * digit keys, TextUtil.wrap, Painter.anchorOffset, Camera and the record store classes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class PartsTest
{
	@BeforeClass
	public static void phone() throws Exception {
		toMenu(false);
	}

	@Test
	public void digitKeysMoveAndFireLikeTheArrows() throws Exception {
		// Digits 8, 2, 5, 6 and 4 map straight to down, up, fire, right and left in keyMask.
		press('8');
		assertEquals(1, get("menuIndex"));
		press('2');
		assertEquals(0, get("menuIndex"));
		press('5');
		waitFor("the stage select", () -> ready(21));
		press('6');
		assertEquals((byte) 1, get("slotCursor"));
		press('4');
		assertEquals((byte) 0, get("slotCursor"));
	}

	@Test
	public void wrapBreaksAtTheMarkAndAtTheWidth() {
		// Each mark ends a line, so two marks in a row give an empty line.
		assertArrayEquals(new String[] { "ab", "", "cd" }, TextUtil.wrap("ab^^cd", GameCanvas.textFont, 208, '^'));
		// A width of three CJK characters fits three per line, which leaves the seventh on a line
		// of its own.
		String[] lines = TextUtil.wrap("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03", GameCanvas.textFont,
				GameCanvas.cjkWidth * 3, '^');
		assertArrayEquals(new String[] { "\u4e00\u4e8c\u4e09", "\u56db\u4e94\u516d", "\u4e03" }, lines);
	}

	@Test
	public void anchorOffsetPacksXAndYAndTurnsWithTheImage() {
		assertEquals(20 << 16, Painter.anchorOffset(Graphics.HCENTER | Graphics.TOP, 0, 40, 19));
		assertEquals(40 << 16 | 19, Painter.anchorOffset(Graphics.RIGHT | Graphics.BOTTOM, 0, 40, 19));
		// Transform 5 turns the image by 90 degrees, so 40 by 20 becomes 20 by 40 and the centre
		// is at (10, 20).
		assertEquals(10 << 16 | 20, Painter.anchorOffset(Graphics.HCENTER | Graphics.VCENTER, 5, 40, 20));
	}

	@Test
	public void cameraJumpsCatchesUpLeadsAndStaysInsideItsBounds() {
		Camera camera = new Camera(0, 0, 208, 208, 104, 104);
		camera.setBounds(0, 0, 384, 320);
		camera.followX(300, 0, 0, true);
		camera.followY(10, 0, 0, true);
		assertTrue(camera.update());
		// The jump target 300 - 104 = 196 is clamped to 384 - 208 = 176.
		assertEquals(384 - 208, camera.getX());
		assertEquals(0, camera.getY());
		// The target is 200 - 104 + 4 + 2 = 102; the first update moves a third of -74, so x goes
		// from 176 to 152, and the last step under 3 pixels is taken whole.
		camera.followX(200, 4, 2, false);
		camera.update();
		assertTrue(camera.getX() > 102 && camera.getX() < 176);
		for (int i = 0; i < 10; i++)
			camera.update();
		assertEquals(102, camera.getX());
		assertFalse(camera.update());
	}

	@Test
	public void savingAgainReplacesRecordOne() throws Exception {
		RecordWriter first = new RecordWriter("parts");
		first.writeInt(1);
		first.save();
		RecordWriter second = new RecordWriter("parts");
		second.writeInt(2);
		second.save();
		// The second save replaced record 1 rather than adding a record.
		assertEquals(1, RecordStore.openRecordStore("parts", false).getNumRecords());
		RecordReader reader = new RecordReader("parts");
		assertEquals(2, reader.readInt());
		reader.close();
	}
}
