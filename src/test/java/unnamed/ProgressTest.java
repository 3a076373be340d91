/*
 * Drives the game through the Phone helpers to check what follows clearing stage zero: the rating
 * count-down, the save, unlocking slot 1, skipping the rating with the right soft key, and
 * continuing from the save. Every test starts with clearStageZero and then waits on screen ids and
 * game fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest
{
	@Test
	public void exitRatesCountsDownSavesAndOpensSlotOneForStageOne() throws Exception {
		clearStageZero();
		// Stars scale the remaining hp by integer division, e.g. hp 70 of maxHp 100 gives 350 /
		// 100 = 3.
		int stars = 5 * Actor.player.hp / Actor.player.maxHp;
		assertEquals(Actor.player.hp, get("bonusValue"));
		assertEquals(stars, GameCanvas.slotStars[0]);
		waitFor("the count-down", () -> ((Integer) get("bonusValue")).intValue() == 0);
		waitFor("the stage select", () -> ready(21));
		assertTrue(GameCanvas.slotUnlocked[1]);
		assertEquals(stars, GameCanvas.slotStars[0]);
		// Opening with false makes the call throw if the store doesn't exist, so this also proves
		// the save was written; it must hold exactly one record.
		assertEquals(1, RecordStore.openRecordStore("zgccl", false).getNumRecords());
		press(RIGHT);
		press(FIRE);
		waitFor("stage 1", () -> ready(10));
		assertEquals(1, GameCanvas.currentStage);
	}

	@Test
	public void rightSoftSkipsTheRatingAndStageOneShowsTheBossBar() throws Exception {
		clearStageZero();
		assertFalse(shows(0xff8000));
		press(RIGHT_SOFT);
		// The skip zeroes the bonus at once, without the count-down the first test waits for.
		assertEquals(0, get("bonusValue"));
		waitFor("the stage select", () -> ready(21));
		press(RIGHT);
		press(FIRE);
		waitFor("stage 1", () -> ready(10) && GameCanvas.fadeDone);
		assertTrue(shows(0xff8000));
		Actor boss = actor(2);
		assertTrue(boss.isBoss);
		strike(boss);
		assertEquals(boss.maxHp - 10, boss.hp);
	}

	@Test
	public void continueLoadsTheSavedProgress() throws Exception {
		clearStageZero();
		press(RIGHT_SOFT);
		waitFor("the stage select", () -> ready(21));
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> ready(4));
		press(DOWN);
		assertFalse(shows(0xAEAEAE));
		press(UP);
		press(FIRE);
		waitFor("the stage select", () -> ready(21));
		// Slot 1 is still locked after the upper menu entry, so that entry doesn't load the save;
		// the lower entry below does.
		assertFalse(GameCanvas.slotUnlocked[1]);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> ready(4));
		press(DOWN);
		press(FIRE);
		waitFor("the stage select", () -> ready(21));
		assertTrue(GameCanvas.slotUnlocked[1]);
		assertTrue(GameCanvas.slotStars[0] > 0);
	}
}
