/*
 * Models each game object with one class, its behaviour picked each tick by the flag bits of its
 * AnimationData. init loads the animation and its images, initFromMap adds the map position and
 * four params, start turns the params into stats, and update runs once per tick. The player reads
 * keys from BaseCanvas, enemies chase and strike the player, and both sides take damage through
 * hurt. Attack and hurt actions must finish their animation before the actor moves again. Shared
 * state lives in GameCanvas statics and in the static player reference that start sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's objects: the player, enemies and the boss, the energy stone, the NPC, the exit, the
 * skill effects and the logo. The kind comes from the flags of its AnimationData.
 * Actions: 0 stand, 1 and 2 move, 3 attack, 4 hurt, 5 die.
 * Own flags: 4 dead, 8 inactive, 16 hidden, 64 to be removed.
 */
public class Actor
{
	public static Actor player;

	/**
	 * Index of the map sprite record this actor came from, or -1 until init.
	 */
	public int slot = -1;
	public int typeId;
	public AnimationData data;
	public Image[] images;

	public int x;
	public int y;
	public int z;
	public int zScale = 1;
	/**
	 * Box of the current frame relative to (x, y): offset x, offset y, width, height; refreshed by
	 * setBounds whenever the frame or action changes.
	 */
	public int[] bounds = new int[4];
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;

	public int hp;
	public int maxHp;
	public int energy;
	public int maxEnergy;
	public int level;
	public boolean isBoss;

	public boolean animDone;

	private int flags;
	private int action;
	private int frame;
	private int frameTicks;
	private boolean loop;
	private boolean facingLeft;
	private int power;
	private int cooldown;
	/**
	 * Four per-sprite values from the map whose meaning depends on the kind, for example hp, max
	 * energy and power for the player.
	 */
	private short[] params = new short[4];

	/**
	 * Clears old state first, so a reused Actor starts with no flags and fresh params; images are
	 * looked up in GameCanvas.spriteImages by the animation's image ids.
	 */
	public Actor init(int slot, int typeId, int startAction) {
		reset();
		this.slot = slot;
		this.typeId = typeId;
		data = GameCanvas.loadAnimation(typeId);
		images = new Image[data.imageIds.length];
		for (int i = 0; i < images.length; i++)
			images[i] = GameCanvas.spriteImages[data.imageIds[i]];
		setAction(startAction, true, true);
		return this;
	}

	/**
	 * Sprite record i of the map: type at +2, x at +8, z at +10.
	 */
	public void initFromMap(int i) {
		// spriteStarts gives the byte offset of record i in mapData.
		int start = GameCanvas.spriteStarts[i];
		init(i, GameCanvas.shortAt(GameCanvas.mapData, start + 2), 0);
		x = GameCanvas.shortAt(GameCanvas.mapData, start + 8);
		y = z = GameCanvas.shortAt(GameCanvas.mapData, start + 10);
		// spriteParams holds four shorts per sprite, so sprite i starts at i * 4.
		System.arraycopy(GameCanvas.spriteParams, i * 4, params, 0, 4);
	}

	public void start() {
		if (data == null)
			return;
		// Reads params by kind; the first matching flag wins, so the player check comes before the
		// enemy check.
		if ((data.flags & 2) != 0) {
			player = this;
			hp = maxHp = params[0];
			maxEnergy = params[1];
			power = params[2];
		} else if ((data.flags & 8) != 0) {
			hp = maxHp = params[0];
			power = params[1];
			isBoss = params[2] != 0;
			// Only enemies join monsterList, the list that hitEnemies scans.
			GameCanvas.monsterList.add(this);
		} else if ((data.flags & 4) != 0) {
			// The exit starts hidden and does nothing until activate clears flag 16.
			setFlag(16, true);
		} else if ((data.flags & 64) != 0) {
			// A skill effect appears on the player and hits twice as hard as a player blow.
			power = player.power * 2;
			x = player.x;
			y = z = player.y;
		}
	}

	public void update() {
		// Reset actors (data null) and inactive ones are skipped entirely.
		if (data == null || hasFlag(8))
			return;
		updateAnimation();
		int kind = data.flags;
		if ((kind & 2) != 0) {
			updatePlayer();
		} else if ((kind & 8) != 0) {
			updateEnemy();
		} else if ((kind & 64) != 0) {
			// 技能效果：出现时伤害碰到的敌人，动画结束后移除
			if (cooldown++ == 0)
				hitEnemies(bounds[2] / 2, false, power);
			if (animDone)
				setFlag(64, true);
		} else if ((kind & 16) != 0 && near(player, 16)) {
			player.energy = Math.min(player.maxEnergy, player.energy + params[0]);
			setFlag(64, true);
		} else if ((kind & 32) != 0 && GameCanvas.storyActive && GameCanvas.storyDone) {
			GameCanvas.clearStoryText();
		} else if ((kind & 4) != 0 && !hasFlag(16) && near(player, 16)) {
			setFlag(8, true);
			GameCanvas.heroHp = player.hp;
			GameCanvas.heroEnergy = player.energy;
			GameCanvas.heroMaxHp = player.maxHp;
			GameCanvas.heroMaxEnergy = player.maxEnergy;
			GameCanvas.getInstance().goTo(22, 4, new Object[] { new Integer(params[0]), new Integer(params[1]),
					new Integer(params[2]), new Boolean(params[3] != 0) });
		}
	}

	private void updatePlayer() {
		// A dead player does nothing more; the game-over flag is raised once deadTicks reaches 20.
		if (hasFlag(4)) {
			if (GameCanvas.deadTicks >= 20)
				GameCanvas.getInstance().gameOver = true;
			return;
		}
		// Fire talks to an NPC within 32 when there is one and then returns without attacking;
		// otherwise it attacks.
		if (BaseCanvas.isKeyPressed(16)) {
			for (int i = 0; i < GameCanvas.monsterCount; i++) {
				Actor npc = GameCanvas.monsters[i];
				if (npc.data != null && (npc.data.flags & 32) != 0 && near(npc, 32)) {
					GameCanvas.showStoryText(GameCanvas.scriptStrings[npc.params[0]], GameCanvas.scriptStrings[npc.params[1]]);
					return;
				}
			}
			setActionState((byte) 3);
			// Each enemy hit adds 20 energy: hitting two enemies with energy 50 and maxEnergy 100
			// gives 90, and three give 100 because of the cap.
			energy = Math.min(maxEnergy, energy + 20 * hitEnemies(32, true, power));
			return;
		}
		if (BaseCanvas.isKeyPressed(128)) {
			// Skill costs are fractions of maxEnergy; with maxEnergy 300 they are 50, 25 and 100,
			// and a skill is refused when energy is short.
			cast(13, maxEnergy / 6);
		} else if (BaseCanvas.isKeyPressed(256)) {
			cast(14, maxEnergy / 12);
		} else if (BaseCanvas.isKeyPressed(512)) {
			cast(19, maxEnergy / 3);
		}
		// 攻击、受伤的动作播完才能走动
		if (action >= 3 && !animDone)
			return;
		// Moves 4 pixels per tick on each axis; left wins over right, and up over down, when both
		// are held.
		velX = BaseCanvas.isKeyDown(1) ? -4 : BaseCanvas.isKeyDown(2) ? 4 : 0;
		velY = BaseCanvas.isKeyDown(4) ? -4 : BaseCanvas.isKeyDown(8) ? 4 : 0;
		move(velX, velY);
		// restart is false, so walking in the same direction keeps its frame instead of starting
		// over each tick.
		setAction(velX != 0 ? 1 : velY != 0 ? 2 : 0, false, true);
	}

	private void cast(int typeId, int cost) {
		if (energy < cost)
			return;
		energy -= cost;
		GameCanvas.spawnMonster(typeId, 0);
		setActionState((byte) 3);
	}

	/**
	 * A dead enemy waits for its death animation to end before marking itself for removal.
	 */
	private void updateEnemy() {
		if (hasFlag(4)) {
			if (animDone)
				setFlag(64, true);
			return;
		}
		if (cooldown > 0)
			cooldown--;
		if (action >= 3 && !animDone)
			return;
		// Enemies idle while the player is dead or more than 96 away on either axis.
		if (player.hasFlag(4) || !near(player, 96)) {
			setActionState((byte) 0);
		} else if (near(player, 20)) {
			setActionState((byte) 0);
			// The blow lands at the start of the attack animation, and then 15 ticks must pass
			// before the next one.
			if (cooldown == 0) {
				setAction(3, true, false);
				player.hurt(power);
				cooldown = 15;
			}
		} else {
			// Otherwise the enemy steps 2 pixels on each axis toward the player.
			move(player.x > x ? 2 : player.x < x ? -2 : 0, player.y > y ? 2 : player.y < y ? -2 : 0);
			setAction(1, false, true);
		}
	}

	/**
	 * Hurts the living enemies within range (in front only, if front) and returns how many.
	 */
	private int hitEnemies(int range, boolean front, int damage) {
		int hits = 0;
		for (int i = 0; i < GameCanvas.monsterList.size; i++) {
			Actor enemy = (Actor) GameCanvas.monsterList.get(i);
			// With front set, only enemies level with the actor or on the side it faces count; an
			// enemy at the same x counts for both facings.
			if (enemy.hp > 0 && near(enemy, range) && (!front || (facingLeft ? enemy.x <= x : enemy.x >= x))) {
				enemy.hurt(damage);
				hits++;
			}
		}
		return hits;
	}

	private void hurt(int damage) {
		hp -= damage;
		// A surviving target plays the hurt action once, which blocks its movement until the
		// animation ends.
		if (hp > 0) {
			setAction(4, true, false);
			return;
		}
		// hp is clamped to 0 so an overkill, such as 5 hp taking 10, still reads 0.
		hp = 0;
		setFlag(4, true);
		setAction(5, true, false);
	}

	private boolean near(Actor other, int range) {
		// The range is a square with inclusive edges: offsets of 20 and 5 are near at range 20.
		return Math.abs(other.x - x) <= range && Math.abs(other.y - y) <= range;
	}

	/**
	 * Moves unless the current frame's box would leave the map, or a cell of the collision layer is in the way.
	 */
	private void move(int dx, int dy) {
		// Facing only changes on horizontal movement, so moving straight up or down keeps the last
		// facing.
		if (dx != 0)
			facingLeft = dx < 0;
		// Each axis is tested on its own, so when a wall blocks x the actor can still slide along
		// y.
		if (isFree(x + dx, y))
			x += dx;
		if (isFree(x, y + dy))
			y += dy;
		z = y;
	}

	private boolean isFree(int px, int pz) {
		// The box must lie inside the map, and only the point (px, pz) itself is looked up in
		// layer 2 of the tile map.
		return px + bounds[0] >= 0 && pz + bounds[1] >= 0 && px + bounds[0] + bounds[2] <= GameCanvas.mapPixelW
				&& pz + bounds[1] + bounds[3] <= GameCanvas.mapPixelH
				&& GameCanvas.tileIndex(px, pz, 2, GameCanvas.isometric, false) < 0;
	}

	public void activate() {
		setFlag(16, false);
		GameCanvas.refreshVisible();
	}

	public void paint(Painter painter, Graphics g) {
		// World position minus the viewport origin gives the screen position.
		draw(painter, x - GameCanvas.viewport.getX(), y - GameCanvas.viewport.getY(), facingLeft, false);
	}

	/**
	 * Draws the current frame with its offset from (x, y) on screen.
	 */
	public void draw(Painter painter, int x, int y, boolean flipX, boolean flipY) {
		short[] frames = data.actions[action];
		int i = frame * 8;
		int w = frames[i + 3];
		int h = frames[i + 4];
		// A flipped frame mirrors its offset around the anchor: offset 5 and width 20 draw at +5
		// normally and at -25 when flipped.
		int dx = flipX ? -frames[i + 5] - w : frames[i + 5];
		int dy = flipY ? -frames[i + 6] - h : frames[i + 6];
		// 2 is the MIDP mirror transform and 1 is mirrored with a 180-degree turn, which flips
		// vertically.
		painter.drawRegion(images[frames[i]], frames[i + 1], frames[i + 2], w, h, (flipX ? 2 : 0) | (flipY ? 1 : 0),
				x + dx, y + dy, 0);
	}

	/**
	 * animDone is set once the action's last frame has run out; a looping action starts over.
	 */
	public void updateAnimation() {
		short[] frames = data.actions[action];
		// The eighth short of the frame is how many ticks it lasts; three frames of 2 ticks set
		// animDone on the sixth call.
		if (++frameTicks >= frames[frame * 8 + 7]) {
			frameTicks = 0;
			if ((frame + 1) * 8 < frames.length) {
				frame++;
			} else {
				// A non-looping action stays on its last frame; animDone stays true on later loops
				// because only setAction clears it.
				animDone = true;
				if (loop)
					frame = 0;
			}
			setBounds();
		}
	}

	private void setBounds() {
		// 当前帧的框：偏移 x、偏移 y、宽、高
		int i = frame * 8;
		short[] frames = data.actions[action];
		bounds[0] = frames[i + 5];
		bounds[1] = frames[i + 6];
		bounds[2] = frames[i + 3];
		bounds[3] = frames[i + 4];
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action, boolean restart, boolean loop) {
		this.loop = loop;
		// Setting the current action without restart only changes loop and leaves the frame
		// running.
		if (restart || this.action != action) {
			this.action = action;
			frame = 0;
			frameTicks = 0;
			animDone = false;
			setBounds();
		}
	}

	public void setActionState(byte action) {
		// Stand and move actions (0 to 2) loop; attack, hurt and die play once.
		setAction(action, true, action < 3);
		velX = velY = accelX = accelY = 0;
	}

	public boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	public void setFlag(int mask, boolean on) {
		if (on)
			flags |= mask;
		else
			flags &= ~mask;
	}

	public void reset() {
		data = null;
		hp = 0;
		flags = 0;
		isBoss = false;
		action = frame = frameTicks = cooldown = 0;
		velX = velY = accelX = accelY = 0;
		// A new array, so values from an earlier use of this Actor are not carried over before
		// initFromMap copies into it.
		params = new short[4];
	}
}
