package unnamed;

/**
 * One place on the world map: the cursor position in pixels, then the entry that SetWorld gives
 * it (scene id, camera tile x and y, tile x and y, facing). id stays 0: a place has no tile type.
 */
public final class Cell {
	public short pixelX, pixelY;
	public byte id;
	public short x, y, width, height, layer;
	public byte kind;
}
