/*
 * Keeps the game's shared state in static fields: mutable byte arrays for flags, party indexes,
 * slots, slot states and records, plus fixed growth tables for three heroes, skill unlock flags
 * and experience thresholds. The static block sets the starting values when the class loads.
 * resetData swaps in fresh zeroed arrays with the same start markers and sets Equipment.gold to
 * zero.
 */
package unnamed;

public final class GameData {
    public static byte[] flags;
    public static byte[] partyIndexes;
    public static byte[] slots;
    public static byte[] slotStates;
    public static byte[] records;
    public static final byte[] firstHeroGrowth;
    public static final byte[] secondHeroGrowth;
    public static final byte[] thirdHeroGrowth;
    public static final byte[] skillUnlocks;
    public static final int[] experienceThresholds;
    public static byte partyCount;

    /**
     * partyIndexes and partyCount are not reset here. records is rebuilt with 20 entries, while the static
     * block creates only 10.
     */
    public static void resetData() {
        flags = null;
        flags = new byte[4];
        // After both the static block and a reset, flags[0] and slotStates[5] are 1 and every
        // other entry of flags, slots, slotStates and records is 0.
        flags[0] = 1;
        slots = null;
        slots = new byte[20];
        slotStates = null;
        slotStates = new byte[20];
        records = null;
        records = new byte[20];
        slotStates[5] = 1;
        records[0] = 0;
        slotStates[5] = 1;
        Equipment.gold = 0;
    }

    static {
        flags = new byte[]{1, 0, 0, 0};
        partyIndexes = new byte[]{0, 0, 0};
        partyCount = 3;
        slots = new byte[20];
        slotStates = new byte[20];
        records = new byte[10];
        // Each hero growth table has six entries, and the last one is 0 in all three.
        firstHeroGrowth = new byte[]{30, 15, 10, 10, 0, 0};
        secondHeroGrowth = new byte[]{20, 10, 10, 5, 10, 0};
        thirdHeroGrowth = new byte[]{20, 20, 5, 5, 20, 0};
        skillUnlocks = new byte[]{0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
        // Twenty ascending values, the same count as skillUnlocks.
        experienceThresholds = new int[]{100, 200, 350, 550, 825, 1550, 2100, 2800, 3800, 4600, 5800, 6800, 8000, 9200, 10400, 16000, 26013, 44020, 66030, 99045};
        records[0] = 0;
        slotStates[5] = 1;
    }
}
