package at.siemens.games.cycles.client.siemens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Name entry after a qualifying finish: Save stores the time locally, Online also sends it to the
 * high-score server. Also draws the soft-key labels of the track and score canvases.
 */
public class ScoreTabs extends TextBox implements CommandListener {
private TrackSelectCanvas trackSelect;

private Command saveCommand = new Command("Save", Command.OK, 1);
private Command onlineCommand = new Command("Online", Command.SCREEN, 2);

ScoreTabs(TrackSelectCanvas trackSelect, CyclesApp app, String trackName, HighScoreCanvas highScores) {
	super(trackName, "", 10, TextField.ANY);
	this.trackSelect = trackSelect;
	addCommand(saveCommand);
	addCommand(onlineCommand);
	setCommandListener(this);
}

public void commandAction(Command c, Displayable d) {
	trackSelect.submitScore(getString(), c == onlineCommand);
}

/**
 * A black width x height tab in the bottom left (or right) corner of c with the label in white.
 * The colour is left black.
 */
static void drawSoftKey(Canvas c, boolean right, int width, int height, String label, Graphics g) {
	int x = right ? c.getWidth() - width : 0;
	int y = c.getHeight() - height;
	g.setColor(0);
	g.fillRect(x, y, width, height);
	g.setColor(0xffffff);
	g.drawString(label, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
	g.setColor(0);
}
}
