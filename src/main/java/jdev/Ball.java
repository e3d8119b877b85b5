/*
 * A projectile launched by a Cat. It is built at the launcher's tile with the launcher's velocity
 * and moves each tick under the board's gravity, after asking the board's findBlocker about its
 * next position. When it hits something other than its owner, it calls that sprite's onCollide and
 * switches to animation row 2 and state 2. tick removes it when that animation ends.
 */
package jdev;

public final class Ball
extends Sprite {
    Sprite owner;

    public Ball(Board board, byte by, byte by2, byte by3, byte by4, Sprite sprite, byte by5) {
        super(board, 0, 0);
        this.owner = sprite;
        this.dx = by3;
        this.dy = by4;
        byte by6 = this.game.spriteTypes[1][4];
        int n2 = this.game.game.groupIds[by6];
        int[][] arrn = this.game.game.frameSets[by6];
        this.init(by, by2, arrn, n2, 0, null);
        this.pos[1] += 5;
        this.state[7] = by5;
    }
    public final void tick(int key) {
        if (this.state[6] < this.frames[this.state[7]].length - 1) {
            ++this.state[6];
        } else {
            this.state[6] = 0;
            switch (this.state[10]) {
                case 2: {
                    this.remove();
                }
            }
        }
        if (this.state[7] == 2) {
            return;
        }
        short s = this.pos[0];
        short s2 = this.pos[1];
        if (this.dx != 0) {
            s += this.dx;
        }
        this.dy += this.game.gravity;
        s2 += this.dy;
        Sprite sprite = this.game.findBlocker(s, s2, 255 & this.flags >> 16, 255 & this.flags >> 24, this, true);
        // The owner is skipped so the ball cannot hit its launcher. A sprite of kind 4 is passed
        // through, unless findBlocker returned the ball itself.
        if (sprite != null && sprite != this.owner && (sprite == this || sprite.getKind() != 4)) {
            sprite.onCollide(this);
            this.state[10] = 2;
            this.state[7] = 2;
            this.state[6] = 0;
        } else {
            this.pos[0] += this.dx;
            this.pos[1] += this.dy;
        }
        this.updateCell();
    }
}
