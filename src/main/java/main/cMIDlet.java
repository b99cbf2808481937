/*
 * Runs the MIDlet lifecycle around one shared GameScreen, which the constructor stores in static
 * fields with the MIDlet. startApp shows the canvas and starts its thread while GameState.running
 * is false, and otherwise resumes it through showNotify; pauseApp pauses it through hideNotify.
 * Music calls pass through to the canvas's music player.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	static cMIDlet instance;
	static GameScreen canvas;
	
	/**
	 * Publishes this MIDlet and a new canvas in static fields, so other code reaches
	 * them statically.
	 */
	public cMIDlet() {
		instance = this;
		canvas = new GameScreen();
	}

	public void startApp() {
		
		// When GameState.running is true, startApp takes the resume branch and starts no second
		// canvas thread.
		if (!GameState.running) {
			Display.getDisplay(instance).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			canvas.showNotify();
		}
	}

	public void pauseApp() {
		if (GameState.running) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		// Clears the displayed screen before notifyDestroyed ends the MIDlet.
		Display.getDisplay(instance).setCurrent(null);
		notifyDestroyed();
	}
	
	public void exitGame() {
		destroyApp(true);
	}

	/** Plays GameData.musicTracks[id] through the music player. */
	public void playMusic(short id) {
		canvas.musicPlayer.show(GameData.musicTracks[id], true, 1);
	}

	public void stopMusic() {
		canvas.musicPlayer.hide();
	}

	/**
	 * Takes the same branches as startApp.
	 */
	public void startAppBackup(cMIDlet mid){
		if (!GameState.running) {
			Display.getDisplay(instance).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			canvas.showNotify();
		}
	}
}
