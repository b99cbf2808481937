package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	static cMIDlet instance;
	static n canvas;
	static e state;
	
	/**
	 * Publishes this MIDlet and a new canvas and state in static fields, so other code reaches
	 * them statically.
	 */
	public cMIDlet() {
		instance = this;
		canvas = new n();
		state = new e();
	}

	public void startApp() {
		
		new o(this);
		
		if (!k.L) {
			Display.getDisplay(instance).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			canvas.showNotify();
		}
	}

	public void pauseApp() {
		if (!k.L) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		// Detaches the canvas before telling the platform the MIDlet has ended.
		Display.getDisplay(instance).setCurrent(null);
		notifyDestroyed();
	}
	
	public void startAppBackup(cMIDlet mid){
		if (!k.L) {
			Display.getDisplay(instance).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			canvas.showNotify();
		}
	}
}
