/*
 * Runs a scripted conversation. It first loads a named script from the dialog resource pack, plus
 * three images, over several update calls while paint draws a progress bar. It then interprets the
 * script one whitespace-separated command per update call. Commands change records, inventory,
 * party, NPC states and movie or scene settings, or they start a blocking interaction: a typed-out
 * speech, a choice menu or a shop. The dirty flag is the handshake between update and onKey:
 * update reads the next command only while dirty is true, blocking commands clear it, and
 * confirming a speech or choice, or a shop finishing, sets it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogRunner {
	private Core.GameManager game;
	/**
	 * mode 0 is loading and 1 is running the script. eventId picks the GameData.records slot that
	 * conditions test and choices write. keyFrame and blinkTimer animate the continue icon.
	 */
	private byte mode, eventId, optionIndex, keyFrame, blinkTimer;
	/**
	 * While dirty is true, each update consumes one command token. ended is raised only by End and
	 * SkipScene.
	 */
	public boolean ended, dirty;
	/**
	 * paused makes onKey ignore everything except the soft-key release. It is cleared when a
	 * speech has fully appeared, a choice menu opens or a shop opens.
	 */
	private boolean paused, lineDone, saying, hasPortrait, choosing;
	/**
	 * Top-left corner of the 50x12 loading bar.
	 */
	private short barX = 135, barY = 130;
	private String dialogName, scriptText, currentToken;
	private byte[] scriptBytes, optionValues;
	/**
	 * step counts loading calls. A portraitId of -1 means the speech has no portrait.
	 */
	private byte step, portraitId, lineCount;
	private String[] options, sayTexts;
	/**
	 * Wrapped speech lines. The matching lineLengths entry says how many characters of each line
	 * are revealed so far.
	 */
	private char[][] lines;
	private byte[] lineLengths;
	/**
	 * lineIndex is the line being revealed. scrollTop is the first of the three visible rows.
	 */
	private byte lineIndex, scrollTop;
	private Image dialogImage, headImage, keyImage;
	private Core.TextTokenizer tokenizer;
	private ShopMenu shop;

	/**
	 * Nothing is loaded here. paused starts true, so keys are ignored until the script first waits
	 * for input.
	 */
	public DialogRunner(Core.GameManager game, String dialogName) {
		this.game = game;
		this.dialogName = dialogName;
		mode = 0;
		dirty = ended = false;
		paused = true;
		step = 0;
		portraitId = -1;
	}

	public final void paint(Graphics g) {
		try {
			switch (mode) {
			case 0:
				g.setColor(0);
				g.drawRect(barX, barY, 50, 12);
				g.setColor(0x363636);
				g.fillRect(barX + 1, barY + 1, 49, 11);
				g.setColor(0xFF0000);
				// The fill grows 10 pixels per step: step 1 gives 8 and step 4 gives 38. At step 0
				// the width is -2, so nothing is filled.
				g.fillRect(barX + 1, barY + 1, step * 10 - 2, 11);
				break;
			case 1:
				// An open shop draws itself in place of the dialog box image.
				if (shop == null)
					g.drawImage(dialogImage, 0, 148, Graphics.TOP | Graphics.LEFT);
				if (choosing) {
					g.setColor(0);
					for (int i = 0; i < options.length; i = i + 1) {
						g.drawString(options[i], 18, 160 + i * 22, Graphics.TOP | Graphics.LEFT);
					}
					// The cursor sits on the same 22-pixel rows as the option labels.
					Tools.drawAnimatedIcon(g, 4, 160 + optionIndex * 22, 0);
				} else if (saying) {
					if (hasPortrait)
						Tools.drawClippedImage(g, 0, 104, 40, 44, portraitId * 40, 0, headImage);
					g.setColor(0);
					if (lines != null) {
						// At most three rows are shown, starting at scrollTop. Each row shows only
						// its revealed prefix, so the text appears to type out.
						if (lineCount >= 3) {
							for (int i = 0; i < 3; i = i + 1) {
								g.drawChars(lines[scrollTop + i], 0, lineLengths[scrollTop + i], 10, 160 + i * 22, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							for (int i = 0; i < lineCount; i = i + 1) {
								g.drawChars(lines[scrollTop + i], 0, lineLengths[scrollTop + i], 10, 160 + i * 22, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					// The continue icon appears only once every line is revealed. keyFrame selects
					// its 14-pixel cell.
					if (lineDone)
						Tools.drawClippedImage(g, 298, 210, 14, 22, 14 * keyFrame, 0, keyImage);
				}
				if (shop != null)
					shop.paint(g);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			System.out.println("绘制对话框失败" + ex.toString());
		}
	}

	public final void update() {
		try {
			// A finished shop is dropped and the script resumes. paused returns to true until
			// something waits for input again.
			if (shop != null) {
				if (shop.finished) {
					shop = null;
					paused = true;
					dirty = true;
				}
			}
			switch (mode) {
			case 0:
				// Loading takes five calls: step 0 reads the script, step 1 loads images, and
				// steps 2 and 3 only advance the bar. At step 4 the script phase starts with dirty
				// true, so the first command runs on the next call.
				if (4 == step) {
					mode = 1;
					dirty = true;
				} else if (0 == step) {
					// A reader that already exists is reused, but it is closed and cleared after
					// the read either way.
					if (game.resourceReader == null) {
						game.resourceReader = new Core.ResourcePack();
						game.resourceReader.open("/dialog.bin");
					}

					scriptText = "dialog/" + dialogName;
					System.out.println("当前对话脚本： " + scriptText);
					scriptBytes = game.resourceReader.readEntry(scriptText);
					game.resourceReader.close();
					game.resourceReader = null;
					scriptText = null;
					// If reading or decoding throws, the outer catch skips the step increment, so
					// step 0 is retried on the next update.
					scriptText = new String(scriptBytes, "UTF-8");
					tokenizer = new Core.TextTokenizer(scriptText, " \t\n\r\f", "");
					scriptText = null;
					// The first two tokens are consumed here: one is discarded and one is printed,
					// so neither runs as a command.
					tokenizer.nextToken();
					System.out.println(tokenizer.nextToken());
					System.gc();
				} else if (1 == step) {
					dialogImage = Tools.loadImage("/image/dialog.png");
					headImage = Tools.loadImage("/image/head.png");
					keyImage = Tools.loadImage("/image/key.png");
				}
				// step also increments on the call that switches mode, leaving it at 5. The bar is
				// no longer drawn by then.
				step = (byte) (step + 1);
				break;
			case 1:
				if (saying) {
					// Each update reveals one more character of the current line, then moves to
					// the next line when it is full. With five lines, scrollTop becomes 1 when
					// lineIndex reaches 3 and 2 when it reaches 4. 2 equals lineCount - 3, so the
					// last three rows stay in view.
					if (lineLengths[lineIndex] < lines[lineIndex].length) {
						lineLengths[lineIndex] = (byte) (lineLengths[lineIndex] + 1);
					} else {
						if (lineIndex < lineCount - 1) {
							lineIndex = (byte) (lineIndex + 1);
							if (lineIndex - scrollTop >= 3) {
								if (scrollTop < lineCount - 3)
									scrollTop = (byte) (scrollTop + 1);
							}
						} else {
							// Input is accepted only from here on, so a speech cannot be dismissed
							// while it is typing.
							lineDone = true;
							paused = false;
						}
					}
				}
				if (lineDone) {
					// blinkTimer cycles through 0..10. Values 0-4 show frame 0 and 5-10 show frame
					// 1, an 11-update cycle.
					blinkTimer = (byte) (blinkTimer + 1);
					if (blinkTimer > 10) {
						blinkTimer = 0;
					}
					if (blinkTimer < 5) {
						keyFrame = 0;
					} else {
						keyFrame = 1;
					}
				}
				// Each call runs at most one command. While a blocking command has cleared dirty,
				// the interpreter waits here.
				if (!dirty)
					break;
				currentToken = tokenizer.nextToken();
				// A conditional block is a token containing "if" and is closed by "}". The
				// operator is the character right after the first "y". The number runs from the
				// character after the operator up to, but not including, the character before "{".
				// The block runs when GameData.records[eventId] is less than, equal to or greater
				// than the number for "<", "=" or ">". Any other operator, or a parse failure,
				// lets the block run.
				if (currentToken.indexOf("if", 0) != -1) {
					try {
						System.out.println("解析分支");
						int stopIndex = 0, y = 0;
						stopIndex = currentToken.indexOf("{", 0);
						y = currentToken.indexOf("y", 0);
						y = y + 2;
						String str = currentToken.substring(y, stopIndex - 1);
						System.out.println("当前解析Id: " + str);
						int num = Integer.parseInt(str);
						String fuhu = currentToken.substring(y - 1, y);
						if (fuhu.equals("<")) {
							//如果记录的值，小于事件脚本的值
							if (GameData.records[eventId] >= num) {
								// The body is skipped by reading with "}" as the delimiter, then
								// whitespace delimiters are restored. The skip stops at the first
								// "}", so a nested block must use the other form.
								tokenizer.tokenFrom("}");
								tokenizer.tokenFrom(" \t\n\r\f");
							}
						} else if (fuhu.equals("=")) {
							if (GameData.records[eventId] != num) {
								tokenizer.tokenFrom("}");
								tokenizer.tokenFrom(" \t\n\r\f");
							}
						} else if (fuhu.equals(">")) {
							if (GameData.records[eventId] <= num) {
								tokenizer.tokenFrom("}");
								tokenizer.tokenFrom(" \t\n\r\f");
							}
						}
					} catch (Exception ex) {
						System.out.println("verdictUpdate" + ex.toString());
					}
				} else if (currentToken.indexOf("IF", 0) != -1) {
					try {
						System.out.println("解析分支");
						int stopIndex = 0, y = 0;
						stopIndex = currentToken.indexOf("[", 0);
						y = currentToken.indexOf("y", 0);
						y = y + 2;
						String str = currentToken.substring(y, stopIndex - 1);
						System.out.println("当前解析Id: " + str);
						int num = Integer.parseInt(str);
						String fuhu = currentToken.substring(y - 1, y);
						if (fuhu.equals("<")) {
							//如果记录的值，小于事件脚本的值
							if (GameData.records[eventId] >= num) {
								tokenizer.tokenFrom("]");
								tokenizer.tokenFrom(" \t\n\r\f");
							}
						} else if (fuhu.equals("=")) {
							if (GameData.records[eventId] != num) {
								tokenizer.tokenFrom("]");
								tokenizer.tokenFrom(" \t\n\r\f");
							}
						} else if (fuhu.equals(">")) {
							if (GameData.records[eventId] <= num) {
								tokenizer.tokenFrom("]");
								tokenizer.tokenFrom(" \t\n\r\f");
							}
						}
					} catch (Exception ex) {
						System.out.println("解析内部嵌套失败" + ex.toString());
					}
				} else if (currentToken.equals("SetEventId")) {
					// This slot is the one later conditions read and choice menus write.
					eventId = Byte.parseByte(tokenizer.nextToken());
				} else if (currentToken.equals("Say")) {
					beginSay();
				} else if (currentToken.equals("SetStory")) {
					System.out.println("SetStory");
					int index = Integer.parseInt(tokenizer.nextToken());
					// Writes a record directly by index, independent of eventId.
					GameData.records[index] = Byte.parseByte(tokenizer.nextToken());
				} else if (currentToken.equals("SetShop")) {
					System.out.println("设置商店");
					int aptId = Integer.parseInt(tokenizer.nextToken());
					// The script stops (dirty false) and keys pass to the shop (paused false). The
					// finished-shop check at the top of update resumes the script.
					shop = new ShopMenu(game, aptId);
					paused = false;
					dirty = false;
				} else if (currentToken.equals("CleanView")) {
					System.out.println("CleanView");
					// Only 0 and 1 change blackScreen; other values are ignored.
					int v = Integer.parseInt(tokenizer.nextToken());
					if (v == 0)
						game.scene.blackScreen = false;
					else if (v == 1)
						game.scene.blackScreen = true;
				} else if (currentToken.equals("Switch")) {
					beginSwitch();
				} else if (currentToken.equals("Sleep")) {
					doSleep();
				} else if (currentToken.equals("SetItem")) {
					try {
						System.out.println("SetItem");
						byte type = Byte.parseByte(tokenizer.nextToken());
						byte id = Byte.parseByte(tokenizer.nextToken());
						byte num = Byte.parseByte(tokenizer.nextToken());
						// Type codes 0-3 and 5 select the inventory array; any other code,
						// including 4, is ignored. A bad id or number is logged and the script
						// continues.
						switch (type) {
						case 0:
							game.weapons[id].count += num;
							break;
						case 1:
							game.armors[id].count += num;
							break;
						case 2:
							game.shoes[id].count += num;
							break;
						case 3:
							game.ornaments[id].count += num;
							break;
						case 5:
							game.items[id].count += num;
							break;
						}
					} catch (Exception ex) {
						System.out.println("增加道具失败" + ex.toString());
					}
				} else if (currentToken.equals("DelItem")) {
					try {
						System.out.println("DelItem");
						byte type = Byte.parseByte(tokenizer.nextToken());
						byte id = Byte.parseByte(tokenizer.nextToken());
						byte num = Byte.parseByte(tokenizer.nextToken());
						// Removal clamps each count at zero.
						switch (type) {
						case 0:
							game.weapons[id].count -= num;
							if (game.weapons[id].count < 0)
								game.weapons[id].count = 0;
							break;
						case 1:
							game.armors[id].count -= num;
							if (game.armors[id].count < 0)
								game.armors[id].count = 0;
							break;
						case 2:
							game.shoes[id].count -= num;
							if (game.shoes[id].count < 0)
								game.shoes[id].count = 0;
							break;
						case 3:
							game.ornaments[id].count -= num;
							if (game.ornaments[id].count < 0)
								game.ornaments[id].count = 0;
							break;
						case 5:
							game.items[id].count -= num;
							if (game.items[id].count < 0)
								game.items[id].count = 0;
							break;
						}
					} catch (Exception ex) {
						System.out.println("删除道具失败" + ex.toString());
					}
				} else if (currentToken.equals("SetPlayer")) {
					try {
						System.out.println("SetPlayer");
						byte id = Byte.parseByte(tokenizer.nextToken());
						game.heroes[id].inParty = Byte.parseByte(tokenizer.nextToken());
						// The party list is rebuilt after the membership value changes.
						game.buildPartyList();
					} catch (Exception ex) {
						System.out.print("设置角色失败" + ex.toString());
					}
				} else if (currentToken.equals("SetNpc")) {
					try {
						System.out.println("SetNpc");
						byte id = Byte.parseByte(tokenizer.nextToken());
						GameData.slotStates[id] = Byte.parseByte(tokenizer.nextToken());
					} catch (Exception ex) {
						System.out.println("设置Npc失败" + ex.toString());
					}
				} else if (currentToken.equals("SetFight")) {
					try {
						System.out.println("SetFight");
						int id = Integer.parseInt(tokenizer.nextToken());
						// The battle uses the scene's current enemy list and fight name.
						game.battle = new BattleScene(game, id, game.scene.enemyIds, game.scene.fightName, true);
					} catch (Exception ex) {
						System.out.println("设置战斗失败" + ex.toString());
					}
				} else if (currentToken.equals("SetMovieBack")) {
					try {
						System.out.println("SetMovieBack");
						int value = Integer.parseInt(tokenizer.nextToken());
						// Any nonzero value turns the background on.
						if (value == 0)
							game.movie.hasBackground = false;
						else
							game.movie.hasBackground = true;
					} catch (Exception ex) {
						System.out.print("SetMovieBack: " + ex.toString());
					}
				} else if (currentToken.equals("SetMovieRole")) {
					try {
						System.out.println("SetMovieRole");
						byte value = Byte.parseByte(tokenizer.nextToken());
						// -1 hides the movie frame. Any other value indexes frames from
						// LoadMovieRole and must be followed by a placement word.
						if (value == -1) {
							game.movie.frameIndex = -1;
							game.movie.hasFrame = false;
						} else {
							game.movie.frameIndex = value;
							// Every placement puts the frame's bottom edge at y 148, where the dialog
							// image is drawn.
							game.movie.frameWidth = (short) game.movie.frames[value].getWidth();
							game.movie.frameHeight = (short) game.movie.frames[value].getHeight();
							game.movie.hasFrame = true;
							String playm = tokenizer.nextToken();
							// For a frame 100 wide and 60 tall, left gives x 16, right gives x 204
							// and midst gives x 110, each with y 88.
							if (playm.equals("left")) {
								game.movie.frameX = 16;
								game.movie.frameY = (short) (148 - game.movie.frameHeight);
							} else if (playm.equals("right")) {
								game.movie.frameX = (short) (320 - 16 - game.movie.frameWidth);
								game.movie.frameY = (short) (148 - game.movie.frameHeight);
							} else if (playm.equals("midst")) {
								game.movie.frameX = (short) ((320 - game.movie.frameWidth) / 2);
								game.movie.frameY = (short) (148 - game.movie.frameHeight);
							} else {
								// Any other placement word leaves the old position, but the frame
								// is already marked visible with the new index and size.
								return;
							}
						}
					} catch (Exception ex) {
						System.out.println("SetMovieRole: " + ex.toString());
					}
				} else if (currentToken.equals("LoadMovieBack")) {
					try {
						System.out.println("LoadMovieBack");
						game.movie.background = Tools.loadImage("/image/" + tokenizer.nextToken());
					} catch (Exception ex) {
						System.out.println("LoadMovieBack  " + ex.toString());
					}
				} else if (currentToken.equals("LoadMovieRole")) {
					loadMovieRole();
				} else if (currentToken.equals("MovieStart")) {
					System.out.println("SetMovieStart");
					// These movie commands only raise flags on game.movie.
					game.movie.startRequested = true;
				} else if (currentToken.equals("ToScene")) {
					System.out.println("ToScene");
					game.movie.toScene = true;
				} else if (currentToken.equals("ToWorld")) {
					game.movie.toWorld = true;
				} else if (currentToken.equals("ToMenu")) {
					game.movie.toMenu = true;
				} else if (currentToken.equals("ToMovie")) {
					game.movie.toMovie = true;
				} else if (currentToken.equals("NextScene")) {
					try {
						System.out.println("NextScene");
						// The next entry point takes six tokens in this order: scene id, two tile
						// offsets, two tile coordinates and facing.
						game.player.entry.sceneId = Short.parseShort(tokenizer.nextToken());
						game.player.entry.tileOffX = Short.parseShort(tokenizer.nextToken());
						game.player.entry.tileOffY = Short.parseShort(tokenizer.nextToken());
						game.player.entry.tileX = Short.parseShort(tokenizer.nextToken());
						game.player.entry.tileY = Short.parseShort(tokenizer.nextToken());
						game.player.entry.facing = Byte.parseByte(tokenizer.nextToken());
					} catch (Exception ex) {
						System.out.println("NextScene " + ex.toString());
					}
				} else if (currentToken.equals("NextMovie")) {
					System.out.print("NextMovie");
					game.movie.resourceName = tokenizer.nextToken();
					System.out.println(":  " + game.movie.resourceName);
				} else if (currentToken.equals("NextWorld")) {
					try {
						game.player.worldLink.tileType = Byte.parseByte(tokenizer.nextToken());
						game.player.worldLink.worldIndex = Byte.parseByte(tokenizer.nextToken());
					} catch (Exception ex) {
						System.out.println("NextWorld: " + ex.toString());
					}
				} else if (currentToken.equals("SetWorld")) {
					System.out.println("SetWorld");
					int index = Integer.parseInt(tokenizer.nextToken());
					GameData.flags[index] = Byte.parseByte(tokenizer.nextToken());
				} else if (currentToken.equals("SkipScene")) {
					try {
						System.out.println("SkipScene");
						// ended is set before parsing, so the dialog ends even if an argument
						// fails. The scene switch below runs only when all six arguments parse.
						ended = true;
						game.player.entry.sceneId = Short.parseShort(tokenizer.nextToken());
						game.player.entry.tileOffX = Short.parseShort(tokenizer.nextToken());
						game.player.entry.tileOffY = Short.parseShort(tokenizer.nextToken());
						game.player.entry.tileX = Short.parseShort(tokenizer.nextToken());
						game.player.entry.tileY = Short.parseShort(tokenizer.nextToken());
						game.player.entry.facing = Byte.parseByte(tokenizer.nextToken());
						game.player.state = 0;
						game.soundPlayer.setMuted(true);
						game.soundPlayer.release();
						game.scene.sceneId = game.player.entry.sceneId;
						game.scene.closing = true;
						game.scene.toScene = true;
						game.scene.resetBars();
					} catch (Exception ex) {
						System.out.println("SkipScene Error:  " + ex.toString());
					}
				} else if (currentToken.equals("MovieEnd")) {
					game.movie.fadingIn = true;
					game.movie.reset();
				} else if (currentToken.equals("End")) {
					// The current NPC turns back to the facing it had before the talk when the dialog ends.
					ended = true;
					if (game.scene.npcs != null)
						game.scene.npcs[game.scene.talkingNpc].facing = game.scene.npcs[game.scene.talkingNpc].savedFacing;
				} else {
					// Unrecognised tokens are skipped, including the closing "}" or "]" of a block
					// that ran. The next token is read on the following update.
					break;
				}
				break;
			}
		} catch (Exception ex) {
			System.out.println("更新对话类失败" + ex.toString());
		}
	}

	/**
	 * Reads a portrait index token, then the text between double quotes, wrapped by Tools.wrapText
	 * with a limit of 15. It stops the script (dirty false) and blocks keys (paused true) until
	 * update has revealed every line.
	 */
	private void beginSay() {
		try {
			System.out.println("设置对话");
			dirty = false;
			paused = true;
			portraitId = Byte.parseByte(tokenizer.nextToken());
			// The first call reads up to the opening quote, the second returns the text up to the
			// closing quote, and the third restores whitespace delimiters.
			tokenizer.tokenFrom("\"");
			String str = tokenizer.tokenFrom("\"");
			int maxLen = 15;
			sayTexts = Tools.wrapText(str, maxLen);
			tokenizer.tokenFrom(" \t\n\r\f");
			lineCount = (byte) sayTexts.length;
			saying = true;
			// hasPortrait is cleared only when the speech is confirmed in onKey.
			if (portraitId != -1)
				hasPortrait = true;
			lines = null;
			lineLengths = null;
			lineIndex = 0;
			scrollTop = 0;
			lines = new char[lineCount][10];
			// Every length starts at zero, so all the text begins hidden.
			lineLengths = new byte[lineCount];
			for (int i = 0; i < lineCount; i = i + 1) {
				lines[i] = null;
				lines[i] = sayTexts[i].toCharArray();
			}
			sayTexts = null;
			System.gc();
		} catch (Exception ex) {
			System.out.println("SetSay: " + ex.toString());
		}
	}

	/**
	 * Reads a count, then a value byte and a one-token label for each option, so labels cannot
	 * contain whitespace. The menu stops the script but accepts keys.
	 */
	private void beginSwitch() {
		try {
			System.out.println("SetSwitch");
			int count = Integer.parseInt(tokenizer.nextToken());
			options = new String[count];
			optionValues = new byte[count];
			for (int i = 0; i < count; i = i + 1) {
				optionValues[i] = Byte.parseByte(tokenizer.nextToken());
				options[i] = tokenizer.nextToken();
				System.out.println(options[i]);
			}
			dirty = false;
			paused = false;
			choosing = true;
			optionIndex = 0;
		} catch (Exception ex) {
			System.out.println("设置分支选择失败" + ex.toString());
		}
	}

	/**
	 * Calls restore on every hero in game.heroes.
	 */
	private void doSleep() {
		System.out.println("Sleep");
		for (int i = 0; i < game.heroes.length; i = i + 1) {
			game.heroes[i].restore();
		}
	}

	/**
	 * Reads a frame count, then two tokens per frame: the first is only printed and the second is
	 * an image file name. This replaces game.movie.frames, which SetMovieRole indexes.
	 */
	private void loadMovieRole() {
		try {
			System.out.println("LoadMovieRole");
			int aptMovieFrameNumber = Integer.parseInt(tokenizer.nextToken());
			game.movie.frames = new Image[aptMovieFrameNumber];
			for (int i = 0; i < aptMovieFrameNumber; i = i + 1) {
				System.out.println(tokenizer.nextToken());
				game.movie.frames[i] = Tools.loadImage("/image/" + tokenizer.nextToken());
			}
		} catch (Exception ex) {
			System.out.println("LoadMovieRole  " + ex.toString());
		}
	}

	/**
	 * Drops the images, script, tokenizer and shop. Game state changed by the script stays as it
	 * is.
	 */
	public final void release() {
		dialogImage = null;
		headImage = null;
		keyImage = null;
		scriptBytes = null;
		scriptText = null;
		tokenizer = null;
		currentToken = null;
		sayTexts = null;
		shop = null;
	}

	/**
	 * Soft keys -6 and -7 always trigger game.keyReleased(109), even while paused. All other
	 * handling is skipped while paused.
	 */
	public final void onKey(int key) {
		// soft keys
		switch (key) {
		case -7:
		case -6:
			game.keyReleased(109);
			break;
		default:
			break;
		}
		if (paused)
			return;
		if (choosing) {
			// 50, 56 and 53 are the character codes of the digits '2', '8' and '5'. 116, 98 and
			// 103 are the codes of 't', 'b' and 'g'.
			switch (key) {
			// up
			case -1:
			case 50:
			case 116:
				// optionIndex wraps: up from 0 goes to the last option, and down from the last
				// goes to 0.
				if (--optionIndex < 0)
					optionIndex = (byte) (options.length - 1);
				break;
			// down
			case -2:
			case 56:
			case 98:
				if (++optionIndex >= options.length)
					optionIndex = 0;
				break;
			// confirm
			case -6:
			case -5:
			case 53:
			case 103:
				// The chosen option's value becomes the record that later conditions compare, and
				// dirty resumes the script.
				GameData.records[eventId] = optionValues[optionIndex];
				dirty = true;
				choosing = false;
				game.keyReleased(109);
				break;
			default:
				break;
			}
		}
		// Confirm closes a speech only after it has fully appeared. dirty resumes the script, and
		// paused blocks keys until the next waiting command.
		if (saying) {
			if (lineDone) {
				switch (key) {
				// confirm
				case -6:
				case -5:
				case 53:
				case 103:
					sayTexts = null;
					lineDone = false;
					saying = false;
					hasPortrait = false;
					dirty = true;
					paused = true;
					game.keyReleased(109);
					break;
				default:
					break;
				}
			}
		} else if (shop != null)
			shop.handleKey(key);
	}
}
