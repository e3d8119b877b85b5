/*
 * A nest that produces cats and can be destroyed. spawnCat builds a Cat owned by this nest two
 * columns to its left, with frames from sprite type entry 1 or 2 by kind, and resets it. A
 * collision sets row 1 and state -2. When that animation ends, the player's inventory slot for the
 * nest's kind is incremented and the nest settles on row 2 with state -1, after which spawnCat
 * does nothing.
 */
package jdev;

public final class Nest
extends Sprite {
    public Nest(Board board, int n, byte by, byte by2) {
        super(board, 0, 0);
        int n3 = this.game.game.groupIds[n];
        int[][] arrn = this.game.game.frameSets[n];
        this.init(by, by2, arrn, n3, 0, null);
        this.state[7] = 0;
    }
    public final void spawnCat() {
        if (this.state[10] != 0) {
            return;
        }
        Cat cat = new Cat(this.game, this);
        int n = 2;
        if (this.getKind() == 18) {
            n = 3;
        }
        byte by = this.game.spriteTypes[1][n - 1];
        int n2 = this.game.game.groupIds[by];
        int[][] arrn = this.game.game.frameSets[by];
        cat.init(this.state[0] - 2, this.state[1], arrn, n2, 0, null);
        cat.reset();
        this.game.sprites.addElement(cat);
    }
    public final void onCollide(Sprite sprite) {
        // On stage 7, only the player's own nest reacts to hits.
        if (this.game.stage == 7 && this != this.game.player.owner) {
            return;
        }
        if (this.state[7] == 0) {
            this.state[10] = -2;
            this.state[7] = 1;
        }
    }
    public final void tick(int key) {
        if (this.state[6] < this.frames[this.state[7]].length - 1) {
            ++this.state[6];
            return;
        }
        this.state[6] = 0;
        switch (this.state[10]) {
            case -2: {
                switch (this.getKind()) {
                    case 7: {
                        ++this.game.player.inventory[0];
                        break;
                    }
                    case 13: {
                        ++this.game.player.inventory[1];
                        break;
                    }
                    case 14: {
                        ++this.game.player.inventory[7];
                        break;
                    }
                    case 11: {
                        ++this.game.player.inventory[8];
                        break;
                    }
                }
                this.state[7] = 2;
                this.state[10] = -1;
            }
        }
    }
}
