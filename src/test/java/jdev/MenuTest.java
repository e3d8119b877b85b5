/*
 * Checks the start sequence, main menu navigation, help and about screens, exit and pausing by
 * driving GameHost. Start runs a countdown splash on screen 0, a title on screen 1, then the menu
 * on screen 100; the other tests begin from that menu via GameHost.toMenu. Key presses are retried
 * with pressUntil until the canvas or host reports the expected state.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** J1 start, J2 main menu, J11 help and about, J12 exit, J14 pause. */
public class MenuTest {
    @Test
    public void startCountsDownThenShowsTitleAndMenuWithTheSavedSound() throws Exception {
        GameHost host = GameHost.start();
        // frame counts down during the splash; waiting for 9 or less gives room for a key press to
        // cut it short.
        host.waitFor("the splash", () -> host.canvas.frame <= 9);
        assertEquals(0, host.canvas.screen);
        // A save with the sound off, written while the splash runs, is read back for the menu.
        GameHost.writeSave(false, 0, 0);
        int before = host.canvas.frame;
        host.press(GameHost.SELECT);
        // One SELECT must both lower the frame and bring it to at most 7, so the key skips part of
        // the countdown rather than one step.
        assertTrue("a key shortens the countdown", host.canvas.frame < before && host.canvas.frame <= 7);
        host.waitFor("the title", () -> host.canvas.screen == 1);
        // The title screen is expected to hold exactly two sprites.
        assertEquals(2, host.canvas.spriteList.size());
        host.waitFor("the main menu", host::menuShown);
        assertEquals(100, host.canvas.screen);
        assertFalse(host.board().soundOn);
    }

    @Test
    public void arrowsAndNumberKeysMoveTheSelection() throws Exception {
        GameHost host = GameHost.toMenu();
        // Traced from selection 0: DOWN gives 1, '8' moves down to 2, '2' moves up to 1, UP gives
        // 0, and UP again wraps to 4, the last of five entries.
        int[] keys = {GameHost.DOWN, '8', '2', GameHost.UP, GameHost.UP};
        int[] selections = {1, 2, 1, 0, 4};
        for (int i = 0; i < keys.length; i++) {
            int selection = selections[i];
            // The selection is copied to a local so the lambda captures a fixed value for this
            // step.
            host.pressUntil("selection " + selection, keys[i],
                () -> (Integer) host.get("selection") == selection && host.menuShown());
        }
    }

    @Test
    public void helpAndAboutOpenAndReturnToTheMenu() throws Exception {
        GameHost host = GameHost.toMenu();
        host.pick(2);
        host.waitFor("help", () -> host.canvas.screen == 2);
        host.pressUntil("the menu again", GameHost.SELECT, () -> host.canvas.screen == 100 && host.menuShown());
        host.pick(3);
        host.waitFor("about", () -> host.canvas.screen == 3);
        // In about, DOWN raises the selection to 1 to scroll, and the right soft key leaves for
        // the menu.
        host.pressUntil("about to scroll", GameHost.DOWN, () -> (Integer) host.get("selection") == 1);
        host.pressUntil("the menu again", GameHost.RIGHT_SOFT, () -> host.canvas.screen == 100 && host.menuShown());
    }

    @Test
    public void exitShowsTheExitScreenAndEndsTheMidlet() throws Exception {
        GameHost host = GameHost.toMenu();
        host.pick(4);
        // Exit shows screen 102 with two sprites while the MIDlet instance still exists; it is
        // gone only later, with the "finished" flag set.
        host.waitFor("the exit screen", () -> host.canvas.screen == 102 && host.canvas.spriteList.size() == 2);
        assertNotNull(GameHost.instance());
        host.waitFor("the MIDlet to end", () -> GameHost.instance() == null);
        assertTrue((Boolean) host.get("finished"));
    }

    @Test
    public void hidingTheCanvasPausesTheGameLoop() throws Exception {
        GameHost host = GameHost.toMenu();
        host.newGame();
        // pause hides the canvas; counters[0] must stay the same across half a second and then
        // advance by more than 3 ticks after resume.
        host.pause();
        int ticks = host.board().counters[0];
        Thread.sleep(500);
        assertEquals(ticks, host.board().counters[0]);
        host.resume();
        host.waitFor("the loop to run again", () -> host.board().counters[0] > ticks + 3);
    }
}
