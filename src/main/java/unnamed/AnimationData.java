package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of /bin.a: flags, the images it uses (indices into GameCanvas.spritePaths) and its
 * actions. Flag bits: 1 never drawn, 2 player, 4 woken by activateExits (the exit), 8 enemy,
 * 16 energy stone, 32 NPC, 64 skill effect.
 */
public class AnimationData
{
	public short[] imageIds;
	public int flags;
	/** Per action, 8 shorts a frame: image, sx, sy, w, h, offset x, offset y, ticks. */
	public short[][] actions;

	public void load(DataInputStream dis) throws IOException {
		// Counts are unsigned bytes, so at most 255 images, actions or frames per action.
		flags = dis.readUnsignedByte();
		imageIds = new short[dis.readUnsignedByte()];
		for (int i = 0; i < imageIds.length; i++)
			imageIds[i] = dis.readShort();
		actions = new short[dis.readUnsignedByte()][];
		for (int i = 0; i < actions.length; i++) {
			// Eight shorts per frame.
			actions[i] = new short[dis.readUnsignedByte() * 8];
			for (int j = 0; j < actions[i].length; j++)
				actions[i][j] = dis.readShort();
		}
	}
}
