/*
 * Stand-in for the AMMS (JSR-234) interface of this name, which no registry serves. It holds only
 * the members that CameraCanvas calls.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

public interface CameraControl extends Control {
    /**
     * The resolutions come as width, height pairs: {640,480, 1600,1200} lists two.
     */
    int[] getSupportedStillResolutions();

    /**
     * The resolution is an index of a pair in getSupportedStillResolutions.
     */
    int getStillResolution();

    void setStillResolution(int index);

    String[] getSupportedExposureModes();

    String getExposureMode();

    void setExposureMode(String mode);
}
