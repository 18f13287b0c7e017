package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's tone generator: no tone is played here.
 */
public class Sound {
	public static void playTone(int frequency, int duration) { }
}
