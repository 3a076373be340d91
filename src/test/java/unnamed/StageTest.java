/*
 * Checks the stage select, the loading and drawing of stage zero, the hero's movement limits, the
 * in-game menu and pausing on an interrupt, all through the Phone helpers that press keys and wait
 * for screen ids. Screens are told apart by number (4 main menu, 21 stage select, 10 stage, 20
 * in-game menu, 6 help), and drawn content by colours found among the placeholder images MakeData
 * writes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StageTest
{
	@Test
	public void stageSelectOpensOnlySlotZero() throws Exception {
		toMenu(false);
		press(FIRE);
		waitFor("the stage select", () -> ready(21));
		assertTrue(GameCanvas.slotUnlocked[0]);
		for (int i = 1; i < 6; i++)
			assertFalse(GameCanvas.slotUnlocked[i]);
		press(RIGHT);
		assertEquals((byte) 1, get("slotCursor"));
		press(FIRE);
		// A fixed sleep rather than a wait, because nothing should change: slot 1 is locked, so
		// FIRE leaves the select screen showing.
		Thread.sleep(300);
		assertEquals(21, screen());
		press(LEFT);
		assertEquals((byte) 0, get("slotCursor"));
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> ready(4));
	}

	@Test
	public void slotZeroLoadsStageZeroWithHeroAndHud() throws Exception {
		toMenu(false);
		press(FIRE);
		waitFor("the stage select", () -> ready(21));
		press(FIRE);
		// Both loading and threaded must be true at the same moment before the stage itself is
		// awaited.
		waitFor("the loading bar", () -> game().loading && game().threaded);
		waitFor("the stage", () -> ready(10));
		assertEquals(0, GameCanvas.currentStage);
		assertTrue("ground", shows(0x406020));
		assertTrue("hero", shows(0x0000ff));
		assertTrue("hp bar", shows(0xff0000));
		assertTrue("HUD frame", shows(0x202020));
	}

	@Test
	public void heroWalksTheViewFollowsAndStopsAtTheEdges() throws Exception {
		// The hero's 24 x 32 box stands on his feet: he stops with all of it inside the map.
		toStage();
		// Each long hold ends once the edge value is reached; the 300 ms hold after it keeps
		// pushing, so the assert shows he stays at the edge rather than passing it.
		hold(UP, 5000, () -> Actor.player.y == 32);
		hold(UP, 300, () -> false);
		assertEquals(32, Actor.player.y);
		waitFor("the view at the top edge", () -> GameCanvas.viewport.getY() == 0);
		hold(LEFT, 5000, () -> Actor.player.x == 12);
		hold(LEFT, 300, () -> false);
		assertEquals(12, Actor.player.x);
		hold(DOWN, 10000, () -> Actor.player.y == GameCanvas.mapPixelH);
		hold(DOWN, 300, () -> false);
		assertEquals(GameCanvas.mapPixelH, Actor.player.y);
		hold(RIGHT, 10000, () -> Actor.player.x == GameCanvas.mapPixelW - 12);
		hold(RIGHT, 300, () -> false);
		assertEquals(GameCanvas.mapPixelW - 12, Actor.player.x);
		// The view's left edge ends up 208 pixels short of the map's right edge; with MakeData's
		// 24 columns of 16 pixels that is 384 - 208 = 176.
		waitFor("the view at the right edge", () -> GameCanvas.viewport.getX() == GameCanvas.mapPixelW - 208);
	}

	@Test
	public void wallsStopTheHero() throws Exception {
		toStage();
		hold(DOWN, 1500, () -> false);
		// Stage zero's first wall block in MakeData starts at tile row 12, pixel 192, just below
		// the expected stop at 188.
		assertEquals(188, Actor.player.y);
	}

	@Test
	public void inGameMenuReturnsToTheSameSpotOrAsksBeforeTheMainMenu() throws Exception {
		toStage();
		int x = Actor.player.x;
		press(LEFT_SOFT);
		waitFor("the in-game menu", () -> ready(20));
		press(FIRE);
		waitFor("the stage", () -> ready(10));
		assertEquals(x, Actor.player.x);
		press(LEFT_SOFT);
		waitFor("the in-game menu", () -> ready(20));
		press(DOWN);
		press(FIRE);
		// The asking screen is up as soon as FIRE is handled, so screen() is read without waiting.
		assertEquals(37, screen());
		press(RIGHT_SOFT);
		waitFor("the in-game menu", () -> ready(20));
		// The cursor is still on the second entry after backing out, so FIRE asks again; LEFT_SOFT
		// on that screen confirms and leaves for the main menu.
		press(FIRE);
		assertEquals(37, screen());
		press(LEFT_SOFT);
		waitFor("the main menu", () -> ready(4));
	}

	@Test
	public void inGameMenuHelpComesBackAndExitAsks() throws Exception {
		toStage();
		press(LEFT_SOFT);
		waitFor("the in-game menu", () -> ready(20));
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("help", () -> ready(6));
		press(RIGHT_SOFT);
		waitFor("the in-game menu", () -> ready(20));
		// Back from help the cursor is still on the third entry, so one DOWN reaches the entry
		// that brings up screen 100, and RIGHT_SOFT there returns to screen 20.
		press(DOWN);
		press(FIRE);
		assertEquals(100, screen());
		press(RIGHT_SOFT);
		assertEquals(20, screen());
	}

	@Test
	public void interruptPausesAndStopsMusicRightSoftResumes() throws Exception {
		toStage(true);
		Display display = Display.getDisplay(game().midlet);
		display.setCurrent(new Form("call"));
		// Covering the canvas with another Displayable pauses the game, keeps song 0 as current
		// and leaves players[0] null.
		waitFor("the pause", () -> game().paused);
		assertEquals(0, GameCanvas.currentSong);
		assertNull(GameCanvas.players[0]);
		display.setCurrent(game());
		Thread.sleep(300);
		// Showing the canvas again doesn't resume the game; only RIGHT_SOFT does.
		assertTrue(game().paused);
		press(RIGHT_SOFT);
		assertFalse(game().paused);
		// players[0] was null during the pause, so resuming must build it again before its state
		// can be read.
		assertEquals(400, GameCanvas.players[0].getState());
		int x = Actor.player.x;
		hold(RIGHT, 500, () -> false);
		assertTrue(Actor.player.x > x);
	}
}
