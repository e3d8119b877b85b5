/*
 * MIDlet entry point. startApp shows a MainCanvas, creating one if needed, and the static exit
 * ends the application through the last constructed instance.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID
extends MIDlet {
    private MainCanvas canvas = new MainCanvas();
    private static CatMID instance;
    public CatMID() {
        instance = this;
    }
    public final void destroyApp(boolean bl) {
    }
    public final void pauseApp() {
    }
    public static final void exit() {
        instance.notifyDestroyed();
        instance = null;
    }
    public final void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }
}
