/*
 * Front-end scenarios: logo, sound question, main menu, help, about, the more-games item and the
 * exit prompt. Screens and menu fields are read from GameCanvas by reflection through Phone.get
 * and checked by their ids and values. Most scenarios start a new game and answer No to sound.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import j2me.GameMidlet;

public class FrontScreensTest
{
	@Test
	public void logoThenSoundQuestionYesPlaysJingleThenTheme() throws Exception {
		start(false);
		// The logo plays action 0 first and switches to action 1 when it asks about sound.
		assertEquals(0, game().logo.getAction());
		waitFor("the sound question", () -> game().logo.getAction() == 1);
		press(FIRE);
		assertTrue(GameCanvas.soundOn);
		// Song 1 is the jingle and song 0 the menu theme; 400 is the MMAPI Player STARTED state.
		assertEquals(1, GameCanvas.currentSong);
		waitFor("the main menu", () -> ready(4));
		assertEquals(0, GameCanvas.currentSong);
		assertEquals(400, GameCanvas.players[0].getState());
		assertTrue(GameCanvas.players[1].getState() != 400);
	}

	@Test
	public void soundQuestionNoStaysSilent() throws Exception {
		toMenu(false);
		assertFalse(GameCanvas.soundOn);
		assertTrue(GameCanvas.players[0].getState() != 400);
		assertTrue(GameCanvas.players[1].getState() != 400);
	}

	@Test
	public void menuWrapsBothWaysAndContinueNeedsASave() throws Exception {
		toMenu(false);
		// Menu index 0 wraps up to the last item, 5; six downs go all the way round back to 5, and
		// two more go 5, 0, 1.
		press(UP);
		assertEquals(5, get("menuIndex"));
		for (int i = 0; i < 6; i++)
			press(DOWN);
		assertEquals(5, get("menuIndex"));
		press(DOWN);
		press(DOWN);
		assertEquals(1, get("menuIndex"));
		// The grey pixel and the screen staying on 4 after fire show that Continue does nothing
		// without a save.
		assertTrue(shows(0xAEAEAE));
		press(FIRE);
		Thread.sleep(300);
		assertEquals(4, screen());
	}

	@Test
	public void helpSwitchesPagesScrollsAndReturns() throws Exception {
		toMenu(false);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("help", () -> ready(6));
		press(RIGHT);
		assertEquals((byte) 1, get("helpPage"));
		press(LEFT);
		assertEquals((byte) 0, get("helpPage"));
		press(DOWN);
		press(DOWN);
		// Each down scrolls by one lineHeight, and up goes back one.
		assertEquals(2 * GameCanvas.lineHeight, get("scrollY"));
		press(UP);
		assertEquals(GameCanvas.lineHeight, get("scrollY"));
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> ready(4));
	}

	@Test
	public void aboutScrollsAndReturns() throws Exception {
		toMenu(false);
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		waitFor("about", () -> ready(5));
		press(DOWN);
		assertEquals(GameCanvas.lineHeight, get("scrollY"));
		press(UP);
		assertEquals(0, get("scrollY"));
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> ready(4));
	}

	@Test
	public void moreGamesRequestsTheChannelAndEnds() throws Exception {
		toMenu(false);
		// Two ups go 0, 5, 4 to reach the more-games item, which ends the MIDlet after a request
		// appears among the emulator messages.
		press(UP);
		press(UP);
		press(FIRE);
		waitFor("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
		waitFor("the URL request", () -> messages.toString().contains("wap.gamechannel.example"));
	}

	@Test
	public void exitAsksThenRightSoftReturnsAndLeftSoftEnds() throws Exception {
		toMenu(false);
		// One up reaches item 5, whose prompt is screen 100: right soft goes back to the menu and
		// left soft ends the game.
		press(UP);
		press(FIRE);
		assertEquals(100, screen());
		press(RIGHT_SOFT);
		assertEquals(4, screen());
		press(FIRE);
		assertEquals(100, screen());
		press(LEFT_SOFT);
		waitFor("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
	}
}
