/*
 * Fetches a high-score table over a stream connection on its own thread and writes it into the
 * shared HighScoreCanvas. The stream is a run of UTF strings ended by "EOT": first an entry count,
 * then alternating name and value lines, which fill scoreTable[0] and scoreTable[1] at the same
 * column. A normal end marks the track done, clears storeOpened and loading, and repaints. An EOF
 * or any other exception instead clears loading and calls selectTrack(index). The stream and
 * connection are closed in finally whatever happened.
 */
package at.siemens.games.cycles.client.siemens;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class HighScoreFetcher extends Thread {
    
	private String url;
	private String s;
	HighScoreCanvas highScores;
	boolean bDone = false;
    private int index;
	
	public HighScoreFetcher(String url, HighScoreCanvas highScores, int index)  {  
		this.url=url;
		this.highScores=highScores;
        this.index=index;
	}
	
	public void run() {
		int noOfLines=0;
		int noOfEntries=0;
		System.out.println("Thread started...");
		StreamConnection conn=null;
		DataInputStream dis=null;
		try {
    		conn = (StreamConnection)Connector.open(url);
    		dis = conn.openDataInputStream();
			
    		if (dis != null){
	    		int i=0;
	    		// A stream that ends before "EOT" makes readUTF throw EOFException, which is
	    		// handled below rather than ending the loop.
	    		while(!"EOT".equals(s=dis.readUTF())){
	    			noOfLines++;
	    			if (noOfLines==1){
	    				System.out.println("Number of entries0: "+s+"*");
	    				// A count that is not a number throws NumberFormatException, which reaches
	    				// the generic catch.
	    				noOfEntries=Integer.parseInt(s);
	    				System.out.println("Number of entries: "+(noOfEntries));
                        
                        // A negative count disables the table and leaves the loop without
                        // allocating scoreTable.
                        if (noOfEntries<0) {
                            System.out.println("No a HighScore!");
                            highScores.enabled = false;
                            break;
                        } else {
                        
                            highScores.scoreTable=new String[2][noOfEntries];
                        }
	    			} else {
	    				if (noOfLines%2 == 0) {
	    					highScores.scoreTable[0][i]=s;
	    					System.out.println("Name "+s);
	    				} else {
	    					// left-pad the value with zeros to five characters
	    					if (s.length()<2){
                                s="0000" + s;
                                s=s.substring(0,5);
                            } else if (s.length()<3){
                                s="000" + s;
                                s=s.substring(0,5);
                            } else if (s.length()<4){
                                s="00" + s;
                                s=s.substring(0,5);
                            }  else if (s.length()<5){
                                s="0" + s;
                                s=s.substring(0,5);
                            }
                            highScores.scoreTable[1][i]=s ; 
                            
                            
                            System.out.println("Value "+s);
                            i++;
                        }
	    			}
	    			
	    			if ((noOfLines)>(noOfEntries*2)){
                        break;
	    			} 
                   highScores.enabled=true;
	    			
	    		}
	    		
    		highScores.trackDone[index]=true;
			highScores.storeOpened[index]=false;
            highScores.loading=false;
			highScores.repaint();
			
    		} else {
    			System.out.println("Unable to read data");
    			highScores.trackDone[index]=false;
    			highScores.repaint();
    			
    		}
		} catch(EOFException e){
			// Both branches only log; n counts pairs of lines read.
			int n=noOfLines/2;
			if (n==noOfEntries+1){
				System.out.println("That's all folks");
			} else {
				System.out.println("Somthing's wrong"+(n)+","+noOfEntries);
			}
			highScores.loading=false;
			highScores.selectTrack(index);
		} catch(Exception e) {
			System.out.println("Network error");
            System.out.println(e.toString());
            e.printStackTrace();
			highScores.loading=false;
			highScores.selectTrack(index);
		} finally {
			try {
				if (dis!=null) dis.close();
				if (conn!=null) conn.close();
			} catch (IOException e) { System.out.println(e); }
		}
		
		
	}
}
