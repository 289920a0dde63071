/*
 * Stand-in for the AMMS (JSR-234) interface of this name, which no registry serves. It holds only
 * the members that CameraCanvas calls.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface FocusControl extends Control {
    /**
     * -1000 starts autofocus and -1005 locks the focus where it is. This returns the distance set.
     */
    int setFocus(int distance) throws MediaException;

    boolean getMacro();

    void setMacro(boolean enable) throws MediaException;
}
