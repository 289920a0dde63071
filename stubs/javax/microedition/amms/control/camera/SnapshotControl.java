/*
 * Stand-in for the AMMS (JSR-234) interface of this name, which no registry serves. It holds only
 * the members and events that CameraCanvas uses.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

public interface SnapshotControl extends Control {
    /**
     * Sent to the player's listeners when the shots are taken.
     */
    String SHOOTING_STOPPED = "SHOOTING_STOPPED";
    /**
     * Sent when a shot cannot be stored; the event data is the reason, a String.
     */
    String STORAGE_ERROR = "STORAGE_ERROR";

    void setDirectory(String directory);

    void setFilePrefix(String prefix);

    void setFileSuffix(String suffix);

    /**
     * This takes maxShots pictures and stores each as a file named prefix, number and suffix.
     */
    void start(int maxShots);
}
