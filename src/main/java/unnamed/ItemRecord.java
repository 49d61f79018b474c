package unnamed;

/**
 * Plain record. count and price are signed bytes, so at most 127.
 */
public final class ItemRecord {
    public String name;
    public byte type;
    public byte index;
    public byte count;
    public byte price;
}
