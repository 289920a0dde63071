/*
 * Collects count, interval and delay for a timed series of shots and passes them to
 * CameraCanvas.startMultiShot; Close returns to the canvas without starting anything.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MultiShotForm extends Form implements CommandListener {
    private CameraCanvas cameraCanvas;
    private Command closeCommand = new Command("Close", Command.BACK, 0);
    private Command startCommand = new Command("Start", Command.OK, 0);
    /**
     * Numeric fields of up to 5 characters, defaulting to 10 shots every 6 seconds after a
     * 5-second wait.
     */
    private TextField countField = new TextField("Count: ", "10", 5, TextField.NUMERIC);
    private TextField intervalField = new TextField("Interval, sec: ", "6", 5, TextField.NUMERIC);
    private TextField delayField = new TextField("Delay, sec: ", "5", 5, TextField.NUMERIC);

    public MultiShotForm(CameraCanvas cameraCanvas) {
        super("Multi");
        this.cameraCanvas = cameraCanvas;

        addCommand(closeCommand);
        addCommand(startCommand);
        setCommandListener(this);

        append(countField);
        append(intervalField);
        append(delayField);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == closeCommand) {
            cameraCanvas.showCanvas();

        } else if (command == startCommand) {
            try {
                // All three fields are parsed before the call, so a bad or empty field is
                // swallowed by the catch and the form simply stays on screen. A negative delay
                // gets past showCanvas but makes Timer.schedule throw, which the same catch
                // absorbs.
                cameraCanvas.startMultiShot(
                        Integer.parseInt(countField.getString()),
                        Integer.parseInt(intervalField.getString()),
                        Integer.parseInt(delayField.getString()));
            } catch (Exception ex) {
            }
        }
    }
}
