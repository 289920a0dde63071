/*
 * Runs the Photograph MIDlet end to end in headless MicroEmulator. Each test calls start to launch
 * it from a JAD, then sends key presses and commands through the host's DisplayAccess. It then
 * polls with await until the camera player, its controls, a painted frame, the host screen or the
 * JPEGs under ./c:/other/ reach the expected state. start sets canvas and clears cameraEvents,
 * which the camera's listener fills and shot counts. clearShots and exit reset the stored shots,
 * the system properties and the running MIDlet around each test, and field reads private state of
 * the app and the emulator by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.ExposureControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.SnapshotControl;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/**
 * Each test starts Photograph in headless MicroEmulator as the host does, presses keys and gives
 * commands through the host's display access, and reads back the screen, the camera and the shots
 * stored under ./c:/other/ (the tests run in target/).
 */
public class PhotographTest {
    /**
     * Uses the basedir system property when it is set, and otherwise the parent of the working
     * directory.
     */
    private static final String JAD = System.getProperty("basedir", "..") + "/Photograph.jad";
    /**
     * A relative path, so it resolves under the working directory, where CameraPlayer puts the
     * phone folder /c:/other/ through new File(".", directory).
     */
    private static final File SHOTS = new File("c:/other");
    /**
     * The overlay colour the tests look for; pixel and contains drop the alpha byte, so it is
     * compared as 24-bit RGB.
     */
    private static final int GREY = 0x808080;
    /**
     * Keeps the original properties object so exit can put it back after a test installs its own.
     */
    private static final Properties PROPERTIES = System.getProperties();

    /**
     * A Vector, because the listener adds events on the camera's Timer thread while the test
     * thread counts them.
     */
    private final List<String> cameraEvents = new Vector<String>();
    private CameraCanvas canvas;

    @Before
    public final void clearShots() {
        // shots gives an empty array when the folder does not exist yet, so the first run deletes
        // nothing.
        String[] names = shots();
        for (int i = 0; i < names.length; i++) {
            new File(SHOTS, names[i]).delete();
        }
    }

    @After
    public final void exit() {
        // Restored first, so an overridden supports.video.capture cannot reach the next test's
        // camera.
        System.setProperties(PROPERTIES);
        // Tests that end the MIDlet themselves leave another MIDlet current, and then nothing is
        // exited here.
        if (MIDletBridge.getCurrentMIDlet() instanceof Photograph) {
            ((Photograph) MIDletBridge.getCurrentMIDlet()).exitApp();
        }
    }

    @Test
    public final void startShowsTheOverlayOnceTheCameraRuns() throws Exception {
        start(JAD);
        assertEquals(Player.STARTED, camera().getState());
        Image screen = paint();
        // (3,3) lies inside the resolution icon; a blank frame would be white there.
        assertEquals("resolution icon", GREY, pixel(screen, 3, 3));
        assertEquals("centre mark", GREY, pixel(screen, canvas.getWidth() / 2, canvas.getHeight() / 2));
    }

    @Test
    public final void cameraThatCannotStartShowsTheErrorWrapped() throws Exception {
        // The camera is found missing only once the wait image is on the screen.
        System.setProperties(new Properties(PROPERTIES) {
            public String getProperty(String key) {
                if (!key.equals("supports.video.capture")) {
                    return super.getProperty(key);
                }
                // The answer is held back until the host's screen shows grey, that is the wait
                // image. A timeout in await is swallowed so "false" is still returned, and Manager
                // then throws "Video capture is not supported".
                try {
                    await(() -> screen() != null && PhotographTest.contains(screen(), GREY));
                } catch (Exception ex) {
                }
                return "false";
            }
        });
        start(JAD);
        // The expected text shows the exception's class name put before its message.
        String message = (String) field(canvas, "errorMessage");
        assertEquals("MediaException: Video capture is not supported", message);
        // White is waited for on the host screen as the sign that the error screen has been drawn.
        await(() -> contains(screen(), 0xffffff));

        // splitText is private and static, so it is invoked with a null owner. The checks below
        // demand several lines, each no wider than the canvas, that join back with single spaces
        // into the message.
        Method split = CameraCanvas.class.getDeclaredMethod("splitText", String.class, int.class, Font.class);
        split.setAccessible(true);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String[] lines = (String[]) split.invoke(null, message, canvas.getWidth(), font);
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= canvas.getWidth());
        }
        assertEquals(message, String.join(" ", lines));

        // With no camera the camera keys do nothing, and EXIT still acts.
        press(CameraCanvas.KEY_FIRE);
        // With no player these keys must neither throw nor change the screen; the test only goes
        // on to check EXIT.
        press(CameraCanvas.KEY_FOCUS);
        press(Canvas.KEY_NUM1);
        // keyPressed alone is enough for EXIT; no release is sent.
        display().keyPressed(CameraCanvas.KEY_EXIT);
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Photograph));
    }

    @Test
    public final void fireStoresOneJpegAndClosesTheShutterSound() throws Exception {
        start(JAD);
        press(CameraCanvas.KEY_FIRE);
        String name = shot(1);
        // The trailing 1 is CameraPlayer's shot number, added after the prefix and before the
        // suffix.
        assertTrue(name, name.matches("img\\d{8}1\\.jpg"));
        // Resolution index 0 is the first pair of the still resolutions.
        assertEquals("640x480", size(name));
        // Once the shutter sound's player is closed, the canvas is current again.
        await(() -> current() == canvas);
    }

    @Test
    public final void captureLocksTheFocusThenShoots() throws Exception {
        start(JAD);
        press(CameraCanvas.KEY_CAPTURE);
        shot(1);
        // -1005 is the locked focus, so the capture key locked it before shooting.
        assertEquals(-1005, focus());
    }

    @Test
    public final void focusKeysStartAndLockAutofocus() throws Exception {
        start(JAD);
        display().keyPressed(CameraCanvas.KEY_FOCUS);
        // Pressing starts autofocus (-1000), releasing locks it (-1005), and 5 starts it again.
        await(() -> focus() == -1000);
        display().keyReleased(CameraCanvas.KEY_FOCUS);
        await(() -> focus() == -1005);
        display().keyPressed(Canvas.KEY_NUM5);
        await(() -> focus() == -1000);
    }

    @Test
    public final void resolutionKeysCycleAndTheNextShotHasThatSize() throws Exception {
        start(JAD);
        CameraControl control = (CameraControl) field(canvas, "cameraControl");
        // Index 0 becomes 1, the pair 1280x960. cycle compares boxed Integers with equals.
        cycle(CameraCanvas.KEY_GAME_A, control::getStillResolution, 1);
        press(CameraCanvas.KEY_FIRE);
        assertEquals("1280x960", size(shot(1)));
        // Three pairs, so after index 2 the key wraps to 0.
        cycle(Canvas.KEY_STAR, control::getStillResolution, 2, 0);
    }

    @Test
    public final void exposureModeKeysCycleAndWrap() throws Exception {
        start(JAD);
        CameraControl control = (CameraControl) field(canvas, "cameraControl");
        // Modes run auto, night, sports, portrait, and then wrap.
        cycle(CameraCanvas.KEY_GAME_B, control::getExposureMode, "night");
        cycle(Canvas.KEY_POUND, control::getExposureMode, "sports", "portrait", "auto");
        // A mode that is not listed goes to the first one.
        control.setExposureMode("macro");
        cycle(Canvas.KEY_POUND, control::getExposureMode, "auto");
    }

    @Test
    public final void isoKeyCyclesAndWraps() throws Exception {
        start(JAD);
        ExposureControl control = (ExposureControl) field(canvas, "exposureControl");
        // ISOs run 100, 200, 400, 800 from 100 and then wrap to 100.
        cycle(Canvas.KEY_NUM1, control::getISO, 200, 400, 800, 100);
        // Automatic ISO (0) is not listed; the key goes to the first ISO.
        control.setISO(0);
        cycle(Canvas.KEY_NUM1, control::getISO, 100);
    }

    @Test
    public final void compensationKeyCyclesAndWraps() throws Exception {
        start(JAD);
        ExposureControl control = (ExposureControl) field(canvas, "exposureControl");
        // From 0 the key gives 100, then 200, then wraps to -200. Unlisted 50 also goes to the
        // first value, -200.
        cycle(Canvas.KEY_NUM3, control::getExposureCompensation, 100, 200, -200);
        control.setExposureCompensation(50);
        cycle(Canvas.KEY_NUM3, control::getExposureCompensation, -200);
    }

    @Test
    public final void macroKeyToggles() throws Exception {
        start(JAD);
        FocusControl control = (FocusControl) field(canvas, "focusControl");
        // Macro starts off, so the first press turns it on.
        cycle(Canvas.KEY_NUM4, control::getMacro, true, false);
    }

    @Test
    public final void zeroHidesAndShowsTheOverlay() throws Exception {
        start(JAD);
        // A new mutable MIDP image starts white, and the camera paints no viewfinder, so white at
        // (3,3) means the icon is hidden.
        cycle(Canvas.KEY_NUM0, () -> pixel(paint(), 3, 3), 0xffffff, GREY);
    }

    @Test
    public final void multiShotTakesCountShotsAndAnEmptyFieldKeepsTheForm() throws Exception {
        start(JAD);
        // command finds the button by label among the current screen's commands.
        command("Multi");
        await(() -> current() instanceof MultiShotForm);
        Form form = (Form) current();
        // The form's defaults; field 0 is the number of shots, as the two stored shots below show.
        assertEquals("10", text(form, 0));
        assertEquals("6", text(form, 1));
        assertEquals("5", text(form, 2));
        ((TextField) form.get(0)).setString("2");
        ((TextField) form.get(1)).setString("1");
        ((TextField) form.get(2)).setString("0");
        command("Start");
        await(() -> current() == canvas);
        shot(2);

        command("Multi");
        await(() -> current() instanceof MultiShotForm);
        form = (Form) current();
        ((TextField) form.get(0)).setString("");
        command("Start");
        // Nothing is expected to change, so a fixed pause stands in for await.
        Thread.sleep(500);
        assertTrue(current() instanceof MultiShotForm);
        command("Close");
        await(() -> current() == canvas);
        assertEquals(2, shots().length);
    }

    @Test
    public final void helpListsTheKeysAndTheVersion() throws Exception {
        start(JAD);
        command("Help");
        await(() -> current() instanceof HelpForm);
        Form form = (Form) current();
        // Item 0 is the first key line and item 9 an image; the version follows at item 10.
        assertEquals("FIRE - capture\r\n", ((StringItem) form.get(0)).getText());
        assertTrue(((ImageItem) form.get(9)).getImage() != null);
        assertEquals("Version: 1.0.0\r\n", ((StringItem) form.get(10)).getText());
        command("Close");
        await(() -> current() == canvas);
    }

    @Test
    public final void exitCommandAndExitKeyEndTheMidlet() throws Exception {
        start(JAD);
        command("Exit");
        // The canvas field still holds the camera player after exit, so its CLOSED state can be
        // read.
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Photograph) && camera().getState() == Player.CLOSED);

        // The same JAD starts a fresh MIDlet; start also clears cameraEvents.
        start(JAD);
        display().keyPressed(CameraCanvas.KEY_EXIT);
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Photograph));
    }

    @Test
    public final void hideRecordsTheScreenAndStartAppBringsItBack() throws Exception {
        start(JAD);
        command("Hide");
        // Hide stores the canvas in the MIDlet's lastDisplayable.
        await(() -> field(MIDletBridge.getCurrentMIDlet(), "lastDisplayable") == canvas);

        command("Help");
        await(() -> current() instanceof HelpForm);
        // The MIDlet is paused with the help form up, so resuming must bring back that form and
        // not the canvas.
        MIDletBridge.getMIDletAccess().pauseApp();
        // MicroEmulator keeps the screen on setCurrent(null); here the host shows another one.
        display().setCurrent(new Form("Another application"));
        await(() -> !(current() instanceof HelpForm));
        MIDletBridge.getMIDletAccess().startApp();
        await(() -> current() instanceof HelpForm);
    }

    @Test
    public final void storageErrorShowsAnAlertUntilDismissed() throws Exception {
        // A plain file named blocked, so the folder under it cannot be made and writing a shot
        // fails.
        new File("blocked").createNewFile();
        // The copied JAD gains a path attribute naming that folder.
        String jad = new String(Files.readAllBytes(Paths.get(JAD)), "UTF-8") + "path: /blocked/\n";
        Files.write(Paths.get("blocked.jad"), jad.getBytes("UTF-8"));
        start("blocked.jad");
        press(CameraCanvas.KEY_FIRE);
        await(() -> current() instanceof Alert);
        Alert alert = (Alert) current();
        assertEquals("STORAGE ERROR", alert.getTitle());
        // The reason comes from the IOException that CameraPlayer sends with STORAGE_ERROR.
        assertTrue(alert.getString(), alert.getString().endsWith("(Not a directory)"));
        // The alert is dismissed through its first command, as the host would do.
        display().commandAction(((CommandUI) display().getCurrentUI().getCommandsUI().elementAt(0)).getCommand(), alert);
        await(() -> current() == canvas);
    }

    /**
     * This returns once the camera has started, or has failed to, and the canvas is current.
     */
    private void start(String jad) throws Exception {
        cameraEvents.clear();
        // Starts MicroEmulator with the JAD's properties and loads Photograph from the test's own
        // classpath.
        Headless.main(new String[] {"--propertiesjad", jad, "--appclassloader", "system", "Photograph"});
        // shooting being true means the camera runs; errorMessage set means it failed.
        await(() -> current() instanceof CameraCanvas
                && (Boolean.TRUE.equals(field(current(), "shooting")) || field(current(), "errorMessage") != null));
        canvas = (CameraCanvas) current();
        // STARTED makes the canvas current anew; keys sent before that would reach the wait screen.
        Thread.sleep(300);
        // The player is null when the camera could not be created.
        if (camera() != null) {
            // The listener joins after STARTED, so the list holds only later events such as
            // SHOOTING_STOPPED.
            camera().addPlayerListener((player, event, data) -> cameraEvents.add(event));
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable current() {
        return display().getCurrent();
    }

    private static void press(int keyCode) {
        // Both events are sent, because some keys act on release as well as on press.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /**
     * Each press of the key must bring the next expected value.
     */
    private static void cycle(int keyCode, Callable<Object> value, Object... expected) throws Exception {
        for (int i = 0; i < expected.length; i++) {
            Object next = expected[i];
            press(keyCode);
            // The loop variable is copied into next, because the lambda can only capture an
            // effectively final local.
            await(() -> value.call().equals(next));
        }
    }

    private static void command(String label) {
        Displayable screen = current();
        // The commands come from the host's UI for the current screen, so only commands on that
        // screen can be found.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                return;
            }
        }
        // Reached only when no command has the label.
        fail("no command " + label);
    }

    private Player camera() throws Exception {
        return (Player) field(canvas, "player");
    }

    private int focus() throws Exception {
        // focusControl is the camera player itself, and its private focus field holds the last
        // distance set.
        return ((Integer) field(field(canvas, "focusControl"), "focus")).intValue();
    }

    /**
     * This waits for count shots and their shutter sounds to end, and returns the last shot's name.
     * Until the sound player is closed, the canvas may still give way to the wait screen.
     */
    private String shot(final int count) throws Exception {
        // The count of 1 means only the camera's player is still registered, so the sound player
        // has closed.
        await(() -> Collections.frequency(cameraEvents, SnapshotControl.SHOOTING_STOPPED) == count && players() == 1);
        String[] names = shots();
        assertEquals(count, names.length);
        // Sorted so that names[count - 1] is the last shot in name order.
        Arrays.sort(names);
        return names[count - 1];
    }

    private static String size(String name) throws Exception {
        BufferedImage image = ImageIO.read(new File(SHOTS, name));
        return image.getWidth() + "x" + image.getHeight();
    }

    private static String[] shots() {
        String[] names = SHOTS.list();
        return names == null ? new String[0] : names;
    }

    private static int players() throws Exception {
        // MIDletBridge keeps registered players in a private static list, read here by reflection.
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        return ((List) field.get(null)).size();
    }

    private Image paint() {
        // Paints straight onto a fresh image, apart from what the host shows.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    /**
     * This is what the host's display shows.
     */
    private static Image screen() throws Exception {
        // The emulator's display context is private; its display component holds the image on the
        // host screen.
        EmulatorContext context = (EmulatorContext) field(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        return context.getDisplayComponent().getDisplayImage();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so 0x808080 is matched whatever the opacity.
        return rgb[0] & 0xffffff;
    }

    private static boolean contains(Image image, int colour) {
        // Scans every pixel and returns at the first match.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }

    private static String text(Form form, int index) {
        return ((TextField) form.get(index)).getString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so fields of its superclasses are not
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s. An exception thrown by the condition ends the wait at
        // once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
