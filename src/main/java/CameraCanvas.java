/*
 * Runs a full-screen still camera on the AMMS camera controls. A thread started by the constructor
 * creates and realizes a capture player, reads its controls and supported values, and starts it.
 * The player's STARTED event, delivered to playerUpdate, sets shooting. That flag switches paint
 * from the wait or error screen to an overlay of current settings, and it unlocks most keys. Keys
 * cycle resolution, exposure mode, ISO, compensation and macro, drive focus and take snapshots.
 * Commands open the help and multi-shot forms, and startMultiShot chains timer tasks that share
 * shotsLeft and intervalSeconds.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.ExposureControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.SnapshotControl;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Acts as its own command listener, as the player listener for both the camera player and each
 * shutter sound player, and as the Runnable for the startup thread.
 */
public final class CameraCanvas extends Canvas
        implements CommandListener, PlayerListener, Runnable {

    /**
     * Device key codes compared with keyCode in keyPressed and keyReleased. They are static but
     * not final, so other code can reassign them, and several share a branch with a standard
     * number key.
     */
    public static int KEY_FIRE = -5;
    public static int KEY_FOCUS = -25;
    public static int KEY_CAPTURE = -26;
    public static int KEY_EXIT = -35;
    public static int KEY_GAME_A = -13;
    public static int KEY_GAME_B = -14;

    private Photograph midlet;
    private Display display;
    private Image waitImage;
    private Image isoIcon;
    private Image compensationIcon;
    private Image resolutionIcon;
    private Image centerIcon;
    private Command exitCommand = new Command("Exit", Command.BACK, 0);
    private Command hideCommand = new Command("Hide", Command.OK, 0);
    private Command multiCommand = new Command("Multi", Command.OK, 0);
    private Command helpCommand = new Command("Help", Command.OK, 0);
    private Player player;
    private VideoControl videoControl;
    private CameraControl cameraControl;
    private ExposureControl exposureControl;
    private SnapshotControl snapshotControl;
    private FocusControl focusControl;
    /**
     * Supported values are read once in startCamera; the key handlers step through them by index
     * and wrap to 0.
     */
    private String[] exposureModes;
    /**
     * Indexed the same way as CameraControl's still resolution, so paint looks up the current name
     * with getStillResolution.
     */
    private String[] resolutionNames;
    private int[] isoValues;
    private int[] compensationValues;
    /**
     * Set to true only by the STARTED event; paint and keyPressed both branch on it.
     */
    private boolean shooting = false;
    /**
     * Non-null only after startCamera fails; paint then shows it, wrapped to the screen width,
     * instead of the wait image.
     */
    private String errorMessage;
    /**
     * Toggled by key 0; paint draws the settings overlay only while this is true and shooting is
     * set.
     */
    private boolean showInfo = true;
    /**
     * Written by startMultiShot, then read and decremented by shootNext on timer threads.
     */
    private int shotsLeft;
    private int intervalSeconds;

    public CameraCanvas(Photograph midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        setFullScreenMode(true);

        addCommand(exitCommand);
        addCommand(multiCommand);
        addCommand(hideCommand);
        addCommand(helpCommand);
        setCommandListener(this);

        // Icons load in sequence, so the first resource that fails to load skips every icon after
        // it.
        try {
            waitImage = Image.createImage("/wait.png");
            isoIcon = Image.createImage("/iso.png");
            compensationIcon = Image.createImage("/compensations.png");
            resolutionIcon = Image.createImage("/resolutions.png");
            centerIcon = Image.createImage("/center.png");
        } catch (IOException ex) {
        }

        // The camera is set up on a separate thread running run, so the constructor returns at
        // once and paint shows the wait image until the player starts.
        new Thread(this).start();
    }

    public final void run() {
        startCamera();
    }

    /**
     * Packs space-separated words greedily: a word joins the current line if the joined string
     * fits within width, otherwise the line is closed and the word starts a new one. A word wider
     * than width stays whole on its own line, and an empty text gives one empty line. For example,
     * with room only for "no camera", the text "no camera found" gives {"no camera", "found"}.
     */
    private static String[] splitText(String text, int width, Font font) {
        String currentWord;
        int pos;
        Vector words = new Vector();

        // Splits on single spaces, so two spaces in a row yield an empty word, which later adds an
        // extra space to its line.
        while ((pos = text.indexOf(" ")) != -1) {
            currentWord = text.substring(0, pos);
            words.addElement(currentWord);
            text = text.substring(pos + 1);
        }
        words.addElement(text);

        Vector lines = new Vector();
        currentWord = "" + words.elementAt(0);
        for (int i = 1; i < words.size(); i++) {
            if (font.stringWidth(currentWord + " " + words.elementAt(i)) > width) {
                lines.addElement(currentWord);
                currentWord = "" + words.elementAt(i);
            } else {
                currentWord += " " + words.elementAt(i);
            }
        }
        lines.addElement(currentWord);

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = "" + lines.elementAt(i);
        }

        return result;
    }

    /**
     * Pads 0 to 9 with a leading zero, so 7 gives "07" and 12 stays "12", which keeps the file
     * prefix fixed-width.
     */
    private static String twoDigits(int number) {
        if (number < 10) {
            return "0" + number;
        } else {
            return "" + number;
        }
    }

    /**
     * Draws text white on black into a 21-pixel-high strip two pixels wider than the text, then
     * turns it a quarter turn with a Sprite. The result is 21 pixels wide and text width + 2
     * pixels high. A new image is created on every call, and paint calls this on every repaint.
     */
    private static Image renderLabel(Graphics graphics, String text) {
        int width = graphics.getFont().stringWidth(text) + 2;
        Image image = Image.createImage(width, 21);
        Graphics imageGraphics = image.getGraphics();
        imageGraphics.setFont(graphics.getFont());
        imageGraphics.setColor(0x00000000);
        imageGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        imageGraphics.setColor(0xffffffff);
        imageGraphics.drawString(text, 1, 0, Graphics.LEFT | Graphics.TOP);

        Sprite sprite = new Sprite(image);
        // The reference pixel is the top-left corner, placed at x = height-1. After TRANS_ROT90
        // the top-left corner becomes the top-right, so the rotated label fills rotatedImage
        // from x = 0.
        sprite.defineReferencePixel(0, 0);
        sprite.setRefPixelPosition(image.getHeight() - 1, 0);
        sprite.setTransform(Sprite.TRANS_ROT90);
        // Width and height swap for the rotated copy, so a 40-pixel-wide label becomes 21 by 40.
        Image rotatedImage = Image.createImage(image.getHeight(), image.getWidth());
        sprite.paint(rotatedImage.getGraphics());

        return rotatedImage;
    }

    /**
     * Before the camera starts, this clears to black and centres either the wait image or the
     * wrapped error. Once shooting, it fills no background and only draws the overlay, and only
     * while showInfo is set.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (!shooting) {
            graphics.setColor(0x00000000);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            if (errorMessage == null) {
                graphics.drawImage(waitImage,
                        (getWidth() - waitImage.getWidth()) / 2,
                        (getHeight() - waitImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);

            } else {
                graphics.setColor(0x00ffffff);
                String[] lines = splitText(errorMessage, getWidth(), graphics.getFont());
                // Centres the text block vertically: 3 lines of a 13-pixel font on a 320-pixel
                // screen give top = (320 - 39) / 2 = 140.
                int top = (getHeight() - graphics.getFont().getHeight() * lines.length) / 2;

                for (int i = 0; i < lines.length; i++) {
                    graphics.drawString(lines[i], (getWidth() - graphics.getFont().stringWidth(lines[i])) / 2, top, Graphics.TOP | Graphics.LEFT);
                    top += graphics.getFont().getHeight();
                }
            }
        } else {
            if (showInfo) {
                graphics.drawImage(resolutionIcon, 2, 2, Graphics.TOP | Graphics.LEFT);
                // The resolution label sits below the icon at y = 25, named by the current still
                // resolution index.
                graphics.drawImage(renderLabel(graphics, resolutionNames[cameraControl.getStillResolution()]), 2, 25, Graphics.TOP | Graphics.LEFT);

                try {
                    // Looks for an icon named after the mode with '/' turned into '_'; a mode
                    // "a/b" loads "/exposuremode/a_b.png", drawn 32 pixels from the right edge.
                    graphics.drawImage(Image.createImage("/exposuremode/" + cameraControl.getExposureMode().replace('/', '_') + ".png"),
                            getWidth() - 32,
                            2,
                            Graphics.TOP | Graphics.LEFT);
                } catch (IOException ex) {
                    // With no such resource, the mode name is drawn instead, as a rotated label
                    // flush with the right edge.
                    Image modeLabel = renderLabel(graphics, cameraControl.getExposureMode());
                    graphics.drawImage(modeLabel,
                            getWidth() - modeLabel.getWidth() - 2,
                            2,
                            Graphics.TOP | Graphics.LEFT);
                }

                graphics.drawImage(isoIcon, 2, getHeight() - isoIcon.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                Image isoLabel = renderLabel(graphics, "" + exposureControl.getISO());
                // The ISO label sits above the bottom-left icon with a 2-pixel gap: y = height -
                // label height - icon height - 4.
                graphics.drawImage(isoLabel, 2, getHeight() - isoLabel.getHeight() - isoIcon.getHeight() - 4, Graphics.TOP | Graphics.LEFT);

                graphics.drawImage(compensationIcon, getWidth() - compensationIcon.getWidth() - 2, getHeight() - compensationIcon.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                Image compensationLabel = renderLabel(graphics, "" + exposureControl.getExposureCompensation());
                graphics.drawImage(compensationLabel, getWidth() - compensationLabel.getWidth() - 2, getHeight() - compensationLabel.getHeight() - compensationIcon.getHeight() - 4, Graphics.TOP | Graphics.LEFT);

                try {
                    // Shows the macro or infinity icon, vertically centred at the left edge; a
                    // missing image just leaves it out.
                    if (focusControl.getMacro()) {
                        graphics.drawImage(Image.createImage("/macro.png"), 2, (getHeight() - 21) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(Image.createImage("/infinity.png"), 2, (getHeight() - 21) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                } catch (IOException ex) {
                }

                graphics.drawImage(centerIcon, (getWidth() - centerIcon.getWidth()) / 2, (getHeight() - centerIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Help and Multi replace the screen with forms that are given this canvas and come back
     * through showCanvas. Hide and Exit are handed to the MIDlet.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            midlet.exitApp();

        } else if (command == hideCommand) {
            midlet.hideApp();

        } else if (command == helpCommand) {
            display.setCurrent(new HelpForm(this));

        } else if (command == multiCommand) {
            display.setCurrent(new MultiShotForm(this));
        }
    }

    /**
     * Used by the forms and by startMultiShot to bring this canvas back to the front.
     */
    public final void showCanvas() {
        display.setCurrent(this);
    }

    /**
     * The first shot fires after delay seconds, and each shot schedules the next on a new Timer,
     * which is cancelled when its task runs.
     * With count 3, interval 6 and delay 5, shots fire at 5, 11 and 17 s, and a timer at 23 s
     * finds no shots left and stops. A count of 0 shoots nothing.
     */
    public final void startMultiShot(int count, int interval, int delay) {
        // The multi-shot form is on screen when Start is chosen, so the canvas is shown again
        // before the series is scheduled.
        showCanvas();
        // A new call overwrites these shared values, and any timer task still pending from an
        // earlier series reads the new ones.
        shotsLeft = count;
        intervalSeconds = interval;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            
            public void run() {
                timer.cancel();
                shootNext();
            }
        }, delay * 1000);
    }

    /**
     * Runs on a timer thread. Each run takes one shot and schedules itself again after
     * intervalSeconds, so a series ends with a run that finds shotsLeft at 0 and schedules
     * nothing. The count drops before the shot starts.
     */
    private void shootNext() {
        if (shotsLeft > 0) {
            shotsLeft--;
            // Asks for a single frame; the end of shooting comes back to playerUpdate as
            // SHOOTING_STOPPED.
            snapshotControl.start(1);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                public void run() {
                    timer.cancel();
                    shootNext();
                    
                }
            }, intervalSeconds * 1000);
        }
    }

    /**
     * Receives events from the camera player and from each shutter sound player, and tells them
     * apart only by event type.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.STARTED) {
            // shooting is set before this canvas is shown again, so its next paint takes the
            // overlay branch.
            shooting = true;
            display.setCurrent(new WaitCanvas());
            display.setCurrent(this);

        } else if (event == SnapshotControl.SHOOTING_STOPPED) {
            display.setCurrent(new WaitCanvas());

            Player shutterPlayer = null;
            try {
                // The shutter sound gets its own player with this listener, so its END_OF_MEDIA
                // comes back here and closes it.
                InputStream inputStream = getClass().getResourceAsStream("/shutter.mp3");
                shutterPlayer = Manager.createPlayer(inputStream, "audio/mpeg");
                shutterPlayer.addPlayerListener(this);
                shutterPlayer.realize();
                shutterPlayer.start();
            } catch (IOException ex) {
            } catch (MediaException ex) {
                // On a media error, the partly built shutter player is closed, no sound plays, and
                // the canvas is still shown again below.
                if (shutterPlayer != null) {
                    shutterPlayer.close();
                }
            }
            display.setCurrent(this);

        } else if (event == PlayerListener.END_OF_MEDIA) {
            // The parameter player shadows the field, so this closes whichever player reached its
            // end, such as a finished shutter sound player.
            player.close();

        } else if (event == SnapshotControl.STORAGE_ERROR) {
            // The event data is cast to String and used as the alert text.
            showAlert("STORAGE ERROR", (String) eventData);
        }
    }

    /**
     * The alert stays until the user dismisses it, after which the display returns to this canvas.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(title);
        alert.setString(message);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, this);
    }

    /**
     * This returns the position of the current ISO in the supported list, or isoValues.length when
     * the value is not listed, so the next key press goes to the first entry. The same rule holds
     * for the two index methods below.
     */
    private int isoIndex() {
        int value = exposureControl.getISO();
        int index = 0;

        // With isoValues {100, 200, 400}, ISO 200 gives 1 and ISO 800 gives 3.
        while (index < isoValues.length && isoValues[index] != value) {
            index++;
        }

        return index;
    }

    private int compensationIndex() {
        int value = exposureControl.getExposureCompensation();
        int index = 0;

        while (index < compensationValues.length && compensationValues[index] != value) {
            index++;
        }

        return index;
    }

    private int exposureModeIndex() {
        String currentMode = cameraControl.getExposureMode();
        int index = 0;

        while (index < exposureModes.length && !exposureModes[index].equals(currentMode)) {
            index++;
        }
        return index;
    }

    /**
     * Controls are fetched only after realize, because an unrealized player does not provide them.
     * Directory, prefix and display mode are set before start. On failure, player is closed and
     * null, shooting stays false, and a repaint shows errorMessage.
     */
    private void startCamera() {
        try {
            // realize can block while the device is prepared; this runs on the thread started by
            // the constructor.
            player = Manager.createPlayer("capture://video");
            player.addPlayerListener(this);
            player.realize();

            cameraControl = (CameraControl) player.getControl("javax.microedition.amms.control.camera.CameraControl");
            exposureControl = (ExposureControl) player.getControl("javax.microedition.amms.control.camera.ExposureControl");
            snapshotControl = (SnapshotControl) player.getControl("javax.microedition.amms.control.camera.SnapshotControl");
            focusControl = (FocusControl) player.getControl("javax.microedition.amms.control.camera.FocusControl");

            exposureModes = cameraControl.getSupportedExposureModes();

            {
                // resolutions come as width/height pairs; shown as height*width
                int[] supportedResolutions = cameraControl.getSupportedStillResolutions();
                // Halving drops a trailing unpaired value; {640, 480, 1280, 960} gives {"480*640",
                // "960*1280"}.
                resolutionNames = new String[supportedResolutions.length / 2];
                for (int i = 0; i < resolutionNames.length; i++) {
                    resolutionNames[i] = "" + supportedResolutions[i * 2 + 1] + "*" + supportedResolutions[i * 2];
                }
            }
            isoValues = exposureControl.getSupportedISOs();
            compensationValues = exposureControl.getSupportedExposureCompensations();

            Calendar calendar = Calendar.getInstance();
            snapshotControl.setDirectory(Photograph.savePath);
            // The prefix is stamped with day, hour, minute and second at camera start, so day 5 at
            // 14:03:09 gives "img05140309". It is set only here, so every shot of the session uses
            // it.
            snapshotControl.setFilePrefix("img" + twoDigits(calendar.get(Calendar.DATE)) + twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + twoDigits(calendar.get(Calendar.MINUTE)) + twoDigits(calendar.get(Calendar.SECOND)));
            snapshotControl.setFileSuffix(".jpg");

            videoControl = (VideoControl) player.getControl("javax.microedition.media.control.VideoControl");
            // The video is bound to this canvas and then shown full screen on it.
            videoControl.initDisplayMode(257, this);
            videoControl.setDisplayFullScreen(true);
            videoControl.setVisible(true);

            // Starting the player leads to the STARTED event in playerUpdate, which sets shooting.
            player.start();

        } catch (IOException ex) {
            // Closing releases the device after a partial setup; shooting never becomes true, so
            // only EXIT and 0 keep working.
            if (player != null) {
                player.close();
            }
            player = null;
            errorMessage = "IOException: " + ex.getMessage();
            repaint();

        } catch (MediaException ex) {
            if (player != null) {
                player.close();
            }
            player = null;
            errorMessage = "MediaException: " + ex.getMessage();
            repaint();
        }
    }

    /**
     * Releasing FOCUS or 5 while shooting sets focus to -1005, after the press of the same key set
     * -1000.
     */
    public final void keyReleased(int keyCode) {
        if (shooting && (keyCode == KEY_FOCUS || keyCode == KEY_NUM5)) {
            try {
                focusControl.setFocus(-1005);
            } catch (MediaException ex) {
                showAlert("MediaException", "" + ex.getMessage());
            }
        }
    }

    /**
     * Handles one key per call; each settings key steps its value to the next supported entry,
     * wraps around, and repaints the overlay.
     */
    public final void keyPressed(int keyCode) {
        int value;

        // Until the camera has started, the controls may be null, so only EXIT and 0 act.
        if (!shooting && keyCode != KEY_EXIT && keyCode != KEY_NUM0) {
            return;
        }
        if (keyCode == KEY_FIRE) {
            snapshotControl.start(1);
        } else if (keyCode == KEY_EXIT) {
            midlet.exitApp();
        } else if (keyCode == KEY_FOCUS || keyCode == KEY_NUM5) {
            try {
                focusControl.setFocus(-1000);
            } catch (MediaException ex) {
                showAlert("MediaException", "" + ex.getMessage());
            }
        } else if (keyCode == KEY_CAPTURE) {
            try {
                focusControl.setFocus(-1005);
            } catch (MediaException ex) {
                showAlert("MediaException", "" + ex.getMessage());
            }
            snapshotControl.start(1);
        } else if (keyCode == KEY_GAME_A || keyCode == KEY_STAR) {
            // The still resolution is an index into the supported list; with 3 resolutions, index
            // 2 steps to 3 and wraps to 0.
            value = cameraControl.getStillResolution();
            value++;
            if (value == resolutionNames.length) {
                value = 0;
            }
            cameraControl.setStillResolution(value);
            repaint();
        } else if (keyCode == KEY_GAME_B || keyCode == KEY_POUND) {
            // An unlisted current mode gives index length, so the step wraps to the first mode.
            value = exposureModeIndex();
            value++;
            if (value >= exposureModes.length) {
                value = 0;
            }
            cameraControl.setExposureMode(exposureModes[value]);
            repaint();
        } else if (keyCode == KEY_NUM1) {
            value = isoIndex();
            value++;
            if (value >= isoValues.length) {
                value = 0;
            }
            try {
                exposureControl.setISO(isoValues[value]);
            } catch (MediaException ex) {
                showAlert("MediaException", "" + ex.getMessage());
            }
            repaint();
        } else if (keyCode == KEY_NUM3) {
            value = compensationIndex();
            value++;
            if (value >= compensationValues.length) {
                value = 0;
            }
            try {
                exposureControl.setExposureCompensation(compensationValues[value]);
            } catch (MediaException ex) {
                showAlert("MediaException", "" + ex.getMessage());
            }
            repaint();
        } else if (keyCode == KEY_NUM4) {
            try {
                // Flips macro and repaints, so the left icon swaps between macro and infinity.
                if (focusControl.getMacro()) {
                    focusControl.setMacro(false);
                } else {
                    focusControl.setMacro(true);
                }
            } catch (MediaException ex) {
                showAlert("MediaException", "" + ex.getMessage());
            }
            repaint();
        } else if (keyCode == KEY_NUM0) {
            // Works before shooting too, but paint only reads showInfo once shooting is true.
            showInfo = !showInfo;
            repaint();
        }
    }
}
