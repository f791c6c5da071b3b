package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 基本程式
 */
public abstract class BaseMidlet extends MIDlet {
	/** MIDlet實體 */
	private static BaseMidlet instance;
	/** 畫布 */
	private static GameScreen screen;
	/**
	 * Constructor
	 * 
	 * @param display
	 *            畫布實體
	 */
	public BaseMidlet(GameScreen gameScreen) {
		// Both statics are overwritten on every construction, so getInstance and getScreen return
		// the last one built.
		instance = this;
		screen = gameScreen;
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	/**
	 * Stop the application
	 */
	public void destroyApp(boolean unconditional) {
		// The unconditional flag is ignored.
		screen.stop();
	}

	/**
	 * Suspend the application
	 */
	public void pauseApp() {
		// The platform calls startApp again after a pause, so start also resumes.
		screen.suspend();
	}

	/**
	 * Start the application
	 */
	public void startApp() {
		screen.start();
	}

	/**
	 * returns the screen
	 * 
	 * @return the screen
	 */
	public static GameScreen getScreen() {
		return screen;
	}

	/**
	 * 返回當前的MIDlet實體
	 * 
	 * @return the MIDlet instance
	 */
	public static BaseMidlet getInstance() {
		return instance;
	}
}
