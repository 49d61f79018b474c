package unnamed;

public final class SlideMotion extends ItemSlot {
    public short dx;
    public short dy;

    /**
     * Adds dx to hp and dy to mp, each capped at its maximum. Slot 4 changes nothing and returns
     * -1. Slots 0 and 1 return the amount added; any other slot uses up one count and returns 0.
     */
    public final int findSlot(Equipment target) {
        if (this.slot == 4) {
            return -1;
        } else {
            target.hp += this.dx;
            target.mp += this.dy;
            if (target.hp > target.maxHp) {
                target.hp = target.maxHp;
            }

            if (target.mp > target.maxMp) {
                target.mp = target.maxMp;
            }

            if (this.slot == 0) {
                return this.dx;
            } else if (this.slot == 1) {
                return this.dy;
            } else {
                --this.count;
                return 0;
            }
        }
    }
}
