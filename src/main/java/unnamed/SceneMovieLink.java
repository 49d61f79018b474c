package unnamed;

/**
 * Movie link of a scene: stepping on a tile of tileType plays the movie name while
 * GameData.records[flagIndex] lies in [minValue, maxValue].
 */
public final class SceneMovieLink {

	public byte tileType;
	public String name;
	public byte flagIndex;
	public byte minValue;
	public byte maxValue;
}
