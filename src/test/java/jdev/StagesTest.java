/*
 * Drives whole-game scenarios through GameHost. Each test resumes a game at a stage index and
 * score with continueFrom and ends the stage with hitEnemies. It then steps through popups, the
 * tally and dialogs in the order the game asks for them, using waitFor to poll until the expected
 * board or canvas state appears.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6 stage clear, J7 game end, J13 level events. */
public class StagesTest {
    @Test
    public void aClearedStageShowsItsTallyThenTheNextStage() throws Exception {
        GameHost host = GameHost.continueFrom(1, 100);
        Board board = host.board();
        host.hitEnemies();
        assertEquals(host.canvas.labels[12], host.popupText());
        // The expected score starts from the 100 given to continueFrom and adds each of the first
        // nine inventory counts times its spawn weight; for example, 2 items of weight 50 add 100.
        int score = 100;
        for (int i = 0; i < 9; i++) {
            score += board.player.inventory[i] * board.spawnWeights[i];
        }
        // Copied to a final local because the lambda cannot capture score, which the loop
        // reassigns.
        int total = score;
        host.closePopup();
        host.waitFor("the score added", () -> board.player.score == total && board.stage == 2);
        host.waitFor("the tally", () -> host.canvas.showingTally && host.canvas.menuSelection == 1);
        host.skipTally();
        host.readDialog(1);
        host.waitFor("level 3", () -> board.counter(2, 0, false) == 3 && board.counter(0, 0, false) == 4);
        // Inventory slot 6 is expected to be empty once the next level is running.
        assertEquals(0, board.player.inventory[6]);
    }

    @Test
    public void underAThousandPointsTheGameEndsAfterStageSeven() throws Exception {
        GameHost host = GameHost.continueFrom(6, 0);
        host.hitEnemies();
        assertEquals(host.canvas.labels[12], host.popupText());
        host.closePopup();
        // With under 1000 points, a second popup, labels[13], follows the clear message before the
        // tally.
        assertEquals(host.canvas.labels[13], host.popupText());
        host.closePopup();
        host.skipTally();
        host.waitFor("the ending", () -> host.canvas.mode == 3);
        // The ending page's lines, once joined, must equal labels[6].
        assertEquals(host.canvas.labels[6], GameHost.joined(host.canvas.pageLines));
        host.readDialog(3);
        host.waitFor("the main menu", () -> host.canvas.screen == 100 && host.menuShown());
    }

    @Test
    public void aThousandPointsLeadOnToStageEight() throws Exception {
        GameHost host = GameHost.continueFrom(6, 1000);
        host.hitEnemies();
        host.closePopup();
        host.skipTally();
        host.readDialog(1);
        // Stage index 7 is expected to run with a level counter of 8.
        host.waitFor("level 8", () -> host.board().counter(2, 0, false) == 8);
        assertEquals(7, host.board().stage);
    }

    @Test
    public void levelEventsHideSpritesByTypeAndWarp() throws Exception {
        GameHost flag = GameHost.continueFrom(1, 0);
        assertEquals(2, flag.levelState(2, 1));
        int hidden = 0;
        for (Sprite sprite : flag.sprites(Sprite.class)) {
            // Sprites whose state[8] is 1 count as hidden when state[7] is -1, and the test
            // expects exactly three of them.
            if (sprite.state[8] == 1) {
                assertEquals(-1, sprite.state[7]);
                hidden++;
            }
        }
        assertEquals(3, hidden);
        GameHost warp = GameHost.continueFrom(4, 0);
        Board board = warp.board();
        // The warp ran its level's leaving event, which set entry 1, then started level 5 again.
        assertEquals(2, warp.levelState(5, 1));
        assertEquals(5, board.counter(2, 0, false));
        assertEquals(board.startX, board.player.state[0]);
        // Restarting the level leaves every sprite of that kind shown, with state[7] set to 0.
        assertTrue(warp.sprites(Sprite.class).stream().filter(s -> s.state[8] == 1).allMatch(s -> s.state[7] == 0));
    }
}
