package unnamed;

/** 鞋子：装备在鞋子栏时魔防增加 effect */
public final class ShoeItem extends ItemSlot {
	public short effect;

	public final int findSlot(Equipment actor) {
		try {
			// Puts the shoes worn before back into stock, then takes one of this. Always returns 0.
			if (actor.shoeSlot != -1) {
				actor.game.shoes[actor.shoeSlot].count += 1;
			}

			count -= 1;
			actor.shoeSlot = this.kind;
		} catch (Exception e) {
			System.out.println("装备鞋子失败" + e.toString());
		}
		return 0;
	}
}
