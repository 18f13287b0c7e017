/*
 * Starts the racing game inside an AppHost and then switches between its screens. init runs on the
 * host's loader thread and reports each start-up stage through the host's status line. The
 * commands it adds only work after init finishes, because commandAction uses the screens init
 * builds. The notify methods stop the race or leave the high-score form and update the host
 * canvas's status text. The Display and the high-score server address are held in statics.
 */
package at.siemens.games.cycles.client.siemens;

import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import at.siemens.games.client.AppHost;
import at.siemens.games.client.AppLauncher;

/**
 * Plays a start fanfare, loads the sine table, builds the race and track-select screens, and puts
 * Exit, Select Track and Download on the host canvas.
 */
public class CyclesApp implements AppLauncher,CommandListener {
private AppHost host;

private Canvas canvas;
private RaceCanvas raceCanvas;
private TrackSelectCanvas trackSelect;

private Command exitCommand = new Command("Exit", Command.EXIT, 2);
private Command selectCommand = new Command("Select Track", Command.OK, 1);
private Command downloadCommand = new Command("Download", Command.OK, 2);

private int [][]trailPoints;
private int [] sinTable;
/**
 * Static, and set from the host on every init.
 */
public static Display display;
/**
 * Base address of the high-score server, from the descriptor attribute HighScoreServer.
 */
static String highScoreServer;

private static MelodyComposer composer;
private static Melody fanfare;

public void init(AppHost host, String arguments) {
	this.host = host;
	canvas = host.getCanvas();
	display = this.host.getDisplay();
	highScoreServer = host.getAppProperty("HighScoreServer");

	// composer is static, so only the first init in a VM composes and plays the fanfare; later
	// inits go straight to loading.
	if (composer==null) {
		this.host.displayStartUpMsg("playing fanfares...");
		composer = new MelodyComposer();
		composer.setBPM(140);
		try {
				// Each of the three passes appends a 22-note block twice and then a 22-note
				// closing block, so the melody holds 3 × (2 × 22 + 22) = 198 notes.
				for (int j=0; j<3; j++) {
					for (int i = 0; i < 2; i++) {
						composer.appendNote(12,3);
	        			composer.appendNote(58,3);

	        			composer.appendNote(24,3);
	        			composer.appendNote(58,4);
	        			composer.appendNote(19,4);
	        			composer.appendNote(58,4);
	        			composer.appendNote(19,4);

	        			composer.appendNote(16,3);
	        			composer.appendNote(14,3);
	        			composer.appendNote(12,4);
	        			composer.appendNote(58,4);

	            		composer.appendNote(12,3);
	        			composer.appendNote(58,3);

	        			composer.appendNote(22,3);
	        			composer.appendNote(58,4);
	        			composer.appendNote(19,4);
	        			composer.appendNote(58,4);
	        			composer.appendNote(19,4);

	        			composer.appendNote(16,3);
	        			composer.appendNote(14,3);
	        			composer.appendNote(12,4);
	        			composer.appendNote(16,4);
					}
					composer.appendNote(24,3);
        			composer.appendNote(58,3);

        			composer.appendNote(24,3);
        			composer.appendNote(58,4);
        			composer.appendNote(24,4);
        			composer.appendNote(58,4);
        			composer.appendNote(24,4);

        			composer.appendNote(24,3);
        			composer.appendNote(23,3);
        			composer.appendNote(24,4);
        			composer.appendNote(58,4);

					composer.appendNote(24,3);
        			composer.appendNote(58,3);

        			composer.appendNote(24,3);
        			composer.appendNote(58,4);
        			composer.appendNote(24,4);
        			composer.appendNote(58,4);
        			composer.appendNote(24,4);

        			composer.appendNote(24,3);
        			composer.appendNote(35,3);
        			composer.appendNote(24,4);
        			composer.appendNote(58,4);
				}
				}
		catch (Exception e) {}

		// Errors while composing are swallowed, and playback still starts with whatever melody the
		// composer returns. commandAction stops it when Select Track is chosen.
		fanfare = composer.getMelody();
		fanfare.play();
	}

	this.host.displayStartUpMsg("checking oil...");
	DataInputStream dis=null;
	try{
		dis =
			new DataInputStream(getClass().getResourceAsStream("/sin.dat"));
		// The table holds exactly 90 ints read in order from /sin.dat. A short file leaves the
		// remaining entries at 0, the error is only printed, and the race screen still receives
		// the array.
		sinTable=new int[90];
		for (int i=0;i<sinTable.length;i++) sinTable[i]=dis.readInt();
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	finally {
		// Closing happens even after a read error; a failure to close is only printed.
		try { if (dis!=null) dis.close(); } catch (IOException e) { e.printStackTrace(); }
	}



	this.host.displayStartUpMsg("heating tires...");

	// Lampen
	Light.setLightOn();

	// The race screen receives the sine table, so the table must be loaded before this line.
	raceCanvas = new RaceCanvas(sinTable,this);

	this.host.displayStartUpMsg("starting engine...");

	// Lampen
	Light.setLightOn();

	// Built after the race screen because it is handed raceCanvas.
	trackSelect = new TrackSelectCanvas(this, this.host, raceCanvas);

	// The commands go on the host's splash canvas, which serves as the app's home screen.
	canvas.addCommand(exitCommand);
	canvas.addCommand(selectCommand);
	canvas.addCommand(downloadCommand);
	canvas.setCommandListener(this);
	display.setCurrent(canvas);
	this.host.displayStartUpMsg("");
}
public void commandAction(Command c, Displayable d) {
	// Select Track stops the fanfare before showing the track list; Download builds a new form
	// each time it is chosen.
	if (c == selectCommand) {
		Melody.stop();
		display.setCurrent(trackSelect);
	} else if (c == exitCommand) {
		host.notifyAppEnd();
	} else if (c == downloadCommand) {
		display.setCurrent(new HighScoreWebForm(this).form);
	}
}
/**
 * Unlike notifyRaceFinished, this also switches the display back to the home canvas.
 */
public void notifyRaceEnd(){
	raceCanvas.stopped=true;
	host.displayStartUpMsg("");
	display.setCurrent(canvas);
}

/**
 * Leaves the current screen in place and only writes the time to the host's status line, for
 * example "Time: 4210".
 */
public void notifyRaceFinished(long time){
	raceCanvas.stopped=true;
	host.displayStartUpMsg("Time: "+time);
}

public void notifyHiScoreEnd(){
	host.displayStartUpMsg("");
	display.setCurrent(canvas);
}

public void show(String message){
	host.displayStartUpMsg(message);
}


}
