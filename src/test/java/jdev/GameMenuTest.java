/*
 * Drives the game through GameHost key presses to check the in-game menu and the continue entry of
 * the main menu. Each test builds a host, presses keys until a condition on the canvas or board
 * holds, then asserts on labels, popups and board fields. shownMenu is the shared step that waits
 * for a menu to be on screen before reading its button labels.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9 the in-game menu, J10 continue. */
public class GameMenuTest {
    /**
     * Waiting first makes the labels those of a menu that is actually shown; the cast relies on
     * "buttonLabels" holding a String array.
     */
    private static String[] shownMenu(GameHost host) {
        host.waitFor("a menu", host::menuShown);
        return (String[]) host.get("buttonLabels");
    }

    @Test
    public void theGameMenuResumesSwitchesSoundShowsHelpAndQuitsWithASave() throws Exception {
        GameHost host = GameHost.toMenu();
        host.newGame();
        Board board = host.board();
        // The sound entry's label has two lines: the first is expected while the sound is on and
        // the second after it is switched off, as the checks on entry 1 below show.
        String[] sound = host.canvas.splitLines(host.canvas.labels[9]);
        // pressUntil repeats the left soft key until the host reports button labels, so a press
        // that lands while the game is busy is retried.
        host.pressUntil("the game menu", GameHost.LEFT_SOFT, () -> host.get("buttonLabels") != null);
        assertEquals(sound[0], shownMenu(host)[1]);
        host.pick(1);
        // While the sound is off the music player's state is expected to be non-zero; switching
        // back on in the next pick brings it to 0.
        host.waitFor("the sound off", () -> !board.soundOn && host.canvas.music.getState() != 0);
        host.pressUntil("the game menu", GameHost.LEFT_SOFT, () -> host.get("buttonLabels") != null);
        assertEquals(sound[1], shownMenu(host)[1]);
        host.pick(1);
        host.waitFor("the music", () -> board.soundOn && host.canvas.music.getState() == 0);
        host.pressUntil("the game menu", GameHost.LEFT_SOFT, () -> host.get("buttonLabels") != null);
        host.pick(2);
        host.waitFor("help", () -> host.canvas.screen == 2);
        // SELECT leaves help for screen 101, the running game, not the main menu.
        host.pressUntil("the game again", GameHost.SELECT, () -> host.canvas.screen == 101);
        host.pressUntil("the game menu", GameHost.LEFT_SOFT, () -> host.get("buttonLabels") != null);
        host.pick(0);
        // counters[0] counts game loop ticks, so more than 3 new ticks proves that entry 0 resumed
        // play.
        int ticks = board.counters[0];
        host.waitFor("the game to resume", () -> board.counters[0] > ticks + 3);
        host.pressUntil("the game menu", GameHost.LEFT_SOFT, () -> host.get("buttonLabels") != null);
        host.pick(4);
        // Entry 4 quits, and the popup must carry labels[7] before SELECT leads back to screen
        // 100.
        assertEquals(host.canvas.labels[7], host.popupText());
        host.pressUntil("the main menu", GameHost.SELECT, () -> host.canvas.screen == 100);
        // The in-memory flag is cleared first, so a true value after loadOptions can only come
        // from the save written on quit, taken after sound was switched back on.
        board.soundOn = false;
        board.loadOptions();
        assertTrue("the save holds the sound setting", board.soundOn);
    }

    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception {
        GameHost host = GameHost.toMenu();
        host.pick(0);
        assertEquals(host.canvas.getLine(host.canvas.labels[4], 2), host.popupText());
        host.closePopup();
        host.readDialog(0);
        host.closePopup();
        host.waitFor("level 1", () -> host.board().counter(2, 0, false) == 1);
    }

    @Test
    public void continueBringsBackTheSavedStageScoreAndSound() throws Exception {
        GameHost host = GameHost.start();
        // The save is written after start but before the menu reads it; the three values are
        // checked below as sound off, stage 0 and score 345.
        GameHost.writeSave(false, 0, 345);
        host.waitFor("the main menu", host::menuShown);
        host.pick(0);
        host.readDialog(1);
        Board board = host.board();
        // counter(0) reaching 4 is awaited too, so the stage has finished loading before score and
        // sound are read.
        host.waitFor("level 1", () -> board.counter(2, 0, false) == 1 && board.counter(0, 0, false) == 4);
        assertEquals(345, board.player.score);
        assertFalse(board.soundOn);
        assertEquals(0, board.stage);
    }
}
