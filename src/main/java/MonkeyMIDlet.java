/*
 * The entry point the host starts. The constructor publishes the instance in the static app field.
 * startApp builds the single GameCanvas the first time and shows it. exitApp runs destroyApp and
 * then notifyDestroyed, which ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * the MIDlet the phone starts; it makes the one GameCanvas, which runs the whole game
 */
public class MonkeyMIDlet extends MIDlet {
    public static MonkeyMIDlet app = null;
    private GameCanvas canvas = null;

    public MonkeyMIDlet() {
        // This is set before startApp runs, so code outside the MIDlet, such as GameHarness, can
        // poll this field to find the running instance and its Display.
        app = this;
    }

    protected void startApp() {
        // after a pause the same canvas is shown again
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * notifyDestroyed tells the host the MIDlet is finished, and ExitTest detects this as the
     * emulator dropping the MIDlet's context.
     */
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
