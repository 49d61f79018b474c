package unnamed;

/**
 * One inventory entry, where count is how many of the item are held.
 */
public class ItemSlot {

	public byte kind; // 物品类型
	public byte count; // 当前格子内物品数量
	public short value;
	public byte slot;
	public byte flags;
	public String name;
	public String description;

	/**
	 * 默认实现：不查找，返回-1
	 * 
	 * @param equipment 角色装备
	 * @return int 总是-1
	 */
	public int findSlot(Equipment equipment) {
		return -1;
	}

	/**
	 * 卸下指定部位的装备，卸下时物品数量加一
	 * 
	 * @param equipment 角色装备
	 * @param index     部位索引（0:武器, 1:盔甲, 2:鞋子, 3:饰品）
	 * @return 正常时返回-1，出现异常时返回0
	 */
	public final int unequip(Equipment equipment, int index) {
		// -1 in an equipment part means nothing is equipped there. Unequipping returns the item to
		// this slot by adding one to count. A null equipment ends in the catch and returns 0.
		try {
			int n = 0;
			switch (index) {
				case 0: // 卸载武器
					if (equipment.weaponSlot != -1) {
						this.count++;
						equipment.weaponSlot= -1;
						break;
					}
					break;
				case 1: // 卸载盔甲
					if (equipment.armorSlot != -1) {
						this.count++;
						equipment.armorSlot= -1; // 设置为未装备状态
						break;
					}
					break;
				case 2: // 卸载鞋子
					if (equipment.shoeSlot != -1) {
						this.count++;
						equipment.shoeSlot= -1;
						break;
					}
					break;
				case 3: // 卸载饰品
					if (equipment.accessorySlot != -1) {
						this.count++;
						equipment.accessorySlot= -1;
						break;
					}
					break;

				default:
					break;
			}
			return -1;
		} catch (Exception e) {
			System.out.println("\u5378\u8f7d\u88c5\u5907\u5931\u8d25" + e.toString());
			return 0;
		}
	}


/**
 * 尝试拾取一个物品到该格子
 * 
 * @return int 返回拾取结果状态码：
 *         1 - 数量已达99，拾取失败
 *         2 - 拾取成功，数量加一
 */
	public final int tryAcquire() {
		int result = 0;
		// For example, at 98 a call gives 99 and returns 2. The next call returns 1 and leaves the
		// count at 99.
		if (99 == this.count) {
			result = 1; // 数量已满
		} else {
			result = 2; // 拾取成功
			count++;
		}
		return result;
	}
}
