/*
 * Stand-in for the MMAPI (JSR-135) interface of this name, which MicroEmulator does not hold and
 * no registry serves. It holds only the members that CameraCanvas calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    Object initDisplayMode(int mode, Object argument);

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    void setVisible(boolean visible);
}
