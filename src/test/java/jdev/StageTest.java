/*
 * Plays level 1 through GameHost key presses: the intro and dialog of a new game, flying the
 * plane, the enemies' behaviour, and the game over that follows a wrecked base. Tests wait on
 * canvas modes, popup text from the canvas labels and board scripts, and sprite fields, using
 * pressUntil to retry keys until the expected state appears. The last test also opens the record
 * store to check the save that game over leaves.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J3 new game, J4 flying, J5 enemies, J8 game over, on level 1. */
public class StageTest {
    @Test
    public void newGameShowsTheIntroThenRunsLevelOneWithItsFirstHint() throws Exception {
        GameHost host = GameHost.toMenu();
        host.pick(1);
        // Mode 0 with page lines is the intro, whose joined text must equal labels[8].
        host.waitFor("the intro", () -> host.canvas.mode == 0 && host.canvas.pageLines != null);
        assertEquals(host.canvas.labels[8], GameHost.joined(host.canvas.pageLines));
        // Nothing of the dialog level's overlay layer is drawn over the text.
        for (int[] row : host.board().grid) {
            for (int cell : row) {
                // Bits 8 to 11 of each grid cell are read by shift and mask; all must be zero.
                assertEquals(0, cell >> 8 & 15);
            }
        }
        // Each SELECT moves the dialog on one mode, and mode n shows line n - 1 of script[0][0]; a
        // negative mode means the dialog closed.
        String[] dialog = host.canvas.splitLines(host.board().script[0][0]);
        for (int mode = 1; mode <= 2; mode++) {
            int shown = mode;
            host.pressUntil("dialog line " + mode, GameHost.SELECT, () -> host.canvas.mode == shown);
            assertEquals(dialog[mode - 1], GameHost.joined(host.canvas.pageLines));
        }
        host.pressUntil("the dialog to close", GameHost.SELECT, () -> host.canvas.mode < 0);
        Board board = host.board();
        assertEquals(host.canvas.splitLines(board.script[0][1])[0], host.popupText());
        host.closePopup();
        assertEquals(1, board.counter(2, 0, false));
        assertEquals(board.startX, board.player.state[0]);
        // The plane starts at column startX with 9 ammo, and once the level runs oneShot[0] reads
        // 0.
        assertEquals(9, board.player.ammo);
        int ticks = board.counters[0];
        host.waitFor("the level to run", () -> board.counters[0] > ticks + 5);
        assertEquals(0, board.oneShot[0]);
    }

    @Test
    public void thePlaneTakesOffTurnsFiresDropsAndCrashesIntoTheGround() throws Exception {
        GameHost host = GameHost.toMenu();
        host.newGame();
        Board board = host.board();
        Player plane = board.player;
        // A quiet sky, so that no cat downs the plane before the keys are tried: their nests are
        // ruined and the cats gone.
        host.pause();
        host.kind(11).onCollide(plane);
        host.kind(18).onCollide(plane);
        board.sprites.removeAll(host.sprites(Cat.class));
        host.resume();
        int startX = plane.pos[0];
        int startY = plane.pos[1];
        // Each '6' raises speedScale by one; at 2 the plane must move right along the runway
        // without changing height.
        host.pressUntil("throttle 1", '6', () -> plane.speedScale == 1);
        host.pressUntil("throttle 2", '6', () -> plane.speedScale == 2);
        host.waitFor("the run along the runway", () -> plane.pos[0] > startX + 8 && plane.pos[1] == startY);
        host.press('2');
        assertEquals(host.canvas.splitLines(board.script[0][1])[1], host.popupText());
        host.closePopup();
        host.waitFor("the climb", () -> plane.pos[1] < startY - 30);
        // viewport[7] must rise as the plane climbs, showing the camera follows it.
        int camera = board.viewport[7];
        host.waitFor("the camera to follow", () -> board.viewport[7] > camera);
        host.press('3');
        assertEquals(host.canvas.splitLines(board.script[0][1])[3], host.popupText());
        host.closePopup();
        Ball ball = host.sprites(Ball.class).get(0);
        // The dropped ball's dy must grow by more than 2, so it speeds up as it falls.
        int fall = ball.dy;
        host.waitFor("the ball to fall", () -> ball.dy > fall + 2);
        // A one-element array lets the lambda keep the largest bullet count seen; the burst must
        // peak at exactly 3 before attackTimer goes negative.
        int[] most = {0};
        host.press('5');
        host.waitFor("a burst of 3 bullets", () -> (most[0] = Math.max(most[0], host.sprites(Bullet.class).size())) >= 3);
        host.waitFor("the burst to end", () -> plane.attackTimer < 0);
        assertEquals(3, most[0]);
        host.pressUntil("the hint of the 8 key", '8', () -> host.get("menuLines") != null);
        assertEquals(host.canvas.splitLines(board.script[0][1])[2], host.popupText());
        host.closePopup();
        host.pressUntil("throttle down", '4', () -> plane.speedScale == 1);
        // '4' lowers the throttle to 1, '1' flips the plane to variant 1, and '*' toggles hideHUD
        // on and off.
        host.pressUntil("the flip", '1', () -> plane.variant == 1);
        host.pressUntil("the status bar hidden", '*', () -> board.hideHUD);
        host.pressUntil("the status bar back", '*', () -> !board.hideHUD);
        // Flipped, 2 turns clockwise: down into the ground, then the plane respawns at its base.
        host.pressUntil("a dive", '2', () -> plane.direction == 9 || plane.state[10] != 0);
        // The crash shows as state[10] 2 or 3 and the respawn as 4, back at the start position
        // with 8 ammo.
        host.waitFor("the crash", () -> plane.state[10] == 2 || plane.state[10] == 3);
        host.waitFor("the respawn", () -> plane.state[10] == 4);
        assertEquals(8, plane.ammo);
        assertEquals(startX, plane.pos[0]);
        assertEquals(startY, plane.pos[1]);
    }

    @Test
    public void enemiesFlyShootDriveAndDie() throws Exception {
        GameHost host = GameHost.toMenu();
        host.newGame();
        Board board = host.board();
        // Level 1 starts with two cats; one must leave its nest and fire, and the kind 12 sprite
        // must move left by more than 5 pixels.
        assertEquals(2, host.sprites(Cat.class).size());
        host.waitFor("a cat out of its nest", () -> host.sprites(Cat.class).stream().anyMatch(c -> c.state[10] == 0));
        host.waitFor("a cat's burst", () -> host.sprites(Bullet.class).stream().anyMatch(b -> b.owner instanceof Cat));
        Sprite rat = host.kind(12);
        int ratX = rat.pos[0];
        host.waitFor("the rat to drive left", () -> rat.pos[0] < ratX - 5);
        // Rolling along the runway brings the plane near the dog, which shoots, and then into it.
        Dog dog = host.sprites(Dog.class).get(0);
        host.pressUntil("the roll", '6', () -> board.player.speedScale == 2);
        // The dog fires at the rolling plane and is then destroyed, ending with state[7] 5 and
        // credited in inventory[6].
        host.waitFor("the dog's shot", () -> host.sprites(Bullet.class).stream().anyMatch(b -> b.owner == dog));
        host.waitFor("the dog's end", () -> dog.state[10] == -1);
        assertEquals(1, board.player.inventory[6]);
        assertEquals(5, dog.state[7]);
    }

    @Test
    public void aWreckedBaseEndsTheGameAtTheNextCrash() throws Exception {
        GameHost host = GameHost.toMenu();
        host.newGame();
        Board board = host.board();
        Sprite rat = host.kind(6);
        Sprite base = board.player.owner;
        // The kind 6 sprite is moved two columns right of the start cell, which brings a warning
        // message and then wrecks the base.
        board.tileToScreen(board.startX + 2, board.startY, rat.pos);
        host.waitFor("the warning", () -> board.messageTimer > 0);
        host.waitFor("the base wrecked", () -> base.state[10] == -1);
        // Any throttle starts the roll; with the base gone the next crash ends the game with the
        // labels[11] popup.
        host.pressUntil("the roll", '6', () -> board.player.speedScale > 0);
        host.waitFor("the end", () -> host.get("menuLines") != null);
        assertEquals(host.canvas.labels[11], host.popupText());
        host.closePopup();
        host.waitFor("the main menu", host::menuShown);
        // After game over the "t-wing" record store is expected to hold exactly one record.
        RecordStore store = RecordStore.openRecordStore("t-wing", false);
        assertTrue(store.getNumRecords() == 1);
        store.closeRecordStore();
    }
}
