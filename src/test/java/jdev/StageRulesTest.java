/*
 * Checks the stage completion rules, the ships that appear from the right, and how packed event
 * words match. Most tests start from a saved stage with GameHost.continueFrom and let the game
 * loop run; runFor waits on the tick counter, and popup text is compared with canvas labels. The
 * last test pauses level 1 and calls applyEvents directly, reading the result through levelState.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Completion rules 1-3 (rule 0 is the stage clear test), boss ships, and event matching. */
public class StageRulesTest {
    /**
     * Waits until counters[0] has grown by more than ticks from the value read now, so
     * runFor(host, 20) lasts at least 21 ticks.
     */
    private static void runFor(GameHost host, int ticks) {
        int from = host.board().counters[0];
        host.waitFor(ticks + " ticks", () -> host.board().counters[0] > from + ticks);
    }

    @Test
    public void ruleOneWaitsForTheLastCat() throws Exception {
        GameHost host = GameHost.continueFrom(2, 0);
        // With the enemies hit and 20 ticks run, no menu may appear while cats are left.
        host.hitEnemies();
        runFor(host, 20);
        assertNull("cats are left", host.get("menuLines"));
        // The kind 18 sprite is hit by the player, then every cat collides with its own nest,
        // which should remove the last cats and show the labels[12] popup.
        host.kind(18).onCollide(host.board().player);
        runFor(host, 5);
        for (Cat cat : host.sprites(Cat.class)) {
            cat.onCollide(cat.owner);
        }
        assertEquals(host.canvas.labels[12], host.popupText());
    }

    @Test
    public void rulesTwoAndThreeCountShipKills() throws Exception {
        GameHost stage3 = GameHost.continueFrom(3, 0);
        // inventory[4] counts ship kills: 9 leaves the stage running, and 10 shows the labels[12]
        // popup.
        stage3.board().player.inventory[4] = 9;
        runFor(stage3, 20);
        assertNull("nine ships are not enough", stage3.get("menuLines"));
        stage3.board().player.inventory[4] = 10;
        assertEquals(stage3.canvas.labels[12], stage3.popupText());
        GameHost stage7 = GameHost.continueFrom(7, 0);
        // A single ship kill is enough here, and closing that popup shows labels[13].
        stage7.board().player.inventory[4] = 1;
        assertEquals(stage7.canvas.labels[12], stage7.popupText());
        stage7.closePopup();
        assertEquals("stage 8 ends the game", stage7.canvas.labels[13], stage7.popupText());
    }

    @Test
    public void shipsComeFromTheRightFallWhenShotDownAndEndTheStageAtSevenEscapes() throws Exception {
        GameHost host = GameHost.continueFrom(3, 0);
        Board board = host.board();
        // Setting counters[0] to 298 moves the tick count forward so the ship spawn is reached at
        // once; the next ship is reached the same way with 448.
        board.counters[0] = 298;
        host.waitFor("a ship", () -> host.sprites(Ship.class).size() == 1);
        Ship ship = host.sprites(Ship.class).get(0);
        // A ship starts right of viewport[8] and sets bossSpawned.
        assertTrue(ship.pos[0] > board.viewport[8]);
        assertTrue(board.bossSpawned);
        // With lifetime 1 the player's hit brings the ship down; it is removed after its fall and
        // counts one kill in inventory[4].
        ship.lifetime = 1;
        ship.onCollide(board.player);
        host.waitFor("the ship's fall", () -> !board.sprites.contains(ship));
        assertEquals(1, board.player.inventory[4]);
        board.counters[0] = 448;
        host.waitFor("the next ship", () -> host.sprites(Ship.class).size() == 1);
        // Six escapes are recorded and the new ship moved to x -40, so its escape is the seventh
        // and shows the labels[11] popup before the main menu.
        board.shipEscapes = 6;
        host.sprites(Ship.class).get(0).pos[0] = -40;
        assertEquals(host.canvas.labels[11], host.popupText());
        host.closePopup();
        host.waitFor("the main menu", host::menuShown);
    }

    @Test
    public void eventsMatchAnyIndexTheStateEntryOrWithBit27TheTrigger() throws Exception {
        GameHost host = GameHost.toMenu();
        host.newGame();
        host.pause();
        Board board = host.board();
        // Action 8 on level 1: entry 1 to flag 5 (entry 0 holds 1, the trigger counter is 0).
        int anyIndex = 8 << 20 | 1 << 10 | 5 << 5 | 1;
        // Bits 24 and up hold an index, matched against applyEvents' third argument; bit 27
        // matches it against the fourth argument, the trigger counter, instead; otherTrigger puts
        // 2 at bit 28.
        int indexOne = 1 << 24 | anyIndex;
        int indexOneOfTrigger = 1 << 27 | indexOne;
        int otherTrigger = 2 << 28 | anyIndex;
        // With a trigger of 0 neither word matches, so applyEvents returns false and entry 1 keeps
        // 1; a trigger of 1 then lets the bit 27 word set it to 5.
        assertFalse(board.applyEvents(new int[]{otherTrigger, indexOneOfTrigger}, 0, 1, 0, null, null));
        assertEquals(1, host.levelState(1, 1));
        board.applyEvents(new int[]{indexOneOfTrigger}, 0, 1, 1, null, null);
        assertEquals(5, host.levelState(1, 1));
        // Entry 1 is set back to 1 before each following case so a change to 5 is visible.
        board.levelState(1, 1, 1, true);
        board.applyEvents(new int[]{indexOne}, 0, 2, 1, null, null);
        assertEquals("index 1 against entry 0 of 2", 1, host.levelState(1, 1));
        board.applyEvents(new int[]{indexOne}, 0, 1, 0, null, null);
        assertEquals(5, host.levelState(1, 1));
        board.levelState(1, 1, 1, true);
        // A word with no index matches whatever third and fourth arguments are given.
        board.applyEvents(new int[]{anyIndex}, 0, 3, 3, null, null);
        assertEquals(5, host.levelState(1, 1));
        // A third argument of 7 applies nothing, even to a word whose index would otherwise match.
        board.applyEvents(new int[]{indexOne}, 0, 7, 1, null, null);
        assertEquals("index 7 means no events", 5, host.levelState(1, 1));
    }
}
