/*
 * A 12-heading animal sprite. Computer-controlled cats chase the board's steerTarget, while Player
 * overrides beforeTick to drive the same movement from keys. Each tick runs beforeTick, then
 * think, then advances the fire cooldown and the bullet burst, steps the animation, and moves by
 * dx and dy once findBlocker reports the target spot free. turnTo looks up a heading's offsets in
 * the board's directions table and multiplies them by speedScale to get dx and dy. state[10] holds
 * the behaviour mode; when a death animation ends, a computer cat is removed and asks its Nest for
 * a replacement.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public class Cat
extends Sprite {
    /**
     * Number of ticks a new heading must hold before the next turn; turnTo copies it into
     * turnTimer.
     */
    public byte moveDelay;
    /**
     * Counter for think's timed modes; it is reset to 0 if it wraps negative.
     */
    public byte tick;
    Nest owner;
    /**
     * Heading from 0 to 11. It indexes the directions table, and as direction*2 + variant + 4 it
     * selects the moving animation row.
     */
    public byte direction;
    public byte health;
    /**
     * 0 when fire is allowed. fire sets it to 1, and tick counts it up past 20 and back to 0.
     */
    public byte cooldown;
    /**
     * Picks one of two animation rows per heading, and decides which side of headings fire
     * accepts.
     */
    public byte variant;
    /**
     * Becomes 1 once health falls to a third of maxHealth and 2 during a dash. While it is
     * positive, tick adds an Explosion every fifth tick; at 2, draw overlays an extra frame.
     */
    public byte hurt;
    public byte turnTimer;
    public byte maxHealth;
    /**
     * -1 when idle. startAttack sets it to 0, and tick then fires a Bullet when it reaches 2, 4
     * and 6, returning it to -1 at 19.
     */
    public byte attackTimer;
    public byte spawnCounter;
    /**
     * Multiplier on the heading offsets. At 0, turnTo changes nothing and tick does not move the
     * cat.
     */
    public byte speedScale = 0;

    public Cat(Board board, Nest nest) {
        super(board, 0, 0);
        this.hurt = 0;
        this.direction = 0;
        this.moveDelay = 3;
        this.owner = nest;
        this.maxHealth = 3;
    }
    public final void think() {
        // The player is steered by keys in Player.beforeTick, and mode 5 is a dash that keeps its
        // velocity.
        if (this == this.game.player) {
            return;
        }
        if (this.state[10] == 5) {
            return;
        }
        ++this.tick;
        if (this.tick < 0) {
            this.tick = 0;
        }
        switch (this.state[10]) {
            case 0: {
                // Near the viewport bound viewport[9] minus 100, the cat switches to mode 6, which
                // steers sideways for a while.
                if (this.pos[1] >= this.game.viewport[9] - 100) {
                    this.state[10] = 6;
                    this.tick = 0;
                    break;
                }
                int n = 0;
                // dx is positive when the target lies at a larger x, and dy is positive when it
                // lies at a smaller y. dy*100/dx is therefore the slope to the target, scaled by
                // 100.
                int dx = this.game.steerTarget[0] - this.pos[0];
                int dy = this.pos[1] - this.game.steerTarget[1];
                if (dx != 0) {
                    int n4;
                    // A slope exactly on a range boundary leaves the heading unchanged. For
                    // example, dx 10 and dy 5 give 50, and the method returns.
                    switch (n4 = dy * 100 / dx) {
                        case -200: 
                        case -50: 
                        case 0: 
                        case 50: 
                        case 200: 
                            return;
                        default: {
                            // Slope ranges and the two candidate directions for each range and side
                            byte[] arrby = new byte[2];
                            int[][] arrn = new int[][]{{-Integer.MAX_VALUE, -200}, {-200, -50}, {-50, 0}, {0, 50}, {50, 200}, {200, Integer.MAX_VALUE}};
                            byte[][] arrby2 = new byte[][]{{9, 10}, {3, 4}, {10, 11}, {4, 5}, {11, 0}, {5, 6}, {0, 1}, {6, 7}, {1, 2}, {7, 8}, {2, 3}, {8, 9}};
                            // Finds the open range that holds the slope and takes the pair for the
                            // target's side: even entries when dx is positive, odd entries when it
                            // is negative. For example, slope 100 with dx 20 falls in {50, 200} at
                            // index 4 and gives {11, 0}.
                            for (int i = 0; i < arrn.length; ++i) {
                                if (n4 <= arrn[i][0] || n4 >= arrn[i][1]) continue;
                                arrby = dx > 0 ? arrby2[i * 2] : arrby2[i * 2 + 1];
                            }
                            // For each candidate heading with offsets hx and hy, the value
                            // dy*hx*1000/(dy*hx - dx*hy) is computed. The first candidate is
                            // chosen when its value is smaller; otherwise the second is chosen.
                            int n5 = this.game.game.accessField(this.game.directions, arrby[0], 0, 0, null, false);
                            n = dy * n5 * 1000 / (dy * n5 - dx * this.game.game.accessField(this.game.directions, arrby[0], 1, 0, null, false));
                            int n6 = this.game.game.accessField(this.game.directions, arrby[1], 0, 0, null, false);
                            n = n < dy * n6 * 1000 / (dy * n6 - dx * this.game.game.accessField(this.game.directions, arrby[1], 1, 0, null, false)) ? arrby[0] : arrby[1];
                            // Once the cat already faces the chosen heading, it starts a bullet
                            // burst.
                            if (this.reachDirection(n)) {
                                this.startAttack();
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            // Mode 4 is set by reset. At tick 3, turnTo(6) runs before speedScale is set, so right
            // after reset it has no effect. speedScale then becomes 1 for kind 1 and 2 otherwise.
            // At tick 7, turnTo(5) sets the heading and, since the mode is 4, drops the cat to
            // mode 0.
            case 4: {
                if (this.tick == 3) {
                    this.turnTo(6);
                    if (this.getKind() == 1) {
                        this.speedScale = 1;
                        break;
                    }
                    this.speedScale = 2;
                    break;
                }
                if (this.tick != 7) break;
                this.turnTo(5);
                this.tick = 0;
                break;
            }
            case 6: {
                // tick advances twice per call in this mode, so steering lasts 49 calls and the
                // 50th call returns to mode 0.
                ++this.tick;
                if (this.tick < 100) {
                    // The cat heads for heading 2 while moving right and heading 4 otherwise, one
                    // turn step per call.
                    if (this.dx > 0) {
                        this.reachDirection(2);
                        break;
                    }
                    this.reachDirection(4);
                    break;
                }
                this.tick = 0;
                this.state[10] = 0;
            }
        }
    }
    public final void turnTo(int n) {
        // With no speed the cat stays as it is, so heading changes wait until speedScale is
        // positive.
        if (this.speedScale <= 0) {
            return;
        }
        // Any turn ends mode 4. For the player, the first such turn also shows one hint line and
        // then clears its oneShot flag.
        if (this.state[10] == 4) {
            if (this == this.game.player && this.game.oneShot[1] > 0) {
                this.game.game.showText(this.game.game.splitLines(this.game.script[0][1])[1], null);
                this.game.oneShot[1] = 0;
            }
            this.state[10] = 0;
        }
        // turnTimer limits how often the heading changes, but dx and dy are recomputed on every
        // call. Headings outside 0..11 wrap, so a step forward from 11 gives 0 and a step back
        // from 0 gives 11.
        if (this.turnTimer <= 0) {
            this.direction = (byte)n;
            if (this.direction > 11) {
                this.direction = 0;
            }
            if (this.direction < 0) {
                this.direction = 11;
            }
            this.turnTimer = this.moveDelay;
        }
        if (this.speedScale > 0) {
            this.dx = (byte)(this.game.game.accessField(this.game.directions, this.direction, 0, 0, null, false) * this.speedScale);
            this.dy = (byte)(this.game.game.accessField(this.game.directions, this.direction, 1, 0, null, false) * this.speedScale);
        }
    }
    public final boolean reachDirection(int n) {
        if (this.direction == n) {
            return true;
        }
        // Turn the shorter way round the 12 directions
        int n2 = n - this.direction;
        if (n2 < 0) {
            n2 += 12;
        }
        // Example: from 10 to 2 the difference is 2 - 10 + 12 = 4, so the cat turns forward; from
        // 2 to 10 it is 8, so it turns back. Only one step is taken per call, and none while
        // turnTimer is running.
        if (n2 <= 6) {
            this.turnForward();
        } else {
            this.turnBack();
        }
        if (this.direction == n) {
            return true;
        }
        return false;
    }
    /**
     * Hook called first in tick. It is empty here; Player overrides it to read keys.
     */
    public void beforeTick(int key) {
    }
    public final void turnBack() {
        this.turnTo(this.direction - 1);
    }
    /**
     * Modes 1 to 3 draw rows 0 to 2 and mode 4 draws row 3. Moving modes draw row direction*2 +
     * variant + 4, so the 12 headings use rows 4 to 27. The frame index is clamped to the row
     * length, and while hurt is 2, row 28 plus variant is drawn on top.
     */
    public final void draw(Graphics graphics, short[] arrs) {
        int n = this.pos[0] + this.game.viewport[6];
        int n2 = this.pos[1] + this.game.viewport[7];
        switch (this.state[10]) {
            case 0: 
            case 5: 
            case 6: {
                this.game.game.drawSpriteFrame(graphics, this.frames[this.direction * 2 + this.variant + 4], n, n2, Math.min(this.state[6], this.frames[this.direction * 2 + this.variant + 4].length - 1), -1, arrs);
                break;
            }
            case 1: 
            case 2: 
            case 3: {
                this.game.game.drawSpriteFrame(graphics, this.frames[this.state[10] - 1], n, n2, Math.min(this.state[6], this.frames[this.state[10] - 1].length - 1), -1, arrs);
                break;
            }
            case 4: {
                this.game.game.drawSpriteFrame(graphics, this.frames[3], n, n2, Math.min(this.state[6], this.frames[3].length - 1), -1, arrs);
                break;
            }
        }
        if (this.hurt == 2) {
            this.game.game.drawSpriteFrame(graphics, this.frames[this.variant + 28], n, n2, Math.min(this.state[6], this.frames[this.variant + 28].length - 1), -1, arrs);
        }
    }
    /**
     * Forces speed 2 and mode 5. A cat moving left gets heading 8 with variant 1; any other gets
     * heading 10 with variant 0. dx and dy are set here without going through turnTo's turnTimer
     * check.
     */
    public final void startDash() {
        this.speedScale = 2;
        this.state[10] = 5;
        this.hurt = 2;
        if (this.dx < 0) {
            this.direction = 8;
            this.variant = 1;
        } else {
            this.direction = 10;
            this.variant = 0;
        }
        if (this.speedScale > 0) {
            this.dx = (byte)(this.game.game.accessField(this.game.directions, this.direction, 0, 0, null, false) * this.speedScale);
            this.dy = (byte)(this.game.game.accessField(this.game.directions, this.direction, 1, 0, null, false) * this.speedScale);
        }
    }
    /**
     * Fires only in mode 0 with no cooldown, and only when the heading is on the side that matches
     * variant. Variant 0 needs a heading below 3 or above 9; variant 1 needs one strictly between
     * 3 and 9.
     */
    public final void fire() {
        if (this.state[10] != 0) {
            return;
        }
        if (this.cooldown != 0) {
            return;
        }
        boolean bl = false;
        if (this.variant == 0 ? this.direction < 3 || this.direction > 9 : this.direction > 3 && this.direction < 9) {
            bl = true;
        }
        if (!bl) {
            return;
        }
        // The Ball starts at the cat's tile with its velocity, and uses variant as its animation
        // row.
        Ball ball = new Ball(this.game, this.state[0], this.state[1], this.dx, this.dy, this, this.variant);
        this.game.sprites.addElement(ball);
        this.cooldown = 1;
    }
    /**
     * A bullet (kind 3) from another sprite ends a dash by moving to mode 1. Otherwise it costs
     * bullet.damage health, but only in modes 0 and 4. At zero health, a mode-4 cat goes to mode 1
     * and any other cat starts a dash. Any sprite of another kind puts the cat straight into mode
     * 1.
     */
    public final void onCollide(Sprite sprite) {
        if (sprite.getKind() == 3) {
            Bullet bullet = (Bullet)sprite;
            if (bullet.owner != this) {
                if (this.state[10] == 5) {
                    this.state[10] = 1;
                    this.hurt = 0;
                    this.state[6] = 0;
                } else {
                    if (this.state[10] != 0 && this.state[10] != 4) {
                        return;
                    }
                    if (this == this.game.player) {
                        this.game.shakeX = 2;
                        this.game.shakeTicks = 4;
                    }
                    this.health -= bullet.damage;
                    // With maxHealth 3, the hurt flag is set once health is 1 or less; with the
                    // player's 10, once it is 3 or less.
                    if (this.health <= this.maxHealth / 3) {
                        this.hurt = 1;
                    }
                    if (this.health <= 0) {
                        this.health = 0;
                        if (this.state[10] == 4) {
                            this.state[10] = 1;
                            this.hurt = 0;
                            this.state[6] = 0;
                        } else {
                            this.startDash();
                            this.state[6] = 0;
                        }
                    }
                }
            }
            return;
        }
        this.state[10] = 1;
        this.state[6] = 0;
    }
    /**
     * Puts a spawned cat in mode 4, facing heading 6, at full health and with no speed; think's
     * mode 4 then starts it moving.
     */
    public void reset() {
        this.direction = 6;
        this.speedScale = 0;
        this.hurt = 0;
        this.variant = 1;
        this.state[10] = 4;
        this.state[7] = 4;
        this.health = this.maxHealth;
        this.attackTimer = -1;
    }
    public final void tick(int key) {
        this.beforeTick(key);
        this.think();
        // cooldown counts from 1 to 20 and then clears, so fire works again about 20 ticks after a
        // shot.
        if (this.cooldown != 0) {
            ++this.cooldown;
            if (this.cooldown > 20) {
                this.cooldown = 0;
            }
        }
        if (this.attackTimer >= 0) {
            ++this.attackTimer;
            if (this.attackTimer <= 6) {
                if (this.attackTimer % 2 == 0) {
                    Bullet bullet = new Bullet(this.game, this.pos[0], this.pos[1], this.dx, this.dy, this, (short)8, (byte)1);
                    this.game.sprites.addElement(bullet);
                }
            } else if (this.attackTimer >= 19) {
                this.attackTimer = -1;
            }
        }
        if (this.turnTimer > 0) {
            --this.turnTimer;
        }
        // n2 is the last frame index for the current mode. Mode 4 cycles frames 0 to 1 while still
        // and 0 to 2 once moving; modes 5 and 6 keep the default of 1.
        int n2 = 1;
        switch (this.state[10]) {
            case 0: {
                n2 = this.frames[this.direction * 2 + this.variant + 4].length - 1;
                break;
            }
            case 1: 
            case 2: 
            case 3: {
                n2 = this.frames[this.state[10] - 1].length - 1;
                break;
            }
            case 4: {
                if (this.speedScale <= 0) break;
                n2 = 2;
                break;
            }
        }
        if (this.state[6] < n2) {
            ++this.state[6];
        } else {
            this.state[6] = 0;
            // When the death animation of modes 1 to 3 ends, the player respawns if its nest is in
            // state 0 and ammo remains; each respawn uses one ammo and counts in inventory[5].
            // Otherwise the player holds its last frame, a label is shown, and the board is saved
            // and cleared before the screen changes. A computer cat instead adds to the inventory
            // slot after its kind and is replaced by its nest.
            switch (this.state[10]) {
                case 1: 
                case 2: 
                case 3: {
                    if (this == this.game.player) {
                        if (this.owner.state[10] == 0 && this.game.player.ammo > 0) {
                            ++this.game.player.inventory[5];
                            --this.game.player.ammo;
                            this.reset();
                            break;
                        }
                        this.state[6] = (byte)n2;
                        this.game.game.showText(this.game.game.labels[11], null);
                        this.game.save();
                        this.game.clearSprites();
                        this.game.game.clearGameState(this.game);
                        this.game.game.screen = 100;
                        this.game.game.loadFrameSet(1, this.game.game.spriteList, true);
                        return;
                    }
                    ++this.game.player.inventory[this.getKind() + 1];
                    this.remove();
                    this.owner.spawnCat();
                }
            }
        }
        switch (this.state[10]) {
            case 0: 
            case 4: 
            case 5: 
            case 6: {
                // The cat moves only when it has speed, and the target spot is tested before
                // moving.
                if (this.speedScale > 0) {
                    short s = (short)(this.pos[0] + this.dx);
                    short s2 = (short)(this.pos[1] + this.dy);
                    Sprite sprite = this.game.findBlocker(s, s2, 255 & this.flags >> 16, 255 & this.flags >> 24, this, true);
                    if (sprite != null) {
                        // Kinds 3 and 4 do not block. If findBlocker returns the cat itself, the
                        // cat enters mode 2 or 3 by variant, which tick later ends as a death. Any
                        // other sprite gets onCollide on both sides, and the cat stays where it
                        // is.
                        switch (sprite.getKind()) {
                            case 3: 
                            case 4: {
                                this.pos[0] += this.dx;
                                this.pos[1] += this.dy;
                                break;
                            }
                            default: {
                                if (sprite == this) {
                                    this.state[10] = (byte)(2 + this.variant);
                                    this.state[6] = 0;
                                    break;
                                }
                                this.onCollide(sprite);
                                sprite.onCollide(this);
                            }
                        }
                    } else {
                        this.pos[0] += this.dx;
                        this.pos[1] += this.dy;
                    }
                    this.updateCell();
                    // Only kind 0 moves the camera.
                    if (this.getKind() == 0) {
                        // Ease the camera lead towards the movement direction
                        if (this.dx < 0) {
                            --this.game.cameraLead;
                            if (this.game.cameraLead < -20) {
                                this.game.cameraLead = -20;
                            }
                        } else if (this.dx > 0) {
                            ++this.game.cameraLead;
                            if (this.game.cameraLead > 20) {
                                this.game.cameraLead = 20;
                            }
                        } else if (this.game.cameraLead > 0) {
                            --this.game.cameraLead;
                            if (this.game.cameraLead < -20) {
                                this.game.cameraLead = -20;
                            }
                        } else if (this.game.cameraLead < 0) {
                            ++this.game.cameraLead;
                            if (this.game.cameraLead > 20) {
                                this.game.cameraLead = 20;
                            }
                        }
                        // steerTarget is refreshed only when counters[0] is a multiple of 20, so
                        // chasing cats aim at a position up to 20 counts old.
                        if (this.game.counters[0] % 20 == 0) {
                            this.game.steerTarget[0] = this.pos[0];
                            this.game.steerTarget[1] = this.pos[1];
                        }
                        // The camera centres on the cat, shifted horizontally by the lead and
                        // vertically by 20 units.
                        this.game.centerCamera(this.pos[0] + this.game.cameraLead, this.pos[1] + 20, false, false);
                    }
                }
                if (this.hurt <= 0) break;
                ++this.spawnCounter;
                if (this.spawnCounter <= 4) break;
                this.spawnCounter = 0;
                Explosion explosion = new Explosion(this.game, this.pos[0], this.pos[1]);
                this.game.sprites.addElement(explosion);
            }
        }
    }
    /**
     * A burst starts only in mode 0 and only when none is running, that is, when attackTimer is
     * negative.
     */
    public final void startAttack() {
        if (this.state[10] != 0) {
            return;
        }
        if (this.attackTimer < 0) {
            this.attackTimer = 0;
            return;
        }
    }
    public final void turnForward() {
        this.turnTo(this.direction + 1);
    }
}
