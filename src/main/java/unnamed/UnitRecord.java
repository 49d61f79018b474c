package unnamed;

/**
 * Plain stat record. Stats are shorts up to 32767, and flag is a signed byte.
 */
public final class UnitRecord {
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public short attack;
    public short defense;
    public short exp;
    public short level;
    public byte flag;
}
