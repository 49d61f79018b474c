/*
 * Plays one MIDI resource at a time through an MMAPI Player. play first releases any earlier
 * player, then creates, realizes, prefetches and starts a new one with the given loop count and
 * the stored volume. Muting or halting releases the player. While muted, play records the path and
 * loop count but starts nothing. The static current field holds the most recently constructed
 * instance, which is registered as listener on each new player; its callback does nothing.
 */
package Core;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// 游戏声音播放类（仅限导入单个midi音乐用）
public final class SoundPlayer implements PlayerListener {

    // 当前实例引用
    private static SoundPlayer current;
    // 音乐播放器、音量控制 及 资源路径
    private Player player = null;
    private VolumeControl volumeControl = null;
    String resourcePath = null;
    // 音量 循环次数 及 静音
    private int volume;
    public  int loops;
    private boolean muted;

    public SoundPlayer() {
        current = this;
        volume = 50;
        // play overwrites this with its argument and halt sets -1 again, whereas volume is set
        // only here.
        loops = -1;
        muted = false;
    }

    // 关闭音乐
    public final void release() {
        try {
            if (player != null) {
                // stop returns a started player to PREFETCHED, so the next check then deallocates
                // it before close.
                if (player.getState() == Player.STARTED)
                    player.stop();
                if (player.getState() == Player.PREFETCHED)
                    player.deallocate();
                player.close();
                player = null;
            }
            System.gc();
        } catch (Exception e) {
            System.out.println("关闭音乐" + e.toString());
        }
    }

    // 播放音乐
    public final void play(String str, int i) {
        // The path and loop count are kept even when the path is null or sound is muted.
        loops = i;
        resourcePath = str;
        if (str == null)
            return;
        if (muted)
            return;
        release();
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(str);
            player =  Manager.createPlayer(in, "audio/midi");
            if (player.getState() == Player.UNREALIZED)
                player.realize();
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }
            player.addPlayerListener(current);
            player.setLoopCount(i);
            volumeControl = null;
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            player.start();
            in.close();
        } catch (Exception e){
            System.out.println("sound" + e.toString());
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    // 设置静音
    public final void setMuted(boolean flag) {
        this.muted = flag;
        if (muted)
            release();
    }

    // 停止播放
    public final void halt() {
        loops = -1;
        release();
    }

    // 播放控制事件
    public final void playerUpdate(Player p, String event, Object obj) {
    }

}
