/*
 * MIDlet entry point: the constructor stores the single instance, gets the display and builds the
 * game canvas, which startApp shows; pause and destroy do nothing.
 */
package valtatec;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDletAPP
extends MIDlet {

	private Display	display;
	private IsoHemanCanvas	canvas;
	private static CMIDletAPP	instance;
	
	public CMIDletAPP() {
		instance = this;
		this.display = Display.getDisplay(this);
		this.canvas = new IsoHemanCanvas();
	}

	public final void destroyApp(final boolean b) {
	}

	public final void pauseApp() {
	}

	/**
	 * Static so game code can exit without a reference; instance is cleared afterwards, so it
	 * works once.
	 */
	public static final void quit() {
		instance.notifyDestroyed();
		instance = null;
	}

	public final void startApp() {
		this.display.setCurrent(this.canvas);
	}
}
