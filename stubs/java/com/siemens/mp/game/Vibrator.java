package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's vibration motor: there is no motor here.
 */
public class Vibrator {
	public static void startVibrator() { }

	public static void stopVibrator() { }
}
