/*
 * Connects the MIDlet lifecycle to the game. The constructor publishes this instance, creates the
 * GameScreen and fetches the Display. startApp resumes the canvas, and pauseApp raises the shared
 * suspended flag before notifyPaused. destroyApp closes the canvas record store, ignoring any
 * failure, before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static GameScreen canvas;

    public static Display display;
    public static volatile boolean suspended = true;

    public GameMIDlet() {
        instance = this;
        canvas = new GameScreen();
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        if (canvas != null) {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        suspended = true;
        this.notifyPaused();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas.recordStore != null) {
            try {
                canvas.recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        this.notifyDestroyed();
    }
}
