package unnamed;

import Core.GameManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 宝箱：地图上的可拾取宝物，记录位置、种类和开启状态
public final class Chest {
   public byte index;
   public byte slot;
   public byte kind;
   public byte itemId;
   public short pixelX;
   public short pixelY;
   private static Image chestImage;
   /**
    * Tile size in pixels. The treasure positions that Player compares against are multiples of
    * 16.
    */
   public static byte tileWidth = 16;
   public static byte tileHeight = 16;
   private static GameManager display;

   static {
      try {
         chestImage = Tools.loadImage("/image/tre.png");
      } catch (Exception e) {
         System.out.println("加载宝箱图像失败" + e.toString());
      }

   }

   public Chest(GameManager display) {
      // Stored in a static field, so every Chest shares the last GameManager passed in.
      Chest.display = display;
   }

   // 绘制：根据宝箱状态选择图像帧（关闭/已开），画到地图上
   public final void draw(Graphics g, int screenX, int screenY) {
      try {
         // Source x is GameData.slots[slot]*16, so the slot value picks the frame. Screen position
         // is world pixel minus camera plus Tools offset.
         Tools.drawClippedImage(g, this.pixelX - screenX + Tools.offsetX, this.pixelY - screenY + Tools.offsetY, 16, 16, GameData.slots[this.slot] << 4, 0, chestImage);
      } catch (Exception e) {
         System.out.println("绘制宝箱失败" + e.toString());
      }

   }
}
