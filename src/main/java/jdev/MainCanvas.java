/*
 * Runs a full-screen game interface on a Nokia canvas: the constructor reads a packed data
 * resource of offset tables, labels, tile and frame data, then starts a thread whose run method
 * drives the splash countdown, the main menu, the board and the exit screen. Modal helpers such as
 * runMenu, runPopupMenu, runPage, showDialog and showTally each loop on pollKey, change shared
 * fields like selection, frame and menuLines, and call refresh, which repaints synchronously so
 * that paint reads those fields. Drawing resolves packed frame entries through frameTable and
 * spriteData into clipped image regions. Images load lazily from a second resource under reference
 * counts that the frame-set and level loaders adjust, and the key callbacks feed a small
 * auto-repeat state that pollKey consumes once per tick.
 */
package jdev;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs as its own thread, started at the end of the constructor; the modal loops below run on that
 * thread while key and paint callbacks come from the platform.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Whether the right soft key may cancel the current soft-key list; runMenu sets it from its
	 * cancelable argument, and drawButtons leaves out the right arrow while it is false.
	 */
	private boolean rightKeyShown;
    private boolean progressEnabled = true;
    private boolean paused;
    private boolean finished;
    /**
     * Rows of dialog text that fit, each row being one and a half font heights tall; showDialog
     * compares the wrapped row count with it to decide whether the text scrolls.
     */
    public byte visibleLines;
    /**
     * Vertical scroll of the dialog text in pixels, subtracted from each row's y; it starts at
     * -100 when the text overflows, so the text rises into view.
     */
    public int scrollOffset;
    /**
     * Current dialog mode while showDialog runs and -1 otherwise; drawDialogText adds its extra
     * sprites only for modes 1 and 2.
     */
    public byte mode;
    public int textX;
    public int textY;
    protected Image[] images;
    protected Font font;
    private Board game;
    private int[] iconFrame;
    public boolean showingTally;
    boolean sliding;
    /**
     * Pairs of raw and replacement key codes from the optional config block; keyPressed swaps in
     * the replacement for the first raw code that matches.
     */
    private byte[] keyMap = null;
    /**
     * Two ints per tile: the first packs the image index in bits 24-31 and the source x and y in
     * 12-bit fields biased by 2048, the second packs the transform in bits 24-31 and the width and
     * height in 12-bit fields.
     */
    private int[] spriteData;
    /**
     * Edge a wipe runs from, or -1 when no wipe is active; paint draws the wipe bars only while it
     * is 0 or more.
     */
    private byte wipeDirection;
    /**
     * Composite frames: a frame entry with bit 31 set indexes this table with its low 31 bits, and
     * each element of a composite is one packed part.
     */
    protected int[][] frameTable;
    protected int[] indexTable;
    /**
     * Reference count per slot of images; updateImageRefs frees an image whose count is zero or
     * below and loads one whose count is positive and whose slot is empty.
     */
    private byte[] imageRefCounts;
    private short menuHeight;
    private byte selectedItem;
    /**
     * Flags of the open popup; bits 1, 2 and 4 choose its soft-key labels, and both paint and
     * drawMenu read them.
     */
    private byte menuFlags;
    private short menuWidth;
    private short menuTop;
    private int pendingKey = 0;
    protected byte lineHeight;
    /**
     * Percent shown by the loading bar while it is above zero; updateImageRefs sets it from 10 up
     * to 100 during a load and then to -1.
     */
    private byte loadProgress;
    /**
     * Scroll steps of a text page or overflow rows of a popup; the page's down arrow shows while
     * selection + 1 is below it.
     */
    private int pageCount;
    private byte itemCount;
    /**
     * Downward shift of the soft-key list, 35 when hidden and 0 when fully shown; drawCenteredList
     * applies it through a translate.
     */
    private int slideOffset;
    private int menuX;
    private int menuY;
    protected int[][][] frameSets;
    protected int[] groupIds;
    /**
     * Shared cursor: the chosen label in runMenu, the scroll step in runPage and the first visible
     * row in runPopupMenu; paint reads it for whichever screen or popup is up.
     */
    private int selection;
    private byte wipeSize;
    /**
     * Auto-repeat state: -1 marks a fresh press not yet polled, a positive value counts the polls
     * left before the key repeats, and 0 means the pending key is returned on every poll.
     */
    private byte repeatDelay = 0;
    /**
     * Polls left after a release during which a new press repeats at once instead of waiting out
     * the initial delay.
     */
    private byte cooldown = 0;
    /**
     * Offset tables read first from the data resource: table 1 locates tables, 2 byte blobs, 3
     * images within the image resource, 4 frame sets and 5 levels.
     */
    private int[][] dataTables;
    /**
     * Screen code that selects both paint and main-loop behaviour: 0 splash countdown, 1 after the
     * countdown, 2 and 3 text pages, 100 main menu, 101 board, 102 exit sequence.
     */
    byte screen;
    /**
     * Set to -1 by keyReleased so that the next pollKey drops the pending key; a new press resets
     * it to 0.
     */
    private int keyEvent = 0;
    /**
     * Tick counter with several uses: the splash countdown, the exit countdown, and an animation
     * index passed to the sprite drawers.
     */
    public int frame;
    Sound music;
    public Image menuImage;
    /**
     * Horizontal travel of the menu image during slideSelection, from 0 until it passes 65 plus
     * the image width.
     */
    short scrollX;
    /**
     * Defaults only; the constructor replaces both with the canvas size, and the rest of the code
     * treats them as the drawable area.
     */
    static short screenWidth = 128;
    static short screenHeight = 128;
    /**
     * Tally step from 0 to 9 that drawScores reads; -1 before showTally starts counting.
     */
    public byte menuSelection;
    public Vector menuItems;
    public String[] pageLines;
    protected String[] labels;
    private String[] wrappedText;
    private String imageResourcePath = "/resimg.png";
    /**
     * Wrapped message of the open popup; paint draws the popup only while this is non-null.
     */
    private String[] menuLines;
    /**
     * Labels of the open soft-key list, or null when none is shown; drawButtons picks different
     * arrow parts on it.
     */
    private String[] buttonLabels;
    private String[] subItems;
    private String dataResourcePath = "/res.png";
    private Thread loopThread;
    Vector spriteList;
    Vector arrowSprites;
    Vector iconSprites;
    /**
     * Reads the whole data resource once: a header int, the offset tables, labels, tile data,
     * composite frames and frame groups, then an optional config block. Any exception ends loading
     * silently, which also leaves the game thread unstarted.
     */
    public MainCanvas() {
        this.keyMap = null;
        this.pendingKey = 0;
        this.repeatDelay = 0;
        this.cooldown = 0;
        this.keyEvent = 0;
        this.frame = 10;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = (byte)(this.font.getHeight() + 2);
        this.arrowSprites = new Vector();
        this.spriteList = new Vector();
        this.finished = false;
        this.paused = false;
        this.rightKeyShown = true;
        this.buttonLabels = null;
        this.menuLines = null;
        this.subItems = null;
        this.iconFrame = null;
        this.iconSprites = new Vector();
        this.wipeDirection = -1;
        this.menuItems = new Vector();
        
        try {
            this.menuImage = Image.createImage("/menu.png");
            InputStream baseC = this.getClass().getResourceAsStream(this.dataResourcePath);
            DataInputStream in = new DataInputStream(baseC);
            // The top byte of this header is the number of offset tables and bit 23 says whether a
            // config block follows the frame groups; 0x06800000, for example, means six tables and
            // a config block.
            int versionField = in.readInt();
            boolean hasExtraConfig = (versionField >> 23 & 1) != 0;

            this.dataTables = new int[versionField >> 24][];

            for(int i = 0; i < this.dataTables.length; ++i) {
                this.dataTables[i] = (int[])this.readArray(in, 0, 1);
            }

            // One image slot per offset in table 3, all empty at first; images load later on
            // demand.
            this.images = new Image[this.dataTables[3].length];
            this.imageRefCounts = new byte[this.images.length];

            for(int i = 0; i < this.imageRefCounts.length; ++i) {
                this.imageRefCounts[i] = 0;
            }

            // This string is read and discarded only to advance the stream.
            in.readUTF();
            this.labels = (String[])this.readArray(in, 0, 0);
            this.indexTable = (int[])this.readArray(in, 0, 1);
            // The short is the tile count, doubled because each tile takes two ints; readArray
            // then reads exactly that many ints into a new array.
            this.spriteData = new int[in.readShort() << 1];
            this.spriteData = (int[])this.readArray(in, this.spriteData.length, 1);
            short i = in.readShort();
            this.frameTable = new int[i][];

            for(i = 0; i < this.frameTable.length; ++i) {
                this.frameTable[i] = (int[])this.readArray(in, 0, 1);
            }

            // Frame groups follow: each has an id int and then a byte count of frame arrays.
            byte b = in.readByte();
            this.groupIds = new int[b];
            this.frameSets = new int[b][][];

            for(i = 0; i < this.groupIds.length; ++i) {
                this.groupIds[i] = in.readInt();
                byte v = in.readByte();
                this.frameSets[i] = new int[v][];

                for(int j = 0; j < this.frameSets[i].length; ++j) {
                    this.frameSets[i][j] = (int[])this.readArray(in, 0, 1);
                }
            }

            // The config block holds a skipped byte, a screen size, and a count c of key pairs
            // stored as 2c bytes.
            if (hasExtraConfig) {
                in.readByte();
                screenWidth = in.readShort();
                screenHeight = in.readShort();
                byte c = in.readByte();
                if (c > 0) {
                    this.keyMap = (byte[])this.readArray(in, c << 1, 3);
                }
            }

            in.close();
            // The stored screen size is overwritten by the real canvas size, so from the config
            // block only the key map takes effect.
            screenWidth = (short)this.getWidth();
            screenHeight = (short)this.getHeight();
            // Frame set 0 is what the splash screen draws; mode 3 also loads its images before the
            // first paint.
            this.loadFrameSet(0, this.spriteList, true);
            // The thread starts only after all tables it reads are in place.
            this.loopThread = new Thread(this);
            this.loopThread.start();
        } catch (Exception e) {
        }
    }
    /**
     * Flag 8 alone gives no soft-key labels, so either soft key or select closes the popup, and
     * the screen is fully redrawn afterwards.
     */
    final void showText(String text, int[] opts) {
		this.runPopupMenu(text, 8, 0, null, opts);
	}
    /**
     * Flags 11 combine the left and right labels (bits 1 and 2) with the redraw bit 8; only the
     * left soft key or select yields 1.
     */
    final boolean askConfirm(String msg) {
        return this.runPopupMenu(msg, 11, 0, null, null) == 1;
    }
    /**
     * Drops any held or pending key so a modal loop does not act on a press meant for the screen
     * before it.
     */
    protected final void resetKeys() {
        this.keyEvent = 0;
        this.pendingKey = 0;
        this.repeatDelay = 0;
        this.cooldown = 0;
    }
    /**
     * Runs menu action idx, the index of the chosen line; the same indices serve the main menu and
     * the in-game menu, and several branch on whether the board screen is active.
     */
    final void handleAction(int idx) {
        switch(idx) {
        case 0:
        	if (this.screen == 101) {
        		return;
        	}
            this.refresh();
            this.releaseSprites(this.spriteList);
            // showDialog reads the current stage's script entry, so it runs between the two
            // startLevel calls; the inventory is cleared once the level is set.
            if (game.load(this.screen == 101)) {
                this.screen = 101;
                game.startLevel(0, 0, 0, 0);
                this.showDialog((byte)1);
                game.startLevel(game.stage + 1, 0, 0, 0);
                game.player.clearInventory();
                this.screen = 101;
            } else {
                this.loadFrameSet(1, this.spriteList, true);
                this.showText(getLine(this.labels[4], 2), null);
                this.releaseSprites(this.spriteList);

                if (!game.resetGame()) {
                    this.loadFrameSet(1, this.spriteList, true);
                } else {
                	this.screen = 101;
                	game.startLevel(0, 0, 0, 0);
                	this.showDialog((byte)0);
                	 game.startLevel(game.stage + 1, 0, 0, 0);
                	 game.player.clearInventory();
                    this.screen = 101;
                }
            }
            break;
        case 1:
        	// During play this action only toggles sound; updateSound applies the change on the
        	// next refresh.
        	if (this.screen == 101) {
                game.soundOn = !game.soundOn;
        	} else {
                this.refresh();
                this.releaseSprites(this.spriteList);
                if (game.resetGame()) {
                    this.screen = 101;
                    game.startLevel(0, 0, 0, 0);
                    this.showDialog((byte)0);
                    game.startLevel(game.stage + 1, 0, 0, 0);
                    game.player.clearInventory();
                } else {
                    this.showText(getLine(this.labels[4], 3), null);
                }
        		
        	}
            break;
        // The previous screen is kept so runPage can restore it when the page closes.
        case 2:
            byte recent = this.screen;
            this.screen = 2;
            this.runPage(0, recent);
            break;
        case 3:
            recent = this.screen;
            this.screen = 3;
            int r;
            // Scroll steps are the wrapped line count plus 5 minus the rows that fit; for 20
            // lines, a 128-pixel screen and 14-pixel rows that is 20 + 5 - 9 = 16, and it is
            // clamped at 0.
            if ((r = this.wrappedText.length + 5 - screenHeight / this.lineHeight) < 0) {
                r = 0;
            }

            this.runPage(r, recent);
            break;
        case 4:
            // During play, confirmStart decides whether to save, clear the board's sprites and go
            // back to the menu; from the menu this action starts the exit sequence.
            if (this.screen == 101) {
                if (this.game.confirmStart(true)) {
                    this.game.save();
                    this.game.clearSprites();
                    this.loadFrameSet(1, this.spriteList, true);
                    this.screen = 100;
                }
            } else {
                this.screen = 102;
            }
        }
    }

    /**
     * Draws the dialog rows from textX, textY, each row one and a half font heights below the last
     * and lifted by scrollOffset. Modes 1 and 2 add two sprites chosen through spriteTypes[0]
     * entries 10 and 10 + mode, and a prompt sprite at the bottom right alternates between two
     * parts on each tick.
     */
    public final void drawDialogText(Graphics graphics, String[] text, byte mode) {
    	graphics.setColor(0x339900);
        if (mode > 0 && mode < 3) {
        	drawSpriteFrame(graphics, frameSets[game.spriteTypes[0][10]][0], 10, 40, frame % 10, -1, null);
            drawSpriteFrame(graphics, frameSets[game.spriteTypes[0][mode + 10]][0], screenWidth >> 1, 0, 0, 0, null);
        }
        // The clip starts at the text origin, so rows scrolled above textY are cut off.
        graphics.setClip(this.textX, this.textY, screenWidth, screenHeight);

        for(int i = 0; i < text.length; ++i) {
            if (text[i] != null) {
                graphics.drawString(text[i], this.textX, this.textY + i * (this.font.getHeight() + this.font.getHeight() / 2) - this.scrollOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawSpriteFrame(graphics, frameSets[game.spriteTypes[0][13]][0], screenWidth - 3, screenHeight - 3, 0, frame % 2, null);
    }
    /**
     * The shadow is drawn one pixel right and down first, so the main text covers all of it but
     * its lower-right edge.
     */
    static final void drawShadowText(String text, int x, int y, Graphics graphics, int color, int shadow, int anchor) {
        graphics.setColor(shadow);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    static final void drawText(String text, int x, int y, Graphics graphics, int color, int shadow) {
        drawShadowText(text, x, y, graphics, color, shadow, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills a 2-pixel border around the w by h area and then the area itself.
     */
    protected final void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
    	g.setColor(13421772);
    	g.fillRect(x - 2, y - 2, w + 4, h + 4);
    	g.setColor(39168);
    	g.fillRect(x, y, w, h);
    }

    /**
     * Draws one entry of a frame list centered on x, y. An entry with bit 31 set names a composite
     * in frameTable; otherwise it is a single packed part. Each part packs a tile index in bits
     * 20-30 and x and y offsets in 10-bit fields biased by 512, so a field of 515 means +3. n
     * selects one part, or all parts when negative, and b is an optional clip box.
     */
    final void drawSpriteFrame(Graphics g, int[] frame, int x, int y, int index, int n, short[] b) {
        // index wraps, so a running tick counter can be passed directly to loop an animation.
        index %= frame.length;
        int[] frameData;
        // The single entry is wrapped in an array so the part loop below handles both kinds of
        // entry the same way.
        if ((frameData = new int[]{frame[index]})[0] >> 31 != 0) {
            frameData = this.frameTable[frameData[0] & Integer.MAX_VALUE];
        }

        for(int i = 0; i < frameData.length; ++i) {
            if (n < 0 || i == n) {
                this.drawTile(g, frameData[i] >> 20 & 2047, x + ((frameData[i] >> 10 & 1023) - 512), y + ((frameData[i] & 1023) - 512), b, 0);
            }
        }
    }

    /**
     * Draws tile index centered on x, y. The source rectangle comes from spriteData, with x2 added
     * to its x so callers can shift along a strip. The clip is set to the destination rectangle,
     * cut by box b when given, the image is offset so the source region falls inside that clip,
     * and the clip is reset to the full screen afterwards.
     */
    final void drawTile(Graphics g, int index, int x, int y, short[] b, int x2) {
        index <<= 1;
        Image image = this.images[spriteData[index] >> 24 & 255];
        // Source x and y are stored biased by 2048; a field of 2080 means 32.
        x2 += (spriteData[index] >> 12 & 4095) - 2048;
        int y2 = (spriteData[index] & 4095) - 2048;
        int transform = spriteData[index + 1] >> 24 & 255;
        int w = spriteData[index + 1] >> 12 & 4095;
        int h = spriteData[index + 1] & 4095;
        if (image == null) {
            return;
        }

        // Transforms 1 and 3 rotate by 90 or 270 degrees, which swaps the on-screen width and
        // height.
        if (transform == 1 || transform == 3) {
            int t = w;
            w = h;
            h = t;
        }

        // Worked case: a 16 by 16 tile from source (32, 16) centered at (64, 64) gives x = y = 56,
        // so the image is drawn at (24, 40) under a clip of (56, 56, 16, 16).
        x -= w >> 1;
        y -= h >> 1;
        int x3 = x;
        int y3 = y;
        int x4 = w + x3;
        int y4 = h + y3;
        if (b != null) {
            if (x3 < b[0]) {
                x3 = b[0];
            }

            if (y3 < b[1]) {
                y3 = b[1];
            }

            if (x4 > b[2]) {
                x4 = b[2];
            }

            if (y4 > b[3]) {
                y4 = b[3];
            }
        }

        // Nothing is drawn when the clipped rectangle is empty or lies wholly off screen.
        if (x4 > x3 && y4 > y3) {
            if (x3 < screenWidth && y3 < screenHeight) {
                if (x4 > 0 && y4 > 0) {
                    g.setClip(x3, y3, x4 - x3, y4 - y3);
                    // DirectGraphics is only needed for the transformed cases; case 0 uses plain
                    // Graphics.
                    DirectGraphics dg = transform == 0 ? null : DirectUtils.getDirectGraphics(g);
                    switch(transform) {
                    case 0:
                        g.drawImage(image, x - x2, y - y2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        dg.drawImage(image, x - y2, y - (image.getWidth() - x2 - h), Graphics.TOP | Graphics.LEFT, 90);
                        break;
                    case 2:
                        dg.drawImage(image, x - (image.getWidth() - x2 - w), y - (image.getHeight() - y2 - h), Graphics.TOP | Graphics.LEFT, 180);
                        break;
                    case 3:
                        dg.drawImage(image, x - (image.getHeight() - y2 - w), y - x2, Graphics.TOP | Graphics.LEFT, 270);
                        break;
                    case 4:
                        // The other cases pass the rotation in degrees.
                        dg.drawImage(image, x - (image.getWidth() - x2 - w), y - y2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        break;
                    case 5:
                        dg.drawImage(image, x - x2, y - (image.getHeight() - y2 - h), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }
    }

    /**
     * Bit 1 of style draws a raised box (light top-left, dark bottom-right), and bit 2 adds a dark
     * outline. Otherwise the box is sunken with the shades swapped.
     */
    final void drawBevelBox(int x, int y, int w, int h, Graphics g, int style, int color) {
        if ((style & 1) != 0) {
            if ((style & 2) != 0) {
                // The outline sits one pixel outside the box, 120 darker than color in each
                // channel.
                this.setShadeColor(g, color, -120);
                g.drawRect(x - 1, y - 1, w + 1, h + 1);
            }

            g.setColor(color);
            g.fillRect(x, y, w, h);
            // The light edges are 40 lighter and the dark edges 60 darker, each 1 pixel wide and
            // stopping short of the corners.
            this.setShadeColor(g, color, 40);
            g.fillRect(x, y + 1, 1, h - 2);
            g.fillRect(x + 1, y, w - 2, 1);
            this.setShadeColor(g, color, -60);
            g.fillRect(x + 1, y + h - 1, w - 2, 1);
            g.fillRect(x + w - 1, y + 1, 1, h - 2);
        } else {
            g.setColor(12079);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            this.setShadeColor(g, color, -60);
            g.fillRect(x, y + 1, 1, h - 2);
            g.fillRect(x + 1, y, w - 2, 1);
            this.setShadeColor(g, color, 40);
            g.fillRect(x + 1, y + h - 1, w - 2, 1);
            g.fillRect(x + w - 1, y + 1, 1, h - 2);
        }
    }

    /**
     * When alignRight is set, x is the right edge; y is always the bottom edge.
     */
    final void drawLabel(int x, int y, Graphics g, String label, boolean alignRight, int color) {
        // The box is the text width plus 4 pixels on each side and one line plus 4 pixels high;
        // style 3 draws it raised and outlined.
        int w = this.font.stringWidth(label) + 8;
        int h = this.lineHeight + 4;
        if (alignRight) {
            x -= w;
        }

        y -= h;
        this.drawBevelBox(x, y, w, h, g, 3, color);
        drawText(label, x + 4, y + 3, g, 4144959, 16777215);
    }

    /**
     * Draws n rows of the soft-key list, starting so that the selection lands in the last row and
     * wrapping past the end; with n of 1, as both callers pass, only the selected label shows.
     * Negative x or y centers the list, and all of it is shifted down by slideOffset. During a
     * slide, menuImage is drawn inside the 65 by 12 strip with its right edge at 32 plus scrollX,
     * so it sweeps across.
     */
    protected final void drawCenteredList(Graphics g, String[] labels, int x, int y, int n, int h) {
        g.translate(0, this.slideOffset);
        int[] lengths = new int[labels.length];
        int width = this.measureLines(labels, lengths) + 16;
        if (n <= 0) {
            n = labels.length;
        }

        int height = this.lineHeight * n;
        if (x < 0) {
            x = screenWidth - width >> 1;
        }

        if (y < 0) {
            y = screenHeight - height >> 1;
        }

        int start;
        // For selection 5 and n 3, start is 3 and the rows show labels 3, 4 and 5.
        if ((start = this.selection - n + 1) < 0) {
            start = 0;
        }

        int yy = y + 1;
        int midItem = x + width / 2;

        for(int i = 0; i < n; ++i) {
            int j = (i + start) % labels.length;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(39168);
            g.fillRect(32, 110, 65, 12);
            g.setColor(6750054);
            g.drawString(labels[j], midItem - lengths[j] / 2, yy, Graphics.TOP | Graphics.LEFT);
            yy += this.lineHeight;
        }
        this.drawSprites(g, this.arrowSprites, screenWidth >> 1, screenHeight >> 1, this.frame % 7, -1);
        if (this.sliding) {
        	g.setClip(32, 110, 65, 12);
        	g.drawImage(this.menuImage, 32 + this.scrollX, 110, Graphics.TOP | Graphics.RIGHT);
        }
        // The translate is undone so later drawing is not shifted.
        g.translate(0, this.slideOffset * -1);
    }
    /**
     * Draws a framed block of labels starting at label idx, one per lineHeight, with an optional
     * icon frame at the top-left that pushes the text right by the icon's width.
     */
    final void drawMenu(Graphics g, int x, int y, int w, int h, String[] labels, int idx, int[] icon) {
    	this.drawFrame(g, x, y, w, h, 15466420);
        int indent = 0;
        if (icon != null) {
            short[] box = new short[]{0, 0, 0, 0};
            this.computeBounds(0, 0, icon[0], box, -1);
            // The icon's box is computed around the origin, so subtracting its top-left places the
            // icon's corner at x, y.
            this.drawSpriteFrame(g, icon, x - box[0], y - box[1], this.frame, -1, null);
            indent += box[2] - box[0];
        }

        g.setClip(x, y, w, h);
        y = y + 1;
        int cnt = h / this.lineHeight;
        // When the open popup has soft-key labels, one row is kept free for them.
        if (this.menuLines != null && ((menuFlags) & 7) != 0) {
            --cnt;
        }

        for(int i = 0; i < cnt; ++i) {
            int j = i + idx;
            if (j >= labels.length) {
                break;
            }

            g.setColor(6750054);
            // A label starting with '#' is drawn without it and one pixel lower, and every row
            // after it moves down by two pixels.
            if (labels[j].length() > 0  && labels[j].charAt(0) == '#') {
            	++y;
                g.drawString(labels[j].substring(1), x + indent + 1, y, Graphics.TOP | Graphics.LEFT);
            	++y;
            } else {
                g.drawString(labels[j], x + indent + 1, y, Graphics.TOP | Graphics.LEFT);
            }

            y += this.lineHeight;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        this.drawSprites(g, this.iconSprites, screenWidth, screenHeight, 7, 0);
    }
    
    /**
     * Draws num with one sprite per character, 9 pixels apart; digit d uses the frame set named by
     * spriteTypes[0][d] and '-' uses entry 14. It expects only digits and '-', as produced by
     * converting an int to a string.
     */
    public final void drawNumber(Graphics g, String num, int x, int y) { 
    	for (int k = 0; k < num.length(); k++) {
    		int i = num.charAt(k) - '0';
    		if (num.charAt(k) == '-') {
    			i = 14;
    		}
    		 drawSpriteFrame(g, this.frameSets[game.spriteTypes[0][i]][0], x + k * 9, y, 0, -1, null);
    	}
    }

    /**
     * Draws the tally for step menuSelection: that step's frame from menuItems, then for each
     * visible row the count and the count times its weight, at the positions of parts 2i and 2i +
     * 1.
     */
    public final void drawScores(Graphics g) {
    	this.drawSprites(g, this.menuItems, screenWidth >> 1, screenHeight >> 1, menuSelection, -1);
    	// Rows shown: steps 0 to 5 show 1 to 6 rows of inventory 0 to 5, steps 6 to 8 show 1 to 3
    	// rows of inventory 6 to 8, and step 9 shows those 3 rows plus the score; for step 7, num
    	// is 2.
    	int num = menuSelection + 1;
    	if (menuSelection > 5) {
    		num = menuSelection - 5;
    	}
    	if (menuSelection == 9) {
    		num = num - 1;
    	}
    	for (int i = 0; i < num; i++) {
    		short[] fb = new short[] {0, 0, 0, 0};
    		// Only the top-left corner of the part's box is used, as the position of the number.
    		this.computeFrameBounds(screenWidth >> 1, screenHeight >> 1, this.menuItems, menuSelection, fb, i * 2);
    		if (menuSelection > 5) {
    			this.drawNumber(g, game.player.inventory[i + 6]  + "", fb[0], fb[1]);
    		} else {
        		this.drawNumber(g, game.player.inventory[i]  + "", fb[0], fb[1]);
        	}
    		this.computeFrameBounds(screenWidth >> 1, screenHeight >> 1, this.menuItems, menuSelection, fb, i * 2 + 1);
    		if (menuSelection > 5) {
    			this.drawNumber(g, (game.player.inventory[i + 6] * game.spawnWeights[i + 6])  + "", fb[0], fb[1]);
    		} else {
        		this.drawNumber(g, (game.player.inventory[i] * game.spawnWeights[i])  + "", fb[0], fb[1]);
        	}
    		if (menuSelection == 9) {
        		this.computeFrameBounds(screenWidth >> 1, screenHeight >> 1, this.menuItems, menuSelection, fb, 6);
        		this.drawNumber(g, game.player.score  + "", fb[0], fb[1]);
        	}
    	}
    }

    /**
     * With no list open, arrow parts 0 and 3 mark the two bottom corners; with a list open, parts
     * 1 and 2 do, and part 2 only when the list can be cancelled.
     */
    private void drawButtons(Graphics g) {
        if (this.buttonLabels == null) {
            this.drawSprites(g, this.arrowSprites, 1, screenHeight - 1, 1, 0);
            this.drawSprites(g, this.arrowSprites, screenWidth - 1, screenHeight - 1, 1, 3);
        } else {
            this.drawSprites(g, this.arrowSprites, 1, screenHeight - 1, 1, 1);
            if (this.rightKeyShown) {
                this.drawSprites(g, this.arrowSprites, screenWidth - 1, screenHeight - 1, 1, 2);
            }

            this.drawCenteredList(g, this.buttonLabels, this.menuX, this.menuY, this.itemCount, this.frame);
        }
    }

    /**
     * Digits map to source x offsets 5 px apart (so '3' shifts 15 px) and are drawn 6 px apart.
     * Characters outside '0'..'<' only advance. With alignRight set, x is the right edge.
     */
    protected final void drawSpriteText(Graphics g, int x, int y, String text, boolean alignRight, short[] clip) {
        if (alignRight) {
            x -= text.length() * 6;
        }

        int[] frame;
        // The glyph strip is the tile of entry 6 in the icon set's frame list, which must be a
        // plain packed part; its offsets apply to each character.
        int index = (frame = (int[])this.iconSprites.elementAt(1))[6] >> 20 & 2047;
        int dx = (frame[6] >> 10 & 1023) - 512;
        int dy = (frame[6] & 1023) - 512;

        for(int i = 0; i < text.length(); ++i) {
            int c;
            if ((c = text.charAt(i) - '0') >= 0 && c <= 12) {
                // The per-digit offset shifts the source x through drawTile's x2, so each
                // character shows a different slice of the same tile.
                int offset = c * 5;
                this.drawTile(g, index, dx + x, dy + y, clip, offset);
                x += 6;
            } else {
                x += 6;
            }
        }
    }

    /**
     * A frame-set vector holds image ids at element 0 and frame entries at element 1; one with
     * fewer than two elements is not loaded and draws nothing.
     */
    final void drawSprites(Graphics g, Vector v, int x, int y, int index, int n) {
        if (v.size() < 2) {
            return;
        }

        this.drawSpriteFrame(g, (int[])v.elementAt(1), x, y, index, n, null);
    }

    /**
     * Replaces %d with ar[d] for a digit d, or with nothing when d is out of range or ar[d] is
     * null; '%' before any other character yields that character, so "%%" gives "%". For "Lv %0"
     * with {"3"} the result is "Lv 3". text must not end with '%', because the character after it
     * is read in any case.
     */
    final String formatTemplate(String text, String[] ar) {
        String s = "";

        for(int i = 0; i < text.length(); ++i) {
            char c;
            if ((c = text.charAt(i)) != '%') {
                s = s + c;
            } else if ((c = text.charAt(++i)) >= '0' && c <= '9') {
                if ((c = (char)(c - '0')) < ar.length && ar[c] != null) {
                    s = s + ar[c];
                }
            } else {
                s = s + c;
            }
        }

        return s;
    }

    /**
     * Empties the board's sprite lists, gives back its image references without freeing or loading
     * anything yet, and drops the level data so loadLevel can fill it again.
     */
    final void clearGameState(Board game) {
        game.sortedSprites.removeAllElements();
        game.sprites.removeAllElements();
        this.updateImageRefs(game.imageIds, 0);
        game.imageIds = null;
        game.layout = null;
        game.masks = null;
        game.spriteTable = null;
        game.script = null;
        game.spawnPoints = null;
        game.grid = null;
    }

    /**
     * Gives back the references held by a frame-set vector's image ids at element 0 and empties
     * it; images are only freed by a later update with bit 2.
     */
    final void releaseSprites(Vector v) {
        if (v.size() > 0) {
            this.updateImageRefs((short[])v.elementAt(0), 0);
        }

        v.removeAllElements();
    }

    /**
     * entry is a frame entry, either a packed part or a composite reference. box is set to the
     * first matching part's box, then grown to the union of the rest. If no part matches, box is
     * left untouched.
     */
    final void computeBounds(int x, int y, int entry, short[] box, int part) {
        short[] newBounds = new short[]{0, 0, 0, 0};
        int[] frame = new int[]{entry};
        boolean f = false;
        if (entry >> 31 != 0) {
            frame = this.frameTable[entry & Integer.MAX_VALUE];
        }

        if (frame.length <= 0) {
            return;
        }

        for(int i = 0; i < frame.length; ++i) {
            if (part < 0 || i == part) {
                int tile = frame[i] >> 20 & 2047;
                int nx = (frame[i] >> 10 & 1023) - 512;
                int ny = (frame[i] & 1023) - 512;
                if (!f) {
                    this.computeSpriteBounds(x + nx, y + ny, tile, box);
                    f = true;
                } else {
                    this.computeSpriteBounds(x + nx, y + ny, tile, newBounds);
                    if (box[0] > newBounds[0]) {
                        box[0] = newBounds[0];
                    }

                    if (box[1] > newBounds[1]) {
                        box[1] = newBounds[1];
                    }

                    if (box[2] < newBounds[2]) {
                        box[2] = newBounds[2];
                    }

                    if (box[3] < newBounds[3]) {
                        box[3] = newBounds[3];
                    }
                }
            }
        }

    }

    /**
     * Like drawSprites, it picks entry index modulo the frame list length and does nothing for a
     * vector that is not loaded.
     */
    final void computeFrameBounds(int x, int y, Vector v, int index, short[] box, int part) {
        if (v.size() < 2) {
            return;
        }

        int[] frame2 = (int[])v.elementAt(1);
        this.computeBounds(x, y, frame2[index % frame2.length], box, part);
    }

    /**
     * Sets box to a w by h rectangle centered on x, y from the tile's stored size; a 16 by 10 tile
     * at (64, 64) gives (56, 59, 72, 69).
     */
    final void computeSpriteBounds(int x, int y, int index, short[] box) {
        index <<= 1;
        int w = this.spriteData[index + 1] >> 12 & 4095;
        int h = this.spriteData[index + 1] & 4095;
        box[0] = (short)(x - (w >> 1));
        box[1] = (short)(y - (h >> 1));
        box[2] = (short)(box[0] + w);
        box[3] = (short)(box[1] + h);
    }

    // Returns the held key, or -1000 while a freshly pressed key waits for auto-repeat.
    protected final int pollKey() {
        int key = 0;
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        // Trace of a fresh press: keyPressed sets repeatDelay to -1, the first poll returns the
        // key and sets the delay to 4, the next four polls return -1000, and later polls return
        // the key each time.
        if (this.repeatDelay > 0) {
            --this.repeatDelay;
            key = -1000;
        } else if (this.pendingKey != 0) {
            key = this.pendingKey;
            if (this.repeatDelay < 0) {
                this.repeatDelay = 4;
            }
        }

        // A release is applied after the key has been returned, so even a short tap is seen once;
        // the 16-poll cooldown then lets a quick next press repeat without the initial delay.
        if (this.keyEvent != 0) {
            this.keyEvent = 0;
            this.pendingKey = 0;
            this.repeatDelay = 0;
            this.cooldown = 16;
        }

        return key;
    }

    /**
     * Returns the widest label's pixel width and, when lengths is given, stores each label's width
     * in it; labels must hold at least one element, and null returns 0.
     */
    final int measureLines(String[] labels, int[] lengths) {
        if (labels == null) {
            return 0;
        }

        int width = this.font.stringWidth(labels[0]);
        if (lengths != null) {
            lengths[0] = width;
        }

        for(int i = 1; i < labels.length; ++i) {
            int a;
            if (lengths != null) {
                lengths[i] = a = this.font.stringWidth(labels[i]);
            } else {
                a = this.font.stringWidth(labels[i]);
            }

            if (width < a) {
                width = a;
            }
        }

        return width;
    }

    /**
     * Shows a sliding soft-key list and returns the chosen index, or -1 when the right soft key or
     * clear cancels (only allowed when cancelable is true). rows is the number of visible rows,
     * capped at the label count.
     */
    final int runMenu(String[] labels, int rows, int x, int y, boolean cancelable) {
    	if (this.game != null) {
        	this.game.hideHUD = true;
        }
    	if (rows > labels.length) {
            rows = labels.length;
        }

        this.rightKeyShown = cancelable;
        this.buttonLabels = labels;
        this.selection = 0;
        this.frame = 0;
        this.itemCount = (byte)rows;
        this.menuX = x;
        this.menuY = y;
        // game must already exist here, because its dirtyRect is written without the null check
        // used for hideHUD.
        this.game.dirtyRect = 127;
        this.resetKeys();

        // Slide-in: the offset steps through 27, 19, 11, 3 and 0, with a repaint after each step
        // and 10 ms between steps.
        for(this.slideOffset = 35; this.slideOffset > 0; this.sleepMs(10)) {
            this.slideOffset = this.slideOffset - 8;
            if (this.slideOffset < 0) {
                this.slideOffset = 0;
            }

            this.refresh();
        }

        for(boolean run = true; run; ) {
            ++this.frame;
            int key;
            if ((key = this.pollKey()) != 0) {
                switch(key) {
                case -8:
                case -7:
                    if (!this.rightKeyShown) {
                        break;
                    }

                    this.selection = -1;
                    run = false;
                    break;
                case -6:
                case -5:
                    run = false;
                    break;
                case -4:
                case -3:
                case -2:
                case -1:
                case KEY_NUM2:
                case KEY_NUM4:
                case KEY_NUM6:
                case KEY_NUM8:
                	// The number keys move the selection like the arrows they stand for.
                	this.slideSelection(key > 0 ? -1 - "2846".indexOf(key) : key);
                	break;
                }
            }

            if (run) {
                this.refresh();
                this.sleepMs(50);
            }
        }

        // The slide-out runs before buttonLabels is cleared, so its frames still show the labels.
        while(this.slideOffset < 35) {
            this.slideOffset += 8;
            this.refresh();
            this.sleepMs(10);
        }

        this.resetKeys();
        this.buttonLabels = null;
        this.game.dirtyRect = 127;
        if (this.screen != 100) {
            this.refresh();
        }
        if (this.game != null) {
        	this.game.hideHUD = false;
        }
        return this.selection;
    }

    /**
     * Returns the whole label when idx is negative and line idx of it otherwise; an out-of-range n
     * returns null.
     */
    final String getLocalizedText(int n, int idx) {
        if (n < 0 || n >= this.labels.length) {
            return null;
        }

        return idx < 0 ? this.labels[n] : this.getLine(this.labels[n], idx);
    }

    /**
     * Returns line idx of text, split on '\n' and counted from 0, or "" when text has fewer lines;
     * a negative idx acts as 0.
     */
    final String getLine(String text, int idx) {
        while(text.length() > 0) {
            String nl;
            int endIndex;
            if ((endIndex = text.indexOf('\n')) < 0) {
                nl = text;
                text = "";
            } else {
                nl = text.substring(0, endIndex);
                text = text.substring(endIndex + 1);
            }

            if (idx <= 0) {
                return nl;
            }

            --idx;
        }

        return "";
    }
    /**
     * While paused the main loop only sleeps, so the board is not updated while the canvas is
     * hidden.
     */
    protected final void hideNotify() {
        this.paused = true;
    }
    /**
     * Overwrites b with its intersection with a, both given as left, top, right, bottom, and
     * returns whether it is non-empty. The x range is cut first; when that is already empty it
     * returns early and b keeps its old y values.
     */
    static final boolean intersects(short[] a, short[] b) {
        b[0] = (short)Math.max(a[0], b[0]);
        b[2] = (short)Math.min(a[2], b[2]);
        if (b[2] <= b[0]) {
            return false;
        }

        b[1] = (short)Math.max(a[1], b[1]);
        b[3] = (short)Math.min(a[3], b[3]);
        return b[3] > b[1];
    }
    /**
     * Remaps the key through keyMap, then either shortens the splash countdown or records the key
     * for pollKey.
     */
    protected final void keyPressed(int key) {
    	if (this.keyMap != null) {
            for(int i = 0; i < this.keyMap.length; i += 2) {
                if (key == this.keyMap[i]) {
                    key = this.keyMap[i + 1];
                    break;
                }
            }
        }

        // On the splash a press cuts the countdown to the next of 7, 3 or 1 below it, so 9 becomes
        // 7, then 3, then 1 over three presses.
        if (this.screen == 0 && this.frame > 1) {
            if (this.frame > 7) {
                this.frame = 7;
            } else if (this.frame > 3) {
                this.frame = 3;
            } else {
                this.frame = 1;
            }

        } else {
            // Repeated press events for the key already held are ignored, so holding a key does
            // not restart its repeat delay.
            if (this.pendingKey != key) {
                // A press while another key is held or during the cooldown repeats at once; only a
                // press from idle waits for the initial delay.
                if (this.pendingKey != 0 || this.cooldown > 0) {
                    this.repeatDelay = 0;
                } else {
                    this.repeatDelay = -1;
                }

                this.pendingKey = key;
                // Clearing keyEvent cancels a release that pollKey has not yet seen.
                this.keyEvent = 0;
            }

        }
    }

    /**
     * Marks the pending key for release at the next poll and starts an 8-poll cooldown unless one
     * is running; pollKey then raises it to 16.
     */
    protected final void keyReleased(int key) {
        if (this.pendingKey != 0) {
            this.keyEvent = -1;
            if (this.cooldown <= 0) {
                this.cooldown = 8;
            }

        }
    }

    /**
     * Reads n elements of a type: 0 UTF strings, 1 ints, 2 shorts, 3 raw bytes. When n is not
     * positive a short count is read first; a count of zero or less returns null, as does an
     * unknown type.
     */
    protected final Object readArray(DataInputStream in, int n, int type) throws Exception {
        if (n <= 0) {
            n = in.readShort();
        }

        if (n <= 0) {
            return null;
        } else {
            int i;
            switch(type) {
            case 0:
                String[] strings = new String[n];

                for(i = 0; i < n; ++i) {
                    strings[i] = in.readUTF();
                }

                return strings;
            case 1:
                int[] ints = new int[n];

                for(i = 0; i < n; ++i) {
                    ints[i] = in.readInt();
                }

                return ints;
            case 2:
                short[] shorts = new short[n];

                for(i = 0; i < n; ++i) {
                    shorts[i] = in.readShort();
                }

                return shorts;
            case 3:
                byte[] bytes = new byte[n];
                in.read(bytes);
                return bytes;
            default:
                return null;
            }
        }
    }

    /**
     * Draws the current screen, then on top of it either the loading bar or any open popup, and
     * last the wipe bars while a wipe runs.
     */
    protected final void paint(Graphics g) {
        g.setFont(this.font);
        String text;
        int endY;
        switch(this.screen) {
        case 0:
        case 1:
        case 100:
            // Nothing is drawn until the frame set has loaded; the splash uses a different
            // background colour from screens 1 and 100.
            if (this.spriteList.size() > 0) {
            	if (this.screen == 0) {
                	g.setColor(16777215);
                } else {
                	g.setColor(992607);
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.drawSprites(g, this.spriteList, screenWidth / 2, screenHeight / 2, this.frame, -1);
            }

            if (this.screen == 100) {
                this.drawButtons(g);
            } else {
                if (this.screen == 0) {
                    text = this.formatTemplate(this.getLine(this.labels[4], 0), new String[]{this.frame + ""});
                } else {
                    text = this.getLine(this.labels[4], 1);
                }

                drawText(text, 2, screenHeight - this.lineHeight, g, 3166256, 14737632);
            }
            break;
        case 2:
            String[] lines = this.splitLines(this.labels[2]);
            short[] bounds = new short[]{0, 0, 0, 0};
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Lines of labels[2] are centered vertically when they fit; otherwise the page scrolls
            // up one line per selection step.
            endY = 4 + bounds[3] - bounds[1] + lines.length * this.lineHeight;
            int yy = endY > screenHeight ? -this.selection * this.lineHeight + 2 : (screenHeight - endY) / 2;
            int h = bounds[3] - bounds[1] + 2;
            int yy2 = yy + h;
            g.setColor(16777184);

            for(int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], screenWidth / 2, yy2, Graphics.TOP | Graphics.HCENTER);
                yy2 += this.lineHeight;
            }

            // Arrow part 2 marks the close key; part 0 appears while selection is above 0 and part
            // 3 while more scroll steps remain.
            this.drawSprites(g, this.arrowSprites, screenWidth - 1, screenHeight - 1, 1, 2);
            if (this.selection > 0) {
                this.drawSprites(g, this.arrowSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
            }

            if (this.selection + 1 < this.pageCount) {
                this.drawSprites(g, this.arrowSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
            }
            break;
        case 3:
            this.drawMenu(g, 0, 0, screenWidth, screenHeight, this.wrappedText, this.selection, null);
            break;
        case 101:
        	this.game.paint(g);
            // During play the arrows are left out unless a soft-key list is open.
            if (!this.game.isPlaying() || this.buttonLabels != null) {
                this.drawButtons(g);
            }
        	break;
        case 102:
        	this.drawSprites(g, this.spriteList, (screenWidth / 2), (screenHeight / 2), this.frame, -1);
        	// The two closing lines are drawn on a dark band only once the exit countdown, which
        	// starts at 8, falls below 5.
        	if (this.frame < 5) {
	        	g.setColor(855309);
	        	g.fillRect(0, screenHeight / 2 - 10, (screenWidth), screenHeight / 2 + 10);
	        	g.setColor(14540253);
	        	g.drawString("感 谢 您 使 用", (screenWidth / 2), screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
	        	g.drawString("晨 光 科 技 产 品", (screenWidth / 2), screenHeight / 2 + 20, Graphics.TOP | Graphics.HCENTER);
        	} 
        	break;
        default:
        	break;
        }
        // The loading bar covers everything while loading; its fill is 58 * percent / 100 pixels
        // wide, which is 31 pixels at 55 percent.
        if (loadProgress > 0 && progressEnabled) {
	        g.setColor(0);
	        g.setClip(0, 0, screenWidth, screenHeight);
	        g.fillRect(0, 0, screenWidth, screenHeight);
	        int x = (screenWidth - 60) >> 1;
	        int y = (screenHeight - 6) - 16;
	        g.setColor(16777215);
	        g.drawRect(x, y, 60, 5);
	        g.setColor(16751104);
	        g.fillRect(x + 2, y + 2, 58 * loadProgress / 100, 2);
        } else {
        	// The popup is centered horizontally, with selection as its first visible row.
        	if (this.menuLines != null) {
        		int x = (screenWidth - menuWidth) / 2;  
        		int top = this.menuTop;
        		int bottom = this.menuTop + this.menuHeight;
            
        		this.drawMenu(g, x, top, menuWidth, menuHeight, this.menuLines, this.selection, this.iconFrame);
        		g.setClip(x, top, menuWidth, menuHeight);
	            if (this.subItems != null) {
	                // Sub-items start just below the message lines and stop at the popup's bottom;
	                // the selected one gets a different colour and an arrow on each side.
	                endY = top + (this.menuLines.length * lineHeight + 2);
	                int c = x + (this.menuWidth / 2);
       
	                for(int i = 0; i < this.subItems.length && endY < bottom; endY += this.lineHeight) {
	                    int w = this.font.stringWidth(this.subItems[i]) / 2;
	                    drawText(this.subItems[i], c - w, endY, g, i == this.selectedItem ? 9568433 : 7340168, 13619151);
	                    if (i == this.selectedItem) {
	                        this.drawSprites(g, this.arrowSprites, c - w - 2, endY + this.lineHeight / 2, 2, 0);
	                        this.drawSprites(g, this.arrowSprites, c + w + 2, endY + this.lineHeight / 2, 2, 1);
	                    }

	                    ++i;
	                }
	            }
	        
	            endY = bottom - 2;
	            g.setClip(0, 0, screenWidth, screenHeight);
	            String[] buttons = this.splitLines(this.labels[5]);
            
	            // Without soft-key labels a blinking arrow shows at the bottom right, visible for
	            // six ticks out of every nine.
	            if ((this.menuFlags & 7) == 0 && this.frame / 3 % 3 != 0) {
	                this.drawSprites(g, this.arrowSprites, screenWidth - 1, bottom + 2, 1, 3);
	            }
	            if ((this.menuFlags & 4) == 4) {
	            	this.drawLabel(screenWidth - 8, endY, g, buttons[3], true, 13421772);
	            }

	            if ((this.menuFlags & 2) == 2) {
	            	this.drawLabel(screenWidth - 8, endY, g, buttons[1], true, 13421772);
	            }

	            if ((this.menuFlags & 1) == 1) {
	            	this.drawLabel(8, endY, g, buttons[0], false, 13421772);
	            }
	        
	        }
      
        }
        // A wipe draws bars wipeSize thick every 10 pixels across the screen, from the edge named
        // by wipeDirection: 0 left, 1 top, 3 bottom, and any other value right. Growing wipeSize
        // to 10 covers the screen, and shrinking it to 0 uncovers it.
        if (this.wipeDirection >= 0) {
            boolean run = true;
            int offset = 0;
            
            while(run) {
                int x;
                int y;
                int w;
                int h;
                switch(this.wipeDirection) {
              	case 1:
              	case 3:
              		// The last bar is the first one within 10 pixels of the far edge; the loop
              		// stops after drawing it.
              		if (offset + 10 >= screenHeight) {
              			run = false;
              		}

              		y = this.wipeDirection == 1 ? offset : screenHeight - offset - this.wipeSize;
              		x = 0;
              		w = screenWidth;
              		h = this.wipeSize;
              		break;
              	default:
              		if (offset + 10 >= screenWidth) {
              			run = false;
              		}

              		x = this.wipeDirection == 0 ? offset : screenWidth - offset - this.wipeSize;
              		y = 0;
              		w = this.wipeSize;
              		h = screenHeight;
              	}

                g.setColor(0);
                g.fillRect(x, y, w, h);
                offset += 10;
            }
        }
    }

    /**
     * refresh calls this before each repaint: with sound on it restarts the music whenever it is
     * not playing, so the track keeps repeating, and with sound off it stops it.
     */
    final void updateSound() {
        if (this.game != null && this.music != null) {
        	if (this.game.soundOn) {
        		if (this.music.getState() != Sound.SOUND_PLAYING) {
                    this.music.play(1);
                }
        	} else {
        		this.music.stop();
        	}
        }
    }

    /**
     * Fills v with a table: column names and column definitions, then per row a string array and
     * an int array, so row r sits at elements 2r + 2 and 2r + 3 as accessField expects. A read
     * failure keeps whatever was read so far, and it returns true in every case.
     */
    final boolean loadTable(int n, Vector v) {
        v.removeAllElements();
        InputStream baseStream = this.getClass().getResourceAsStream(this.dataResourcePath);
        DataInputStream in = new DataInputStream(baseStream);

        try {
            try {
            	in.skip(this.dataTables[1][n]);
                short numCol = in.readShort();
                short numRow = in.readShort();
                String[] as = (String[])this.readArray(in, numCol, 0);
                int[] ai = (int[])this.readArray(in, numCol, 1);
                v.addElement(as);
                v.addElement(ai);
                short textCount = in.readShort();
                short valueCount = in.readShort();
                for(int i = 0; i < numRow; ++i) {
                	String[] texts = new String[textCount];
                    
                    for (int t = 0; t < textCount; ++t) {
                        texts[t] = in.readUTF();
                    }
                    
                    v.addElement(texts);
                    ai = new int[valueCount];
                    for (int x = 0; x < valueCount; ++x) {
                    	ai[x] = in.readInt();
                    }
                    
                    v.addElement(ai);
                }
            } catch (Exception ignored) {
            }

            in.close();
        } catch (Exception ignored) {
        }
        return true;
    }
    /**
     * Clears the board, reads level which into it, then adds references for the level's images and
     * loads them when b is set. It returns false only when there is no level table or which is
     * outside it; a failed read still returns true with partial data.
     */
    final boolean loadLevel(int which, Board game, boolean b) {
        this.clearGameState(game);
        if (this.dataTables[5] != null && which >= 0 && which < this.dataTables[5].length) {
            InputStream baseStream = this.getClass().getResourceAsStream(this.dataResourcePath);
            DataInputStream in = new DataInputStream(baseStream);

            try {
                try {
                	in.skip(this.dataTables[5][which]);
                    in.readUTF();
                    // Stream order: a skipped name, image ids, the first script and spawn arrays,
                    // a 12-byte layout, 5 mask ints, an optional sprite table of size pairs, two
                    // sprite type lists, size more script and spawn pairs, then the grid.
                    game.imageIds = (short[])this.readArray(in, 0, 2);
                    String[] strSize = (String[])this.readArray(in, 0, 0);
                    int[] intSize = (int[])this.readArray(in, 0, 1);

                    game.layout = new byte[12];
                    in.read(game.layout);
                    game.masks = (int[])this.readArray(in, 5, 1);
                    short size;
                    if ((size = in.readShort()) > 0) {
                        game.spriteTable = (short[])this.readArray(in, size * 2, 2);
                    }

                    for(int i = 0; i < 2; ++i) {
                        size = in.readShort();
                        game.spriteTypes[i] = new byte[size];
                        in.read(game.spriteTypes[i]);
                    }

                    size = in.readShort();
                    game.script = new String[size + 1][];
                    game.spawnPoints = new int[size + 1][];
                    // The arrays read before the layout become entry 0 of script and spawnPoints,
                    // so the size pairs read later fill entries 1 to size.
                    game.script[0] = strSize;
                    game.spawnPoints[0] = intSize;

                    for(int i = 0; i < size; ++i) {
                        game.script[i + 1] = (String[])this.readArray(in, 0, 0);
                        game.spawnPoints[i + 1] = (int[])this.readArray(in, 0, 1);
                    }
                    byte w = in.readByte();
                    byte h = in.readByte();
                    game.grid = new int[h][];

                    for(int i = 0; i < h; ++i) {
                        game.grid[i] = (int[])this.readArray(in, w, 1);
                    }
                    // The viewport size treats the layout bytes as per-cell steps: a 10 by 8 grid
                    // with layout[6] and layout[8] at 16 and layout[7] and layout[9] at 0 gives
                    // 160 by 128.
                    game.viewport[8] = (short)(w * game.layout[6] + h * game.layout[9]);
                    game.viewport[9] = (short)(h * game.layout[8] + w * game.layout[7]);
                    game.viewport[10] = (short)w;
                    game.viewport[11] = (short)h;
                } catch (Exception ignored) {
                }

                in.close();
                this.updateImageRefs(game.imageIds, b ? 3 : 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns byte blob idx, stored as a short length followed by the bytes, or null when nothing
     * could be read; run plays blob 1 at startup and uses blob 0 as the music.
     */
    final byte[] loadBytes(int idx) {
        InputStream baseStream = this.getClass().getResourceAsStream(this.dataResourcePath);
        DataInputStream in = new DataInputStream(baseStream);
        byte[] result = null;

        try {
            try {
            	in.skip(this.dataTables[2][idx]);
                short len = in.readShort();
                result = new byte[len];
                in.read(result);
            } catch (Exception ignored) {
            }

            in.close();
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Replaces v's contents with frame set idx: element 0 holds its image ids and element 1 its
     * frame entries. References are taken for the ids, and with s set any missing images load
     * before it returns; it returns true even on failure.
     */
    final boolean loadFrameSet(int idx, Vector v, boolean s) {
        this.releaseSprites(v);
        InputStream baseStream = this.getClass().getResourceAsStream(this.dataResourcePath);
        DataInputStream in = new DataInputStream(baseStream);
        short[] a = null;

        try {
            try {
            	in.skip(this.dataTables[4][idx]);
                a = (short[])this.readArray(in, 0, 2);
                int[] ai = (int[])this.readArray(in, 0, 1);
                v.addElement(a);
                v.addElement(ai);
            } catch (Exception ignored) {
            }

            in.close();
            this.updateImageRefs(a, s ? 3 : 1);
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * Bit 1 of mix adds a reference for each valid id in a, otherwise one is removed. Bit 2 then
     * frees images with no references and loads each referenced image that is missing.
     */
    final void updateImageRefs(short[] a, int mix) {
        int i;
        if (a != null) {
            for(i = 0; i < a.length; ++i) {
                short j;
                if ((j = a[i]) >= 0 && j < this.images.length) {
                    if ((mix & 1) != 0) {
                        ++this.imageRefCounts[j];
                    } else {
                        --this.imageRefCounts[j];
                    }
                }
            }
        }

        if ((mix & 2) != 0) {
            i = 0;

            int m;
            for(m = 0; m < this.imageRefCounts.length; ++m) {
                if (this.imageRefCounts[m] <= 0) {
                    this.images[m] = null;
                } else if (this.images[m] == null) {
                    ++i;
                }
            }

            if (i > 0) {
                if (this.screen > 1) {
                    this.loadProgress = 10;
                    this.refresh();
                }

                m = 0;

                try {
                    InputStream baseStream = this.getClass().getResourceAsStream(this.imageResourcePath);
                    DataInputStream in = new DataInputStream(baseStream);
                    // Images are read in stream order: each starts at its table-3 offset with a
                    // short length and then the bytes. Unneeded entries are skipped by the gap to
                    // the next offset, so each gap must equal that image's length plus its
                    // two-byte prefix.
                    in.skipBytes(this.dataTables[3][0]);

                    for(int j = 0; j < this.imageRefCounts.length; ++j) {
                        if (this.imageRefCounts[j] > 0 && this.images[j] == null) {
                            short k;
                            byte[] b = new byte[k = in.readShort()];
                            in.read(b);
                            this.images[j] = Image.createImage(b, 0, k);
                            ++m;
                            if (this.screen > 1) {
                                // Progress runs from 10 to 100 percent; with 4 images to load it
                                // reads 55 after the second.
                                this.loadProgress = (byte)(10 + 90 * m / i);
                                this.refresh();
                            }
                        } else if (j + 1 < this.imageRefCounts.length) {
                            int szBytes = this.dataTables[3][j + 1] - this.dataTables[3][j];
                            in.skipBytes(szBytes);
                        }
                    }

                    // Setting -1 hides the bar; the test also passes on the first load, while the
                    // field is still 0.
                    if (this.loadProgress >= 0) {
                        this.loadProgress = -1;
                        this.refresh();
                    }

                    in.close();
                } catch (Exception ignored) {
                }
            }

        }
    }

    /**
     * Game thread: a startup sound, a ten-step splash countdown at 500 ms per step, loading of the
     * shared frame sets and the board, then the main loop until finished is set.
     */
    public final void run() {
    	byte[] bi = loadBytes(1);
        if (bi != null) {
            Sound s = new Sound(bi, 1);
            s.setGain(240);
            s.play(1);
        }
        this.frame = 10;
        while(this.frame > 0) {
            --this.frame;
            if (this.frame <= 0) {
                this.loadFrameSet(1, this.spriteList, true);
                this.screen = 1;
            }

            this.sleepMs(500);
            this.refresh();
        }
        this.loadFrameSet(2, this.arrowSprites, true);
        this.loadFrameSet(3, this.iconSprites, true);
        // labels[3] is kept only in wrapped form.
        this.wrappedText = this.wrapText(this.labels[3], screenWidth - 8);
        this.labels[3] = null;
        this.game = new Board(this, this.dataTables[5] == null ? 0 : this.dataTables[5].length);
        this.screen = 100;
        this.game.loadOptions();
        this.refresh();
        byte[] data = this.loadBytes(0);
        if (data != null) {
            this.music = new Sound(data, 1);
            this.music.setGain(240);
        }

        try {
            // Each tick is padded to at least 50 ms, measured from the end of the previous tick,
            // so time spent inside a modal menu or dialog counts toward it.
            for(long gap = System.currentTimeMillis(); !this.finished; ++this.frame) {
                if (this.paused) {
                    this.sleepMs(50);
                } else {
                    int key;
                    switch(this.screen) {
                    case 100:
                        // The main menu shows the lines of labels[0] one at a time, with no
                        // cancel, and runs the chosen action.
                        this.handleAction(this.runMenu(this.splitLines(this.labels[0]), 1, -1, screenHeight - this.lineHeight - 6, false));
                        this.resetKeys();
                        break;
                    case 101:
                    	key = this.pollKey();
                    	
                        // update returning true ends the game and goes back to the main menu with
                        // the title art.
                        if (this.game.update(key)) {
                            this.screen = 100;
                            this.loadFrameSet(1, this.spriteList, true);
                            break;
                        }
                        
                        if (key != 0) {
                        	if (!this.game.isPlaying()) {
                        		switch(key) {
                                case -9:
                                case -6:
                                    String[] args = new String[] {this.splitLines(this.labels[9])[0]};
                                    if (!this.game.soundOn) {
                                        args[0] = this.splitLines(this.labels[9])[1];
                                    }

                                    this.handleAction(this.runMenu(this.splitLines(this.formatTemplate(this.labels[1], args)), 1, -1, screenHeight - this.lineHeight - 6, true));
                                    this.resetKeys();
                                }
                        	}
                    	}
                        break;
                    case 102:
                    	this.loadFrameSet(5, this.spriteList, true);
                		this.frame = 8;
                        while(this.frame > 0) {
                            // The exit countdown only advances once the exit frame set has loaded,
                            // and the application exits after its 8 steps.
                            if(this.spriteList.size() >= 2) {
                            	--this.frame;
                            }
                            this.sleepMs(500);
                            this.refresh();
                        }

	                    finished = true;
	                    CatMID.exit();
                        break;
                    }
                }

                long cost;
                if ((cost = System.currentTimeMillis() - gap) < 50L) {
                    Thread.sleep(50L - cost);
                }
       
                gap = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs a bar wipe from a random edge, repainting every 10 ms. Positive k shrinks the bars from
     * 9 by k per step to reveal the screen and then turns the wipe off; for k of 3 the sizes drawn
     * are 9, 6, 3 and 0. Negative k grows them from 1 by -k until past 10 and leaves the wipe on,
     * covering the screen.
     */
    final void wipeTransition(int k) {
        this.wipeDirection = (byte)this.game.nextRandom(4);
        int i;
        if (k > 0) {
        	this.wipeSize = 9;
        	for (i = this.wipeSize; this.wipeSize >= 0; i = this.wipeSize) {
                this.game.dirtyRect = 127;
                this.refresh();
                this.sleepMs(10);
                this.wipeSize = (byte)(i - k);
            }
            this.wipeDirection = -1;
            this.game.dirtyRect = 127;
        } else {
        	this.wipeSize = 1;

            for(i = this.wipeSize; this.wipeSize <= 10; i = this.wipeSize) {
                this.refresh();
                this.sleepMs(10);
                this.wipeSize = (byte)(i - k);
            }

        }
    }

    /**
     * Moves idx within 0 to n - 1 on arrow keys: mask bit 1 enables left and right, bit 2 up and
     * down, and bit 4 wrap-around. Down or right moves forward, up or left back; for idx 0, n 3,
     * up and mask 7 the result is 2, and without bit 4 it stays 0.
     */
    static final int moveCursor(int idx, int n, int key, int mask) {
        if (key == -2 && (mask & 2) != 0 || key == -4 && (mask & 1) != 0) {
            if (idx + 1 < n) {
                ++idx;
            } else if ((mask & 4) != 0) {
                idx = 0;
            }
        }

        if (key == -1 && (mask & 2) != 0 || key == -3 && (mask & 1) != 0) {
            if (idx > 0) {
                --idx;
            } else if ((mask & 4) != 0) {
                idx = n - 1;
            }
        }

        return idx;
    }

    /**
     * steps is the number of scroll steps; only up and down move, without wrapping. Select, right
     * soft or clear returns to returnScreen.
     */
    private void runPage(int steps, byte returnScreen) {
        this.pageCount = steps;
        this.selection = 0;
        boolean run = true;
        this.frame = 0;
        this.refresh();

        for(; run; this.sleepMs(50)) {
            int key;
            if ((key = this.pollKey()) != 0) {
                // Any key, including the -1000 placeholder, triggers a repaint; moveCursor only
                // moves for up and down.
                this.selection = moveCursor(this.selection, steps, key, 2);
                switch(key) {
                case -8:
                case -7:
                case -5:
                    run = false;
                    this.screen = returnScreen;
                    this.resetKeys();
                    this.game.dirtyRect = 127;
                }

                this.refresh();
            }

            ++this.frame;
        }

    }

    /**
     * Slides menuImage across the list strip 7 pixels every 10 ms and changes the selection once,
     * when scrollX first exceeds 70; the selection wraps and follows both arrow axes.
     */
    private void slideSelection(int key) {
    	this.sliding = true;
        boolean scrolled = false;
        while(this.scrollX < 65 + this.menuImage.getWidth()) {
        	if (this.scrollX > 70 && !scrolled) {
        		scrolled = true;
                this.selection = moveCursor(this.selection, this.buttonLabels.length, key, 7);
            }
        	
        	this.scrollX += 7;
            this.refresh();
            this.sleepMs(10);
        }

        this.sliding = false;
        this.scrollX = 0;
        this.resetKeys();  
    }
    /**
     * Adds bright to each 8-bit channel of c, clamped to 0..255; 0x808080 with 40 becomes
     * 0xA8A8A8.
     */
    final void setShadeColor(Graphics g, int c, int bright) {
        int[] rgb = new int[]{0, 0, 0};

        for(int i = 0; i < 3; ++i) {
            rgb[i] = c >> i * 8 & 255;
            rgb[i] += bright;
            rgb[i] = Math.min(255, Math.max(0, rgb[i]));
        }

        g.setColor(rgb[2], rgb[1], rgb[0]);
    }

    /**
     * Shows a popup that slides up from the bottom. Flag bits 1, 2 and 4 choose the soft-key
     * labels, and bit 8 forces a full redraw on close. It returns 1 (left or select), 2 (right),
     * or 4 (bit 4, or when no button bits are set), with the chosen sub-item in bits 8 and up. A
     * positive timeout closes the popup after that many polls with result 1.
     */
    final int runPopupMenu(String msg, int flags, int timeout, String[] items, int[] icon) {
        this.menuWidth = (short)(screenWidth - 8);
        this.iconFrame = icon;
        // Text width leaves 4 pixels on each side inside the popup, less the icon's width when
        // there is one, and the icon's height then replaces the two-line minimum height.
        int b = this.menuWidth - 8;
        int h = this.lineHeight * 2;
        
        if (this.iconFrame != null) {
            short[] v = new short[] {0, 0, 0, 0};
            this.computeBounds(0, 0, this.iconFrame[0], v, -1);
            b -= v[2] - v[0];
            h = v[3] - v[1];
        }

        this.menuFlags = (byte)flags;
        
        this.menuLines = this.wrapText(msg, b);
        
        this.menuHeight = (short)Math.max(this.menuLines.length * this.lineHeight, h);
        // Soft-key labels need one extra row plus 8 pixels.
        if ((this.menuFlags & 7) != 0) {
            this.menuHeight += this.lineHeight + 8;
        }
        
        if (items != null) {
            this.subItems = items;
            this.menuHeight += items.length * this.lineHeight;
        }

        // A popup taller than the screen less 24 pixels is capped, and pageCount counts the
        // overflow rows, plus 2 when there is a button row.
        if (this.menuHeight > screenHeight - 24) {
            this.pageCount = (this.menuHeight - screenHeight + 24) / this.lineHeight;
            this.menuHeight = (short)(screenHeight - 24);
            if ((this.menuFlags & 7) != 0) {
                this.pageCount += 2;
            }
        } else {
            this.pageCount = 0;
        }

        this.selection = 0;
        this.selectedItem = 0;
        short step = 4;
        this.menuTop = (short)screenHeight;
        
        // The slide-up speeds up by 4 pixels per step until it rests 4 pixels above the bottom:
        // for a 128-pixel screen and a 40-pixel popup, menuTop goes 124, 116, 104, 88, 84.
        for (; this.menuTop > screenHeight - this.menuHeight - 4; this.sleepMs(10)) {
            this.menuTop -= step;
            if (this.menuTop < screenHeight - this.menuHeight - 4) {
                this.menuTop = (short)(screenHeight - this.menuHeight - 4);
            }

            step += 4;
            this.refresh();
        }

        // h is reused as the poll counter for the timeout.
        h = 0;
        this.resetKeys();
 
        int opts;
        int key;
        for(opts = 0; opts == 0; ) {
            if ((key = this.pollKey()) != 0) {
                if (items != null) {
                    this.selectedItem = (byte)moveCursor(this.selectedItem, items.length, key, 6);
                    if (this.pageCount > 0 && items.length - this.selectedItem > this.pageCount - this.selection) {
                        ++this.selection;
                    }
                } else if (this.pageCount > 0) {
                    this.selection = moveCursor(this.selection, this.pageCount, key, 2);
                }

                switch(key) {
                // Right soft or clear gives 2 when bit 2 is set, otherwise 4 when bit 4 is set or
                // no button bits are set; with only bit 1 set it does nothing.
                case -8:
                case -7:
                    if ((this.menuFlags & 7) == 0) {
                    	opts = 4;
                    }

                    if ((this.menuFlags & 2) == 2) {
                        opts = 2;
                        break;
                    }

                    if ((this.menuFlags & 4) == 4) {
                    	opts = 4;
                        break;
                    }
                    break;
                // Left soft or select gives 1 with bit 1, but bit 4, or having no button bits,
                // gives 4.
                case -6:
                case -5:
                	if ((this.menuFlags & 7) == 0) {
                		opts = 4;
                    }
                    if ((this.menuFlags & 1) == 1) {
                    	opts = 1;
                    }
                    if ((this.menuFlags & 4) == 4) {
                    	opts = 4;
                    }
                }
            }

            this.refresh();
            this.sleepMs(50);
            ++h;
            ++this.frame;
            if (timeout > 0 && h > timeout && ((this.menuFlags & 4) == 4 || this.menuFlags == 0)) {
                opts = 1;
            }
        }

        this.resetKeys();
        this.iconFrame = null;
        // The chosen sub-item is packed above the button result, so a caller reads it as result >>
        // 8.
        if (this.subItems != null) {
            opts |= this.selectedItem << 8;
        }

        this.menuLines = null;
        this.subItems = null;
        if ((flags & 8) != 0) {
            this.game.dirtyRect = 127;
            this.refresh();
        }

        return opts;
    }

    public final void showDialog(byte which) {
    	String text = "";
    	if (which < 3) {
    		text = this.splitLines(this.game.script[0][this.game.stage])[0];
    	}
        // The wrapped text must fit in these 20 rows.
        this.pageLines = new String[20];
        this.mode = which;
        for (int i = 0; i < this.pageLines.length; i++) {
        	this.pageLines[i] = "";
        }
        int i = 0;
        int yi = 0;
        int xi = 0;
        int lineWidth = 0;
        this.textX = 50;
        this.textY = 30;
        int ww = screenWidth - this.textX - 10;
        int hh = screenHeight - this.textY;
        if (this.mode == 0 || this.mode == 3) {
        	this.textX = 10;
            this.textY = 10;
            ww = screenWidth - this.textX * 3;
            hh = screenHeight - this.textY;
        	if (this.mode == 3) {
        		text = this.labels[6];
        	} else {
        		text = this.labels[8];
        	}
        }
        // Rows are one and a half font heights apart; a 12-pixel font in a 98-pixel area gives
        // 18-pixel rows and 5 visible rows.
        this.visibleLines = (byte)(hh / (this.font.getHeight() + this.font.getHeight() / 2));
    
        // Wrap the text by character width into pageLines.
        while (i < text.length()) {
        	if ((lineWidth += this.font.charWidth(text.charAt(i))) > ww) {
        		++yi;
        		lineWidth = 0;
        	}
        	this.pageLines[yi] = this.pageLines[yi] + text.charAt(i);
        	++i;
        }
        
        // Text that overflows starts 100 pixels low and scrolls up 3 pixels per tick until xi, the
        // offset at which the last row reaches the bottom; text that fits does not scroll.
        this.scrollOffset = -100;
        if (yi < this.visibleLines) {
	        this.scrollOffset = 0;
	        xi = 0;
        } else {
        	xi = (yi - this.visibleLines + 1) * (this.font.getHeight() + this.font.getHeight() / 2);
        }
        this.mode = which;
        int key;
        for (boolean run = true; run;) {
        	++this.frame;
        	if ((key = this.pollKey()) != 0) {
        		switch(key) {
                case -8:
                case -7:
                case -6:
                case -5:
                	if (this.scrollOffset < xi) { 
                		this.scrollOffset = xi;
                	} else if (this.mode < 2) {
                		++this.mode;
                 
                		this.textX = 50;
                		this.textY = 30;
                		ww = screenWidth - this.textX - 10;
                		hh = screenHeight - this.textY;
                		// For modes 1 and 2 the next text is line mode - 1 of the stage's script
                		// entry, laid out again from the wider origin.
                		text = this.splitLines(this.game.script[0][this.game.stage])[this.mode - 1];
                		this.visibleLines = (byte)(hh / (this.font.getHeight() + this.font.getHeight() / 2));

                		yi = 0;
                		lineWidth = 0;
                		for (int k = 0; k < this.pageLines.length; k++) {
                    		this.pageLines[k] = "";
                		}
                	
                		for (int j = 0; j < text.length(); j++) {
                			if ((lineWidth += this.font.charWidth(text.charAt(j))) > ww) {
                    			++yi;
                    			lineWidth = 0;
                			}
                    		this.pageLines[yi] = this.pageLines[yi] + text.charAt(j);
                		}
                	
                		this.scrollOffset = -100;
                		if (yi < this.visibleLines) {
                			this.scrollOffset = 0;
                			xi = 0;
                		} else {
		        			xi = (yi - this.visibleLines + 1) * (this.font.getHeight() + this.font.getHeight() / 2);
                		}
                	
                	} else {
                		run = false;
                	}
                	this.resetKeys();
        		}
        	}
        	if (run) {
                this.scrollOffset += 3;
                if (this.scrollOffset > xi) {
                	this.scrollOffset = xi;
                }
                this.refresh();
                this.sleepMs(50);
            }
        }
        this.mode = -1;
    }

    /**
     * Resumes the main loop and, once the board exists, sets its dirtyRect to 127, as the other
     * full redraws here do.
     */
    protected final void showNotify() {
        this.paused = false;
        if (this.game != null) {
            this.game.dirtyRect = 127;
        }

    }

    /**
     * Reveals one step per second. A key jumps to step 9, and a second key at step 9 closes.
     * showingTally is held throughout.
     */
    public final void showTally() {
    	this.showingTally = true;
    	this.menuSelection = -1;
    	boolean run = true;
    	
    	int key;
    	while (run) {
    		++this.frame;
    		if ((key = this.pollKey()) != 0) {
    			switch (key) {
    			case -8:
    			case -7:
    			case -6:
    			case -5:
    				if (this.menuSelection >= 9) {
    					run = false;
    				} else {
    					this.menuSelection = 9;
    				}
    				this.resetKeys();
    			}
    		}
    		// The step goes from -1 to 0 on the first pass; a key sets 9, the increment then
    		// reaches 10, which clamps back to 9 and switches to 50 ms polling.
    		++this.menuSelection;
    		if (this.menuSelection > 9) {
    			this.menuSelection = 9;
                this.refresh();
                this.sleepMs(50);
            } else {
                this.refresh();
                this.sleepMs(1000);
            }
    	}
    	this.showingTally = false;
    }

    /**
     * Sleeps and ignores interruption, so the modal loops can pace themselves without handling
     * exceptions.
     */
    final void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }

    }

    /**
     * Breaks at each '\n' and otherwise greedily by pixel width, starting the new line with the
     * character that would overflow. Consecutive '\n' give empty lines, but a trailing partial
     * line is kept only when non-empty. A single character wider than width gets its own line,
     * after an empty one.
     */
    final String[] wrapText(String paragraph, int width) {
        Vector lines = new Vector();
        String out = "";
        int len = paragraph.length();

        for (int i = 0; i < len; ++i) {
            char c;
            if ((c = paragraph.charAt(i)) == '\n') {
                lines.addElement(out);
                out = "";
            } else {
            	String tmp = out + c;
                int size = this.font.stringWidth(tmp);
                if (size > width) {
                    lines.addElement(out);
                    out = "" + c;
                } else {
                    out = tmp;
                }
            }
        }
        if (out.length() > 0) {
        	lines.addElement(out);
        }
        
		String[] result = new String[lines.size()];
		for (int j = 0; j < lines.size(); j++) {
			result[j] = (String) lines.elementAt(j);
		}
		lines.removeAllElements();
		return result;
    }

    /**
     * Splits on '\n' but stops at a line break that begins the remaining text: "a", two line
     * breaks, then "b" gives "a" and a second element holding a line break followed by "b". Text
     * without breaks gives a one-element array.
     */
    final String[] splitLines(String text) {
        Vector lines = new Vector();

        for(int i = 0; (i = text.indexOf('\n')) > 0; text = text.substring(i + 1)) {
            lines.addElement(text.substring(0, i));
        }

        lines.addElement(text);
        String[] result = new String[lines.size()];
        for(int j = 0; j < lines.size(); j++) {
        	result[j] = (String)lines.elementAt(j);
        }
        
        lines.removeAllElements();
        return result;
    }

    /**
     * Updates the music and repaints synchronously, so when it returns paint has seen the fields
     * the calling loop just set.
     */
    final void refresh() {
        this.updateSound();
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Reads or writes one field of row `type` in a table built by loadTable. The row's strings
     * are at element type*2+2 and its ints at the next element. A missing row or column returns 0.
     */
    final int accessField(Vector v, int type, int index, int value, String[] stringArray, boolean save) {
        int i2;
        if ((i2 = type * 2 + 2) + 1 >= v.size()) {
            return 0;
        } else {
            int[] defs = (int[])v.elementAt(1);
            if (index >= defs.length) {
                return 0;
            } else {
                int def;
                // Each column definition packs its kind in the low byte (0 means a string), the
                // index in the row array in bits 8-15, a bit shift in bits 16-23 and a bit width
                // in bits 24-31. For 0x06040301, a read gives (data[3] >> 4) & 63, and writing 5
                // clears those 6 bits and ORs in 5 << 4, which is 80.
                int col = (def = defs[index]) >> 8 & 255;
                int lsh = def >> 16 & 255;
                int sz = def >> 24 & 255;
                if ((def & 255) == 0) {
                    if (stringArray != null) {
                        if (save) {
                            ((String[])v.elementAt(i2))[col] = stringArray[0];
                        } else {
                            stringArray[0] = ((String[])v.elementAt(i2))[col];
                        }

                        return 0;
                    } else {
                        return 0;
                    }
                } else {
                    int[] data = (int[])v.elementAt(i2 + 1);
                    int iii;
                    if (!save) {
                        iii = data[col] >> lsh;
                        // A width of 32 or more reads or writes the whole int.
                        if (sz < 32) {
                            iii &= (1 << sz) - 1;
                        }

                        return iii;
                    } else {
                        if (sz >= 32) {
                            data[col] = value;
                        } else {
                            iii = (1 << sz) - 1;
                            int jjj = value & iii;
                            data[col] &= ~(iii << lsh);
                            data[col] |= jjj << lsh;
                        }

                        return 0;
                    }
                }
            }
        }
    }
}
