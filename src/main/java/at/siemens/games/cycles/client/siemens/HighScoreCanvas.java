/*
 * Shows and manages per-track high-score lists stored in RMS, with one record store per track,
 * named after the track. Each record holds an int score followed by a UTF player name. The canvas
 * is itself the comparator, sorting records by ascending score, and the filter, matching the
 * static playerName. openTrack must run for a track before its scores are read or added, because
 * it opens the store and sets trackIndex. Key -1 works with HighScoreFetcher to fetch lists online
 * and merge them into the local store.
 */
package at.siemens.games.cycles.client.siemens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class HighScoreCanvas extends Canvas implements RecordFilter,RecordComparator {
public static Display display;
/**
 * Static filter value for matches; while it is null, matches rejects every record.
 */
public static String playerName=null;
static TrackSelectCanvas trackSelect;
/**
 * Set when a fetch starts; while true, paint draws the loading text.
 */
boolean loading=false;
boolean trackSelected=false;
/**
 * Per-track flags, indexed like trackNames: whether the store has been opened, and whether a
 * fetched list is waiting to be stored.
 */
boolean []storeOpened;
boolean []trackDone;
boolean enabled=true;

/**
 * Top y of the first row: 16 when unscrolled, and smaller in 5-pixel steps as the list scrolls
 * down.
 */
int scrollY=16;
int maxEntries=10;

int rowY;
/**
 * y of the scroll bar's marker, kept between 20 and 41 while scrolling.
 */
int cursorY=19;
int trackIndex=0;

public String[][] scoreTable;
String[] trackNames;
RecordStore[] stores;

Font boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
Font plainFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

boolean plainShapes=false;

int lastScore;

HighScoreCanvas(TrackSelectCanvas trackSelect, String[] trackNames){
	String platform=System.getProperty("microedition.platform");
	// On one named platform, the panel is drawn with square corners instead of rounded ones.
	if (platform.equals("SL45i")) plainShapes=true;
	HighScoreCanvas.trackSelect=trackSelect;
	this.trackNames=trackNames;
	
	// The arrays are sized by the track count; a store stays null until openTrack opens it.
	stores=new RecordStore[trackNames.length];
	storeOpened=new boolean[trackNames.length];
	trackDone=new boolean[trackNames.length];
}

public void keyPressed(int keyCode) {
	// Back clears the current track's fetch state, so the next key -1 fetches afresh. The key then
	// falls through to keyRepeated, which also repaints.
	if ((keyCode==RaceCanvas.KEY_BACK)||(keyCode==RaceCanvas.KEY_SOFT_RIGHT)) {
		trackDone[trackIndex]=false;
		trackSelect.show();  
	}
	keyRepeated(keyCode);
}

public void keyRepeated(int keyCode) {
	switch (keyCode) {
		case  RaceCanvas.KEY_DOWN:
			// scroll the list down
			if (scoreTable[0].length>3) {
					scrollY-=5;
					cursorY+=110/(scoreTable[0].length*11-33);
					if (scrollY<49-11*scoreTable[0].length) scrollY=49-11*scoreTable[0].length;
					if (cursorY>41) cursorY=41;
			}
			break;
		
		case  RaceCanvas.KEY_UP:
			// scroll the list up
			if (scoreTable[0].length>3) {
				scrollY+=5;
				cursorY-=110/(scoreTable[0].length*11-33);
				if (scrollY>16) scrollY=16;
				if (cursorY<20) cursorY=20;
			}
			break;
		case -1:
			// The first press starts an online fetch. Once trackDone is set, a press stores every
			// fetched row locally, and the next press fetches again.
			if (!trackDone[trackIndex]) {
				loading=true;
				try { 
					fetchTrackList(trackNames[trackIndex]);
				}
				catch (IOException e) { System.out.println(e); }
				}
				else {
					for (int i=0;i<scoreTable[0].length;i++) {
						// Scores are parsed back from their zero-padded text, so 00042 becomes 42.
						addScore(Integer.parseInt(scoreTable[1][i]),scoreTable[0][i],trackIndex);
					}
					// Reloads scoreTable from the store so it shows the local and newly added rows
					// together, in comparator order.
					selectTrack(trackIndex);
					trackDone[trackIndex]=false;
			}
	}
	repaint();
}

public void paint(Graphics g) {
	// rowY starts at scrollY on each paint and advances 11 pixels per row.
	rowY=scrollY;
	g.setColor(0x00FFFFFF);
	g.fillRect(0,0,getWidth(),getHeight());
	
	g.setColor(0);
	
	// b is the panel height, which leaves a 15-pixel bar at the bottom for the soft key.
	int b=getHeight()-15;
	if (plainShapes) {
		g.fillRect(6,3,89,b);
		g.setColor(0x00FFFFFF);
		g.fillRect(5,2,89,b);
		g.setColor(0x00000000);
		g.drawRect(5,2,89,b);
	}
	else {
		// A black rectangle offset one pixel right and down, with a white one drawn over it, gives
		// the panel a drop shadow.
		g.fillRoundRect(6,3,89,b,6,6);
		g.setColor(0x00FFFFFF);
		g.fillRoundRect(5,2,89,b,6,6);
		g.setColor(0x00000000);
		g.drawRoundRect(5,2,89,b,6,6);
	}
	// Track Name
	g.setFont(boldFont);
	// The title is centred at x = 5+44 = 49, the middle of the 89-wide panel.
	g.drawString(trackNames[trackIndex],5+89/2,4,Graphics.TOP|Graphics.HCENTER);
	g.drawLine(5,13,94,13);
	
	g.setFont(plainFont);
	for (int i=0;i<scoreTable[0].length;i++) {
		// Rows outside 14 to height-16 are skipped so they don't overlap the title or the soft-key
		// bar.
		if ((rowY>13)&&(rowY<getHeight()-15)) {	
			g.drawString((i+1)+"",19,rowY,Graphics.TOP|Graphics.RIGHT);
			g.drawString(scoreTable[0][i],25,rowY,Graphics.TOP|Graphics.LEFT);
			g.drawString(scoreTable[1][i],55,rowY,Graphics.TOP|Graphics.LEFT);
		}
		rowY+=11;
	}

	g.setColor(0x00FFFFFF);
	
	// Scroll cursor	
	g.fillRect(88,19,3,b-15);
	//Scroll Buttons
	g.fillRect(0,b,getWidth(),15);
	g.setColor(0);
	
	// Draws the scroll track: small arrow tips at both ends, joined by a dotted line along x = 89.
	g.drawLine(88,17,90,17);
	g.drawLine(89,16,89,16);
	g.setStrokeStyle(Graphics.DOTTED);
	g.drawLine(89,17,89,b);
	g.setStrokeStyle(Graphics.SOLID);
	g.drawLine(89,b-2,89,b-2);
	g.drawLine(88,b-3,90,b-3);
	
	//Scroll Rect
	g.fillRect(88,cursorY,3,4);
	g.drawLine(7,2,92,2);
	// Scroll Buttons
	g.fillRect(6,getHeight()-16,89,2);
	
	ScoreTabs.drawSoftKey(this,true,32,10,"Back",g);
	
	if (loading) g.drawString("loading...",30,30,Graphics.TOP|Graphics.LEFT);
	
	
}

/**
 * Skips the score and compares the name. A record that can't be parsed leaves the name null and so
 * never matches.
 */
public boolean matches(byte[] inputRecord) throws IllegalArgumentException {
	
	if (playerName==null) return false;
	
	ByteArrayInputStream bais=new ByteArrayInputStream(inputRecord);
	DataInputStream dis=new DataInputStream(bais);
	
	String topPlayerName=null;
	try {
		dis.readInt();
		topPlayerName=dis.readUTF();
		
	}
	catch (Exception e) { System.out.println(e); e.printStackTrace(); }
	
	return (playerName.equals(topPlayerName));
}

/**
 * Orders records by their leading int score, ascending, so enumerations list the lowest score
 * first. A record that fails to parse counts as score 0.
 */
public int compare(byte[] r1,byte []r2) {
	ByteArrayInputStream bais=new ByteArrayInputStream(r1);
	DataInputStream dis=new DataInputStream(bais);
	
	ByteArrayInputStream bais2=new ByteArrayInputStream(r2);
	DataInputStream dis2=new DataInputStream(bais2);
	
	int s1=0,s2=0;
	
	try {
		s1=dis.readInt();
		s2=dis2.readInt();
	}
	catch (Exception e) { System.out.println(e); e.printStackTrace(); }
	
	
	if (s1<s2) return RecordComparator.PRECEDES;
	if (s1>s2) return RecordComparator.FOLLOWS;
	return RecordComparator.EQUIVALENT;
}

/**
 * Writes the layout the readers expect, int then UTF, and appends it as a new record without
 * looking for an existing entry. lastScore keeps the value even if storing fails.
 */
public void addScore(int score,String name,int track) {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	DataOutputStream dos=new DataOutputStream(baos);
	lastScore=score;
	try {
		dos.writeInt(score);
		dos.writeUTF(name);
	}
	catch (IOException e) { System.out.println(e); e.printStackTrace(); }
	
	byte []record=baos.toByteArray();
	
	try {
		stores[track].addRecord(record,0,record.length);
	}
	catch (RecordStoreException e) { System.out.println("addScore"+e); e.printStackTrace(); }
}
/**
 * A closed store reports 0 records; the error is only printed.
 */
public int getRecordCount(int track) {
	int len=0;
	try { len=stores[track].getNumRecords(); } catch (RecordStoreNotOpenException e) { System.out.println("getRecordLen"+e); e.printStackTrace(); };
	return len;
}
/**
 * Walks the records in comparator order and overwrites hs each time, so it returns the last and
 * highest score, or 0 when there are no records.
 */
public long getBestScore(int track) {
	int hs=0;
	int recId;
	try {
		RecordEnumeration re=stores[track].enumerateRecords(null,this,true);
		while(re.hasNextElement()) {
			recId=re.nextRecordId();
			ByteArrayInputStream bais=new ByteArrayInputStream(stores[track].getRecord(recId));
			DataInputStream dis = new DataInputStream(bais);
			try {
				hs = dis.readInt();
				dis.readUTF();
			} catch (EOFException e) { System.out.println(e); e.printStackTrace(); }
		}
		re.destroy();
	} catch (Exception e) { System.out.println(e); e.printStackTrace(); }
	return hs;
}

/**
 * The array is sized from the record count and filled in enumeration order. A record that ends
 * early is skipped, which leaves trailing slots null.
 */
private String[][] readScoreTable(RecordEnumeration re, int track) {
	String [][] localScoreTable=new String[2][getRecordCount(track)];
	int recId;
	int i=0;
	try {
		while(re.hasNextElement()) {
		recId=re.nextRecordId();
			ByteArrayInputStream bais=new ByteArrayInputStream(stores[track].getRecord(recId));
			DataInputStream dis = new DataInputStream(bais);
			try {
				int score=dis.readInt();
				String playerName=dis.readUTF();
				String s;
				// Pads to five digits, so 42 becomes 00042. Longer scores show in full.
				if (score<10) s="0000"+score; else if (score<100) s="000"+score; else if (score<1000) s="00"+score; else if (score<10000) s="0"+score; else s=score+"";
				localScoreTable[0][i]=playerName;
				localScoreTable[1][i]=s;
				i++;
			} catch (EOFException e) { System.out.println(e); e.printStackTrace(); }
		}
	} catch (Exception e) { System.out.println(e); e.printStackTrace(); }
	return localScoreTable;
}

public String[][] loadScores(int track) {
// On a store error, the method returns a table of the right size whose cells are all null.
String [][] localScoreTable=new String[2][getRecordCount(track)];
try {	
	RecordEnumeration re= stores[track].enumerateRecords(null,this,true);
	localScoreTable=readScoreTable(re,track);
	re.destroy();
} catch (RecordStoreException e) { System.out.println("getScores:"+e); }
	return localScoreTable;
}

public int getMaxRows() { return maxEntries; }

public void selectTrack(int track) {
	scoreTable=loadScores(track);
	repaint();
}


public void fetchTrackList(String trackName) throws IOException {
	// Builds the list URL from the HighScoreServer base, for example base +
	// /cycles/cycles?action=getList&trackName=easytrack. The fetcher is given the current
	// trackIndex.
	String url = CyclesApp.highScoreServer+"/cycles/cycles?action=getList&trackName="+trackName;
	HighScoreFetcher hsf=new HighScoreFetcher(url,this,trackIndex);
	hsf.start();
}

public void openTrack(int track) throws IOException {
	// Resets scrolling for the new track. The store is opened, and created if absent, at most once
	// per track; storeOpened is set even if opening fails.
	scrollY=16;
	trackIndex=track;
	if (!storeOpened[track]) {
		try {
			stores[track] = RecordStore.openRecordStore(trackNames[track],true);
		} catch (Exception e) { 
			System.out.println("initHighScoreLocal: "+e);
		}
		storeOpened[track]=true;
	}
	scoreTable=loadScores(track); 
}
}
