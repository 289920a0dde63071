/*
 * The MIDlet entry point. It reads the version and save directory from application properties,
 * builds the camera canvas once, and remembers the current screen across pause and resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Photograph extends MIDlet {
    public static String appVersion;
    public static String savePath;

    private Display display;
    /**
     * Saved on pause and restored by startApp; null means the first start, which shows the camera
     * canvas.
     */
    private Displayable lastDisplayable;
    private CameraCanvas cameraCanvas;

    public Photograph() {
        appVersion = getAppProperty("MIDlet-Version");

        // taken from JAD:
        savePath = getAppProperty("path");
        // An unset or empty path property falls back to a built-in directory, which CameraCanvas
        // uses for saved shots.
        if (savePath == null || savePath.equals("")) {
            savePath = "/c:/other/";
        }

        display = Display.getDisplay(this);
        cameraCanvas = new CameraCanvas(this, display);
    }

    public final void startApp() {
        if (lastDisplayable == null) {
            display.setCurrent(cameraCanvas);
        } else {
            display.setCurrent(lastDisplayable);
        }
    }

    public final void pauseApp() {
        lastDisplayable = display.getCurrent();
    }

    public final void destroyApp(boolean unconditional) {
        lastDisplayable = null;
        display.setCurrent(null);
    }

    /**
     * Called by the Hide command: records the current screen, tells the platform the MIDlet is
     * paused, and clears the display so startApp can restore that screen later.
     */
    public final void hideApp() {
        pauseApp();
        notifyPaused();
        display.setCurrent(null);
    }

    public final void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }
}
