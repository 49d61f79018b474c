/*
 * Runs one map screen through a small state machine. createResources reads the scene script from
 * the resource pack and puts the scene in loading state -1. Each update in that state then runs
 * one script command (images, map layers, links, chests, NPCs, enemies, balks, weather, story
 * areas) until End bakes the base layer into one image, places the player at its entry, starts the
 * music and switches to state 1. In state 1, update runs the bar animation, the chest popup timer
 * or the player, and advances the weather, while paint draws the layers back to front. Leaving
 * goes through the closing bars; once they cover the screen, the next update hands off to the page
 * chosen by toScene, toWorld or toMovie.
 */
package unnamed;

import Core.BaseScreen;
import Core.LoadingScreen;
import Core.ResourcePack;
import Core.TextTokenizer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reaches the player, tools, overlay, resource reader and other pages through the inherited canvas
 * field.
 */
public final class Scene extends BaseScreen {

	/**
	 * Scene phase: -1 while the script is read one command per update, 1 while the map is shown
	 * and played; case 0 does nothing, and with any other value update does nothing and paint
	 * draws only the popup label.
	 */
	private byte state;
	/**
	 * Created by createResources and consumed in script order by update and the load helpers; End
	 * drops it, so reading a scene again needs createResources.
	 */
	private TextTokenizer tokenizer;
	private byte[] scriptBytes;
	private String scriptText;
	private String command;
	/**
	 * Set when the closing bars fully cover the screen; from then on update only hands off to the
	 * target page.
	 */
	private boolean exitReady;
	/**
	 * Exit targets are checked in the order toScene, toWorld, toMovie, so if more than one is set
	 * the first wins.
	 */
	public boolean toScene;
	private boolean spareFlag;
	public boolean toWorld;
	public boolean toMovie;
	private boolean loading;
	private Image tileImage;
	/**
	 * baseLayer is baked into mapImage, upperLayer is only loaded when layerCount is 3 and is
	 * drawn over the sprites, and collisionLayer becomes the player's map grid.
	 */
	private byte[][] baseLayer;
	private byte[][] upperLayer;
	private byte[][] collisionLayer;
	/**
	 * -1 until LoadMap reads a count; 3 means an upper layer was loaded.
	 */
	private byte layerCount;
	private int mapWidth;
	private int mapHeight;
	/**
	 * The whole base layer drawn once by bakeMapImage, mapWidth*16 by mapHeight*16 pixels.
	 */
	private Image mapImage;
	/**
	 * Holds weather frames 320 pixels wide side by side; weatherFrame 0 or 1 picks source x 0 or
	 * 320.
	 */
	private Image weatherImage;
	private boolean weatherOn;
	private byte weatherTick;
	private byte weatherFrame;
	public String musicPath;
	public int sceneId;
	private String sceneName;

	public SceneEntry[] mapLinks;
	public SceneMovieLink[] movieLinks;
	public WorldLink[] worldLinks;
	public Balk[] balks;
	/**
	 * True from createResources until the reveal bars finish; while set, key events are not passed
	 * to the player.
	 */
	private boolean inputLocked;

	public Chest[] treasures; // 宝箱集合
	/**
	 * 当前交互的宝箱索引
	 */
	public byte treasureIndex;
	/**
	 * While true, update counts frameTick and closes the popup by itself, and any key press closes
	 * it at once; both paths mark the chest's slot in GameData.slots and call
	 * interactor.tryAcquire.
	 */
	public boolean interacting; // 是否在弹窗状态
	public byte pendingState;
	private byte frameTick;
	/**
	 * Item named by the popup label and given one more count on close; both closing paths call it,
	 * so it has to be set while interacting is true.
	 */
	public ItemSlot interactor;
	public Npc[] npcs;
	public byte talkingNpc;
	public StoryArea[] movieScripts;
	/**
	 * When set, paint fills the screen black and returns before any layer or the popup label.
	 */
	public boolean blackScreen;
	/**
	 * Static, so the loaded enemies are shared by every Scene instance and are released by
	 * releaseResources on any of them.
	 */
	public static Monster[] enemies;
	public byte[] enemyIds;
	public byte enemyCount;
	public boolean inFight;
	public byte stepCount;
	public String fightName;
	/**
	 * resetBars reads revealing and closing, so one of them must be set before it is called to get
	 * the right starting bar sizes.
	 */
	private boolean revealing;
	public boolean closing;

	// 转场黑条：上条与下条的位置和尺寸
	private short topX;
	private short topY;
	private short topWidth;
	private short topHeight;
	private short bottomX;
	private short bottomY;
	private short bottomWidth;
	private short bottomHeight;

	/**
	 * Starts in state -1 with no exit target; nothing is shown until createResources has read a
	 * script.
	 */
	public Scene() {
		this.state = -1;
		this.exitReady = false;
		this.toScene = false;
		this.spareFlag = false;
		this.toWorld = false;
		this.toMovie = false;
		this.loading = false;
	}

/**
 * 绘制当前游戏画面
 * 
 * @param g 用于图形绘制的Graphics对象
 * 
 *             功能说明： 根据当前场景状态(state)执行相应渲染操作：
 *             - 状态-1: 仅当加载画面存在时绘制加载画面
 *             - 状态1: 完整游戏场景渲染，包括地图、宝箱、NPC、玩家、上层地图、天气特效和转场黑条
 *             交互状态下另外绘制交互对象的名称；渲染异常会被捕获并输出。
 */
	public final void paint(Graphics g) {
		try {
			// 重置渲染剪辑区域为全屏范围
			g.setClip(0, 0, 320, 240);
			int npcId = 0;
			switch (state) { // 根据当前场景类型分发处理逻辑
				case -1: // 加载场景状态
					// Nothing is drawn in state -1 until a loading screen exists; createResources
					// creates one if none is held.
					if (canvas.overlay == null) {
						return;
					}
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					canvas.overlay.paint(g);
					break;
				case 1:// 主游戏场景:执行当前地图/画面的完整渲染
					// This return also skips the popup label drawn after the switch.
					if (blackScreen) {
						g.setColor(0);// 设置画笔颜色为黑色（RGB = 0,0,0）
						g.fillRect(0, 0, 320, 240);// 填充指定矩形区域
						return;

					}
				// 第一层，地图纹理
					Tools.drawTile(
							g, canvas.player.pixelOffX, canvas.player.pixelOffY,
							canvas.player.facing,
							canvas.player.scrolling, mapImage);

				// 第二层，宝箱
					if (treasures != null) {
						// Only chests inside the view are drawn, each shifted by the camera's
						// pixel offset.
						for (npcId = 0; npcId < treasures.length; npcId++) {
							if (canvas
									.isInView(
											treasures[npcId].pixelX,
											treasures[npcId].pixelY,
											Chest.tileWidth, Chest.tileHeight))
							{
								treasures[npcId].draw(g,
										canvas.player.pixelOffX,
										canvas.player.pixelOffY);
							}
						}
					}

				// 第三层：位于玩家上方（被玩家遮挡）的NPC
					if (npcs != null) {
						// NPCs are split by posY against the player's pixelY: those strictly above
						// are drawn before the player and get covered, those at or below are drawn
						// after; with pixelY 64, an NPC at 48 is covered and one at 64 covers the
						// player.
						for (npcId = 0; npcId < npcs.length; npcId++) {
							if (canvas
									.isInView(
											npcs[npcId].posX,
											npcs[npcId].posY, 16, 32))
							{
								if (npcs[npcId].posY < canvas.player.pixelY) {
									npcs[npcId].draw(g,
											canvas.player.pixelOffX,
											canvas.player.pixelOffY);
								}
							}
						}
					}

					// 第四层玩家
					canvas.player.draw(g);

					// 第五层遮挡玩家的NPC
					if (npcs != null) {
						for (npcId = 0; npcId < npcs.length; npcId++) {
							if (canvas
									.isInView(
											npcs[npcId].posX,
											npcs[npcId].posY, 16, 32)) {
								if (npcs[npcId].posY >= canvas.player.pixelY) {
									npcs[npcId].draw(g,
											canvas.player.pixelOffX,
											canvas.player.pixelOffY);
								}
							}
						}
					}

					// 三层地图时绘制上层
					if (layerCount == 3) {
						// Drawn after all sprites, so upper-layer tiles overlap both NPCs and
						// player.
						canvas.tools.drawMap(g, canvas.player.pixelOffX,
								canvas.player.pixelOffY,
								canvas.player.facing, canvas.player.scrolling,
								upperLayer, tileImage);
					}

					if (weatherOn) {
						// Source x is 320*weatherFrame, so frame 1 reads from x 320 of the weather
						// image.
						Tools.drawClippedImage(g, 0, 0, 320, 240, 320 * weatherFrame,
								0, weatherImage);
					}

					// Bars are drawn only while revealing or closing; the top bar grows down from
					// y 0 and the bottom bar starts at bottomY.
					if (!this.revealing && !this.closing) {
						break;
					}
					System.out.println("\u7ed8\u5236\u4e3b\u7c7b\u95ea\u5c4f");
					g.setColor(0);
					g.fillRect(0, 0, topWidth, topHeight);
					g.fillRect(0, bottomY, bottomWidth, bottomHeight);
					break;
				default:
					break;
			}
			// Drawn last so it lies over everything, in any state that reaches here.
			if (interacting && interactor != null) {
				Tools.drawLabel(g, interactor.name, 0, 0);
			}
		} catch (Exception e) {
			System.out.println("Scene--Paint" + "    " + e.toString());
		}
	}

/**
 * 初始化并加载场景所需的资源
 * 
 * 功能说明： 重置交互和转场标志，准备加载画面，从资源包读取场景脚本文件并创建分词器，
 * 读取场景名称，设置场景状态为加载中(-1)，最后执行垃圾回收。
 * 
 * 异常处理： 捕获资源加载过程中出现的异常并输出错误信息
 */
	public final void createResources() {
		try {
			// Exit and popup flags are cleared first so a scene entered again does not hand off or
			// show a popup at once.
			exitReady = false;
			toScene = false;
			spareFlag = false;
			toMovie = false;
			loading = false;
			toWorld = false;
			interacting = false;
			blackScreen = false;
			if (canvas.overlay == null) {
				canvas.overlay = new LoadingScreen();
			}
			// The pack is opened only when none is held, then closed and dropped right after the
			// read, so each call opens it again.
			if (canvas.resourceReader == null) {
				canvas.resourceReader = new ResourcePack();
				canvas.resourceReader.open("/scene.bin");
			}
			// sceneId must be set before this call; sceneId 7, for example, reads
			// scene/scene_7.txt.
			scriptText = "scene/scene_" + sceneId + ".txt";
			scriptBytes = canvas.resourceReader.readEntry(scriptText);
			canvas.resourceReader.close();
			canvas.resourceReader = null;
			scriptText = null;
			scriptText = new String(scriptBytes, "UTF-8");
			// Tokens split on whitespace only, so no script field can contain a space.
			tokenizer = new TextTokenizer(scriptText, " \t\n\r\f", "");
			scriptText = null;
			// The first token is skipped; the second is the scene name.
			tokenizer.nextToken();
			sceneName = tokenizer.nextToken();
			System.out.println(sceneName);
			// Reset so values from the previous scene do not carry over when this script has no
			// LoadMap or SetSound.
			layerCount = -1;
			musicPath = null;
			state = -1;
			// loading with state -1 makes the next update start running script commands.
			loading = true;
			revealing = false;
			closing = false;
			inputLocked = true;
			System.gc();
		} catch (Exception e) {
			System.out.println("\u521b\u5efa\u573a\u666f\u8d44\u6e90\u5931\u8d25" + e.toString());
		}
	}

/**
 * 释放场景资源
 * 
 * 功能说明： 释放图像、地图图层、各类场景对象（宝箱、NPC、敌人、连接区、脚本等）以及战斗数据，
 * 将引用设置为null，并触发垃圾回收。
 */
	public final void releaseResources() {
		// state is left as it is; createResources sets it back to -1 before the scene is shown
		// again.
		tileImage = null;
		baseLayer = null;
		upperLayer = null;
		collisionLayer = null;
		weatherImage = null;
		mapImage = null;
		if (treasures != null) {
			int npcIdx = 0;
			for (npcIdx = 0; npcIdx < treasures.length; npcIdx++) {
				treasures[npcIdx] = null;

			}
			treasures = null;
		}

		if (mapLinks != null) {
			int npcIdx = 0;
			for (npcIdx = 0; npcIdx < mapLinks.length; npcIdx++) {
				mapLinks[npcIdx] = null;

			}
			mapLinks = null;
		}

		if (worldLinks != null) {
			int npcIdx = 0;
			for (npcIdx = 0; npcIdx < worldLinks.length; npcIdx++) {
				worldLinks[npcIdx] = null;

			}
			worldLinks = null;
		}

		if (npcs != null) {
			int npcIdx = 0;
			for (npcIdx = 0; npcIdx < npcs.length; npcIdx++) {
				// Npc.sprite is static and shared by all NPCs; it is cleared once per NPC here.
				Npc.sprite = null;
				npcs[npcIdx] = null;

			}
			npcs = null;
		}

		if (balks != null) {
			int npcIdx = 0;
			for (npcIdx = 0; npcIdx < balks.length; npcIdx++) {
				balks[npcIdx] = null;

			}
			balks = null;
		}

		if (movieLinks != null) {
			int npcIdx = 0;
			for (npcIdx = 0; npcIdx < movieLinks.length; npcIdx++) {
				movieLinks[npcIdx] = null;

			}
			movieLinks = null;
		}

		if (movieScripts != null) {
			int npcIdx = 0;
			for (npcIdx = 0; npcIdx < movieScripts.length; npcIdx++) {
				movieScripts[npcIdx] = null;

			}

			movieScripts = null;
		}

		if (enemies != null) {
			int npcIdx = 0;
			for (npcIdx = 0; npcIdx < enemies.length; npcIdx++) {
				// Each enemy releases its own sprite before its reference is dropped.
				enemies[npcIdx].releaseSprite();
				enemies[npcIdx] = null;

			}
			enemies = null;
		}
		// Fight data is cleared too, so a SetFight in one scene does not carry into the next.
		inFight = false;
		fightName = null;
		enemyIds = null;
		scriptBytes = null;
		scriptText = null;
		tokenizer = null;
		exitReady = false;
		loading = false;
		weatherOn = false;
		System.gc();
	}

/**
 * 场景主要更新逻辑
 * 
 * 转场结束后切换到目标画面；加载状态下逐条执行场景脚本命令；
 * 游戏状态下处理转场黑条、宝箱弹窗、玩家更新和天气动画。
 * 
 * 异常处理：
 * 出错时打印错误信息
 */
	public final void update() {
		try {
			// Once the closing bars finish, every update only hands off to the pending target. The
			// scene comes before the world, and the world before the movie. Nothing else runs while
			// exitReady is set.
			if (exitReady) {
				if (toScene) {
					canvas.goToPage(canvas.scene);
					return;
				}
				if (toWorld) {
					canvas.goToPage(canvas.worldScreen);
					return;
				}
				if (toMovie) {
					canvas.goToPage(canvas.movie);
				}
				return;
			}
			switch (state) {
				case -1:
					if (loading) {
						closing = false;
						// One command runs per update, so a script of n commands takes n updates,
						// each followed by the 100 ms sleep below.
						command = tokenizer.nextToken();
						if (command.equals("LoadImage")) {
							try {
								System.out.println("\u52a0\u8f7d\u573a\u666f\u56fe\u7d20");
								tileImage = Tools.loadImage(
										"/image/" + tokenizer.nextToken());
							} catch (Exception e) {
								System.out.println("LoadImage"
										+ e.toString());
							}
						} else if (command.equals("LoadMap")) {
							try {
								System.out.println("\u52a0\u8f7d\u573a\u666f\u56fe\u5c42\u6570\u7ec4");
								// With 3 layers the next three tokens name the base, upper and
								// collision maps; with any other count two tokens name base and
								// collision.
								layerCount = Byte.parseByte(tokenizer.nextToken());
								String src = null;
								if (layerCount == 3) {
									// 底层，上层，碰撞层顺序
									src = "/map/" + tokenizer.nextToken();
									baseLayer = canvas.tools.loadMap(src);
									src = "/map/" + tokenizer.nextToken();
									upperLayer = canvas.tools.loadMap(src);
									src = "/map/" + tokenizer.nextToken();
									collisionLayer = canvas.tools.loadMap(
											src);
								} else {
									src = "/map/" + tokenizer.nextToken();
									baseLayer = canvas.tools.loadMap(src);
									src = "/map/" + tokenizer.nextToken();
									collisionLayer = canvas.tools.loadMap(
											src);
								}
								// Map size is read from Tools after loading and copied to the
								// player together with the collision grid.
								mapWidth = Tools.getMapWidth();
								mapHeight = Tools.getMapHeight();
								canvas.player.mapWidth = mapWidth;
								canvas.player.mapHeight = mapHeight;
								canvas.player.mapGrid = null;
								canvas.player.mapGrid = collisionLayer;
								// A map 12 tiles wide gets a 10 by 10 tile view centered on
								// screen: 10 tiles are 160 pixels, so the offsets are (320-160)/2
								// = 80 and (240-160)/2 = 40; other maps use 21 by 16 tiles, 336 by
								// 256 pixels, from 0,0.
								if (mapWidth == 12) {
									Tools.viewRows = 10;
									Tools.viewCols = 10;
									Tools.offsetX = 80;
									Tools.offsetY = 40;
								} else {
									Tools.viewRows = 16;
									Tools.viewCols = 21;
									Tools.offsetX = 0;
									Tools.offsetY = 0;
								}
							} catch (Exception e) {
								System.out.println("LoadMap" + e.toString());
							}
						} else if (command.equals("MapLink")) {
							loadMapLinks();
						} else if (command.equals("SetSound")) {
							// Only the path is stored; the music starts at End.
							musicPath = "/mid/" + tokenizer.nextToken();
						} else if (command.equals("WorldLink")) {
							loadWorldLinks();
						} else if (command.equals("MovieLink")) {
							loadMovieLinks();
						} else if (command.equals("SetTre")) {// 设置宝箱
							loadTreasures();
						} else if (command.equals("SetNpc")) {
							loadNpcs();
						} else if (command.equals("SetEnemy")) {
							loadEnemies();
						} else if (command.equals("SetFight")) {
							try {
								System.out.println("SetFight");
								inFight = true;
								// Only the fight name is stored; SetFight takes one token.
								fightName = tokenizer.nextToken();
								System.out.println(fightName);
							} catch (Exception e) {
								System.out.println("\u8bbe\u7f6e\u6218\u6597\u5931\u8d25" + e.toString());
							}
						} else if (command.equals("SetBalk")) {
							loadBalks();
						} else if (command.equals("SetWeather")) {
							try {
								System.out.println("SetWeather");
								weatherOn = true;
								// Loaded with Image.createImage directly, not through
								// Tools.loadImage.
								weatherImage = Image.createImage(
										"/image/" + tokenizer.nextToken());
							} catch (Exception e) {
								System.out.println("\u8bbe\u7f6e\u5929\u6c14\u5931\u8d25" + e.toString());
							}
						} else if (command.equals("SetMovieScript")) {
							loadMovieScripts();
						} else if (command.equals("End")) {
							// bakeMapImage uses tileImage and baseLayer, so LoadImage and LoadMap
							// must come before End in the script.
							bakeMapImage();
							canvas.overlay = null;
							// State 1 with revealing set starts the bars opening; resetBars comes
							// after these flags because it reads them.
							state = 1;
							revealing = true;
							closing = false;
							this.resetBars();
							tokenizer = null;
							scriptText = null;
							scriptBytes = null;
							// 按入口连接放置镜头和玩家
							canvas.player.tileOffX = canvas.player.entry.tileOffX;
							canvas.player.tileOffY = canvas.player.entry.tileOffY;
							// Tiles are 16 pixels, so a shift of 4 converts tiles to pixels:
							// tileOffX 3 gives pixelOffX 48, and tileY 5 gives pixelY 64, one tile
							// above the row.
							canvas.player.pixelOffX = canvas.player.tileOffX << 4;
							canvas.player.pixelOffY = canvas.player.tileOffY << 4;
							canvas.player.tileX = canvas.player.entry.tileX;
							canvas.player.tileY = canvas.player.entry.tileY;
							canvas.player.pixelX = canvas.player.tileX << 4;
							canvas.player.pixelY = (canvas.player.tileY << 4) - 16;
							canvas.player.facing = canvas.player.entry.facing;
						// 播放场景音乐
						Tools.playMusic(true, canvas, musicPath);
							System.gc();
						}
						// The sleep follows every command, End included.
						Thread.sleep(100L);
						System.gc();
					}
					break;
				case 0:
					break;
				case 1:
					if (revealing) {
						boolean animationDone = false;

						// 黑条收缩，露出画面
						if (topHeight > 0) {
							// From resetBars' start of 120, the top bar reaches 0 after 12 updates
							// while bottomY moves from 120 to 240, so the reveal takes 12 updates.
							topHeight -= 10;
						}
						if (bottomHeight > 0) {
							bottomHeight -= 10;
							bottomY += 10;
						}
						if (topHeight <= 0 && bottomY >= 240) {
							animationDone = true;
							revealing = false;
						}
						// 动画结束后解锁输入
						if (animationDone) {
							inputLocked = false;
							// The encounter check runs once, when the screen is fully revealed and
							// input unlocks.
							canvas.player.checkEncounters();
						}

					} else if (closing) {
						boolean animationDone = false;

						// 黑条展开，遮住画面
						if (topHeight < 120) {
							// Closing starts from zero-height bars, so both reach 120 after 12
							// updates, with bottomY moved from 240 to 120 and the bars meeting at
							// mid screen.
							topHeight += 10;
						}
						if (bottomHeight < 120) {
							bottomHeight += 10;
							bottomY -= 10;
						}
						if (topHeight >= 120 && bottomHeight >= 120) {
							animationDone = true;
						}
						if (animationDone) {
							// The hand-off itself happens at the top of the next update.
							exitReady = true;
						}

					} else if (interacting) {
						// Starting from frameTick 0, the popup closes itself on the 21st update:
						// 20 updates count up to 20 and the next claims the item.
						if (frameTick < 20) {
							frameTick++;
						} else {
							frameTick = 0;
							// 关闭弹窗：标记宝箱已开启并领取物品
							GameData.slots[treasures[treasureIndex].slot] = 1;
							interactor.tryAcquire();
							interacting = false;
						}

					} else {
						// The player updates only when no bar animation or popup is active.
						canvas.player.update();
					}

					// Weather advances on every state-1 update, even during bars or a popup.
					if (weatherOn) {
						// weatherTick cycles 1 to 6, then 0: seven values. Values 0 to 2 show
						// frame 0 and 3 to 6 show frame 1, so frame 1 holds for four of every
						// seven updates.
						if (++weatherTick > 6) {
							weatherTick = 0;
						}
						if (weatherTick < 3) {
							weatherFrame = 0;
							// This return only skips setting frame 1; nothing else follows in this
							// update.
							return;
						}
						weatherFrame = 1;
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			System.out.println("\u66f4\u65b0\u573a\u666f\u7c7b\u5931\u8d25" + e.toString());
		}
	}

/**
 * 从脚本中加载剧情脚本数据
 * 
 * 读取格式：先读数量，每项依次为一个跳过的字段、七个字节字段和一个名称。
 */
	private void loadMovieScripts() {
		try {
			System.out.println("SetMovieScript");
			// Every field is parsed as a byte, so a value outside -128..127 throws; the catch
			// below then leaves the remaining entries null.
			int count = Integer.parseInt(tokenizer.nextToken());
			movieScripts = new StoryArea[count];
			for (int i = 0; i < count; i++) {
				 movieScripts[i] = new StoryArea();
				 Byte.parseByte(tokenizer.nextToken()); // 跳过的字段
				 movieScripts[i].tileX = Byte.parseByte(tokenizer.nextToken());
				 movieScripts[i].tileY = Byte.parseByte(tokenizer.nextToken());
				 movieScripts[i].width = Byte.parseByte(tokenizer.nextToken());
				 movieScripts[i].height = Byte.parseByte(tokenizer.nextToken());
				 movieScripts[i].flagIndex = Byte.parseByte(tokenizer.nextToken());
				 movieScripts[i].minValue = Byte.parseByte(tokenizer.nextToken());
				 movieScripts[i].maxValue = Byte.parseByte(tokenizer.nextToken());
				 movieScripts[i].name = tokenizer.nextToken();
				 System.out.println(movieScripts[i].name);
			}
		} catch (Exception e) {
			System.out.println("SetMovieScript" + e.toString());
		}
	}

/**
 * 处理键盘按键按下事件
 * 
 * 弹窗状态下任意键关闭弹窗；游戏状态下输入未锁定时交给玩家处理。
 * 
 * @param keyCode 按键码
 */
public final void keyPressed(int keyCode) {
		switch (keyCode) {
			case -7:
			case -6:// 软键：向画布发送按键码109的释放事件
				canvas.keyReleased(109);
				break;
		}
		// An open popup takes the key: it closes and claims the item exactly as the timed close in
		// update, and the key never reaches the player.
		if (interacting) {
			frameTick = 0;
			// 关闭弹窗：标记宝箱已开启并领取物品
			GameData.slots[treasures[treasureIndex].slot] = 1;
			interactor.tryAcquire();
			interacting = false;
			return;
		} else {
			switch (state) {
				case 1:
					// Keys are ignored until the reveal bars finish.
					if (inputLocked) {
						return;
					}
					canvas.player.keyPressed(keyCode);
					break;
			}
		}

	}


/**
 * 处理按键释放事件
 * 
 * 游戏状态下输入未锁定时交给玩家处理
 * 
 * @param keyCode 键盘按键码，标识哪个按键被释放
 */
	public final void keyReleased(int keyCode) {
		switch (state) {
			case 1:
				// The same lock as in keyPressed; releases in other states are dropped.
				if (inputLocked) {
					return;
				}
				canvas.player.keyReleased(keyCode);
				break;
		}
	}

	// 将底层地图按图块预先绘制到一张整图上，图素每行21块
	private void bakeMapImage() {
		mapImage = Image
				.createImage(mapWidth << 4, mapHeight << 4);
		Graphics g = mapImage.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, mapWidth << 4,
				mapHeight << 4);
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				// Cell value v selects tile v-1 in a sheet 21 tiles wide; a v of 0 or less leaves
				// the cell black.
				if (baseLayer[row][col] - 1 >= 0) {
					int tmpx = (baseLayer[row][col] - 1)
							% 21;
					int tmpy = (baseLayer[row][col] - 1)
							/ 21;
					// The whole sheet is drawn shifted so the chosen tile lands in the clipped
					// cell. v 23 gives tile 22 at column 1, row 1; at col 4, row 2 the sheet goes
					// to (48,16), putting that tile at (64,32). Anchor 20 is TOP|LEFT.
					g.setClip(col << 4, row << 4, 16, 16);
					g.drawImage(tileImage,
							(col - tmpx) << 4,
							(row - tmpy) << 4, 20);
				}
			}
		}

	}

	/**
	 * Reads a count, then per link a token that is only printed, six shorts and a facing byte; a
	 * bad token ends the loop and leaves later entries null.
	 */
	private void loadMapLinks() {
		try {
			System.out.println("setMapLink");
			int count = Integer.parseInt(tokenizer.nextToken());
			mapLinks = new SceneEntry[count];

			for (int i = 0; i < count; i++) {
				mapLinks[i] = new SceneEntry();
				System.out.println(tokenizer.nextToken());
				mapLinks[i].tileType = Short.parseShort(tokenizer.nextToken());
				mapLinks[i].sceneId = Short.parseShort(tokenizer.nextToken());
				mapLinks[i].tileOffX = Short.parseShort(tokenizer.nextToken());
				mapLinks[i].tileOffY = Short.parseShort(tokenizer.nextToken());
				mapLinks[i].tileX = Short.parseShort(tokenizer.nextToken());
				mapLinks[i].tileY = Short.parseShort(tokenizer.nextToken());
				mapLinks[i].facing = Byte.parseByte(tokenizer.nextToken());
			}
		} catch (Exception e) {
			System.out.println("\u8bbe\u7f6e\u5730\u56fe\u8fde\u63a5\u533a\u5931\u8d25" + e.toString());
		}
		return;
	}

	/**
	 * Reads a count, then per movie link a token that is only printed, four bytes and a name.
	 */
	private void loadMovieLinks() {
		try {
			System.out.println("setMovieLink");
			int count = Integer.parseInt(tokenizer.nextToken());
			movieLinks = new SceneMovieLink[count];

			for (int i = 0; i < count; i++) {
				movieLinks[i] = new SceneMovieLink();
				System.out.println(tokenizer.nextToken());
				movieLinks[i].tileType = Byte.parseByte(tokenizer.nextToken());
				movieLinks[i].flagIndex = Byte.parseByte(tokenizer.nextToken());
				movieLinks[i].minValue = Byte.parseByte(tokenizer.nextToken());
				movieLinks[i].maxValue = Byte.parseByte(tokenizer.nextToken());
				movieLinks[i].name = tokenizer.nextToken();
				System.out.println(movieLinks[i].name);
			}
		} catch (Exception e) {
			System.out.println("\u8bbe\u7f6e\u5267\u60c5\u8fde\u63a5\u533a\u5931\u8d25" + e.toString());
		}
		return;
	}

/**
 * 加载世界连接数据
 * 
 * 读取格式：先读数量，每项依次为一个仅打印的字段和三个字节字段。
 */
	private void loadWorldLinks() {
		// Has no try block, so a parse failure goes to update's outer catch, which ends that
		// update.
		System.out.println("setWorldLink");
		int count = Integer.parseInt(tokenizer.nextToken());
		worldLinks = new WorldLink[count];
		for (int i = 0; i < count; i++) {
			worldLinks[i] = new WorldLink();
			System.out.println(tokenizer.nextToken());
			worldLinks[i].tileType = Byte.parseByte(tokenizer.nextToken());
			worldLinks[i].worldIndex = Byte.parseByte(tokenizer.nextToken());
			worldLinks[i].placeIndex = Byte.parseByte(tokenizer.nextToken());
			System.out.println(worldLinks[i].tileType);
		}
	}

/**
 * 加载宝箱数据
 * 
 * 读取格式：先读数量，每个宝箱依次为四个字节字段和图块坐标(x,y)，坐标换算为像素。
 * 
 * 异常处理：
 * - 捕获并打印可能出现的异常信息
 */
	private void loadTreasures() {
		try {
			System.out.println("SetTre");
			int count = Integer.parseInt(tokenizer.nextToken());
			treasures = new Chest[count];
			for (int i = 0; i < count; i++) {

				treasures[i] = new Chest(canvas);
				treasures[i].kind = Byte.parseByte(tokenizer.nextToken());
				treasures[i].slot = Byte.parseByte(tokenizer.nextToken());
				treasures[i].index = Byte.parseByte(tokenizer.nextToken());
				treasures[i].itemId = Byte.parseByte(tokenizer.nextToken());
				// Tile coordinates are multiplied by 16 and cast to short: tile 10 gives 160,
				// while tile 2048 would wrap to -32768.
				treasures[i].pixelX = (short) (Short
						.parseShort(tokenizer.nextToken()) << 4);
				treasures[i].pixelY = (short) (Short
						.parseShort(tokenizer.nextToken()) << 4);
			}
		} catch (Exception e) {
			System.out.println("\u8bbe\u7f6e\u5b9d\u7bb1\u5931\u8d25" + e.toString());
		}
		return;
	}

/**
 * 加载NPC数据
 * 
 * 从脚本中读取NPC信息并初始化到npcs数组中：
 * - 跳过的字段
 * - 瓦片索引
 * - 朝向
 * - 位置(x,y图块坐标，换算为像素)
 * - 动画帧
 * - 跳过的字段
 * - 显示名称
 * 
 * 异常处理:
 * 捕获并打印可能出现的异常信息
 */
	private void loadNpcs() {
		try {
			System.out.println("SetNpc");
			int count = Integer.parseInt(tokenizer.nextToken());
			npcs = new Npc[count];
			for (int i = 0; i < count; i++) {

				npcs[i] = new Npc(canvas);

				Byte.parseByte(tokenizer.nextToken()); // 跳过的字段
				npcs[i].stateIndex = Byte.parseByte(tokenizer.nextToken());
				npcs[i].facing = Byte.parseByte(tokenizer.nextToken());
				// Same tile-to-pixel step as for chests; paint compares this posY with the
				// player's pixelY to choose the draw layer.
				npcs[i].posX = (short) (Short
						.parseShort(tokenizer.nextToken()) << 4);
				npcs[i].posY = (short) (Short
						.parseShort(tokenizer.nextToken()) << 4);
				npcs[i].frame = Byte.parseByte(tokenizer.nextToken());
				Byte.parseByte(tokenizer.nextToken()); // 跳过的字段
				npcs[i].dialogName = tokenizer.nextToken();
				System.out.println(npcs[i].dialogName);
			}
		} catch (Exception e) {
			System.out.println("\u8bbe\u7f6eNPC\u5931\u8d25" + e.toString());
		}
		return;
	}

	/**
	 * Reads a count, then per entry an unused byte, four bytes and a name.
	 */
	private void loadBalks() {
		try {
			System.out.println("SetBalk");
			int count = Integer.parseInt(tokenizer.nextToken());
			balks = new Balk[count];
			for (int i = 0; i < count; i++) {

				balks[i] = new Balk();
				Byte.parseByte(tokenizer.nextToken());// 未使用
				balks[i].tileType = Byte.parseByte(tokenizer.nextToken());
				balks[i].flagIndex = Byte.parseByte(tokenizer.nextToken());
				balks[i].minValue = Byte.parseByte(tokenizer.nextToken());
				balks[i].maxValue = Byte.parseByte(tokenizer.nextToken());
				balks[i].name = tokenizer.nextToken();
				System.out.println(balks[i].name);
			}
		} catch (Exception e) {
			System.out.println("\u52a0\u8f7d\u4e16\u754c\u4e8b\u4ef6\u8fde\u63a5\u533a\u5931\u8d25" + e.toString());
		}
		return;
	}

/**
 * 加载敌人数据
 * 
 * 功能说明： 从脚本读取每个敌人的编号、名称、各项数值和图片，图片宽度和半高作为敌人尺寸，
 * 并记录敌人编号列表。
 * 
 * 异常处理： 捕获并打印可能出现的异常信息
 */
	private void loadEnemies() {
		try {
			System.out.println("SetEnemy");
			int count = Integer.parseInt(tokenizer.nextToken());
			// enemyIds is sized from the same count, and each entry read copies its slot into
			// enemyIds.
			enemies = new Monster[count];
			enemyIds = new byte[count];
			enemyCount = (byte) count;
			for (int i = 0; i < count; i++) {
				enemies[i] = new Monster(canvas);
				enemies[i].slot = Byte.parseByte(tokenizer.nextToken());
				enemies[i].label = tokenizer.nextToken();
				enemies[i].spawnable = Byte.parseByte(tokenizer.nextToken());
				enemies[i].health = Short.parseShort(tokenizer.nextToken());
				enemies[i].attack = Short.parseShort(tokenizer.nextToken());
				enemies[i].defense = Short.parseShort(tokenizer.nextToken());
				enemies[i].skillId = Short.parseShort(tokenizer.nextToken());
				enemies[i].expReward = Short.parseShort(tokenizer.nextToken());
				enemies[i].goldReward = Short.parseShort(tokenizer.nextToken());
				enemies[i].dropItem = Byte.parseByte(tokenizer.nextToken());

				String sprName = "/image/" + tokenizer.nextToken();
				enemies[i].sprite = Tools
						.loadImage(sprName);
				// Width is the sprite width cast to byte, and height is half the image height, so
				// a 96-pixel-tall image gives 48; a sprite wider than 127 pixels wraps to a
				// negative width.
				enemies[i].width = (byte) enemies[i].sprite.getWidth();
				enemies[i].height = (byte) (enemies[i].sprite.getHeight() / 2);
				System.out.println(sprName);
				enemyIds[i] = enemies[i].slot;
			}
		} catch (Exception e) {
			System.out.println("\u8bbe\u7f6e\u654c\u4eba\u5931\u8d25" + e.toString());
		}
		return;
	}

/**
 * 重置转场黑条
 */
public final void resetBars() {
		// 开场：上下黑条各遮住半屏
		if (revealing) {
			// Reveal start: the top bar covers y 0 to 120 and the bottom bar starts at 120, so
			// together they hide the whole screen.
			this.topX = 0;
			this.topY = 0;
			this.topWidth = 320;
			this.topHeight = 120;

			this.bottomX = 0;
			this.bottomY = 120;
			this.bottomWidth = 320;
			this.bottomHeight = 240;
		}
		// 关闭：黑条从零高度开始
		if (closing) {
			// Close start: both bars have zero height and the bottom one sits at y 240; if both
			// flags are set, this block runs last and wins.
			this.topX = 0;
			this.topY = 0;
			this.topWidth = 320;
			this.topHeight = 0;

			this.bottomX = 0;
			this.bottomY = 240;
			this.bottomWidth = 320;
			this.bottomHeight = 0;
		}
	}
}
