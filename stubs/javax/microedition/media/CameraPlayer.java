/*
 * Stand-in for the phone's camera, a device that cannot be had here: the Player that
 * Manager.createPlayer("capture://video") gives, which is its own CameraControl, ExposureControl,
 * FocusControl, SnapshotControl and VideoControl. Its settings are a phone's lists. A shot is a
 * blank JPEG of the chosen still resolution, stored under the working directory (the phone path
 * /c:/other/ becomes ./c:/other/) and named prefix, a number that grows with each shot, suffix.
 * There is no viewfinder picture.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.ExposureControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.SnapshotControl;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer extends DevicePlayer
        implements CameraControl, ExposureControl, FocusControl, SnapshotControl, VideoControl {
    private static final int[] STILL_RESOLUTIONS = {640, 480, 1280, 960, 1600, 1200};
    private static final String[] EXPOSURE_MODES = {"auto", "night", "sports", "portrait"};
    private static final int[] ISOS = {100, 200, 400, 800};
    private static final int[] COMPENSATIONS = {-200, -100, 0, 100, 200};

    private int stillResolution = 0;
    private String exposureMode = EXPOSURE_MODES[0];
    private int iso = ISOS[0];
    private int compensation = 0;
    private int focus = -1000;
    private boolean macro = false;
    private String directory = "/";
    private String prefix = "";
    private String suffix = "";
    private int shotNumber = 0;

    CameraPlayer() {
        super("video/x-frame");
    }

    public int[] getSupportedStillResolutions() {
        return (int[]) STILL_RESOLUTIONS.clone();
    }

    public int getStillResolution() {
        return stillResolution;
    }

    public void setStillResolution(int index) {
        stillResolution = index;
    }

    public String[] getSupportedExposureModes() {
        return (String[]) EXPOSURE_MODES.clone();
    }

    public String getExposureMode() {
        return exposureMode;
    }

    public void setExposureMode(String mode) {
        exposureMode = mode;
    }

    public int[] getSupportedISOs() {
        return (int[]) ISOS.clone();
    }

    public int getISO() {
        return iso;
    }

    public void setISO(int iso) {
        this.iso = iso;
    }

    public int[] getSupportedExposureCompensations() {
        return (int[]) COMPENSATIONS.clone();
    }

    public int getExposureCompensation() {
        return compensation;
    }

    public void setExposureCompensation(int compensation) {
        this.compensation = compensation;
    }

    /**
     * The focus is kept as the lens holds it: -1000 while autofocus runs, -1005 when locked.
     */
    public int setFocus(int distance) {
        focus = distance;
        return focus;
    }

    public boolean getMacro() {
        return macro;
    }

    public void setMacro(boolean enable) {
        macro = enable;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setFilePrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setFileSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * The shots are taken on the camera's thread, then SHOOTING_STOPPED is sent. A shot that
     * cannot be stored sends STORAGE_ERROR with the reason and ends the shooting.
     */
    public void start(final int maxShots) {
        runOnDevice(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < maxShots; i++) {
                        store();
                    }
                    sendNow(SHOOTING_STOPPED, null);
                } catch (IOException ex) {
                    sendNow(STORAGE_ERROR, ex.getMessage());
                }
            }
        });
    }

    private void store() throws IOException {
        File folder = new File(".", directory);
        folder.mkdirs();
        File file;
        do {
            shotNumber++;
            file = new File(folder, prefix + shotNumber + suffix);
        } while (file.exists());
        BufferedImage image = new BufferedImage(STILL_RESOLUTIONS[stillResolution * 2],
                STILL_RESOLUTIONS[stillResolution * 2 + 1], BufferedImage.TYPE_INT_RGB);
        try (OutputStream out = new FileOutputStream(file)) {
            ImageIO.write(image, "jpg", out);
        }
    }

    public Object initDisplayMode(int mode, Object argument) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreen) {
    }

    public void setVisible(boolean visible) {
    }
}
