/*
 * A turret sprite. When the player comes within range it aims one of four headings from the
 * board's directions table, fires a repeating Bullet, and waits 15 ticks before firing again. A
 * collision moves it to state -2 and row 4. When that animation ends, inventory[6] is incremented
 * and it rests on row 5.
 */
package jdev;

public final class Dog
extends Sprite {
    /**
     * 0 when ready to shoot. shoot sets it to 1, and tick counts it past 15 and back to 0.
     */
    private byte fired = 0;

    public Dog(Board board, int n, byte by, byte by2) {
        super(board, 0, 0);
        int n3 = this.game.game.groupIds[n];
        int[][] arrn = this.game.game.frameSets[n];
        this.init(by, by2, arrn, n3, 0, null);
    }
    private void pickFrame(byte by) {
        this.state[7] = by;
        // The choice from 0 to 3 is also the animation row, and it maps to headings 1, 2, 4 or 5.
        byte[] arrby = new byte[]{1, 2, 4, 5};
        this.dx = (byte)this.game.game.accessField(this.game.directions, arrby[by], 0, 0, null, false);
        this.dy = (byte)this.game.game.accessField(this.game.directions, arrby[by], 1, 0, null, false);
    }
    public final void onCollide(Sprite sprite) {
        if (this.state[10] == 0) {
            this.state[10] = -2;
            this.state[7] = 4;
        }
    }
    public final void tick(int key) {
        if (this.fired != 0) {
            ++this.fired;
            if (this.fired > 15) {
                this.fired = 0;
            }
        }
        if (this.state[6] < this.frames[this.state[7]].length - 1) {
            ++this.state[6];
        } else {
            this.state[6] = 0;
            switch (this.state[10]) {
                case -2: {
                    ++this.game.player.inventory[6];
                    this.state[7] = 5;
                    this.state[10] = -1;
                }
            }
        }
        if (this.state[10] == 0) {
            byte by;
            int n2 = this.pos[0] - this.game.player.pos[0];
            int n3 = this.pos[1] - this.game.player.pos[1];
            int n4 = n2 * n2 + n3 * n3;
            // React only when the player is within 100 units
            if (n4 < 10000) {
                if (n2 == 0) {
                    return;
                }
                // The offset slope times 100 picks the choice: 0 to 99 gives 3, 100 or more gives
                // 2, -100 to -1 gives 0, and below -100 gives 1. For example, n2 20 and n3 30 give
                // 150, so the choice is 2.
                int n5 = n3 * 100 / n2;
                if (n5 >= 0 && n5 < 100) {
                    by = 3;
                } else if (n5 >= 100) {
                    by = 2;
                } else if (n5 <= 0 && n5 >= -100) {
                    by = 0;
                } else {
                    by = 1;
                }
                this.pickFrame(by);
                this.shoot();
            }
        }
    }
    public final void shoot() {
        if (this.fired != 0) {
            return;
        }
        Bullet bullet = new Bullet(this.game, this.pos[0], this.pos[1], this.dx, this.dy, this, (short)20, (byte)1);
        bullet.interval = 1;
        bullet.repeat = true;
        this.game.sprites.addElement(bullet);
        this.fired = 1;
    }
}
