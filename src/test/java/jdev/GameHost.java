/*
 * Starts the game inside MicroEmulator's Headless runner and drives it from a test thread. It
 * types keys straight into the MainCanvas and reads the canvas's private fields by reflection to
 * see which screen is up. Every helper polls every 20 ms with a time limit and raises
 * AssertionError when the limit passes, so a stuck screen fails the test instead of hanging it.
 * start must come first; the others assume its canvas, and continueFrom writes the save to the
 * record store before picking the continue item.
 */
package jdev;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real CatMID in MicroEmulator's Headless host and drives its canvas with keys. */
final class GameHost {
    /**
     * Key codes handed to keyPressed and keyReleased as they are; their values must match the
     * codes MainCanvas tests for.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2;

    final MIDlet midlet;
    final MainCanvas canvas;

    private GameHost(MIDlet midlet, MainCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the game and waits for its canvas, still on the splash. */
    static GameHost start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Remembers the MIDlet current before launch so a leftover instance from an earlier run is
        // not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // The device is set to 128 x 128 pixels and the MIDlet class is named last.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "128",
            "jdev.CatMID"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Waiting for MainCanvas as well as the new CatMID ensures the canvas field is set
            // before any key is pressed; the limit is 20 s.
            if (midlet instanceof CatMID && midlet != before
                    && Display.getDisplay(midlet).getCurrent() instanceof MainCanvas) {
                return new GameHost(midlet, (MainCanvas) Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the game did not start");
    }

    /** Starts the game, shortens the splash with keys and waits for the main menu. */
    static GameHost toMenu() throws Exception {
        GameHost host = start();
        // Waits until the frame counter reads below 10.
        host.waitFor("the splash", () -> host.canvas.frame < 10);
        // SELECT is pressed every 100 ms for as long as screen stays 0.
        while (host.canvas.screen == 0) {
            host.press(SELECT);
            Thread.sleep(100);
        }
        host.waitFor("the main menu", host::menuShown);
        return host;
    }

    boolean menuShown() {
        // The menu counts as shown only once it has settled: labels set, sliding finished and the
        // slide offset back at 0.
        return get("buttonLabels") != null && !canvas.sliding && (Integer) get("slideOffset") == 0;
    }

    boolean popupShown() {
        // The popup counts as shown once its top rests 4 pixels above the bottom edge, that is,
        // once it has finished moving in.
        return get("menuLines") != null
            && (Short) get("menuTop") == MainCanvas.screenHeight - (Short) get("menuHeight") - 4;
    }

    /** Moves the menu selection to item and picks it. */
    void pick(int item) {
        waitFor("a menu", this::menuShown);
        // Steps one item at a time. For example, from 0 to item 2 it presses DOWN until 1 shows on
        // a settled menu, then again until 2.
        while ((Integer) get("selection") != item) {
            int from = (Integer) get("selection");
            // from is re-read each pass, so the lambda compares against the selection before this
            // step.
            pressUntil("the selection to move", from < item ? DOWN : UP,
                () -> (Integer) get("selection") != from && menuShown());
        }
        // SELECT repeats until the labels are cleared, which marks the menu as closed.
        pressUntil("the menu to close", SELECT, () -> get("buttonLabels") == null);
    }

    /** Pages through a dialog that starts in mode first, until it closes. */
    void readDialog(int first) {
        waitFor("the dialog", () -> canvas.mode == first && canvas.pageLines != null);
        // A negative mode means no dialog page is open, so the loop ends once the last page is
        // dismissed.
        while (canvas.mode >= 0) {
            int shown = canvas.mode;
            pressUntil("the dialog to turn", SELECT, () -> canvas.mode != shown);
        }
    }

    /** Closes the popup text once it is shown. */
    void closePopup() {
        waitFor("a popup", this::popupShown);
        Object shown = get("menuLines");
        pressUntil("the popup to close", SELECT, () -> get("menuLines") != shown);
    }

    /** Starts the game with a save of stage and score, continues it and waits for the level after it. */
    static GameHost continueFrom(int stage, int score) throws Exception {
        GameHost host = start();
        // Written after start, so the save is in the record store before the continue item is
        // picked.
        writeSave(true, stage, score);
        host.pick(0);
        host.readDialog(1);
        // counter 0 equal to 4 is the same running test newGame uses, and counter 2 must equal the
        // saved stage plus one.
        host.waitFor("level " + (stage + 1), () -> host.board().counter(2, 0, false) == stage + 1
            && host.board().counter(0, 0, false) == 4);
        return host;
    }

    /** Waits for the score tally, skips to its end with a key and closes it with another. */
    void skipTally() {
        waitFor("the tally", () -> canvas.showingTally);
        // SELECT repeats until menuSelection reaches 9; a further press then closes the tally.
        pressUntil("the tally's end", SELECT, () -> canvas.menuSelection == 9);
        pressUntil("the tally to close", SELECT, () -> !canvas.showingTally);
    }

    /** Hits every dog, rat and plain nest of the level the way a bullet does. */
    void hitEnemies() {
        for (Sprite sprite : sprites(Sprite.class)) {
            int kind = sprite.getKind();
            // Matches kinds 5, 6, 7, 11, 12, 13 and 14; kind 8 and kind 18 are left alone.
            if (kind >= 5 && kind <= 7 || kind >= 11 && kind <= 14) {
                // The sprite is passed as its own collider.
                sprite.onCollide(sprite);
            }
        }
    }

    /** Reads the state flag entry of level as Board keeps it. */
    int levelState(int level, int entry) {
        return board().levelState(level, entry, 0, false);
    }

    /** From the main menu: new game, the intro dialog, the first hint, then level 1 running. */
    void newGame() {
        pick(1);
        readDialog(0);
        closePopup();
        waitFor("level 1 running", () -> board().counter(0, 0, false) == 4 && board().counter(2, 0, false) == 1);
    }

    void press(int key) {
        // The release follows at once, so each call is one complete tap from the test thread.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /**
     * Presses a key until done holds. A loop that clears its keys as it settles may drop a press
     * that comes just before, so the press is repeated.
     */
    void pressUntil(String what, int key, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            press(key);
            // After each press it polls for up to 700 ms before pressing again, all within the 30
            // s overall limit.
            long wait = System.currentTimeMillis() + 700;
            while (!done.getAsBoolean() && System.currentTimeMillis() < wait) {
                sleep(20);
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns the checked InterruptedException into an AssertionError so callers and lambdas
            // need no throws clause.
            throw new AssertionError(e);
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** The running MIDlet as CatMID holds it, null once it has ended. */
    static Object instance() {
        try {
            // Reads the static field, so get(null) needs no instance.
            Field field = CatMID.class.getDeclaredField("instance");
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The sprites of a class that the level holds now. */
    <T> List<T> sprites(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Filters a copied array, not the live collection the game loop may change during the
        // loop.
        Object[] all = board().sprites.toArray();
        for (Object sprite : all) {
            if (type.isInstance(sprite)) {
                found.add(type.cast(sprite));
            }
        }
        return found;
    }

    /** The first sprite of the level whose kind is kind. */
    Sprite kind(int kind) {
        for (Sprite sprite : sprites(Sprite.class)) {
            if (sprite.getKind() == kind) {
                return sprite;
            }
        }
        // Thrown when the level holds no sprite of that kind; otherwise the first match in the
        // list's order is returned.
        throw new AssertionError("no sprite of kind " + kind);
    }

    /** The lines of a wrapped text as one string. */
    static String joined(String[] lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // Null lines are skipped and no separator is added, so the result is the text run
            // together.
            if (line != null) {
                text.append(line);
            }
        }
        return text.toString();
    }

    /** The text of the popup on screen. */
    String popupText() {
        waitFor("a popup", this::popupShown);
        return joined((String[]) get("menuLines"));
    }

    /** Hides the canvas behind another screen, which pauses the game loop. */
    void pause() {
        // Showing any other displayable hides the canvas; the Form only takes the screen.
        Display.getDisplay(midlet).setCurrent(new Form("other"));
        waitFor("the pause", () -> (Boolean) get("paused"));
        // The extra 200 ms gives the loop time to stop after the flag is set.
        sleep(200);
    }

    /** Shows the canvas again, which resumes the game loop. */
    void resume() {
        Display.getDisplay(midlet).setCurrent(canvas);
        waitFor("the loop to resume", () -> !(Boolean) get("paused"));
    }

    /** Writes a save as Board.save does: sound, stage, score. */
    static void writeSave(boolean sound, int stage, int score) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record is 6 bytes: a boolean, one byte for the stage and a 4-byte score.
        out.writeBoolean(sound);
        out.writeByte(stage);
        out.writeInt(score);
        out.close();
        // Opened with create set, so the store is made if it does not yet exist.
        RecordStore store = RecordStore.openRecordStore("t-wing", true);
        // addRecord adds a new record rather than replacing one already there.
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    Board board() {
        return (Board) get("game");
    }

    /** Reads a private field of the canvas. */
    Object get(String name) {
        try {
            // getDeclaredField sees only fields declared on MainCanvas itself, not inherited ones.
            Field field = MainCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
