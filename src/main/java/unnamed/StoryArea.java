package unnamed;

/**
 * Story area of a scene (SetMovieScript): standing in the tiles [tileX, tileX + width) by
 * [tileY, tileY + height) starts the dialog name while GameData.records[flagIndex] lies in
 * [minValue, maxValue]. Every numeric field is a signed byte, -128 to 127.
 */
public final class StoryArea {
    public String name;
    public byte height;
    public byte tileY;
    public byte width;
    public byte minValue;
    public byte tileX;
    public byte maxValue;
    public byte flagIndex;
}
