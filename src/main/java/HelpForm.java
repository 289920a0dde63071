/*
 * Lists the camera key bindings, a splash image and the application version on a form whose only
 * command, Close, hands control back to the camera canvas through showCanvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class HelpForm extends Form implements CommandListener {
    private CameraCanvas cameraCanvas;
    private Command closeCommand = new Command("Close", Command.BACK, 0);

    public HelpForm(CameraCanvas cameraCanvas) {
        super("Help");
        this.cameraCanvas = cameraCanvas;

        addCommand(closeCommand);
        setCommandListener(this);

        append("FIRE - capture\r\n");
        append("FOCUS, 5 - start/stop autofocus\r\n");
        append("CAPTURE - capture\r\n");
        append("GAME A, * - Resolution\r\n");
        append("GAME B, # - Mode\r\n");
        append("1 - ISO\r\n");
        append("3 - Exposure compensation\r\n");
        append("4 - Macro\r\n");
        append("0 - Display\r\n");

        try {
            // A missing splash image is skipped, and the text after it still appears.
            append(Image.createImage("/splash.png"));

        } catch (IOException e) {
        }

        // appVersion is the MIDlet-Version property read in the Photograph constructor; if it is
        // unset, the concatenation shows "null".
        append("Version: " + Photograph.appVersion + "\r\n");
        append("Ivanov I.I.\r\n");
        append("t. Sampletown, 2008\r\n");
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == closeCommand) {
            cameraCanvas.showCanvas();
        }
    }
}
