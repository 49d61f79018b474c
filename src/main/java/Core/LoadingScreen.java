/*
 * Draws a white loading message at y 198, with its x fixed in the constructor so that its measured
 * width ends at x 320.
 */
package Core;

import javax.microedition.lcdui.Graphics;

/** 加载页 */
public final class LoadingScreen {

    private int textX;
    private int textY;

    public LoadingScreen() {
        textX = 320 - BaseScreen.measureWidth("加载中……");
        textY = 198;
    }

    // 绘制事件
    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.drawString("加载中……", textX, textY, 20);
    }

}
