package unnamed;

import javax.microedition.lcdui.Canvas;

/** 游戏画布：GameManager 在其上绘制 320x240 的游戏画面 */
public abstract class ScreenBase extends Canvas {
}
