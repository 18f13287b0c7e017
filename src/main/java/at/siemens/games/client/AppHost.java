/*
 * Contract that a launched app uses to reach its hosting MIDlet: descriptor properties, the
 * display and shared canvas, the start-up status line, alerts and app shutdown.
 */
package at.siemens.games.client;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public interface AppHost {
	public String getAppProperty(String key);
	public Display getDisplay();
	public Canvas getCanvas();
	public void notifyAppEnd();
	public void displayStartUpMsg(String message);
	public void showAlert(String msg, boolean abort);
	public void waitForAlert();
	public void destroyApp(final boolean uncond);
}
