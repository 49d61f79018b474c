package unnamed;

public final class OrnamentItem extends ItemSlot {
	public short attack, // 攻击力
			range, // 攻击力范围
			speed, // 出手速度
			durability, // 耐久度
			agility, // 敏捷
			luck; // 幸运

	public final int findSlot(Equipment actor) {
		try {
			// Returns one to the entry at the old accessorySlot before taking one of this item.
			// Always returns 0.
			if (actor.accessorySlot != -1) {
				actor.game.ornaments[actor.accessorySlot].count += 1;
			}

			// 改变当前占用的位置
			count -= 1;
			actor.accessorySlot = this.kind;
		} catch (Exception e) {
			System.out.println("装备武器失败" + e.toString());
		}
		return 0;
	}
}
