package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Siemens phone's sprite manager: draws the added sprites, in the order they
 * were added, into an ExtendedImage.
 */
public class GraphicObjectManager {
	private final Vector sprites = new Vector();

	public void addObject(Sprite sprite) {
		sprites.addElement(sprite);
	}

	public void deleteObject(Sprite sprite) {
		sprites.removeElement(sprite);
	}

	public void paint(ExtendedImage image, int x, int y) {
		Graphics g = image.getImage().getGraphics();
		for (int i = 0; i < sprites.size(); i++) {
			((Sprite) sprites.elementAt(i)).paint(g, x, y);
		}
	}
}
