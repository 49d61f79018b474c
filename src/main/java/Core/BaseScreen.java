/*
 * Defines the page lifecycle that screens implement: creation, update, painting, release and key
 * events. It also holds text helpers that measure and draw strings with a fixed advance for spaces
 * and wide characters.
 */
package Core;

import javax.microedition.lcdui.Graphics;

/** 基本页面类 */
public abstract class BaseScreen {

    protected byte pageId = -1;
    public GameManager canvas;  // 画布引用

    /**
     * ASCII and ideographic spaces both advance 8 pixels, and any char above 255 advances 22.
     * Every other char uses the default font's width.
     */
    private static int charAdvance(char ch)
    { 
        if (ch == ' ' || ch == '　')
            return 8;
        if (ch > 255)
            return 22;
        else
            return GameManager.defaultFont.charWidth(ch);
    }

    public static final int measureWidth(String str)
    {
        int cursor = 0;
        char ch;
        for (int i = 0; i < str.length(); i++)
        { 
            ch = str.charAt(i);
            cursor += charAdvance(ch);
        }
        return cursor;
    }

    public static final void drawText(Graphics g, String str, int x, int y, int flag)
    {
        // Each glyph is anchored top-left. Spaces are not drawn but still move the cursor by the
        // same amounts measureWidth adds, so drawn text is exactly as wide as measured. For
        // example, "A 中" spans charWidth('A') + 8 + 22.
        flag = 20; // top, left
        int cursor = 0;
        char ch;
        for (int i = 0; i < str.length(); i++)
        { 
            ch = str.charAt(i);
            if (ch != ' ' && ch != '　') {
                int xx = x + cursor, yy = y;
                g.drawChar(ch, xx, yy, flag);
            }
            cursor += charAdvance(ch);
        }
    }

    // 创建事件
    public abstract void createResources();
    // 更新事件
    public void update() {}
    // 绘制事件
    public abstract void paint(Graphics g);
    // 释放事件
    public abstract void releaseResources();
    // 按键事件
    public void keyPressed(int keyCode) {}
    // 键弹起事件
    public void keyReleased(int keyCode) {}
}
