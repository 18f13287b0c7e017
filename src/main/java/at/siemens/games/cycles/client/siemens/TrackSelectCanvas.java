/*
 * Shows a selection screen for three built-in tracks with preview image, difficulty and lap count,
 * and routes keys to cycling the choice, opening high scores or starting a race. Starting a race
 * reads the track's resource file of heading changes, integrates it into points, scales them into
 * a 24x24 outline sprite and hands data and sprite to the race canvas. After a race,
 * checkHighScore decides whether the results screen appears, and submitScore records the time
 * locally and can also send it through a background HighScoreFetcher. The static display is
 * refreshed from appHost before most screen switches.
 */
package at.siemens.games.cycles.client.siemens;

import com.siemens.mp.game.Sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import at.siemens.games.client.AppHost;

public class TrackSelectCanvas extends Canvas {
	public static Display display;
	private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private int[][] trackData;
	private int[] raceTimes=null;
	private int selectedIndex=0;
	private int scale=200;
	private int previewWidth=100;
	private int trackImageY=40;
    
	private Image background;
  	private Image[] trackImages=new Image[3];
	private String[] trackNames=new String[3];
	private String[] trackDifficulties=new String[3];
	private String[] trackLaps=new String[3];
    private String[] trackFiles=new String[3];
	private Sprite trackSprite;
  	
    private static CyclesApp cyclesApp;
    private static RaceCanvas raceCanvas;
    private static AppHost appHost;
    private static ScoreTabs resultsScreen;
    CyclesApp parent;
    HighScoreCanvas highScores;
    boolean isSiemensSl45 = false;
    
	TrackSelectCanvas(CyclesApp game, AppHost appHost, RaceCanvas raceCanvas) {
		 
		 // On the SL45i platform, paint draws square corners instead of rounded ones.
		 isSiemensSl45 = System.getProperty("microedition.platform").equals("SL45i");
		 try {
            
            this.raceCanvas=raceCanvas;this.appHost=appHost; cyclesApp=game; parent=game;
            
            background = Image.createImage("/selectBack.png");
			trackImages[0] = Image.createImage("/picTrackX.png");
			trackNames[0]="Heaven";
			trackDifficulties[0]="easy";
			trackLaps[0]="3";
	        trackFiles[0]="/trackX.dat";
			trackImages[1] = Image.createImage("/picTrackY.png");
			trackNames[1]="Hell";
			trackDifficulties[1]="hard";
			trackLaps[1]="3";
	        trackFiles[1]="/trackY.dat";
			trackImages[2] = Image.createImage("/picTrackZ.png");
			trackNames[2]="Burnout";
			trackDifficulties[2]="medium";
			trackLaps[2]="3";
	        trackFiles[2]="/trackZ.dat";
			
			// Created only after trackNames is filled, since the array is handed over here.
			highScores = new HighScoreCanvas(this,trackNames);
			
	} catch (Exception e) {
		e.printStackTrace();
	}
	}
	
  	public void keyPressed(int keyCode) {
		
		// There is no return here, so the switch below still runs for this key.
		if(keyCode==RaceCanvas.KEY_BACK)
			cyclesApp.notifyRaceEnd();
		
		// device-specific key codes
		switch(keyCode) {
			case RaceCanvas.KEY_DOWN:
				// Selection wraps: down from index 2 goes to 0, and up from 0 goes to 2.
				if (selectedIndex>=trackNames.length-1){
					selectedIndex=0;
				} else {
					selectedIndex++;
				}
				repaint();
			break;
			case RaceCanvas.KEY_UP:
				if (selectedIndex<1){
					selectedIndex=trackNames.length-1; 
				} else {
					selectedIndex--;
				}
				repaint();
			break;
			case -1: showHighScores(selectedIndex); break;
			case RaceCanvas.KEY_SOFT_RIGHT:
				// The results screen is built before the race so checkHighScore can show it when
				// the race ends.
				resultsScreen=new ScoreTabs(this,parent,getTrackName(selectedIndex),highScores);
				startRace(selectedIndex);
			break;
		}
  	}
  	
  	/**
  	 * A lower time is better: the results screen appears if the time beats the track's best or the
  	 * table still has free rows. openTrack runs first so both checks see that track's records.
  	 */
  	public void checkHighScore(int time, int selectedIndex){
		highScores.lastScore=time;
		try {
			highScores.openTrack(selectedIndex);
			
			if (time<highScores.getBestScore(selectedIndex)||
									highScores.getRecordCount(selectedIndex)<highScores.getMaxRows())
			{
				display=appHost.getDisplay();
				display.setCurrent(resultsScreen);
			}
		} catch (IOException e) {
			System.out.println("addHighScores:"+e);	
		} 
	    			
	}
  	
  	public void submitScore(String name, boolean internet){
		// lastScore was stored by checkHighScore.
		int laptime=highScores.lastScore;
		if (internet){
			
			// Only the nickname is percent-encoded; the three track names contain only letters.
			String url=CyclesApp.highScoreServer+"/cycles/cycles?action=addEntry&trackName="+trackNames[selectedIndex]+"&time="+laptime+"&nickName="+urlEncode(name);
			// The fetcher runs in the background, so the local addScore below does not wait for
			// the server.
			Thread fetcher = new HighScoreFetcher(url,highScores,selectedIndex);
			fetcher.start();	
		}
		highScores.addScore(laptime, name, selectedIndex);
		highScores.selectTrack(selectedIndex);
		display.setCurrent(highScores);
		
		
  	}
  	
  	// percent-encodes a value for use as a query parameter
  	private static String urlEncode(String value) {
  		// String.valueOf turns null into "null"; without UTF-8 support the platform default
  		// charset is used.
  		byte[] bytes;
  		try {
  			bytes = String.valueOf(value).getBytes("UTF-8");
  		} catch (UnsupportedEncodingException e) {
  			bytes = String.valueOf(value).getBytes();
  		}
  		StringBuffer sb = new StringBuffer();
  		for (int i = 0; i < bytes.length; i++) {
  			// Bytes are signed, so masking maps e.g. -61 to 195 before the range checks.
  			int ch = bytes[i] & 0xff;
  			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
  					|| ch == '-' || ch == '_' || ch == '.') {
  				sb.append((char) ch);
  			} else {
  				sb.append('%');
  				// High then low nibble as hex digits: a space (0x20) becomes "%20" and 195 becomes
  				// "%C3".
  				sb.append("0123456789ABCDEF".charAt(ch >> 4));
  				sb.append("0123456789ABCDEF".charAt(ch & 0xf));
  			}
  		}
  		return sb.toString();
  	}
  		
  	public void showHighScores(int index){
  		
  		try {
			// If openTrack throws, the current screen stays as it is.
			highScores.openTrack(index);
			display=appHost.getDisplay();
  			display.setCurrent(highScores);
  			
		} catch (IOException e) {
			System.out.println("getHighScores:"+e);	
		} 
  		
  	}
  	public String getTrackName(int index) {
		return trackNames[index];
	}
  	void show() {
		display.setCurrent(this);
	}
  	public void startRace(int trackNo) {
  		
  		// The message appears before the track is loaded, which may take a while.
  		appHost.displayStartUpMsg("starting engine...");
        
        loadTrack(trackFiles[trackNo]);
        
  		raceCanvas.startRace(trackNames[trackNo],trackData,trackSprite,selectedIndex,this);
        display=appHost.getDisplay();
  		display.setCurrent(raceCanvas);
  		
  	}  
    public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0,0,getWidth(),getHeight());
		
        g.setColor(0x000000);
        
        // Drawing a filled box one pixel right and down, then the white box over it, leaves a
        // one-pixel shadow.
        if (isSiemensSl45){
            g.fillRect(6,3,89,49);
            g.setColor(0xFFFFFF);
            g.fillRect(5,2,89,49);
            g.setColor(0x000000);
            g.drawRect(5,2,89,49);
        } else {
            g.fillRoundRect(6,3,89,49,6,6);
            g.setColor(0xFFFFFF);
            g.fillRoundRect(5,2,89,49,6,6);
            g.setColor(0x000000);
            g.drawRoundRect(5,2,89,49,6,6);
        }
        
		g.setFont(titleFont);
		
		g.drawString(trackNames[selectedIndex],50,4,Graphics.HCENTER|Graphics.TOP);
		g.drawLine(5,13,94,13);
		g.drawImage(trackImages[selectedIndex],85,15,Graphics.RIGHT|Graphics.TOP);
		
		g.setFont(textFont);
		g.drawString(trackDifficulties[selectedIndex],7,29,Graphics.TOP|Graphics.LEFT);
		g.drawString("Laps "+trackLaps[selectedIndex],7,40,Graphics.TOP|Graphics.LEFT);
			
			// scroll bar showing the selected track
			g.drawLine(88,17,90,17);
			g.drawLine(89,16,89,16);
			g.setColor(0xffffff);
			g.fillRect(88,19,3,28);
			g.setColor(0x000000);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(89,17,89,44);
			g.setStrokeStyle(Graphics.SOLID);
			g.drawLine(89,47,89,47);
			g.drawLine(88,46,90,46);
			
			// 33/3 = 11 is divided first, so the marker sits at y 19, 30 or 41 for index 0, 1 or
			// 2.
			g.fillRect(88,19+33/trackNames.length*selectedIndex,3,4);
		
		ScoreTabs.drawSoftKey(this,false,32,10,"Score",g);
		ScoreTabs.drawSoftKey(this,true,32,10,"Race",g);
	}
	
	/**
	 * Columns of trackData: 0 heading change read from the file, 1 difference to the next row's
	 * change, 2 absolute heading in 0..359, 3 and 4 the point's x and y.
	 */
	public void loadTrack(String track){
		
        DataInputStream checkPointFile=null;
        try {
        	// The file is an int count followed by that many ints; failures are only logged, so
        	// the steps below run with whatever trackData then holds.
        	checkPointFile=new DataInputStream(this.getClass().getResourceAsStream(track));
			int n = checkPointFile.readInt();
			trackData= new int[n][5];
			for (int i = 0; i < n; i++) {
				trackData[i][0] = checkPointFile.readInt();
				
			}
        } catch (Exception ee) {
            System.out.println("trackLoader:"+ee);
			ee.printStackTrace();
        } finally {
        	try { if (checkPointFile!=null) checkPointFile.close(); } catch (IOException e) { System.out.println(e); }
        }
          
        int minx, maxx, miny, maxy;
		
			// The last row's column 1 is left at 0.
			for (int i = 0; i < trackData.length-1; i++) {
				trackData[i][1] = trackData[i+1][0]-trackData[i][0];
			}
			
			// The first heading equals its change, and the first point is its cosine and sine.
			trackData[0][2] = trackData[0][0];
			trackData[0][3] = raceCanvas.cosine(trackData[0][2]);
	        trackData[0][4] = raceCanvas.sine(trackData[0][2]);
	        minx = maxx = trackData[0][3]; miny = maxy = trackData[0][4];
			
			for(int i = 1; i <  trackData.length; i++) {
		    	
	        	trackData[i][2] = trackData[i][0] + trackData[i-1][2];
	            // One adjustment keeps the sum in 0..359, e.g. 350 + 20 = 370 becomes 10.
	            if(trackData[i][2] > 359) trackData[i][2] = trackData[i][2] - 360;
	            if(trackData[i][2] <   0) trackData[i][2] = trackData[i][2] + 360;
	            
	        	// Each point steps from the previous one by the heading's cosine (subtracted) and
	        	// sine (added), while the bounding box is tracked.
	        	trackData[i][3] = trackData[i - 1][3] - raceCanvas.cosine(trackData[i][2]);
	            trackData[i][4] = trackData[i - 1][4] + raceCanvas.sine(trackData[i][2]);
	        	

				if (trackData[i][3] < minx) minx = trackData[i][3];
				if (trackData[i][3] > maxx) maxx = trackData[i][3];
	    	    if (trackData[i][4] < miny) miny = trackData[i][4];
	    	    if (trackData[i][4] > maxy) maxy = trackData[i][4];

			}
			// The larger span divided by 20 sets the scale, so both axes shrink into 0..20 inside
			// the 24x24 image; e.g. spans 400 by 300 give scale 20 and x 0..20, y 0..15.
			scale = (maxx - minx)/20;
			int scaleY = (maxy - miny)/20;
			if (scaleY > scale){ scale = scaleY;}
			for (int i = 0; i < trackData.length; i++) {
				trackData[i][3]=(trackData[i][3]-minx)/scale;
			    trackData[i][4]=(trackData[i][4]-miny)/scale;
			}
			
			Image trackImage = Image.createImage(24,24);
			Graphics g = trackImage.getGraphics();
			
			for (int i = 0; i < trackData.length-1; i++) {
				g.drawLine(trackData[i][3],trackData[i][4],trackData[i+1][3],trackData[i+1][4]);
			}
			// Closes the outline by joining the last point back to the first.
			g.drawLine(trackData[trackData.length-1][3],trackData[trackData.length-1][4],trackData[0][3],trackData[0][4]);
			
			trackSprite = new Sprite(trackImage,trackImage,1);
		
	}
  	
}
