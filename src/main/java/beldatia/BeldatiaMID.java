/*
 * Starts the application by recording the single instance, building the canvas on the splash
 * screen and starting its loop thread before startApp shows it. exitApp relies on that stored
 * instance.
 */
package beldatia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BeldatiaMID extends MIDlet {

    static BeldatiaMID instance;
    static GameCanvas gameCanvas;

    public BeldatiaMID() {
        instance = this;
        gameCanvas = new GameCanvas();
        gameCanvas.screen = GameCanvas.SCREEN_SPLASH;
        new Thread(gameCanvas).start();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
