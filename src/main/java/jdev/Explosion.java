/*
 * A one-shot effect sprite. It takes its frames from sprite type entry 14, sits at the exact given
 * point instead of its tile origin, plays its row once and then removes itself. collides always
 * returns false.
 */
package jdev;

public final class Explosion
extends Sprite {
    public Explosion(Board board, int n, int n2) {
        super(board, 0, 0);
        short[] arrn = this.game.screenToTile(n, n2, null, true);
        byte by = this.game.spriteTypes[1][14];
        int n4 = this.game.game.groupIds[by];
        int[][] arrarrn = this.game.game.frameSets[by];
        this.init(arrn[0], arrn[1], arrarrn, n4, 0, null);
        this.pos[0] = (short)n;
        this.pos[1] = (short)n2;
    }
    final boolean collides(short[] arrs, int n, int n2) {
        return false;
    }
    public final void tick(int key) {
        if (this.state[6] < this.frames[this.state[7]].length - 1) {
            ++this.state[6];
            return;
        }
        this.remove();
    }
}
