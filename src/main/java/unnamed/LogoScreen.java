/*
 * Runs the start-up sequence: three logo images shown in turn, each on its own background colour,
 * then a prompt asking whether to turn sound on. In state 0, update counts ticks for each logo and
 * switches to state 1 after the last one. In state 1, keyPressed stores the answer through Tools
 * and sets confirmPending, and the next update sends the canvas to its menu screen.
 * createResources fills frameTicks and logoImages, which update and paint read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends Core.BaseScreen {
    private Image[] logoImages;
    private byte logoIndex;
    private int frameTimer = 0;
    private static short[] frameDurations = new short[]{15, 15, 15};
    private static int[] logoColors = new int[]{16777215, 16777215, 16754688};
    private int[] frameTicks = new int[3];
    private byte loadedCount = 0;
    private boolean confirmPending = false;
    private int state = 0;

    public final void paint(Graphics g) {
        try {
            switch(this.state) {
                case 0:
                    g.setClip(0, 0, 320, 240);

                    // update moves logoIndex to 3 in the same call that switches to state 1, so
                    // this check keeps the array reads in range.
                    if (this.logoIndex < 3) {
                        g.setColor(logoColors[this.logoIndex]);
                        g.fillRect(0, 0, 320, 240);
                        // Anchor 3 centres the image on the screen's middle point (160, 120).
                        g.drawImage(this.logoImages[this.logoIndex], 320 - 160, 240 - 120, 3);
                    }
                    break;
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    g.setColor(16711680);
                    g.drawString("是否开启声音", 320 - 160, 240 - 120, 17);
                    g.setColor(16777215);
                    // Anchors 36 and 40 pin the two answers to the bottom-left and bottom-right
                    // corners.
                    g.drawString("是", 0, 238, 36);
                    g.drawString("否", 318, 238, 40);
            }

        } catch (Exception e) {
            System.out.println("绘制Logo失败" + e.toString());
        }
    }

    public final void createResources() {
        try {
            int i = 0;

            for(i = 0; i < 3; ++i) {
                // Each logo lasts 12 * 15 / 10 = 18 update ticks.
                this.frameTicks[i] = 12 * frameDurations[i] / 10;
            }

            this.logoIndex = 0;
            this.loadedCount = 0;
            this.logoImages = new Image[3];

            for(i = 0; i < 3; ++i) {
                this.logoImages[i] = Tools.loadImage("/image/logo" + (i + 1) + ".png");
                if (this.logoImages[i] != null) {
                    ++this.loadedCount;
                }
            }

            this.confirmPending = false;
            this.frameTimer = 0;
        } catch (Exception e) {
            System.out.println("Logo加载错误" + e.toString());
        }

    }

    public final void releaseResources() {
        this.logoImages = null;
    }

    public final void update() {
        switch(this.state) {
            case 0:
                ++this.frameTimer;
                if (this.frameTimer >= this.frameTicks[this.logoIndex]) {
                    ++this.logoIndex;
                    this.frameTimer = 0;
                    if (this.logoIndex >= 3) {
                        this.state = 1;
                    }
                }
                break;
            case 1:
                // The page change happens on the next update after the answer, not inside
                // keyPressed.
                if (this.confirmPending) {
                    this.confirmPending = false;
                    this.canvas.goToPage(this.canvas.menuScreen);
                }
        }

    }

    public final void keyPressed(int key) {
        switch(key) {
            case -7:
            case -6:
                this.canvas.keyReleased(109);
        }

        switch(this.state) {
            case 0:
                return;
            case 1:
                switch(key) {
                    // -7 stores music off (mode 0) and -6 stores it on (mode -1). Both branches
                    // set musicOn and musicOnSaved to the same value.
                    case -7:
                        Tools.musicOnSaved = false;
                        Tools.musicOn = false;
                        Tools.saveMusicSetting(this.canvas, 0);
                        this.confirmPending = true;
                        return;
                    case -6:
                        Tools.musicOnSaved = true;
                        Tools.musicOn = true;
                        Tools.saveMusicSetting(this.canvas, -1);
                        this.confirmPending = true;
                }
        }

    }
}
