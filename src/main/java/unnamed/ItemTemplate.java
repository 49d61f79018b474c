package unnamed;

/**
 * Plain record with public mutable fields and no behavior.
 */
public final class ItemTemplate {

	public byte typeId;
	public String name;
	public byte category;
	public byte rarity;
	public byte count;
}
