/*
 * Starts the game: the constructor stores the MIDlet in a static so quit can reach it, and
 * startApp builds the Game canvas only on its first call, then shows it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, the game's start: it creates the game canvas once and shows it.
 */
public class iApp extends MIDlet {

    public static iApp instance;
    public static Game gameScreen;

    public iApp() {
        instance = this;
    }

    protected void startApp() {
        if (gameScreen == null) {
            gameScreen = new Game();
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (Game.bgmPlayer != null) {
            Game.bgmPlayer.release();
        }
    }

    public static void quit() {
        // notifyDestroyed does not call destroyApp, so quit runs it first to release the music.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
