/*
 * Draws a full-screen black canvas with wait.png centred; CameraCanvas shows it while switching
 * screens at startup and after each shot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaitCanvas extends Canvas {
    /**
     * Loaded once for the class when it is first used; a failed load is caught and leaves this
     * null.
     */
    private static Image waitImage;

    static {
        try {
            waitImage = Image.createImage("/wait.png");
        } catch (Exception ex) {
        }
    }

    public WaitCanvas() {
        setFullScreenMode(true);
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(waitImage,
                (getWidth() - waitImage.getWidth()) / 2,
                (getHeight() - waitImage.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
    }
}
