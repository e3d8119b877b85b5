/*
 * Drives a ship sprite that drifts left and counts down hits in lifetime. Once lifetime drops
 * below 20, it spawns explosions every fourth tick. At zero it falls until it touches a blocker,
 * then plays frame row 1, after which it is removed and adds one to player inventory[4]. If it
 * passes the left edge, it counts an escape, and enough escapes end play with a save and screen
 * 100.
 */
package jdev;

public final class Ship extends Sprite {
	byte fired;
	int lifetime;

	public Ship(Board layer, int tx, int ty, int dam) {
		super(layer, 0, 0);
		short[] tile = game.screenToTile(tx, ty, null, true);
		byte spriteType = game.spriteTypes[1][13];
		init(tile[0], tile[1], game.game.frameSets[spriteType], game.game.groupIds[spriteType], 0, null);
		pos[0] = (short) tx;
		pos[1] = (short) ty;
		if(game.stage == 7){
			dx = -1;
		}else{
			dx = -2;
		}
		lifetime = dam;
	}
	/**
	 * Lifetime never goes below 0. With dam 25, the sixth hit leaves 19 and starts the explosions.
	 */
	public final void onCollide(Sprite other) {
		lifetime--;
		if(lifetime<0)lifetime = 0;
		if (lifetime< 20) {
			fired = 1;
		}
	}
	public final void tick(int key) {
		// Frame row 1 is the destruction animation, and its last frame gives the reward.
		if (state[6] < frames[state[7]].length - 1) {
			state[6]++;
		} else {
			state[6] = 0;
			switch (state[7]) {
				case 1:
					remove();
					game.player.inventory[4]++;
					break;
				default:
					break;
			}
		}
		if(fired>0&&game.counters[0]%4==0){
			Explosion explosion = new Explosion(game, pos[0] + ((flags >> 16 & 255)), pos[1]);
			game.sprites.addElement(explosion);
		}
		switch (state[7]) {
			case 0:
				if(lifetime <= 0){
					dy = 3;
					dx = -1;
				}
				short ndx = (short) (pos[0] + dx);
				short ndy = (short) (pos[1] + dy);
				Sprite blocker;
				// A blocker only stops the ship once lifetime is 0. Before that, the ship passes
				// through.
				if((blocker  = game.findBlocker(ndx, ndy, (flags >> 16) & 255, (flags >> 24) & 255, this, true)) != null && lifetime <= 0){
					if(blocker != this){
						blocker.onCollide(this);
					}
					state[7] = 1;
				}
				pos[0] += dx;
				pos[1] += dy;
				updateCell();
				// The edge lies twice the flags bits 16–23 value left of zero, so 20 gives -40.
				if(pos[0] <(flags >> 16 & 255)*-2){
						game.shipEscapes++;
						// && binds tighter than ||, so this means stage 3 with 7 escapes, or stage
						// 7 with 1.
						if(game.stage == 3 && game.shipEscapes >= 7 || game.stage == 7 && game.shipEscapes >= 1){
							game.game.showText(game.game.labels[11], null);
							game.save();
							game.clearSprites();
							game.game.clearGameState(game);
							game.game.screen = 100;
							game.game.loadFrameSet(1, game.game.spriteList, true);
						}
					remove();
				}
				break;
			default:
				break;
		}
	}
}
