/*
 * Stand-in for the AMMS (JSR-234) interface of this name, which no registry serves. It holds only
 * the members that CameraCanvas calls.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface ExposureControl extends Control {
    int[] getSupportedISOs();

    int getISO();

    void setISO(int iso) throws MediaException;

    /**
     * Compensations are in 1/100 EV: 100 is +1 EV.
     */
    int[] getSupportedExposureCompensations();

    int getExposureCompensation();

    void setExposureCompensation(int compensation) throws MediaException;
}
