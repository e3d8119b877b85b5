/*
 * Common base of the board's objects. A sprite keeps its tile in state[0..1] and its start tile in
 * state[2..3], its screen-space position in pos, its animation row in state[7] and frame in
 * state[6], its behaviour state in state[10], and its kind and box sizes packed into flags. init
 * places it on a tile through tileToScreen, updateCell maps the position back to a tile after a
 * move, and draw and inView shift pos by viewport[6..7]. Subclasses override tick and onCollide.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    protected boolean visible;
    protected Board game;
    protected byte[] state;
    protected int[][] frames;
    protected int flags;
    protected short[] pos;
    public byte dx;
    public byte dy;

    /**
     * Sizes of zero or less fall back to 3 positions and 12 state bytes. Row -1 means nothing is
     * drawn until init or setFrame runs.
     */
    public Sprite(Board board, int posCount, int stateCount) {
        this.game = board;
        if (posCount <= 0) {
            posCount = 3;
        }
        if (stateCount <= 0) {
            stateCount = 12;
        }
        this.pos = new short[posCount];
        this.state = new byte[stateCount];
        this.state[7] = -1;
    }
    final void remove() {
        this.game.sprites.removeElement(this);
    }
    void draw(Graphics graphics, short[] clip) {
        if (this.state[7] < 0) {
            return;
        }
        int x = this.pos[0] + this.game.viewport[6];
        int y = this.pos[1] + this.game.viewport[7];
        this.game.game.drawSpriteFrame(graphics, this.frames[this.state[7]], x, y, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
    }
    void onCollide(Sprite sprite) {}
    void tick(int key) {}
    /**
     * A direction above 3 is replaced by nextRandom(4). The direction also becomes the animation
     * row, unless there are no frames, in which case the row is -1.
     */
    final void setFrame(int newDir, int newState) {
        if (newDir > 3) {
            newDir = this.game.nextRandom(4);
        }
        this.state[9] = (byte)newDir;
        this.state[10] = (byte)newState;
        if (this.frames == null) {
            this.state[7] = -1;
            return;
        }
        this.state[6] = 0;
        this.state[7] = (byte)newDir;
    }
    /**
     * The tile is stored as both the current and the start cell. frameFlags is taken only when a
     * frame set is given, and visible is cleared so the next inView reports a change.
     */
    final void init(int col, int row, int[][] frameSet, int frameFlags, int stateIndex, byte[] levelState) {
        this.state[0] = this.state[2] = (byte)col;
        this.state[1] = this.state[3] = (byte)row;
        this.visible = false;
        this.game.tileToScreen(this.state[2], this.state[3], this.pos);
        this.state[8] = (byte)stateIndex;
        this.state[7] = 0;
        if (frameSet != null) {
            this.flags = frameFlags;
            this.frames = frameSet;
            this.state[11] = 2;
        }
        this.pos[2] = 0;
    }
    /**
     * Index values below 2 give the y position. Otherwise the result rises by 100 per row and
     * falls by 1 per column; row 3, column 5 gives 395.
     */
    final int getCoord(int n) {
        if (n < 2) {
            return this.pos[1];
        }
        return this.state[1] * 100 + 100 - this.state[0];
    }
    // The kind is packed into bits 4..9 of the flags
    final int getKind() {
        return this.flags >> 4 & 63;
    }
    boolean collides(short[] arrs, int n, int n2) {
        if (this.state[10] < 0) {
            return false;
        }
        // Bits 16..23 and 24..31 of flags are the half-width and half-height, in tiles, of the box
        // tested against arrs.
        int n3 = this.flags >> 16 & 255;
        int n4 = this.flags >> 24 & 255;
        short[] arrs2 = this.game.screenToTile(this.pos[0], this.pos[1], null, false);
        short[] arrs3 = new short[]{(short)(arrs2[0] - n3), (short)(arrs2[1] - n4), (short)(arrs2[0] + n3), (short)(arrs2[1] + n4)};
        return MainCanvas.intersects(arrs, arrs3);
    }
    final boolean inView(short[] arrs) {
        boolean bl;
        // Sprites without frames are tested by tile against the viewport's tile range with a
        // one-tile margin; others use the bounds of their current frame. Each change in visibility
        // sets flag 4 in dirtyRect.
        if ((bl = this.state[7] >= 0 ? true : this.frames == null)) {
            if (this.frames == null) {
                bl = this.state[0] >= this.game.viewport[2] - 1 && this.state[0] < this.game.viewport[4] + 1 && this.state[1] >= this.game.viewport[3] - 1 && this.state[1] < this.game.viewport[5] + 1;
            } else {
                short[] arrs2 = new short[]{0, 0, 0, 0};
                int n = this.pos[0] + this.game.viewport[6];
                int n2 = this.pos[1] + this.game.viewport[7];
                int[] arrn = this.frames[this.state[7]];
                int n3 = Math.min(this.state[6], arrn.length - 1);
                this.game.game.computeBounds(n, n2, arrn[n3], arrs2, -1);
                bl = MainCanvas.intersects(arrs, arrs2);
            }
        }
        if (this.visible != bl) {
            this.game.dirtyRect |= 4;
            this.visible = bl;
        }
        return bl;
    }
    /**
     * Called after each move so that state[0..1] track the position.
     */
    final void updateCell() {
        short[] arrs = this.game.screenToTile(this.pos[0], this.pos[1], null, true);
        this.state[0] = (byte)arrs[0];
        this.state[1] = (byte)arrs[1];
    }
}
