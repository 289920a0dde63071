/*
 * Stand-in for MMAPI's (JSR-135) Manager, compiled before MicroEmulator's jars on every classpath:
 * MicroEmulator's own Manager gives no player for the camera. It holds the two createPlayer forms
 * that CameraCanvas calls and hands them to the device stand-ins: "capture://video" to the camera
 * (CameraPlayer) and an audio/mpeg stream to the speaker (SpeakerPlayer). With the system property
 * supports.video.capture set to false the phone has no camera.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("Locator not supported: " + locator);
        }
        if ("false".equals(System.getProperty("supports.video.capture"))) {
            throw new MediaException("Video capture is not supported");
        }
        return register(new CameraPlayer());
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!"audio/mpeg".equals(type)) {
            throw new MediaException("Content type not supported: " + type);
        }
        return register(new SpeakerPlayer(stream));
    }

    /**
     * The host keeps the MIDlet's players and closes those still open when the MIDlet ends.
     */
    private static Player register(Player player) {
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
