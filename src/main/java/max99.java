import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it creates the main canvas and shows it. */
public final class max99 extends MIDlet {

	/** The canvas that draws every screen of the application. */
	public static MainCanvas canv;

	/** The Displayable being shown (the canvas or one of its text boxes). */
	public static Displayable curr;

	/** The display of this MIDlet. */
	public static Display dsp;

	protected void startApp() {
		if (canv == null) {
			dsp = Display.getDisplay(this);
			canv = new MainCanvas(this);
			// The canvas paints its own soft-key bar over the whole display: full screen from the first paint.
			canv.setFullScreenMode(true);
			curr = canv;
		}
		dsp.setCurrent(curr);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Ends the MIDlet. */
	public void exitMIDlet() {
		destroyApp(true);
		notifyDestroyed();
	}
}
