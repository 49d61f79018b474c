package unnamed;

public final class UsableItem extends ItemSlot {
    public short hpRestore;
    public short mpRestore;

    /**
     * Adds hpRestore to hp and mpRestore to mp, each capped at its maximum. Slot 4 changes nothing and returns
     * -1. Slots 0 and 1 return the amount added; any other slot uses up one count and returns 0.
     */
    public final int findSlot(Equipment target) {
        if (this.slot == 4) {
            return -1;
        } else {
            target.hp += this.hpRestore;
            target.mp += this.mpRestore;
            if (target.hp > target.maxHp) {
                target.hp = target.maxHp;
            }

            if (target.mp > target.maxMp) {
                target.mp = target.maxMp;
            }

            if (this.slot == 0) {
                return this.hpRestore;
            } else if (this.slot == 1) {
                return this.mpRestore;
            } else {
                --this.count;
                return 0;
            }
        }
    }
}
