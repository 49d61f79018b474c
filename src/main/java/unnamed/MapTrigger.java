package unnamed;

// 地图触发器数据：包含类型码和参数
public final class MapTrigger {
   /**
    * Filled by Player from the matching world link. param becomes worldScene.worldIndex.
    */
   public byte type;
   public byte param;
   public byte count;
}
