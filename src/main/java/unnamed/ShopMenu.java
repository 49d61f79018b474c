/*
 * Runs a modal shop with a three-state screen: action menu, buy list or sell list. handleKey moves
 * between the states and edits stock and gold, and paint draws whichever state is current. When
 * buying, modes 0 to 3 list the world's fixed stock arrays and mode 5 lists materials. When
 * selling, the list comes from the world's owned-item lists. For lists fetched from the world, the
 * list size and indexes are read from world.savedCount and world.savedIndexes right after the
 * fetch. Setting finished tells the caller the shop is closed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu {

	private byte shopMode; //商店类型
	private final String[] actionLabels = { "购买", "贩卖", "取消" };
	private byte menuCursor; //菜单选项
	private byte itemCursor; //当前高亮行
	private byte scrollOffset; //首行在列表中的位置
	/**
	 * Indexes 0 and 1 are the outer and inner border colours, 3 is the panel fill and 4 is the
	 * highlight bar.
	 */
	private int[] palette = { 7621708, 4995140, 14196852, 14737588, 13208913 };
	public boolean finished; //商店是否结束
	private boolean messageShown; //是否弹出提示框
	private byte messageIndex; //提示框显示内容
	private final String[] messages = { "金钱不足", "数目已满", "无法贩卖" };
	private Core.GameManager world;
	private ItemSlot[] goods;
	private byte goodsCount;
	/**
	 * Row r on screen shows goods[goodsIds[scrollOffset + r]], so this maps list positions to
	 * slots in goods.
	 */
	private byte[] goodsIds; //goods 中的索引
	private byte screenState; //0:菜单,1:购买,2:贩卖

	public ShopMenu(Core.GameManager world, int shopMode) {
		this.world = world;
		this.shopMode = (byte)shopMode;
		this.finished = false;
		this.screenState = 0;
		this.menuCursor = 0;
	}

	public final void paint(Graphics graphics) {
		try {
			// Resets the clip to the full 320x240 screen before drawing panels.
			graphics.setClip(0, 0, 320, 240);
			switch (screenState) {
			case 0:
				graphics.setColor(this.palette[0]);
				graphics.drawRect(136, 80, 48, 80);
				graphics.setColor(this.palette[1]);
				graphics.drawRect(137, 81, 46, 78);
				graphics.setColor(this.palette[3]);
				graphics.fillRect(138, 82, 45, 77);
				graphics.setColor(this.palette[4]);
				// Menu rows are 22 px apart from y 88, so cursor 2 highlights the row at y 132.
				graphics.fillRect(140, 88 + this.menuCursor * 22, 40, 22);
				graphics.setColor(0);
				for (int i = 0; i < this.actionLabels.length; ++i) {
					graphics.drawString(this.actionLabels[i], 160, 88 + i * 22, 17);
				}
				Tools.drawAnimatedIcon(graphics, 128, 88 + this.menuCursor * 22, 0);
				break;
			case 1:
			case 2:
				graphics.setColor(this.palette[0]);
				graphics.drawRect(64, 4, 192, 192);
				graphics.setColor(this.palette[1]);
				graphics.drawRect(65, 5, 190, 190);
				graphics.setColor(this.palette[3]);
				graphics.fillRect(66, 6, 189, 189);
				graphics.setColor(this.palette[1]);
				graphics.drawRect(65, 35, 190, 130);
				graphics.setColor(this.palette[3]);
				graphics.fillRect(66, 36, 189, 129);
				graphics.setColor(this.palette[0]);
				graphics.drawRect(0, 200, 320, 40);
				graphics.setColor(this.palette[1]);
				graphics.drawRect(1, 201, 318, 38);
				graphics.setColor(this.palette[3]);
				graphics.fillRect(2, 202, 317, 37);
				graphics.setColor(this.palette[4]);
				// The highlight follows the visible row, not the list position, so it stays within
				// rows 0 to 4 while the list scrolls under it.
				graphics.fillRect(68, 41 + this.itemCursor * 22, 184, 22);
				graphics.setColor(0);
				graphics.drawString("名称", 69, 9, 20);
				graphics.drawString("价格", 139, 9, 20);
				graphics.drawString("数目", 199, 9, 20);
				graphics.drawString("金钱", 69, 170, 20);
				graphics.drawString(String.valueOf(Equipment.gold), 119, 170, 20);
				// Only five rows fit in the panel, so longer lists draw a five-entry window that
				// starts at scrollOffset.
				if (this.goodsCount > 5) {
					for (int i = 0; i < 5; ++i) {
						graphics.drawString(this.goods[this.goodsIds[this.scrollOffset + i]].name, 69, 41 + i * 22, 20);
						if (1 == this.screenState) //购买价
							graphics.drawString(String.valueOf(this.goods[this.goodsIds[this.scrollOffset + i]].value), 139, 41 + i * 22, 20);
						else if (2 == this.screenState) //贩卖价为一半
							graphics.drawString(String.valueOf(this.goods[this.goodsIds[this.scrollOffset + i]].value / 2), 139, 41 + i * 22, 20);

						graphics.drawString(String.valueOf(this.goods[this.goodsIds[this.scrollOffset + i]].count), 199, 41 + i * 22, 20);
					}
				}
				else {
					for (int i = 0; i < this.goodsCount; ++i) {
						graphics.drawString(this.goods[this.goodsIds[i]].name, 69, 41 + i * 22, 20);
						if (1 == this.screenState)
							graphics.drawString(String.valueOf(this.goods[this.goodsIds[i]].value), 139, 41 + i * 22, 20);
						else if (2 == this.screenState)
							graphics.drawString(String.valueOf(this.goods[this.goodsIds[i]].value / 2), 139, 41 + i * 22, 20);
						graphics.drawString(String.valueOf(this.goods[this.goodsIds[i]].count), 199, 41 + i * 22, 20);
					}
				}

				if (this.goodsCount > 0) {
					// The bottom box describes the highlighted entry, and it is drawn only when
					// the list has at least one entry.
					graphics.drawString(this.goods[this.goodsIds[this.scrollOffset + this.itemCursor]].description, 5, 205, 20);
				}

				Tools.drawAnimatedIcon(graphics, 56, 41 + this.itemCursor * 22, 0);
				// The message box is drawn last so it covers the list until a key dismisses it.
				if (this.messageShown) {
					Tools.drawLabel(graphics, this.messages[this.messageIndex], 0, 0);
				}
			default:
				return;
			}
		}
		catch (Exception e) {
			System.out.println("绘制商店失败" + e.toString());
		}
	}

	/**
	 * Both soft keys send key 109 to the world before anything else, even when the press only
	 * closes a message.
	 */
	public final void handleKey(int key) {
		switch (key) {
		case -7:
		case -6:
			world.keyReleased(109);
			break;
		}
		//弹出提示时按任意键只关闭提示
		if (messageShown) {
			messageShown = false;
			return;
		}
		switch (screenState) {
		case 0:
			switch (key) {
			case -7: //右软
				finished = true;
				world.keyReleased(109);
				break;
			case -6:
			case -5:
			case '5': //53
			case 'g': //103
				switch (menuCursor) {
				case 0: //购买
					// For modes 0 to 3 each slot's kind is used as its index into the same array,
					// so kind values must lie within that array's length.
					switch (shopMode) {
					case 0:
						this.goods = world.weapons;
						this.goodsCount = (byte)world.weapons.length;
						this.goodsIds = new byte[this.goodsCount];
						for (int i = 0; i < this.goodsCount; ++i) {
							this.goodsIds[i] = this.goods[i].kind;
						}
						break;
					case 1:
						this.goods = world.armors;
						this.goodsCount = (byte)world.armors.length;
						this.goodsIds = new byte[this.goodsCount];
						for (int i = 0; i < this.goodsCount; ++i) {
							this.goodsIds[i] = this.goods[i].kind;
						}
						break;
					case 2:
						this.goods = world.shoes;
						this.goodsCount = (byte)world.shoes.length;
						this.goodsIds = new byte[this.goodsCount];
						for (int i = 0; i < this.goodsCount; ++i) {
							this.goodsIds[i] = this.goods[i].kind;
						}
						break;
					case 3:
						this.goods = world.ornaments;
						this.goodsCount = (byte)world.ornaments.length;
						this.goodsIds = new byte[this.goodsCount];
						for (int i = 0; i < this.goodsCount; ++i) {
							this.goodsIds[i] = this.goods[i].kind;
						}
						break;
					// Takes the size and indexes of the material list from world.savedCount and
					// world.savedIndexes right after the call fills goods.
					case 5:
						this.goods = world.listMaterialItems(5, false);
						this.goodsCount = world.savedCount;
						this.goodsIds = world.savedIndexes;
						break;
					}
					// Each time a list opens, it starts at the top with the first row highlighted.
					this.itemCursor = 0;
					this.scrollOffset = 0;
					this.screenState = 1;
					break;
				case 1: //贩卖
					switch (shopMode) {
					case 0:
						this.goods = world.listOwnedWeapons();
						break;
					case 1:
						this.goods = world.listOwnedArmors();
						break;
					case 2:
						this.goods = world.listOwnedShoes();
						break;
					case 3:
						this.goods = world.listOwnedOrnaments();
						break;
					case 5:
						this.goods = world.listMaterialItems(5, true);
						break;
					}
					// Every sell mode takes its list size and indexes from world.savedCount and
					// world.savedIndexes after the fetch above.
					this.goodsCount = world.savedCount;
					this.goodsIds = world.savedIndexes;
					this.itemCursor = 0;
					this.scrollOffset = 0;
					this.screenState = 2;
					break;
				case 2: //取消
					finished = true;
					break;
				}
				this.world.keyReleased(109);
				break;
			case -2: //下键
			case '8': //56
			case 'b': //98
				// The cursor wraps over the three actions, so pressing down on the last one
				// returns to the first.
				if (++this.menuCursor > 2) this.menuCursor = 0;
				break;
			case -1: //上键
			case '2': //50
			case 't': //116
				if (--this.menuCursor < 0) this.menuCursor = 2;
				break;
			}
			break;
		case 1:
		case 2:
			switch (key) {
			// The right soft key goes back to the action menu, and cursor and scroll are kept
			// until a list is opened again.
			case -7: //返回菜单
				screenState = 0;
				world.keyReleased(109);
				break;
			case -6:
			case -5:
			case '5':
			case 'g':
				if (screenState == 1) {
					ItemSlot item = goods[goodsIds[scrollOffset + itemCursor]];
					int result;
					// Gold is checked before the 99 limit. With 50 gold and a price of 80 the
					// result is 0, and a successful purchase (result 2) shows no message.
					if (Equipment.gold < item.value) {
						result = 0;
					}
					else if (99 == item.count) {
						result = 1;
					}
					else {
						result = 2;
						Equipment.gold -= item.value;
						item.count++;
					}
					switch (result) {
					case 0:
						messageIndex = 0;
						messageShown = true;
						break;
					case 1:
						messageIndex = 1;
						messageShown = true;
						break;
					}
				}
				else if (screenState == 2) {
					ItemSlot item = goods[goodsIds[scrollOffset + itemCursor]];
					if (item.count > 0) {
						item.count--;
						// The sale price uses integer division, so an item valued at 15 adds 7
						// gold.
						Equipment.gold += item.value / 2;
					}
					//卖光后修正光标并重取列表
					if (goods[goodsIds[scrollOffset + itemCursor]].count <= 0) {
						if (itemCursor > 0) {
							if (goodsCount > 5) {
								// A cursor on the last entry steps up one, as the sold-out entry
								// drops from the refetched list.
								if (itemCursor + scrollOffset == goodsCount - 1) {
									itemCursor--;
								}
							}
							else if (itemCursor == goodsCount - 1) {
								itemCursor--;
							}
						}
						// Fetches the owned list again so the sold-out entry no longer appears,
						// and the cursor was adjusted beforehand to match.
						switch (shopMode) {
						case 0:
							this.goods = world.listOwnedWeapons();
							break;
						case 1:
							this.goods = world.listOwnedArmors();
							break;
						case 2:
							this.goods = world.listOwnedShoes();
							break;
						case 3:
							this.goods = world.listOwnedOrnaments();
							break;
						case 5:
							this.goods = world.listMaterialItems(5, true);
							break;
						}
						this.goodsCount = world.savedCount;
						this.goodsIds = world.savedIndexes;
						// A window past the shorter list's end moves up one and the cursor down
						// one row, so the highlight stays on the entry that a confirm sells.
						if (scrollOffset > 0 && scrollOffset > goodsCount - 5) {
							scrollOffset--;
							itemCursor++;
						}
					}
				}
				break;
			case -2: //下键
			case '8':
			case 'b':
				// With eight entries the cursor first moves down to row 4, then scrollOffset rises
				// up to 3, and one more press wraps back to the top.
				if (goodsCount > 5) {
					if (itemCursor < 4) {
						++itemCursor;
					}
					else if (scrollOffset < goodsCount - 5) {
						++scrollOffset;
					}
					else { //到底后回到顶部
						itemCursor = 0;
						scrollOffset = 0;
					}
				}
				else if (++itemCursor > goodsCount - 1) {
					itemCursor = 0;
				}
				break;
			case -1: //上键
			case '2':
			case 't':
				if (goodsCount > 5) {
					if (itemCursor > 0) {
						--itemCursor;
					}
					else if (scrollOffset > 0) {
						--scrollOffset;
					}
					else { //到顶后滚到底部
						// With eight entries this shows entries 3 to 7 and highlights the last
						// one.
						itemCursor = 4;
						scrollOffset = (byte)(goodsCount - 5);
					}
				}
				else if (--itemCursor < 0) {
					itemCursor = (byte)(goodsCount - 1);
				}
				break;
			}
			break;
		}
	}
}
