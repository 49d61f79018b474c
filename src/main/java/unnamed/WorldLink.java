package unnamed;

// 世界地图连接：地块类型、世界编号和入口地点编号
public final class WorldLink {
   /**
    * Filled by Player from the matching world link. worldIndex becomes worldScene.worldIndex.
    */
   public byte tileType;
   public byte worldIndex;
   public byte placeIndex;
}
