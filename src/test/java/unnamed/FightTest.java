/*
 * Fight scenarios on stage 0, each started from a new game with the save cleared. Phone's helpers
 * walk the hero and press keys, and the checks read live Actor and GameCanvas state, polling where
 * the game needs ticks to pass. The scenarios cover melee, the three skills, the energy stone, NPC
 * talk and the hero's death.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class FightTest
{
	@Test
	public void enemyChasesAndHitsHeroBlowsKillItAndGiveEnergy() throws Exception {
		toStage();
		Actor enemy = (Actor) GameCanvas.monsterList.get(0);
		walkTo(130, 160);
		waitFor("the enemy's blow", () -> Actor.player.hp < Actor.player.maxHp);
		assertTrue(Math.abs(enemy.x - Actor.player.x) <= 20);
		press(RIGHT);
		press(FIRE);
		// Equal blows take the enemy to 20 after the first and to 0 after the third, and each hit
		// adds 20 energy: 20, then 60.
		assertEquals(20, enemy.hp);
		assertEquals(20, Actor.player.energy);
		press(FIRE);
		press(FIRE);
		assertEquals(0, enemy.hp);
		assertEquals(60, Actor.player.energy);
		assertTrue("energy bar", shows(0x0080ff));
		// A removed actor is reset, so data becomes null, and it must also drop out of the visible
		// list.
		waitFor("the enemy to go", () -> enemy.data == null);
		for (int i = 0; i < GameCanvas.visibleCount; i++)
			assertTrue(GameCanvas.visibleMonsters[i] != enemy);
	}

	@Test
	public void skillsCostTheirShareOfABarAndHurtTheEnemy() throws Exception {
		toStage();
		press('7');
		// Energy starts at 0, so skill 7 is refused and no type-13 effect appears.
		assertEquals(0, Actor.player.energy);
		assertNull(actor(13));
		walkTo(120, 260);
		assertEquals(100, Actor.player.energy);
		walkTo(150, 160);
		Actor enemy = (Actor) GameCanvas.monsterList.get(0);
		waitFor("the enemy in reach", () -> Math.abs(enemy.x - Actor.player.x) <= 20);
		press('9');
		// The costs 25 (key 9) and 50 (key 7) match maxEnergy / 12 and / 6 with a maxEnergy of
		// 300; key 0 would need 100 of the 25 left, so it is refused.
		assertEquals(75, Actor.player.energy);
		waitFor("the skill's hurt", () -> enemy.hp == 10);
		press('7');
		assertEquals(25, Actor.player.energy);
		waitFor("the skill's hurt", () -> enemy.hp == 0);
		press('0');
		assertEquals(25, Actor.player.energy);
		assertNull(actor(19));
	}

	@Test
	public void threeSkillsAtOnceEachPlayOutAndGo() throws Exception {
		toStage();
		walkTo(120, 260);
		int count = GameCanvas.monsterCount;
		DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int i = 1; i <= 3; i++) {
			int energy = 100 - 25 * i;
			// Each key is held until its energy drop shows, so all three effects are alive at the
			// same time.
			keys.keyPressed('9');
			waitFor("the skill", () -> Actor.player.energy == energy);
			keys.keyReleased('9');
		}
		waitFor("the skills to go", () -> actor(14) == null);
		// monsterCount is back where it started once all three effects are gone.
		assertEquals(count, GameCanvas.monsterCount);
	}

	@Test
	public void energyStoneFillsEnergyAndGoes() throws Exception {
		toStage();
		Actor stone = actor(3);
		walkTo(120, 260);
		assertEquals(100, Actor.player.energy);
		assertNull(stone.data);
		assertNull(actor(3));
	}

	@Test
	public void villagerTalksPageByPage() throws Exception {
		toStage();
		walkTo(48, 110);
		press(FIRE);
		assertTrue(GameCanvas.storyActive);
		// Two lines per page, rounded up: 5 lines make 3 pages.
		int pages = (GameCanvas.storyLineCount + 1) / 2;
		assertTrue(pages > 1);
		for (int i = 1; i < pages; i++) {
			press(FIRE);
			assertEquals(i, GameCanvas.storyPage);
		}
		press(FIRE);
		assertFalse(GameCanvas.storyActive);
	}

	@Test
	public void heroDiesThenGameOverThenMainMenu() throws Exception {
		toStage();
		walkTo(280, 170);
		waitFor("the hero's death", () -> Actor.player.hasFlag(4));
		assertEquals(0, Actor.player.hp);
		waitFor("the game-over splash", () -> ready(34));
		waitFor("the main menu", () -> ready(4));
	}
}
