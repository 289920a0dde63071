/*
 * Part of the device stand-ins (CameraPlayer, SpeakerPlayer): a Player whose events go out on the
 * device's own thread, and whose controls are the control interfaces that it implements itself.
 * MicroEmulator's BasicPlayer keeps its state and listeners.
 */
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

abstract class DevicePlayer extends BasicPlayer {
    /**
     * The device's own thread: its work and its events run on it in turn.
     */
    private final Timer thread = new Timer(true);
    private final String contentType;

    DevicePlayer(String contentType) {
        this.contentType = contentType;
    }

    final void runOnDevice(final Runnable work) {
        thread.schedule(new TimerTask() {
            public void run() {
                work.run();
            }
        }, 0);
    }

    final void send(final String event, final Object eventData) {
        runOnDevice(new Runnable() {
            public void run() {
                sendNow(event, eventData);
            }
        });
    }

    /**
     * This is called on the device's thread only.
     */
    final void sendNow(String event, Object eventData) {
        Object[] listeners = getListenersVector().toArray();
        for (int i = 0; i < listeners.length; i++) {
            ((PlayerListener) listeners[i]).playerUpdate(this, event, eventData);
        }
    }

    public void realize() throws MediaException {
        if (getState() == UNREALIZED) {
            setState(REALIZED);
        }
    }

    public void start() throws MediaException {
        super.start();
        send(PlayerListener.STARTED, null);
    }

    public final void close() {
        thread.cancel();
        setState(CLOSED);
        MIDletBridge.removeMediaPlayer(this);
    }

    public final Control getControl(String type) {
        Class[] controls = getClass().getInterfaces();
        for (int i = 0; i < controls.length; i++) {
            if (controls[i].getName().equals(type)) {
                return (Control) this;
            }
        }
        return null;
    }

    public final Control[] getControls() {
        return this instanceof Control ? new Control[] {(Control) this} : new Control[0];
    }

    public final String getContentType() {
        return contentType;
    }
}
