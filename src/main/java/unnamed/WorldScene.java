/*
 * Shows a world map on which the player picks a place to enter. createResources reads a world
 * script from the scene pack and sets state -1. In state -1, each update runs one script command
 * (background, places, cursor, music, movie links) until End. End sets the starting place and
 * begins fade-in state 0. In state 1 the cursor animates, the place label scrolls and keys move
 * the selection. Confirming an open place either picks a matching movie or copies the place's
 * entry data to the player. State 2 then fades out, and fadedOut makes update switch to the scene
 * or movie page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldScene extends Core.BaseScreen {
	// 标识变量
	private boolean fadedOut;// 是否已渐隐完毕

	private boolean toScene, // 是否进入场景
			toMovie; // 是否播放剧情

	// 成员变量
	private WorldPlace[] tiles; // 区域数组
	private Image cursorImage, // 选择图标
			backgroundImage; // 背景图片
	private byte state, frame; // 状态与当前帧
	private String sceneName; // 读取当前场景目录
	private byte[] sceneData;
	private Core.TextTokenizer tokenizer; // 读取序列生成器
	private String command; // 当前读取的命令
	public int worldIndex; // 要读取的世界编号
	private String[] tileNames; // 场景名数组
	private String[] tileLabels;
	private boolean paused; // 是否暂停
	private int selectedIndex; // 选择即将进入的场景编号
	private byte fadeLevel; // 渐变级
	private byte animTick, // 动画运行帧
			messageTimer; // 提示信息显示时间
	private int offsetX, offsetY; // 背景显示偏移点
	private short textX; // 文字显示位置
	private boolean messageShown; // 是否显示提示信息
	private String soundPath; // 音乐文件路径
	private MovieLink[] movieLinks; // 剧情连接区

	public final void paint(Graphics g) {
		try {
			// All drawing assumes a fixed 320 by 240 screen.
			g.setClip(0, 0, 320, 240);
			switch (state) {
				// While the script loads, only the loading overlay is drawn over black. Nothing is
				// drawn if no overlay exists.
				case -1:
					if (canvas.overlay == null)
						return;
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					canvas.overlay.paint(g);
					break;
				case 0:
					g.drawImage(backgroundImage, offsetX, offsetY, 20);
					// The cursor sheet holds 16-pixel-wide frames, so frame << 4 picks x 0 or 16.
					Tools.drawClippedImage(g, tiles[selectedIndex].pixelX + offsetX, tiles[selectedIndex].pixelY + offsetY,
							16, 32, frame << 4, 0, cursorImage);

					g.setColor(0);
					// Sixteen bands, each 16 rows tall, are each filled fadeLevel rows deep. Level
					// 16 blacks out the screen and 0 shows everything, which gives a blind-like
					// fade.
					for (int i = 0; i < 16; i++)
						g.fillRect(0, 0 + (i << 4), 320, fadeLevel);
					break;
				case 1:
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);

					g.drawImage(backgroundImage, offsetX, offsetY, 20);

					Tools.drawClippedImage(g, tiles[selectedIndex].pixelX + offsetX, tiles[selectedIndex].pixelY + offsetY,
							16, 32, frame << 4, 0, cursorImage);

					Tools.drawLabel(g, tileNames[selectedIndex], 320 / 8, -88);

					// 绘制文字滚动条
					g.setColor(0 << 16 | 0 << 8 | 0);
					g.fillRect(0, 208, 320, 16);
					g.setColor(255 << 16 | 255 << 8 | 255);
					// The place label scrolls along the bottom bar at textX, which update moves.
					g.drawString(tileLabels[selectedIndex], textX, 208, 20);

					// 显示提示信息
					if (messageShown)
						Tools.drawLabel(g, "场景未开放", 0, 0);
					break;
				case 2:
					g.drawImage(backgroundImage, offsetX, offsetY, 20);
					Tools.drawClippedImage(g, tiles[selectedIndex].pixelX + offsetX, tiles[selectedIndex].pixelY + offsetY,
							16, 32, frame << 4, 0, cursorImage);

					g.setColor(0);
					for (int i = 0; i < 16; i++)
						g.fillRect(0, 0 + (i << 4), 320, fadeLevel);
					break;
			}
		} catch (Exception e) {
			System.out.println("绘制世界失败" + e.toString());
		}
	}

	public final void createResources() {
		try {
			if (canvas.overlay == null) {
				// The loading overlay is created once and then reused on later visits.
				canvas.overlay = new Core.LoadingScreen();
			}
			canvas.resourceReader = new Core.ResourcePack();
			canvas.resourceReader.open("/scene.bin");

			worldIndex = 1; // 默认世界编号
			sceneName = "scene/world_" + worldIndex + ".txt";
			// The pack is closed right after this single entry is read. The entry is decoded as
			// UTF-8 and split on whitespace, so each name and label must be one token.
			sceneData = canvas.resourceReader.readEntry(sceneName);

			// 释放资源
			canvas.resourceReader.close();
			canvas.resourceReader = null;
			sceneName = null;

			// 根据已读取的各个区域数据创建一个区域
			sceneName = new String(sceneData, "UTF-8");
			tokenizer = new Core.TextTokenizer(sceneName, " \t\n\r\f", "");
			sceneName = null;

			// 跳过两项
			tokenizer.nextToken();
			tokenizer.nextToken();

			state = -1;
			paused = true;
			messageShown = false;
			// The selection stays -1 until End runs. paused keeps keyPressed inactive through
			// loading and fade-in.
			selectedIndex = -1;
			textX = 304;
			System.gc();
		} catch (Exception e) {
			System.out.println("创建世界资源失败" + e.toString());
		}
	}

	public final void releaseResources() {
		cursorImage = null;
		backgroundImage = null;
		tileNames = null;
		tileLabels = null;

		// 这里要释放索引中保留的数据
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = null;
		tiles = null;

		// 场景数据中可能没有剧情连接区
		if (movieLinks != null) {
			for (int i = 0; i < movieLinks.length; i++)
				movieLinks[i] = null;
		}
		movieLinks = null;

		// Clearing these flags stops the next visit from switching pages at once.
		fadedOut = false;
		toScene = false;
		toMovie = false;
	}

	public final void update() {
		try {
			if (fadedOut) {
				// Runs only after the fade-out sets fadedOut. A chosen place opens its scene,
				// a chosen movie the movie page.
				if (toScene)
					canvas.goToPage(canvas.scene);
				if (toMovie) {
					canvas.goToPage(canvas.movie);
				}
			}

			switch (this.state) {
				case -1:
					// 读取世界命令
					command = tokenizer.nextToken();
					if (command.equals("LoadImage")) {// 加载场景背景图片
						try {
							System.out.println("LoadImage");
							backgroundImage = Tools.loadImage("/image/" + tokenizer.nextToken());
							// Centres the background. For example, a 480-wide image gives (320 -
							// 480) >> 1 = -80.
							offsetX = (320 - backgroundImage.getWidth()) >> 1;
							offsetY = (240 - backgroundImage.getHeight()) >> 1;
						} catch (Exception e) {
							System.out.println("加载图像资源失败" + getClass().getName() + e.toString());
						}
					} else if (command.equals("SetWorld")) {
						parseWorld();
					} else if (command.equals("LoadIndex")) // 选择指针
					{
						try {
							System.out.println("LoadIndex");
							cursorImage = Tools.loadImage("/image/" + tokenizer.nextToken());
						} catch (Exception e) {
							System.out.println("加载选择指针失败" + e.toString());
						}
					} else if (command.equals("SetSound")) { // 音乐文件
						System.out.println("读取音乐文件");
						soundPath = "/mid/" + tokenizer.nextToken();
					} else if (command.equals("End")) {
						System.out.println("SetEnd");
						// 设置起点位置是上个场景的接点
						selectedIndex = canvas.player.worldLink.placeIndex;

						tokenizer = null;
						sceneData = null;
						sceneName = null;
						System.gc(); // 释放内存

						// 显示该区域的资源
						state = 0;
						// 设置初始渐变级
						switch (state) {
							case 0:
								fadeLevel = 16;
								break;
							case 2:
								fadeLevel = 0;
								break;
						}
						// Plays the path stored by an earlier SetSound command.
						Tools.playMusic(true, canvas, soundPath);
					} else if (command.equals("SetWorldMovie")) { // 创建剧情连接
						parseMovieLinks();
					}

					Thread.sleep(100);
					System.gc();
					break;
				case 0:
					// Fade-in goes 16, 12, 8, 4, 0. The next tick then enters state 1 and unpauses
					// the keys.
					if (fadeLevel > 0) {
						fadeLevel -= 4;
					} else {
						fadeLevel = 0;
						state = 1;
						paused = false;
					}
					break;
				case 1:
					// 图标帧动画
					animTick++;
					if (animTick >= 4)
						animTick = 0;
					if (animTick < 2)
						frame = 0;
					else
						frame = 1;

					// 地图文字显示
					textX -= 4;
					// Once the label has left the screen it starts again from the right.
					if (textX < -Core.GameManager.defaultFont.stringWidth(tileLabels[selectedIndex]))
						textX = 304;

					// 显示提示信息
					if (messageShown) {
						// messageTimer is set to 10 when a place is refused and counts down by one
						// per update before the message hides.
						if (messageTimer > 0)
							messageTimer -= 1;
						else
							messageShown = false;
					}
					break;
				case 2:
					// Fade-out reaches 16 in four steps. fadedOut then lets the next update switch
					// pages.
					if (fadeLevel < 16) {
						fadeLevel += 4;
					} else {
						fadeLevel = 16;
						fadedOut = true;
					}
					break;
			}
		} catch (Exception e) {
			System.out.println("更新世界失败" + e.toString());
		}
	}

	public final void keyPressed(int keyCode) {
		// Soft keys -6 and -7 are forwarded as key 109 before the pause check, so they act even
		// while paused.
		System.out.println("当前流程ID： " + GameData.records[0]);
		switch (keyCode) {
			case -6:
			case -7:
				canvas.keyReleased(109);
				break;
		}

		if (paused)
			return;

		// A key press while the message shows only closes the message.
		if (messageShown) {
			messageShown = false;
			return;
		}
		switch (state) {
			case 1:
				switch (keyCode) {
					case 104:
					case -4:
						// Keys 104 and -4 select the next place and 102 and -3 the previous one,
						// wrapping around at both ends. The label then restarts from the right.
						if (++selectedIndex >= tiles.length)
							selectedIndex = 0;
						textX = 304;
						return;
					case 102:
					case -3:
						if (--selectedIndex < 0)
							selectedIndex = tiles.length - 1;
						textX = 304;
						return;
					case 103: // ok
					case -5: // ok
					case -6: // ok
						// A flag of 0 at the place's index marks the place as not open.
						if (GameData.flags[selectedIndex] == 0) {
							messageShown = true;
							messageTimer = 10;
						} else // 开放
						{
							// 播放相应的剧情视频
							if (movieLinks != null) {
								for (int i = 0; i < movieLinks.length; i++) {
									// 相应的场景是否与剧情数组相接应
									if (movieLinks[i].index == selectedIndex) {
										if (GameData.records[movieLinks[i].recordIndex] >= movieLinks[i].minValue
												&& GameData.records[movieLinks[i].recordIndex] <= movieLinks[i].maxValue) {
											canvas.soundPlayer.setMuted(true);
											canvas.soundPlayer.release();
											canvas.movie.resourceName = movieLinks[i].movieName;
											state = 2;
											toMovie = true;
											return;
										}
									}
								}
							}
							// With no matching movie, the place's entry data goes to the player
							// for the scene page.
							canvas.player.entry.tileType = tiles[selectedIndex].tileType;
							canvas.player.entry.sceneId = tiles[selectedIndex].sceneId;
							canvas.player.entry.tileOffX = tiles[selectedIndex].tileOffX;
							canvas.player.entry.tileOffY = tiles[selectedIndex].tileOffY;
							canvas.player.entry.tileX = tiles[selectedIndex].tileX;
							canvas.player.entry.tileY = tiles[selectedIndex].tileY;
							canvas.player.entry.facing = tiles[selectedIndex].facing;

							canvas.soundPlayer.setMuted(true);
							canvas.soundPlayer.release();
							canvas.scene.sceneId = canvas.player.entry.sceneId;

							state = 2;
							toScene = true;
						}
						break;
				}
				break;
		}
	}

	// 根据地图名的顺序安排每一块地图
	private void parseWorld() {
		try {
			System.out.println("SetWorld");
			// Each tile takes 11 tokens: an unused one, name, pixel column and row (times 16, so 3
			// gives 48), scene id, camera tile x and y, tile x and y, facing, label.
			int len = Integer.parseInt(tokenizer.nextToken());
			tiles = new WorldPlace[len];
			tileNames = new String[len];
			tileLabels = new String[len];
			for (int i = 0; i < len; i++) {
				// The first token of each place is printed but not stored.
				String s = tokenizer.nextToken();
				System.out.println(s);
				tiles[i] = new WorldPlace();
				tileNames[i] = tokenizer.nextToken();
				tiles[i].pixelX = (short) (Short.parseShort(tokenizer.nextToken()) << 4);
				tiles[i].pixelY = (short) (Short.parseShort(tokenizer.nextToken()) << 4);
				tiles[i].sceneId = Short.parseShort(tokenizer.nextToken());
				tiles[i].tileOffX = Short.parseShort(tokenizer.nextToken());
				tiles[i].tileOffY = Short.parseShort(tokenizer.nextToken());
				tiles[i].tileX = Short.parseShort(tokenizer.nextToken());
				tiles[i].tileY = Short.parseShort(tokenizer.nextToken());
				tiles[i].facing = Byte.parseByte(tokenizer.nextToken());
				tileLabels[i] = tokenizer.nextToken();

				System.out.println(tileLabels[i]);
			}
		} catch (Exception e) {
			System.out.println("创建世界失败" + e.toString());
		}
	}

	// 创建剧情连接区
	private void parseMovieLinks() {
		try {
			System.out.println("SetMovieLink");
			// Each movie link takes six tokens: an unused one, place index, record index, minimum,
			// maximum and movie name. Byte parsing limits the numbers to -128 to 127.
			int len = Integer.parseInt(tokenizer.nextToken());
			movieLinks = new MovieLink[len];
			for (int i = 0; i < len; i++) {
				movieLinks[i] = new MovieLink();
				String s = tokenizer.nextToken();
				System.out.println(s);

				movieLinks[i].index = Byte.parseByte(tokenizer.nextToken());
				movieLinks[i].recordIndex = Byte.parseByte(tokenizer.nextToken());
				movieLinks[i].minValue = Byte.parseByte(tokenizer.nextToken());
				movieLinks[i].maxValue = Byte.parseByte(tokenizer.nextToken());
				movieLinks[i].movieName = tokenizer.nextToken();
				System.out.println(movieLinks[i].movieName);
			}
		} catch (Exception e) {
			System.out.println("设置剧情连接区失败" + e.toString());
		}
	}
}
