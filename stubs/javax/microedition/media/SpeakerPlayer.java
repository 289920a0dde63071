/*
 * Stand-in for the phone's speaker, a device that cannot be had here: the Player that
 * Manager.createPlayer gives for an audio/mpeg stream. It reads the stream when realized and, once
 * started, tells its listeners STARTED and then END_OF_MEDIA, as the sound would play out. Nothing
 * is heard.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

final class SpeakerPlayer extends DevicePlayer {
    private final InputStream stream;

    SpeakerPlayer(InputStream stream) {
        super("audio/mpeg");
        this.stream = stream;
    }

    public void realize() throws MediaException {
        if (getState() == UNREALIZED) {
            try {
                while (stream.read() != -1) {
                }
                stream.close();
            } catch (IOException ex) {
                throw new MediaException(ex.getMessage());
            }
        }
        super.realize();
    }

    public void start() throws MediaException {
        super.start();
        send(PlayerListener.END_OF_MEDIA, null);
    }
}
