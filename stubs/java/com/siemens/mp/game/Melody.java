package com.siemens.mp.game;

/**
 * Stand-in for a melody on the Siemens phone's speaker: nothing is played here.
 */
public class Melody {
	public void play() { }

	public static void stop() { }
}
