/*
 * Ties the MIDlet lifecycle to one PuzzleCanvas, which is shown on start, has its game thread
 * started once, and is suspended on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SantasPuzzleParty extends MIDlet {
	PuzzleCanvas game = new PuzzleCanvas(this);
	Display display = Display.getDisplay(this);

	public SantasPuzzleParty() {
		game.initGame();
	}

	public void startApp() {
		display.setCurrent(game);
		// startApp can run again after a pause.
		if (game.gameThread == null)
			game.startGameThread();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		game.suspendGame();
		notifyDestroyed();
	}
}
