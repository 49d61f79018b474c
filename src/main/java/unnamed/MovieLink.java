package unnamed;

/**
 * World map story link: choosing place index plays movieName while GameData.records[recordIndex]
 * lies in [minValue, maxValue].
 */
public final class MovieLink {
	public byte index, recordIndex, minValue, maxValue;
	public String movieName;
}
