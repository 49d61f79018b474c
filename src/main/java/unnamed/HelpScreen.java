/*
 * Shows paged help text read from the /help.bin resource pack. The constructor opens the owner's
 * shared pack only if none is open, reads the named entry as UTF-8 and closes the pack. It then
 * splits the text on whitespace into a skipped token, a title, a line count and that many lines.
 * paint draws the title, a page indicator and up to eight lines of currentPage. handleKey moves
 * between pages and sets exitRequested on key -7.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen {
    private Core.GameManager owner;
    private int[] colors = {14479103, 4610705, 12176891};
    private Core.TextTokenizer reader;
    private String text;
    private String[] lines;
    private String title;
    public boolean exitRequested;
    private int lineCount;
    private byte pageCount;
    private byte currentPage;
    private String[] labels = {"<", "/", ">", "\u8fd4\u56de"};
    public static boolean loaded;
    /**
     * Centres the width of a five-character sample on the 320-pixel screen; this is the x of the
     * page indicator.
     */
    private final short titleX = (short)((320 - Core.BaseScreen.measureWidth("12345")) / 2);

    public HelpScreen(Core.GameManager owner, String entryName) {
        this.owner = owner;

        try {
            if (this.owner.resourceReader == null) {
                this.owner.resourceReader = new Core.ResourcePack();
                this.owner.resourceReader.open("/help.bin");
            }

            byte[] data = this.owner.resourceReader.readEntry(entryName);
            this.owner.resourceReader.close();
            this.owner.resourceReader = null;
            this.text = null;
            this.text = new String(data, "UTF-8");
            // The text is split only on whitespace, so each help line is one token and cannot
            // contain a space.
            this.reader = new Core.TextTokenizer(this.text, " \t\n\r\f", "");
            // the first token is skipped
            this.reader.nextToken();
            this.title = this.reader.nextToken();
            this.lineCount = Integer.parseInt(this.reader.nextToken());
            this.lines = new String[this.lineCount];

            for(int i = 0; i < this.lineCount; ++i) {
                this.lines[i] = this.reader.nextToken();
                System.out.println(this.lines[i]);
            }

            // eight lines per page
            this.pageCount = (byte)(this.lineCount / 8);
            // Example: 19 lines give 19 / 8 = 2 full pages with a remainder of 3, so pageCount
            // becomes 3.
            if (this.lineCount % 8 > 0) {
                ++this.pageCount;
            }

            // Pages are counted from 1.
            this.currentPage = 1;
            this.exitRequested = false;
        } catch (Exception e) {
            System.out.println("\u52a0\u8f7d\u5e2e\u52a9\u5931\u8d25" + e.toString());
            // A failed read still closes the pack and detaches it from the owner.
            if (this.owner.resourceReader != null) {
                this.owner.resourceReader.close();
                this.owner.resourceReader = null;
            }
        }

    }

    public final void dispose() {
        this.reader = null;
        this.labels = null;
    }

    public final void paint(Graphics g) {
        try {
            g.setClip(0, 0, 320, 240);
            g.setColor(this.colors[0]);
            g.fillRect(0, 0, 320, 240);
            g.setColor(this.colors[1]);
            g.setColor(0);
            g.drawString(this.title, 4 + 60, 4, 20);
            g.drawString(this.labels[0] + this.currentPage + this.labels[1] + this.pageCount + this.labels[2], this.titleX, 24, 20);
            g.drawString(this.labels[3], 272, 220, 20);

            for(int i = 0; i < 8; ++i) {
                if (i + (this.currentPage - 1 << 3) >= this.lineCount) {
                    return;
                }

                // Lines are 22 pixels apart starting at y = 40, below the title and the page
                // indicator.
                g.drawString(this.lines[i + (this.currentPage - 1 << 3)], 2, 20 + 20 + i * 22, 20);
            }

        } catch (Exception e) {
            System.out.println("\u7ed8\u5236\u5e2e\u52a9\u9519\u8bef: " + e.toString());
        }
    }

    public final void handleKey(int key) {
        switch(key) {
            // Both soft keys release key code 109 on the owner first; only -7 goes on to set
            // exitRequested.
            case -7:
            case -6:
                this.owner.keyReleased(109);
        }

        switch(key) {
            case -7:
                this.exitRequested = true;
                this.owner.keyReleased(109);
                return;
            case -3:
            case -1:
            case '2':
            case '4':
            case 'f':
            case 't':
                if (this.currentPage > 1) {
                    --this.currentPage;
                }

                return;
            case -4:
            case -2:
            case '6':
            case '8':
            case 'b':
            case 'h':
                // Paging stops at the last page. With no lines, pageCount is 0 and the page stays
                // at 1.
                if (this.currentPage < this.pageCount) {
                    ++this.currentPage;
                }
        }

    }
}
