package unnamed;

/** 武器：装备在武器栏时攻击力增加 attack */
public final class WeaponItem extends ItemSlot {
	public short attack;

	public final int findSlot(Equipment actor) {
		try {
			// Puts the weapon worn before back into stock, then takes one of this. Always returns 0.
			if (actor.weaponSlot != -1) {
				actor.game.weapons[actor.weaponSlot].count += 1;
			}

			count -= 1;
			actor.weaponSlot = this.kind;
		} catch (Exception e) {
			System.out.println("装备武器失败" + e.toString());
		}
		return 0;
	}
}
