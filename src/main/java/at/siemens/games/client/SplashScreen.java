/*
 * Hosts a pluggable app as a MIDlet. It shows a splash canvas with an image and a status line,
 * then, on a background thread, creates the class named by the AppClass descriptor property and
 * passes itself to that class's init. The loaded app updates the splash through displayStartUpMsg,
 * which stores the text and repaints. All alerts share one lazily created Alert. An aborting alert
 * starts a thread that waits for the alert to appear and then close before it ends the MIDlet.
 */
package at.siemens.games.client;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends MIDlet implements AppHost {
	private Image splashImage = null;
	private String statusText = null;
	private SplashCanvas canvas = null;
	AppLauncher app = null;
	Alert alert = null;
	
	public SplashScreen() {
		try {
			// A missing or unreadable image is ignored; paint then skips the image and draws only
			// the frames and the status line.
			splashImage = Image.createImage("/images/splash.png");
		} catch (Throwable t) {}
		statusText = "loading...";
		canvas = new SplashCanvas(this);
	}
	
	public void pauseApp() { }

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		(new Thread() {
			public void run() { 
				try {
					// Loading runs off the UI thread so the splash stays visible during the app's
					// slow start-up. If the class can't be found or created, the error is only
					// printed and the splash remains on screen.
					app = (AppLauncher)Class.forName(getAppProperty("AppClass")).newInstance();
					app.init(SplashScreen.this, null);
				} catch(Exception e) {
					e.printStackTrace();
				}
			} }).start();
	}
	
	public void showAlert(String msg, boolean abort) {
		// The alert is reused across calls, so only the latest message is shown.
		if (alert == null) alert = new Alert("Message", "", null, AlertType.ERROR);
		alert.setString(msg);
		alert.setTimeout(Alert.FOREVER);
		
		// The alert returns to whatever screen was current, or to the splash canvas when nothing
		// is current yet.
		Displayable tmp = getDisplay().getCurrent();
		if (tmp == null) tmp = canvas;
		getDisplay().setCurrent(alert, tmp);
		
		if (abort) {
			statusText = "aborting...";
			(new Thread() { public void run() {
				// Polls every 200 ms, first for the alert to appear and then for it to be
				// dismissed, so the MIDlet ends only after the message was on screen.
				try {
					while (!alert.isShown()) Thread.sleep(200);
					while (alert.isShown()) Thread.sleep(200);
				} catch(Throwable t) { }
				SplashScreen.this.destroyApp(true);
				notifyDestroyed();
			} }).start();
		}
	}
	
	public void waitForAlert() {
		try {
			// Blocks the calling thread in 200 ms steps while the alert is shown and returns at
			// once otherwise. If no alert was ever created, the resulting exception is swallowed
			// and the method returns.
			if (alert.isShown()) 
				while(alert.isShown()) Thread.sleep(200);
		} catch(Throwable t) { }
	}
	
	public Canvas getCanvas() { return canvas; }
	public void destroyApp(boolean unconditional) { }

	public void notifyAppEnd() { notifyDestroyed(); }

	public void displayStartUpMsg(String message) { 
			statusText = message;
			canvas.repaint(); 
		}
	public Display getDisplay(){ return Display.getDisplay(this); }
	
	/**
	 * Paints from the outer screen's image and status fields, so it must be repainted after they
	 * change.
	 */
	static class  SplashCanvas extends Canvas {
		private Font font;
		private static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
		private int textHeight;
		
		private final SplashScreen splashScreen;
		
		SplashCanvas(SplashScreen ss)
		{
			this.splashScreen = ss;
			font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			// default value
			this.textHeight = -1;			
		}
		
		protected void paint(Graphics g) {
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			if (splashScreen.splashImage != null){
				// Centres the image horizontally; for example, a 96-wide image on a 101-wide
				// canvas gets x = (101-96)/2 = 2.
				int imageX = (getWidth()-splashScreen.splashImage.getWidth())/2;
				g.drawImage(splashScreen.splashImage, imageX, 0, ANCHOR_TOP_LEFT);
			}
			g.drawRect(0, 0, getWidth()-1, getHeight()-1);
			// Frames the whole screen and a 64-pixel band at the top.
			g.drawRect(0, 0, getWidth()-1, 63);
			// Show status String
			if (textHeight == -1){
				// Initialization (once when first call)
				textHeight = font.getHeight();
			}
			g.setFont(font);
			if (splashScreen.statusText != "") {
				// The status bar is a black strip textHeight+4 pixels high along the bottom, with
				// the text drawn in white 1 pixel below the strip's top edge.
				g.fillRect(0, getHeight()-textHeight-4, getWidth(), textHeight+4);
				g.setColor(0x00FFFFFF);
				g.drawString(splashScreen.statusText, 5, getHeight()-textHeight-3, ANCHOR_TOP_LEFT);
			}
		}
		
		protected void keyPressed(int keycode){
			// key soft2
			if (keycode == -12) splashScreen.notifyAppEnd();
		}
	}	
}
