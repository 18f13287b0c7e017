/*
 * Requests a high-score list from the server and shows the raw reply on the same form. Choosing
 * Call runs fetchFromServer on a new thread, which does an HTTP GET and appends either the body
 * text or an error line to the form. Exit returns control to the app through notifyHiScoreEnd.
 */
package at.siemens.games.cycles.client.siemens;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class HighScoreWebForm implements CommandListener {
Form form;
private CyclesApp app;
/**
 * The account field takes at most 5 digits, and the password field at most 10 characters.
 */
private TextField accountField = new TextField("Account:", "", 5, TextField.NUMERIC);
private TextField passwordField = new TextField("Password:", "", 10, TextField.PASSWORD);

private Command callCommand = new Command("Call", Command.SCREEN, 2);
private Command exitCommand = new Command("Exit", Command.EXIT, 1);

public HighScoreWebForm(CyclesApp app) {
	this.app=app;
	form=new Form("Highscore Web");
	form.append(accountField);
	form.append(passwordField);
	form.addCommand(exitCommand);
	form.addCommand(callCommand);
	form.setCommandListener(this);
}

private void fetchFromServer() throws IOException {
		HttpConnection conn = null;
		InputStream in = null;
		// The URL is fixed, so every request asks for the same track's list.
		String url = CyclesApp.highScoreServer+"/cycles/cycles?trackName=easytrack";
		
		try {
				conn = (HttpConnection)Connector.open(url);
        		conn.setRequestMethod(HttpConnection.GET);

        		// A reply other than 200 adds nothing to the form.
        		if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				System.out.println("HTTP connection OK");
               		in = conn.openInputStream();

					// Get the length and process the data
	                        int len = (int)conn.getLength();
        	                // The body is read only when the server declares a length. A reply
        	                // without one, where getLength returns -1, is reported as unreadable.
        	                if (len > 0) {
	                             ByteArrayOutputStream buf = new ByteArrayOutputStream();
	                             byte[] chunk = new byte[256];
	                             int remaining = len;
	                             int n;
	                             // Reads chunks of up to 256 bytes until the declared length is
	                             // consumed or the stream ends early; for example, 600 bytes take
	                             // reads of 256, 256 and 88.
	                             while (remaining > 0 && (n = in.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
	                                     buf.write(chunk, 0, n);
	                                     remaining -= n;
	                             }
                	             // The bytes are decoded with the platform's default encoding.
                	             form.append("You passed to the servlet: \n" + new String(buf.toByteArray()));
                        	}
        	                else {
                	                form.append("Unable to read data");
                        	}
			}
		}
		catch (Exception e) {
				form.append("Network error");
				System.out.println(e.toString());
		}
		finally {
			// Runs even after an error. A close failure propagates to the request's thread, which
			// prints it.
			if (in!=null) in.close();
			if (conn!=null) conn.close();
		}
}

public void commandAction(Command c, Displayable d) {
	// The request runs on its own thread, so the command returns at once.
	if (c==callCommand) { new Thread() { public void run() { try { fetchFromServer(); } catch (Exception e) { System.out.println(e.toString()); } } }.start(); }
	// Exit does not wait for a running request, whose result may still be appended to this form
	// later.
	if (c==exitCommand) { app.notifyHiScoreEnd(); }
}
}
