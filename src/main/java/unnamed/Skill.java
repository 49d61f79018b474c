/*
 * Plays a skill's animation in battle from a single-row image strip. Each update call moves a
 * small state machine forward. State 0 loads the strip and turns on the battle screen's bounce.
 * State 1 advances frames. State 2 frees the strip, turns bounce off and returns 1. draw centres
 * the current frame inside a given box. The image and the game manager are static, so all Skill
 * objects share one loaded strip and the game reference set by the last constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Skill {
	public byte kind, // 类型
			type, // 技能类型
			frameDelay, // 延续时间和循环次数
			loopCount;
	public short mpCost, power; // 消耗法力与威力
	public String name, imageName, description; // 名称、动画图像文件与说明
	private byte frame, maxFrame, width, height;
	private static Image image;
	private static Core.GameManager game;
	private byte state; // 状态值

	// 构造器
	public Skill(Core.GameManager m) {
		game = m;
	}

	public final void draw(Graphics g, int x, int y, int infoWidth, int infoHeight) {
		try {
			int stdOffsetX = 0, stdOffsetY = 0;

			// 确定水平偏移量
			if (width > infoWidth) {
				// A frame wider than the box shifts left by half the difference. For example,
				// width 40 in a box of 32 gives an offset of -4, and width 24 gives +4.
				stdOffsetX = -Math.abs((width - infoWidth) / 2);
			} else if (width < infoWidth) {
				stdOffsetX = Math.abs((width - infoWidth) / 2);
			}

			// 确定竖直方向偏移量
			if (height > infoHeight) {
				stdOffsetY = -Math.abs((height - infoHeight) / 2);
			} else if (height < infoHeight) {
				stdOffsetY = Math.abs((height - infoHeight) / 2);
			}

			// 绘制图像
			switch (state) {
				case 1: // 绘制技能当前帧图片
					Tools.drawClippedImage(g, x + stdOffsetX, y + stdOffsetY, width, height, frame * width, 0, image);
					break;
			}
		} catch (Exception e) {
			System.out.println("绘制技能失败" + e.toString());
		}
	}

	public final int update() {
		int i = 0;

		try {
			switch (state) {
				case 0:
					// 动画将在第一次运行的时候才生成
					System.out.println("加载技能图片 ");
					image = Tools.loadImage("/image/" + imageName);
					// frameDelay is used as the number of columns in the strip. A 192-pixel strip
					// with frameDelay 6 gives 32-pixel frames.
					width = (byte) (image.getWidth() / frameDelay);
					height = (byte) image.getHeight();
					frame = 0;
					maxFrame = 0;
					// Bounce stays on for as long as the animation plays, and state 2 switches it
					// off again.
					game.battle.bouncing = true;
					game.battle.bounceX = 1;
					game.battle.bounceY = 1;

					state = 1;
					break;
				case 1: // 技能动画播放
					// Each pass steps frame up to frameDelay - 1, the last column, and passes
					// repeat until maxFrame reaches loopCount.
					if (frame < frameDelay - 1) {
						frame++;
					} else {
						frame = 0;
						if (maxFrame < loopCount)
							maxFrame++;
						else
							state = 2;
					}
					break;
				case 2:
					// 销毁动画
					image = null;
					game.battle.bouncing = false;
					game.battle.bounceX = 0;
					game.battle.bounceY = 0;
					// Returns 1 only on the update where the animation ends. Resetting to state 0
					// makes the next use of this skill reload its image.
					i = 1;
					state = 0;

					System.gc();
					break;
			}
		} catch (Exception e) { // 加载失败
			System.out.println("更新技能失败" + e.toString());
		}

		return i;
	}
}
