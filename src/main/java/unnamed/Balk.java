package unnamed;

/**
 * Balk of a scene: walking into a tile of tileType starts the dialog name while
 * GameData.records[flagIndex] lies in [minValue, maxValue].
 */
public final class Balk {
    public String name;
    public byte tileType;
    public byte flagIndex;
    public byte minValue;
    public byte maxValue;
}
