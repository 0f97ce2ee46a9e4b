/*
 * MIDlet lifecycle that builds one shared canvas on first start and runs it on its own thread;
 * later starts resume it, and exit may open a stored URL.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMMPB extends MIDlet {
	static GloftMMPB instance;
	static PinballCanvas game = null;
	static Display display = null;
	static String platformUrl = null;

	public GloftMMPB() {
		instance = this;
	}

	public final void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
		}
		// startApp runs again after each pause, so this check keeps a single canvas and thread.
		if (game == null) {
			game = new PinballCanvas();
			game.initImages();
			display.setCurrent(game);
			new Thread(game).start();
		} else {
			PinballCanvas.handleShow();
		}
	}

	@Override
	public final void pauseApp() {
		game.pauseGame();
	}

	@Override
	public final void destroyApp(boolean unconditional) {
		// Any failure of the platform request is ignored, so exit still proceeds.
		try {
			if (platformUrl != null) {
				platformRequest(platformUrl);
			}
		} catch (Exception exception) {
		}
		notifyDestroyed();
	}


}
