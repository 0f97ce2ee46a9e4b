/*
 * Connects the MIDlet lifecycle to the game: the first startApp gets the Display, creates a
 * PinballCanvas, stores the MIDlet-Version property in it, shows it and runs it on a new thread,
 * while each later startApp calls handleShow; pauseApp forwards to pauseGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class mmpinballMIDlet extends MIDlet
{

    public mmpinballMIDlet()
    {
        instance = this;
    }

    public final void startApp()
    {
        if(display == null)
            display = Display.getDisplay(this);
        if(game == null)
        {
            game = new PinballCanvas();
            PinballCanvas.version = getAppProperty("MIDlet-Version");
            display.setCurrent(game);
            new Thread(game).start();
        } else
        {
            PinballCanvas.handleShow();
        }
    }

    public final void pauseApp()
    {
        game.pauseGame();
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
    static mmpinballMIDlet instance;
    static PinballCanvas game = null;
    static Display display = null;

}
