/*
 * MIDlet entry point. startApp creates a fresh canvas, shows it and starts its loop thread. Any
 * command ends the application.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppBase extends MIDlet implements CommandListener {

    public MainGameCanvas canvas;

    public final void pauseApp() {
    }

    
    public final void startApp() throws MIDletStateChangeException {
        // startApp can run more than once, and each call replaces the previous canvas.
        this.canvas = new MainGameCanvas(this);
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.startThread();
    }

    
    public final void commandAction(Command c, Displayable d) {
        notifyDestroyed();
    }

    
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.canvas = null;
    }
}
