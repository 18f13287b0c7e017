package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's display light: there is no light to switch here.
 */
public class Light {
	public static void setLightOn() { }
}
