/*
 * Equips this armor on the actor. Any armor already worn goes back to stock, one of this item is
 * taken, and its kind is recorded in the actor's slot.
 */
package unnamed;

public final class ArmorItem extends ItemSlot {
	public short defense, // 防御
			weight; // 重量

	public final int findSlot(Equipment actor) {
		try {
			if (actor.armorSlot != -1) {
				actor.game.armors[actor.armorSlot].count += 1;
			}

			// 改变当前占用的位置
			count -= 1;
			actor.armorSlot = this.kind;
		} catch (Exception e) {
			System.out.println("装备防具失败" + e.toString());
		}
		return 0;
	}
}
