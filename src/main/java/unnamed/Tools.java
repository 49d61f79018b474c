/*
 * Groups drawing, resource and sound-setting helpers. Map drawing shares static view state:
 * loadMap records the width and height of the last map it read, and drawMap and drawTile read
 * viewCols, viewRows, offsetX and offsetY, which are public and never set in this class. The music
 * choice is kept in musicOn and musicOnSaved. saveMusicSetting writes it as a two-byte record in
 * the "setting" record store, and playMusic reads it back. The constructor loads the index image
 * that drawAnimatedIcon cuts 16-pixel icons from, and loadImage rebuilds each image from a packed
 * resource.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Tools {
    private Core.GameManager owner;
    private static Random random = new Random();
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    public static boolean musicOn = true;
    public static boolean musicOnSaved;
    private static int volumeLevel;
    private static Image indexImage;
    private static int[] panelColors;
    private static int mapWidth;
    private static int mapHeight;
    public static byte viewCols;
    public static byte viewRows;
    public static byte offsetX;
    public static byte offsetY;
    private static byte animFrame;

    public Tools(Core.GameManager owner) {
        this.owner = owner;

        try {
            indexImage = loadImage("/image/index.png");
        } catch (Exception e) {
            System.out.println("Tools错误：" + e.toString());
        }

    }

    /**
     * Returns null if the resource is missing or unreadable. A file that ends early leaves zeros in
     * the rows it lacks, and drawMap treats zeros as empty tiles.
     */
    public final byte[][] loadMap(String path) {
        byte[][] map = (byte[][])null;

        try {
            // first byte is the width, second the height, then one byte per tile
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            // read returns 0 to 255, so a map is at most 255 tiles on a side. At end of stream it
            // returns -1, the array size becomes negative, and the catch returns null.
            mapWidth = in.read();
            mapHeight = in.read();
            map = new byte[mapHeight][mapWidth];

            int row = 0;
            for(row = 0; row < mapHeight; ++row) {
                in.readFully(map[row]);
            }

            in.close();
        } catch (Exception e) {
            System.out.println("LoadMap" + e.toString());
        }

        return map;
    }

    public static int getMapWidth() {
        return mapWidth;
    }

    public static int getMapHeight() {
        return mapHeight;
    }

    public final void drawMap(Graphics g, int x, int y, int direction, boolean scrolling, byte[][] map, Image tiles) {
        // x and y are pixel positions on the map. Dividing by 16 gives the first tile row and
        // column, and the remainder gives the offset inside that tile; for example, x = 37 gives
        // startCol 2 and tileOffsetX 5.
        int startRow = y / 16;
        int startCol = x / 16;
        int tileOffsetY = y % 16;
        int tileOffsetX = x % 16;
        // While scrolling, directions 0 and 1 negate the vertical remainder and directions 2 and 3
        // negate the horizontal one. Otherwise both remainders are added as they are.
        if (scrolling) {
            switch(direction) {
                case 0:
                    tileOffsetY = -tileOffsetY;
                    break;
                case 1:
                    tileOffsetY = -tileOffsetY;
                    break;
                case 2:
                    tileOffsetX = -tileOffsetX;
                    break;
                case 3:
                    tileOffsetX = -tileOffsetX;
            }
        }

        // The clip is saved because each tile sets its own 16-by-16 clip; it is restored after the
        // loops.
        this.savedClipX = g.getClipX();
        this.savedClipY = g.getClipY();
        this.savedClipWidth = g.getClipWidth();
        this.savedClipHeight = g.getClipHeight();

        for(int row = startRow; row < startRow + viewRows; ++row) {
            for(int col = startCol; col < startCol + viewCols; ++col) {
                // A tile value of 0 is empty, and value v uses sheet index v - 1. Because map
                // bytes are signed, values of 128 and above read as negative and are also skipped.
                if (map[row][col] - 1 >= 0) {
                    // the tile sheet is 21 tiles wide
                    int tileCol = (map[row][col] - 1) % 21;
                    // Example: tile value 45 gives index 44, which is column 44 % 21 = 2 and row
                    // 44 / 21 = 2 of the sheet.
                    int tileRow = (map[row][col] - 1) / 21;
                    // The clip covers only this tile's screen cell. The whole sheet is then drawn
                    // shifted by (col - tileCol) * 16 and (row - tileRow) * 16, so the chosen tile
                    // lands exactly in the cell.
                    g.setClip((col - startCol << 4) + tileOffsetX + offsetX, (row - startRow << 4) + tileOffsetY + offsetY, 16, 16);
                    g.drawImage(tiles, ((col - startCol - tileCol << 4) + tileOffsetX + offsetX), (row - startRow - tileRow << 4) + offsetY + tileOffsetY, 20);
                }
            }
        }

        g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }

    public static void drawTile(Graphics g, int x, int y, int direction, boolean scrolling, Image image) {
        int tileOffsetY = y % 16;
        int tileOffsetX = x % 16;
        if (scrolling) {
            switch(direction) {
                case 0:
                    tileOffsetY = -tileOffsetY;
                    break;
                case 1:
                    tileOffsetY = -tileOffsetY;
                    break;
                case 2:
                    tileOffsetX = -tileOffsetX;
                    break;
                case 3:
                    tileOffsetX = -tileOffsetX;
            }
        }

        // x / 16 << 4 rounds x down to a tile edge. Without scrolling, x = 37 draws the image at
        // offsetX + 5 - 32 = offsetX - 27, using the same sub-tile shift rule as drawMap.
        g.drawImage(image, tileOffsetX + 0 + offsetX - (x / 16 << 4), tileOffsetY + 0 + offsetY - (y / 16 << 4), 20);
    }

    public final boolean handleKey(int key, String music) {
        boolean handled = false;
        switch(key) {
            case -7:
                // Restores the last saved choice, which discards any toggle that was not
                // confirmed.
                musicOn = musicOnSaved;
                handled = true;
                this.owner.keyReleased(109);
                break;
            case -6:
            case -5:
            case 53:
            case 103:
                if (musicOn) {
                    // With a null music name, only the setting is applied and saved; nothing
                    // starts playing.
                    if (music != null) {
                        this.owner.soundPlayer.setMuted(false);
                        this.owner.soundPlayer.play(music, -1);
                    }

                    saveMusicSetting(this.owner, -1);
                } else {
                    this.owner.soundPlayer.setMuted(true);
                    this.owner.soundPlayer.halt();
                    saveMusicSetting(this.owner, 0);
                }

                handled = true;
                this.owner.keyReleased(109);
            // The confirm case falls through to this break, so it never reaches the toggle below.
            // Only confirm keys and -7 return true.
            default:
                break;
            case -4:
            case -3:
            case 52:
            case 54:
            case 102:
            case 104:
                musicOn = !musicOn;
        }

        return handled;
    }

    /**
     * Mode -1 means on and any other value means off. The record's first byte is 1 for on and 0
     * for off, and its second byte is 0 here.
     */
    public static void saveMusicSetting(Core.GameManager manager, int mode) {
        System.out.println("保存音乐");
        byte[] setting = new byte[]{0, 0};
        if (mode == -1) {
            setting[0] = 1;
        } else {
            setting[0] = 0;
        }

        try {
            RecordStore store;
            int recordCount;
            // getNextRecordID() - 1 is 0 only while no record has ever been added. In that case
            // the first save adds record 1, and every later save overwrites record 1.
            if ((recordCount = (store = RecordStore.openRecordStore("setting", true)).getNextRecordID() - 1) == 0) {
                store.addRecord(setting, 0, 2);
                store.closeRecordStore();
                return;
            }

            store.setRecord(1, setting, 0, 2);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("保存记录失败" + e.toString());
            return;
        } finally {
            if (setting[0] == 1) {
                manager.soundPlayer.setMuted(false);
                volumeLevel = setting[1];
            } else {
                manager.soundPlayer.setMuted(true);
                setting[1] = (byte)(volumeLevel = 0);
            }

        }

    }

    public static void playMusic(boolean unused, Core.GameManager manager, String music) {
        byte[] setting = new byte[]{0, 0};

        try {
            RecordStore store;
            int recordCount;
            // An empty store defaults to on, with 5 as the second byte; otherwise record 1
            // supplies both bytes.
            if ((recordCount = (store = RecordStore.openRecordStore("setting", true)).getNextRecordID() - 1) == 0) {
                setting[0] = 1;
                setting[1] = 5;
            } else {
                setting = store.getRecord(1);
            }

            // A stored off setting leaves musicOn unchanged; this method only ever sets it to
            // true.
            if (setting[0] == 1) {
                if (music != null) {
                    manager.soundPlayer.setMuted(false);
                    manager.soundPlayer.play(music, -1);
                }

                musicOn = true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("读取设置音量信息失败：" + e.toString());
        }

    }

    public static void drawSettingsScreen(Graphics g) {
        g.setClip(0, 0, 320, 240);
        drawPanel(g, 80, 87, 160, 66, panelColors);
        g.setColor(0);
        g.drawString("游戏设置", 320 - 160, 91, 17);
        g.drawString("开启", 80, 119, 20);
        g.drawString("关闭", 200, 119, 20);
        g.setColor(16711680);
        // Both options are first drawn in black, then the selected one is drawn again in red on
        // top.
        if (musicOn) {
            g.drawString("开启", 80, 119, 20);
        } else {
            g.drawString("关闭", 200, 119, 20);
        }
    }

    /**
     * Draws three layers: an outer outline in colors[0], an inner outline in colors[2] and a fill
     * in colors[1].
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height, int[] colors) {
        try {
            g.setColor(colors[0]);
            g.drawRect(x - 1, y - 2, width + 1, height + 2);
            g.setColor(colors[2]);
            g.drawRect(x, y - 1, width - 1, height);
            g.setColor(colors[1]);
            g.fillRect(x + 1, y, width - 2, height - 1);
        } catch (Exception e) {
            System.out.println("drawrect:" + e);
        }
    }

    public static void drawLabel(Graphics g, String text, int dx, int dy) {
        g.setClip(0, 0, 320, 240);
        // The panel is the text width plus 4 pixels, centred and then shifted by dx, with its top
        // at 107 + dy. Example: text 60 pixels wide gives width 64 and panelX = 128 + dx.
        int width = Core.BaseScreen.measureWidth(text) + 4;
        int panelX = (320 - width) / 2 + dx;
        int panelY = 20 + dy;
        panelY += 87;
        dx = panelX;
        dy = panelY;
        drawPanel(g, panelX, panelY, width, 26, panelColors);
        // The text is drawn in black one pixel down and to the right, then in white on top, which
        // gives a drop shadow.
        g.setColor(0);
        Core.BaseScreen.drawText(g, text, dx + 2, dy + 2, 20);
        g.setColor(16777215);
        Core.BaseScreen.drawText(g, text, dx + 1, dy + 1, 20);
    }

    public static void drawClippedImage(Graphics g, int x, int y, int width, int height, int srcX, int srcY, Image image) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is set to the destination rectangle and the image is drawn shifted back by
        // (srcX, srcY), so only that source region shows; the caller's clip is then restored.
        g.setClip(x, y, width, height);
        g.drawImage(image, -srcX + x, -srcY + y, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static String[] wrapText(String text, int unused) {
        int length = text.length();
        int end = 0;
        int start = 0;
        int counter = 1;
        // lines of 15 characters each
        int lineCount = text.length() / 15;
        if (text.length() % 15 > 0) {
            ++lineCount;
        }

        Vector result = new Vector();

        String line;
        for(int i = 0; i < lineCount; ++i) {
            while(end < length && counter <= 15 * (i + 1)) {
                ++counter;
                ++end;
            }

            line = text.substring(start, end);
            if (line.indexOf(" ") == 0) {
                line = line.substring(1);
            }

            if (!line.equals("")) {
                result.addElement(line);
            }

            start = end;
        }

        String[] lines = new String[result.size()];
        for(end = 0; end < lines.length; ++end) {
            lines[end] = (String)result.elementAt(end);
        }

        return lines;
    }

    public static int randomInt(int bound) {
        // The result lies from 0 to bound - 1. A bound of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    public static void drawAnimatedIcon(Graphics g, int x, int y, int index) {
        // animFrame cycles through 0 to 6, advancing once per call. On 3 of the 7 calls the icon
        // is drawn at x, and on the other 4 it is drawn 5 pixels to the left.
        ++animFrame;
        if (animFrame > 6) {
            animFrame = 0;
        }

        if (animFrame < 3) {
            drawClippedImage(g, x, y, 16, 16, index << 4, 0, indexImage);
        } else {
            drawClippedImage(g, x - 5, y, 16, 16, index << 4, 0, indexImage);
        }
    }

    public static int[] splitDigits(int value) {
        int[] digits = new int[5];
        // Splits the value into five decimal digits, most significant first: 4072 gives {0, 4, 0,
        // 7, 2}. For values above 99999, digits[0] holds more than one digit.
        digits[0] = value / 10000;
        digits[1] = value / 1000 % 10;
        digits[2] = value / 100 % 100 % 10;
        digits[3] = value / 10 % 1000 % 100 % 10;
        digits[4] = value % 10000 % 1000 % 100 % 10;
        return digits;
    }

    public static void drawScore(Graphics g, int x, int y, int digitCount, int[] digits, Image image, boolean alternate) {
        // A 7-by-10 prefix glyph comes first, cut from source x 77 when alternate is true and from
        // source x 70 otherwise.
        if (alternate) {
            drawClippedImage(g, x, y, 7, 10, 77, 0, image);
        } else {
            drawClippedImage(g, x, y, 7, 10, 70, 0, image);
        }

        for(int i = 0; i < digitCount; ++i) {
            // Only the last digitCount digits are drawn, and digit d is cut from source x 7 * d.
            // Example: digitCount 3 with {0, 0, 1, 2, 5} draws 1, 2 and 5.
            switch(digits[5 - digitCount + i]) {
                case 0:
                    drawClippedImage(g, x + 7 + i * 7, y, 7, 10, 0, 0, image);
                    break;
                case 1:
                    drawClippedImage(g, x + 7 + i * 7, y, 7, 10, 7, 0, image);
                    break;
                case 2:
                    drawClippedImage(g, x + 7 + 7 * i, y, 7, 10, 14, 0, image);
                    break;
                case 3:
                    drawClippedImage(g, x + 7 + 7 * i, y, 7, 10, 21, 0, image);
                    break;
                case 4:
                    drawClippedImage(g, x + 7 + 7 * i, y, 7, 10, 28, 0, image);
                    break;
                case 5:
                    drawClippedImage(g, x + 7 + 7 * i, y, 7, 10, 35, 0, image);
                    break;
                case 6:
                    drawClippedImage(g, x + 7 + 7 * i, y, 7, 10, 42, 0, image);
                    break;
                case 7:
                    drawClippedImage(g, x + 7 + 7 * i, y, 7, 10, 49, 0, image);
                    break;
                case 8:
                    drawClippedImage(g, x + 7 + 7 * i, y, 7, 10, 56, 0, image);
                    break;
                case 9:
                    drawClippedImage(g, x + 7 + i * 7, y, 7, 10, 63, 0, image);
            }
        }
    }

    public static Image loadImage(String path) {
        byte[] key = "1234".getBytes();
        Image image = null;
        InputStream in = null;

        try {
            Object anchor = new Object();
            in = anchor.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);
            short dataLength = 0;
            byte[] png;
            // rebuild the PNG: the stored file holds the data length, four XOR-masked
            // size bytes and the data; signature and chunk tags are restored here
            (png = new byte[24 + (dataLength = stream.readShort()) + 12])[18] = (byte)(stream.readByte() ^ key[0]);
            png[19] = (byte)(stream.readByte() ^ key[1]);
            png[22] = (byte)(stream.readByte() ^ key[2]);
            png[23] = (byte)(stream.readByte() ^ key[3]);
            png[0] = -119;
            png[1] = 80;
            png[2] = 78;
            png[3] = 71;
            png[11] = 13;
            png[4] = 13;
            png[7] = 10;
            png[5] = 10;
            png[6] = 26;
            png[13] = 72;
            png[15] = 82;
            png[png.length - 8] = 73;
            png[12] = 73;
            png[png.length - 7] = 69;
            png[png.length - 6] = 78;
            png[png.length - 5] = 68;
            png[14] = 68;
            png[png.length - 4] = -82;
            png[png.length - 3] = 66;
            png[png.length - 2] = 96;
            png[png.length - 1] = -126;
            // The data fills the bytes between the rebuilt header and the trailer. If the stream
            // is missing or short, the catch returns null.
            stream.readFully(png, 24, dataLength);
            image = Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            System.out.println("File :" + path + " Password or Path is false.");
        }
        try {
            // The stream is closed whether or not decoding succeeded. A failure here, including
            // one from a null stream, is ignored.
            in.close();
        } catch (Exception e) {
        }

        return image;
    }

    static {
        // Set once when the class loads. drawPanel reads the first three entries.
        panelColors = new int[]{7621708, 4995140, 14196852, 14737588, 13208913};
    }
}
