/*
 * A MIDlet that keeps at most one screen alive. showMenu and startGame each release both screens,
 * build the new canvas, start its timer and make it current. releaseScreens, which also runs on
 * destroy and exit, stops the menu animation or game timer before dropping the reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public Display display = Display.getDisplay(this);
    public GameScreen2 menuScreen;
    public GameScreen gameScreen;

    public void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        releaseScreens();
    }

    /**
     * Shows the menu on the first start only; a resume after pauseApp keeps the current screen.
     */
    public void startApp() {
        if (menuScreen == null && gameScreen == null) {
            releaseScreens();
            showMenu((short) 0);
        }
    }

    /**
     * Stopping each timer before nulling its screen keeps a running Timer from repainting a
     * discarded canvas; System.gc then requests collection of the dropped screens.
     */
    public final void releaseScreens() {
        if (menuScreen != null) {
            menuScreen.stopAnimation();
            menuScreen = null;
        }
        if (gameScreen != null) {
            gameScreen.stopTimer();
            gameScreen = null;
        }
        System.gc();
    }

    public final void showMenu(short screen) {
        releaseScreens();
        menuScreen = new GameScreen2(this);
        menuScreen.showScreen(screen);
        menuScreen.startAnimation();
        display.setCurrent(menuScreen);
    }

    public final void startGame(int level, int difficulty) {
        releaseScreens();
        gameScreen = new GameScreen(this, level, difficulty);
        gameScreen.startTimer();
        display.setCurrent(gameScreen);
    }

    public final void exitApp() {
        releaseScreens();
        notifyDestroyed();
    }
}
