package unnamed;

/**
 * Plain stat record. Every numeric field is a signed byte, -128 to 127.
 */
public final class ItemData {
    public String name;
    public byte defense;
    public byte unitCount;
    public byte attackPower;
    public byte speed;
    public byte unitType;
    public byte range;
    public byte cost;
}
