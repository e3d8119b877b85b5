/*
 * Checks the board rules behind a stage by calling board and sprite methods directly on level 1. A
 * single host and board are set up once for the class with the game loop paused, so only the
 * test's own calls move sprites. Before each test the level is restarted and the player's
 * inventory cleared; tests that change fields the restart may not reset, such as stage or
 * counters, put them back themselves. Ticks are driven by calling tick or update in loops with an
 * upper bound.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that flying a stage rests on, checked on level 1 with the game loop paused. */
public class RulesTest {
    /**
     * Shared by every test in the class; set once in startLevelOne and never rebuilt.
     */
    private static GameHost host;
    private static Board board;

    @BeforeClass
    public static void startLevelOne() throws Exception {
        host = GameHost.toMenu();
        host.newGame();
        // Pausing stops the loop so it cannot move sprites between the direct calls the tests
        // make.
        host.pause();
        board = host.board();
    }

    @Before
    public void freshLevel() {
        // Restarting level 1 discards sprites, nests and health changed by the previous test.
        board.startLevel(1, 0, 0, 0);
        board.player.clearInventory();
    }

    /**
     * Grid cells are 24 pixels wide, so the centre of cell 35 is 35 * 24 + 12 = 852.
     */
    private static int centre(int cell) {
        return cell * 24 + 12;
    }

    @Test
    public void wallsBlockByQuarterAndMapEdgesBounceOnlyPlanes() {
        // findBlocker returns the moving sprite itself when a wall blocks it and null when the
        // area is free; points 6 pixels off a centre fall in one quarter of the cell, e.g. 852 + 6
        // = 858 lies in the lower right quarter of column 35.
        Sprite probe = new Sprite(board, 0, 0);
        // Column 35, row 8 blocks its bottom-right quarter; column 37 its bottom-left; 36 is solid.
        assertNull(board.findBlocker(centre(35) - 6, centre(8) - 6, 1, 1, probe, true));
        assertSame(probe, board.findBlocker(centre(35) + 6, centre(8) + 6, 1, 1, probe, true));
        assertSame(probe, board.findBlocker(centre(37) - 6, centre(8) + 6, 1, 1, probe, true));
        assertNull(board.findBlocker(centre(37) + 6, centre(8) - 6, 1, 1, probe, true));
        assertSame(probe, board.findBlocker(centre(36), centre(8), 1, 1, probe, true));
        assertNull(board.findBlocker(centre(10), centre(2), 1, 1, probe, true));
        // Past the left edge a plane turns back; anything else is stopped.
        Player plane = board.player;
        // A plane heading in direction 5 with dx -4 that reaches past the left edge is not
        // blocked: findBlocker turns it to direction 1 and flips dx to 4.
        plane.direction = 5;
        plane.dx = -4;
        assertNull(board.findBlocker(3, centre(2), 7, 4, plane, true));
        assertEquals(1, plane.direction);
        assertEquals(4, plane.dx);
        // A bullet at x 1 moving left is a non-plane sprite, so the edge returns the bullet itself
        // as its blocker.
        Bullet bullet = new Bullet(board, (short) 1, (short) centre(2), (byte) -1, (byte) 0, plane, (short) 8, (byte) 1);
        assertSame(bullet, board.findBlocker(1, centre(2), 2, 2, bullet, true));
    }

    @Test
    public void hitsCutHealthThenTheCatDivesSmokingAndItsNestSendsAnother() {
        Cat cat = host.sprites(Cat.class).get(0);
        Nest nest = cat.owner;
        // Setting state[10] to 0 and moving the cat to cell (10, 2), open sky per the check above,
        // makes it a flying cat out of its nest.
        cat.state[10] = 0;
        board.tileToScreen(10, 2, cat.pos);
        cat.updateCell();
        // A bullet owned by the cat itself must leave its health at 3.
        cat.onCollide(new Bullet(board, cat.pos[0], cat.pos[1], (byte) 0, (byte) 0, cat, (short) 8, (byte) 1));
        assertEquals("its own bullets miss", 3, cat.health);
        Bullet shot = new Bullet(board, cat.pos[0], cat.pos[1], (byte) 0, (byte) 0, board.player, (short) 8, (byte) 1);
        // Player hits count down: the first takes health from 3 to 2 with hurt still 0, the second
        // raises hurt to 1, and the third sets state[10] to 5, hurt to 2 and a direction of 8 or
        // 10.
        cat.onCollide(shot);
        assertEquals(2, cat.health);
        assertEquals(0, cat.hurt);
        cat.onCollide(shot);
        assertEquals(1, cat.hurt);
        cat.onCollide(shot);
        assertEquals(5, cat.state[10]);
        assertEquals(2, cat.hurt);
        assertTrue(cat.direction == 8 || cat.direction == 10);
        // Up to 300 ticks of the cat alone; the loop stops once the board has removed it.
        for (int tick = 0; tick < 300 && board.sprites.contains(cat); tick++) {
            cat.tick(0);
        }
        assertFalse("the dive ends in a crash", board.sprites.contains(cat));
        assertFalse(host.sprites(Explosion.class).isEmpty());
        // The downed cat is credited at inventory index kind + 1, and its nest is expected to have
        // sent a new cat.
        assertEquals(1, board.player.inventory[cat.getKind() + 1]);
        assertTrue(host.sprites(Cat.class).stream().anyMatch(c -> c.owner == nest && c != cat));
        // A hit on the plane shakes the screen.
        board.player.onCollide(new Bullet(board, cat.pos[0], cat.pos[1], (byte) 0, (byte) 0, cat, (short) 8, (byte) 1));
        // One hit takes the plane's health to 9 and sets four ticks of screen shake.
        assertEquals(9, board.player.health);
        assertEquals(4, board.shakeTicks);
    }

    @Test
    public void catsFlyOnWhileThePlaneWaitsOnItsRunwayOnEveryStage() {
        // All eight levels are replayed through update, so the whole stage logic runs for 600
        // ticks each.
        for (int level = 1; level <= 8; level++) {
            board.startLevel(level, 0, 0, 0);
            board.player.clearInventory();
            Map<Nest, Integer> lost = new HashMap<>();
            // 6 then 4: the plane rolls into the first thing on its runway and waits at its base.
            for (int tick = 0; tick < 600; tick++) {
                // The sprite list is copied before update because update can remove sprites, and
                // the removed ones are found by comparing with this copy.
                Object[] before = board.sprites.toArray();
                board.update(tick == 20 ? '6' : tick == 40 ? '4' : 0);
                for (Object sprite : before) {
                    // Only cats with state[10] below 4 that vanished count; each must have ended
                    // at least 100 pixels from the screen position of its start cell in state[2]
                    // and state[3].
                    if (sprite instanceof Cat && sprite != board.player && ((Cat) sprite).state[10] < 4
                            && !board.sprites.contains(sprite)) {
                        Cat cat = (Cat) sprite;
                        short[] start = board.tileToScreen(cat.state[2], cat.state[3], new short[2]);
                        assertTrue("level " + level + ": a cat ended near its nest",
                            Math.hypot(cat.pos[0] - start[0], cat.pos[1] - start[1]) >= 100);
                        lost.merge(cat.owner, 1, Integer::sum);
                    }
                }
            }
            // No nest may lose more than two cats in the run.
            for (int cats : lost.values()) {
                assertTrue("level " + level + ": " + cats + " cats of one nest", cats <= 2);
            }
            for (Nest nest : host.sprites(Nest.class)) {
                // Every nest apart from the player's base must still have state[10] at 0.
                assertTrue("level " + level + ": a nest wrecked", nest == board.player.owner || nest.state[10] == 0);
            }
        }
    }

    @Test
    public void aDroppedBallRuinsTheNestBelowAndCreditsItsKind() {
        // The plane is placed one column left of and two rows above the kind 7 nest, level, with
        // throttle 1 and dx 2, so fire releases a ball that falls onto it.
        Sprite nest = host.kind(7);
        Player plane = board.player;
        plane.state[10] = 0;
        plane.variant = 0;
        plane.direction = 0;
        plane.speedScale = 1;
        plane.dx = 2;
        plane.dy = 0;
        board.tileToScreen(nest.state[0] - 1, nest.state[1] - 2, plane.pos);
        plane.updateCell();
        plane.fire();
        Ball ball = host.sprites(Ball.class).get(0);
        // Only the ball and the nest are ticked, at most 40 times, until the nest's state[10]
        // reads -1.
        for (int tick = 0; tick < 40 && nest.state[10] != -1; tick++) {
            ball.tick(0);
            nest.tick(0);
        }
        assertEquals(-1, nest.state[10]);
        assertEquals(2, nest.state[7]);
        // The ruined nest ends with state[7] 2 and credits inventory index 0.
        assertEquals(1, plane.inventory[0]);
    }

    @Test
    public void aCrashedPlaneRespawnsAtItsBaseForOneAmmo() {
        Player plane = board.player;
        // Moving the plane 100 pixels away shows that the respawn puts it back rather than leaving
        // it in place.
        plane.pos[0] += 100;
        plane.state[10] = 1;
        // state[6] is set to the last frame of frames[0] with state[10] 1, so a single tick
        // finishes that sequence and respawns the plane.
        plane.state[6] = (byte) (plane.frames[0].length - 1);
        plane.tick(0);
        assertEquals(4, plane.state[10]);
        // The respawn costs one ammo (9 at level start, 8 after) and counts 1 at inventory index
        // 5; the plane is back on column startX at its pixel centre.
        assertEquals(8, plane.ammo);
        assertEquals(1, plane.inventory[5]);
        assertEquals(board.startX, plane.state[0]);
        assertEquals(centre(board.startX), plane.pos[0]);
    }

    @Test
    public void aSaveLoadsBackItsSoundStageAndScore() {
        // Values are set, saved, overwritten, then loaded, so the assertions can only pass if
        // load(false) read them from the save.
        board.soundOn = false;
        board.stage = 2;
        board.player.score = 777;
        assertTrue(board.save());
        board.soundOn = true;
        board.stage = 0;
        board.player.score = 0;
        assertTrue(board.load(false));
        assertFalse(board.soundOn);
        assertEquals(2, board.stage);
        assertEquals(777, board.player.score);
        // After a load counter 0 reads 3.
        assertEquals("loaded levels skip their entry events", 3, board.counter(0, 0, false));
        // Stage goes back to 0 because the board is shared with the other tests.
        board.stage = 0;
    }

    @Test
    public void countersPackBytesAndShortsWithoutTouchingTheirNeighbours() {
        // counters is copied first and copied back at the end, since the board is shared.
        int[] saved = board.counters.clone();
        board.counter(0, 4, true);
        board.counter(1, 200, true);
        board.counter(2, 7, true);
        assertEquals(4, board.counter(0, 0, false));
        assertEquals(200, board.counter(1, 0, false));
        assertEquals(7, board.counter(2, 0, false));
        // Byte counters 0, 1 and 2 share counters[1]: 4 | 200 << 8 | 7 << 16 = 509956, and 200
        // reads back as 200, not negative.
        assertEquals(7 << 16 | 200 << 8 | 4, board.counters[1]);
        // Short counters 4 and 5 are written in reverse order and both read back, so neither write
        // clears the other; 0xBEEF returns as 48879, unsigned.
        board.counter(5, 0xBEEF, true);
        board.counter(4, 0x1234, true);
        assertEquals(0xBEEF, board.counter(5, 0, false));
        assertEquals(0x1234, board.counter(4, 0, false));
        System.arraycopy(saved, 0, board.counters, 0, saved.length);
    }

    @Test
    public void spritesRenderInOrderOfHeightWithThePlaneAmongThem() {
        // Twenty updates give the board time to rebuild sortedSprites.
        for (int tick = 0; tick < 20; tick++) {
            board.update(0);
        }
        assertTrue(board.sortedSprites.contains(board.player));
        int last = Integer.MIN_VALUE;
        for (Object sprite : board.sortedSprites.toArray()) {
            // Each sprite's coordinate taken with layout[0] must be no smaller than the one before
            // it.
            int y = ((Sprite) sprite).getCoord(board.layout[0]);
            assertTrue(y >= last);
            last = y;
        }
    }
}
