import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It is the command listener of every screen: each command lands in
 * lastCommand, where the wait loops of M pick it up.
 */
public class FW extends MIDlet implements CommandListener {
    public static FW instance;
    public static Form form;
    public static Alert alert;
    public static List options;
    public static Displayable current;
    /**
     * This is volatile because commandAction writes it on the UI thread and the canvas thread's
     * wait loops read it.
     */
    public static volatile Command lastCommand;

    public FW() {
        // Kept so that static code, and the test through MIDletBridge, can reach the running
        // MIDlet.
        instance = this;
    }

    /** startApp runs again after a pause, so the canvas and its thread are made only once. */
    protected void startApp() {
        if (M.canvas != null)
            return;
        form = new Form("");
        form.setCommandListener(this);
        M.canvas = new M();
        // The buffer takes the canvas size as it is at this moment.
        M.buffer = Image.createImage(M.canvas.getWidth(), M.canvas.getHeight());
        M.G = M.buffer.getGraphics();
        // The thread starts last, so it sees form, canvas, buffer and G already set.
        new Thread(M.canvas).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public synchronized void commandAction(Command c, Displayable d) {
        lastCommand = c;
    }
}
