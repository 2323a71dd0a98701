import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; shows the game canvas.
 */
public class Midlet extends MIDlet {
    private DanceCanvas gameCanvas;

    public void startApp() {
        // startApp runs again after a pause, so the canvas is built and shown only on the first
        // call.
        if (gameCanvas == null) {
            gameCanvas = new DanceCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    public void pauseApp() {
        // The host pausing the game pauses it as hiding the canvas does.
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }
}
