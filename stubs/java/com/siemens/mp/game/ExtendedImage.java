package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;

/**
 * Stand-in for the Siemens phone's black and white off-screen image, drawn into a mutable MIDP
 * image and copied onto the emulator's screen.
 */
public class ExtendedImage {
	private final Image image;

	public ExtendedImage(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	/**
	 * Colour 0 is white, any other black.
	 */
	public void clear(byte color) {
		Graphics g = image.getGraphics();
		g.setColor(color == 0 ? 0xffffff : 0);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * Draws the image into the screen image that the current Canvas paints into.
	 */
	public void blitToScreen(int x, int y) {
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getGraphics()
				.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Packs the area 1 bit a pixel, set for a dark pixel, rows of width/8 bytes, high bit first.
	 */
	public void getPixelBytes(byte[] pixels, int x, int y, int width, int height) {
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x, y, width, height);
		for (int i = 0; i < rgb.length; i++) {
			if (Sprite.isDark(rgb[i])) {
				pixels[i / 8] |= 0x80 >> (i % 8);
			} else {
				pixels[i / 8] &= ~(0x80 >> (i % 8));
			}
		}
	}
}
