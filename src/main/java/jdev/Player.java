/*
 * The key-driven Cat. beforeTick turns key codes into heading, variant, speed and action changes
 * and recomputes dx and dy, and the inherited tick then moves the player. It also holds the
 * inventory counts that other sprites add to, the ammo spent on respawns, lives, and a score
 * computed from the inventory.
 */
package jdev;

import javax.microedition.lcdui.Canvas;

public final class Player
extends Cat {
    /**
     * Nine per-item counts filled by other sprites; computeScore weighs each one by the board's
     * spawnWeights.
     */
    public byte[] inventory;
    /**
     * Spare respawns. Cat.tick uses one each time the player dies while its nest is in state 0.
     */
    byte ammo;
    public int score;
    public byte lives = 4;

    public Player(Board board) {
        super(board, null);
        this.inventory = new byte[9];
        this.state[10] = 4;
        this.maxHealth = 10;
        this.health = this.maxHealth;
        this.attackTimer = -1;
        this.clearInventory();
    }
    /**
     * Adds to the running score instead of replacing it, so each call counts the whole inventory
     * again.
     */
    public final void computeScore() {
        for (int i = 0; i < this.inventory.length; ++i) {
            this.score += this.inventory[i] * this.game.spawnWeights[i];
        }
    }
    public final void beforeTick(int key) {
        // Keys are ignored during the death modes 1 to 3 and while dashing in mode 5.
        if (this.state[10] == 1 || this.state[10] == 2 || this.state[10] == 5 || this.state[10] == 3) {
            return;
        }
        // key is a MIDP Canvas key or a negative code.
        if (key != 0) {
            switch (key) {
                // Key 8 or code -2 turns forward for variant 1, and turns back for variant 0
                // outside mode 4. Key 2 or code -1 turns forward for variant 0 and back for
                // variant 1.
                case Canvas.KEY_NUM8: 
                case -2: {
                    if (this.variant == 1) {
                        this.turnForward();
                        break;
                    }
                    if (this.state[10] != 4) {
                        if (this == this.game.player && this.game.oneShot[2] > 0) {
                            this.game.game.showText(this.game.game.splitLines(this.game.script[0][1])[2], null);
                            this.game.oneShot[2] = 0;
                        }
                        this.turnBack();
                        break;
                    }
                    break;
                }
                case Canvas.KEY_NUM2: 
                case -1: {
                    if (this.variant == 0) {
                        this.turnForward();
                        break;
                    }
                    this.turnBack();
                    break;
                }
                case Canvas.KEY_NUM1: {
                    // Flips variant between 0 and 1 and then clears the key state.
                    this.variant = (byte)((this.variant + 1) % 2);
                    this.game.game.resetKeys();
                    break;
                }
                case Canvas.KEY_NUM5: {
                    this.startAttack();
                    break;
                }
                case Canvas.KEY_NUM4: 
                case -3: {
                    // Keys 4 and 6 keep the speed from 1 to 2. At 2, key 4 gives 1 and a further
                    // press leaves 1; key 6 from 0 gives 1.
                    if (this.speedScale <= 1) break;
                    --this.speedScale;
                    if (this.speedScale >= 1) break;
                    this.speedScale = 1;
                    break;
                }
                case Canvas.KEY_NUM6: 
                case -4: {
                    ++this.speedScale;
                    if (this.speedScale <= 2) break;
                    this.speedScale = 2;
                    break;
                }
                case Canvas.KEY_NUM9: {
                    this.game.bossSpawned = true;
                    this.game.game.resetKeys();
                    break;
                }
                case Canvas.KEY_NUM3: {
                    if (this == this.game.player && this.game.oneShot[3] > 0) {
                        this.game.game.showText(this.game.game.splitLines(this.game.script[0][1])[3], null);
                        this.game.oneShot[3] = 0;
                    }
                    this.fire();
                    break;
                }
                case Canvas.KEY_STAR: {
                    this.game.hideHUD = !this.game.hideHUD;
                    this.game.game.resetKeys();
                    break;
                }
            }
            // dx and dy follow the heading and speed after any key, even when turnTimer held the
            // heading back.
            if (this.speedScale > 0) {
                this.dx = (byte)(this.game.game.accessField(this.game.directions, this.direction, 0, 0, null, false) * this.speedScale);
                this.dy = (byte)(this.game.game.accessField(this.game.directions, this.direction, 1, 0, null, false) * this.speedScale);
            }
        }
    }
    public final void clearInventory() {
        for (int i = 0; i < this.inventory.length; ++i) {
            this.inventory[i] = 0;
        }
        this.game.bossSpawned = false;
        this.ammo = 9;
    }
    /**
     * Unlike Cat.reset, this places the player on the board's start tile, sets health 10 and lives
     * 4, and centres the camera with the same offset that Cat.tick uses.
     */
    public final void reset() {
        this.direction = 0;
        this.speedScale = 0;
        this.hurt = 0;
        this.variant = 0;
        this.state[10] = 4;
        this.health = 10;
        this.lives = 4;
        this.attackTimer = -1;
        this.state[0] = this.game.startX;
        this.state[1] = this.game.startY;
        short[] arrs = this.game.tileToScreen(this.state[0], this.state[1], null);
        this.pos[0] = arrs[0];
        this.pos[1] = arrs[1];
        this.game.centerCamera(this.pos[0] + this.game.cameraLead, this.pos[1] + 20, false, false);
    }
}
