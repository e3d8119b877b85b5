/*
 * A sprite that walks one unit left per tick towards the player's start column. Reaching that
 * column hits the player's nest and destroys the rat. A collision plays row 1, then row 2 with
 * state -1, and credits the player's inventory by kind. A kind-6 rat left of column startX + 4
 * sets the board's messageTimer to 10.
 */
package jdev;

public final class Rat
extends Sprite {
    public Rat(Board board, int n, byte by, byte by2) {
        super(board, 0, 0);
        int n3 = this.game.game.groupIds[n];
        int[][] arrn = this.game.game.frameSets[n];
        this.init(by, by2, arrn, n3, 0, null);
    }
    public final void onCollide(Sprite sprite) {
        this.state[10] = -2;
        this.state[7] = 1;
    }
    public final void tick(int key) {
        if (this.state[6] < this.frames[this.state[7]].length - 1) {
            ++this.state[6];
        } else {
            this.state[6] = 0;
            switch (this.state[10]) {
                case -2: {
                    this.state[7] = 2;
                    switch (this.getKind()) {
                        case 12: {
                            ++this.game.player.inventory[1];
                            break;
                        }
                        case 6: {
                            ++this.game.player.inventory[0];
                        }
                    }
                    this.state[10] = -1;
                }
            }
        }
        switch (this.state[10]) {
            case 0: {
                --this.pos[0];
                this.updateCell();
                // Reaching the player's start column hits the player's nest
                if (this.state[0] == this.game.startX) {
                    this.game.player.owner.onCollide(this);
                    this.onCollide(this);
                    return;
                }
                // The column is compared after updateCell, so this triggers for any column below
                // startX + 4.
                if (this.state[0] - this.game.startX >= 4) break;
                if (this.getKind() != 6) break;
                this.game.messageTimer = 10;
            }
        }
    }
}
