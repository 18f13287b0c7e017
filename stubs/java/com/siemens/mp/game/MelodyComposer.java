package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's melody composer: the notes are taken and dropped, as there is
 * no speaker to play them on.
 */
public class MelodyComposer {
	public void setBPM(int bpm) { }

	public void appendNote(int tone, int length) { }

	public Melody getMelody() {
		return new Melody();
	}
}
