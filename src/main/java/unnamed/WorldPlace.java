package unnamed;

/**
 * One place on the world map: the cursor position in pixels, then the entry that SetWorld gives
 * it (scene id, camera tile x and y, tile x and y, facing). tileType stays 0: a place has no tile type.
 */
public final class WorldPlace {
	public short pixelX, pixelY;
	public byte tileType;
	public short sceneId, tileOffX, tileOffY, tileX, tileY;
	public byte facing;
}
