/*
 * Hosts the game: the constructor creates the canvas, startApp shows it, and exit runs destroyApp
 * before telling the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GoldMinerMidlet extends MIDlet{
	
	GoldMinerCanvas game;
	Display display;
	
	public GoldMinerMidlet() {
		game = new GoldMinerCanvas(this);
		display = Display.getDisplay(this);
	}

	public void startApp() {
		display.setCurrent(game);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
