/*
 * On the first startApp, creates the GameManager canvas, makes it current and starts its loop.
 * Pause and resume are forwarded as hideNotify and showNotify. The static references let exit stop
 * the loop and end the MIDlet from any caller.
 */
package Core;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    public static Midlet instance;
    public static GameManager m_main;


    public Midlet() { instance = this; }


    public void startApp() {
        Display d = Display.getDisplay(this);
        // A displayable that is already current means the game is running, so a resumed startApp
        // only sends showNotify.
        if (d.getCurrent() == null) {
            // 游戏循环
            m_main = null;
            m_main = new GameManager(this);
            Display.getDisplay(this).setCurrent(m_main);
            m_main.startLoop();
        } else if (m_main != null) {
            m_main.showNotify();
        }
    }

    public void pauseApp()
    {
        if (m_main != null)
            m_main.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        exit();
    }

    // 退出事件
    public static final void exit() {
        // 停掉主循环
        if (m_main != null) {
            m_main.stopLoop();
            // Nulling both fields makes a repeated exit, such as destroyApp after exit, do nothing
            // more.
            m_main = null;
        }
        // 销毁本实例，通知加载器退出
        if (instance != null) {
            instance.notifyDestroyed();
            instance = null;
        }
    }

}
