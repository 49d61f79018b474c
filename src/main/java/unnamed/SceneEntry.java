package unnamed;

/**
 * Entry record of a scene: the link tile type, the scene id, the camera tile, the player's tile and
 * facing. Map links, world places, NextScene, SkipScene and the save fill it; Scene's End places
 * camera and player from it.
 */
public final class SceneEntry {
    public short tileType;
    public short sceneId;
    public short tileOffX;
    public short tileOffY;
    public short tileX;
    public short tileY;
    public byte facing;
}
