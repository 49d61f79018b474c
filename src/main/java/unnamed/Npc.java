/*
 * Each NPC keeps a position, facing, animation frame and state index, and all NPCs share one
 * sprite sheet that the first constructor call loads. draw skips an NPC whose GameData.slotStates
 * entry is 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc {

	public byte facing;
	public short posX;
	public short posY;
	public byte frame;
	public byte savedFacing;
	public String dialogName;
	public static Image sprite;
	public byte stateIndex;
	private static Core.GameManager world;

	public Npc(Core.GameManager world) {
		// The field is static, so each new NPC replaces the world reference for every NPC.
		Npc.world = world;
		try {
			//所有NPC共用一张图
			if (sprite == null) {
				sprite = Tools.loadImage("/image/npc.png");
			}
		}
		catch (Exception e) {
			System.out.println("加载NPC图像失败" + e.toString());
		}
	}

	public final void draw(Graphics graphics, int cameraX, int cameraY) {
		try {
			//状态为1时不绘制
			if (GameData.slotStates[stateIndex] == 1) return;
			// Picks a 16x32 sprite cell with source x = facing*16 and y = frame*32, so facing 2
			// and frame 1 give (32,32).
			Tools.drawClippedImage(graphics, posX - cameraX + Tools.offsetX, posY - cameraY + Tools.offsetY, 16, 32, 0 + (facing << 4), frame << 5, sprite);
		}
		catch (Exception e) {
			System.out.println("绘制NPC失败" + e.toString());
		}
	}
}
