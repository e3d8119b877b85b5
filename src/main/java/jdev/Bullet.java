/*
 * Moves a projectile sprite from a pixel start point and steps it each tick by dx and dy,
 * optionally only every few ticks. When it strikes something other than its owner, or when its
 * delay runs out, it either removes itself at once or, if repeat is set, switches to frame row 1.
 * It then removes itself when that row's animation ends.
 */
package jdev;

public final class Bullet extends Sprite {
	public boolean repeat;
	public byte interval;
	public byte counter;
	short delay;
	Sprite owner;
	public byte damage;

	public Bullet(Board board, short x, short y, byte dirX, byte dirY, Sprite parent, short delay, byte damage) {
		super(board, 0, 0);
		owner = parent;
		short[] tile = game.screenToTile(x, y, null, true);
		this.delay = delay;
		this.damage = damage;
		// Frames always come from sprite type 3, whatever the damage.
		byte spriteType = game.spriteTypes[1][3];
		init((byte) tile[0], (byte) tile[1], game.game.frameSets[spriteType], game.game.groupIds[spriteType], 0, null);
		// Speed sits in bits 10 to 15 of flags, 0 to 63; dirX -1 with speed 4 gives dx -4.
		int v = (flags >> 10) & 63;
		dx = (byte) (dirX * v);
		dy = (byte) (dirY * v);
		pos[0] = x;
		pos[1] = y;
	}

	public final void tick(int key) {
		// delay is the remaining life in ticks. Once it passes below zero, a non-repeating bullet
		// is removed and a repeating one starts its closing animation.
		delay--;
		if (delay < 0) {
			if (!repeat) {
				remove();
				return;
			}else{
				state[7] = 1;
				state[10] = 1;
			}
		}
		// state[6] steps through the frames of row state[7]. On wrap, state[10] set to 1 means the
		// closing animation has finished.
		if (state[6] < frames[state[7]].length - 1) {
			state[6]++;
		} else {
			state[6] = 0;
			switch (state[10]) {
				case 1:
					remove();
					break;
				default:
					break;
			}
		}
		// counter cycles through 1..interval and then 0, and the bullet moves only on 0. With
		// interval 2 the counter runs 1, 2, 0, so it moves on every third tick.
		if (interval > 0) {
			counter++;
			if (counter > interval) {
				counter = 0;
			}
		}
		Sprite blocker;
		short x = pos[0];
		short y = pos[1];
		if (counter == 0) {
			if (dx != 0) {
				x += dx;
			}
			y += dy;
		}
		// The test ignores the owner and kind 4 sprites, and kind 3 sprites unless the blocker is
		// this bullet.
		if ((blocker = game.findBlocker(x, y, (flags >> 16) & 255, (flags >> 24) & 255, this, true)) != null
				&& blocker != owner
				&& (blocker == this || blocker.getKind() != 3)
				&& blocker.getKind() != 4) {
			// Damage is dealt only before the closing animation, so a repeating bullet hits once.
			if (state[10] == 0) {
				blocker.onCollide(this);
			}
			if (!repeat) {
				remove();
				return;
			}else{
				state[7] = 1;
				state[10] = 1;
			}
		} else if (counter == 0) {
			pos[0] += dx;
			pos[1] += dy;
		}
		updateCell();
	}
}
