package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone's sprite: frames of black and white pixels with a mask that
 * makes a pixel opaque, drawn by GraphicObjectManager at the sprite's position.
 */
public class Sprite {
	private final int width;
	private final int height;
	private final boolean[] black;
	private final boolean[] opaque;
	private int frame;
	private int x;
	private int y;

	/**
	 * Pixels and mask are 1 bit a pixel, rows of width/8 bytes, high bit first; frame f starts
	 * f*width*height/8 bytes after the offset.
	 */
	public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int numFrames) {
		this.width = width;
		this.height = height;
		black = new boolean[width * height * numFrames];
		opaque = new boolean[black.length];
		for (int i = 0; i < black.length; i++) {
			black[i] = (pixels[pixelOffset + i / 8] & (0x80 >> (i % 8))) != 0;
			opaque[i] = (mask[maskOffset + i / 8] & (0x80 >> (i % 8))) != 0;
		}
	}

	/**
	 * The frames are stacked from the top of the images; a pixel is drawn where the mask is black.
	 */
	public Sprite(Image pixels, Image mask, int numFrames) {
		width = pixels.getWidth();
		height = pixels.getHeight() / numFrames;
		black = dark(pixels, width * height * numFrames);
		opaque = dark(mask, black.length);
	}

	private static boolean[] dark(Image image, int count) {
		int[] rgb = new int[count];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), count / image.getWidth());
		boolean[] dark = new boolean[count];
		for (int i = 0; i < count; i++) {
			dark[i] = isDark(rgb[i]);
		}
		return dark;
	}

	static boolean isDark(int rgb) {
		return ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 384;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void paint(Graphics g, int offsetX, int offsetY) {
		int first = frame * width * height;
		for (int i = 0; i < width * height; i++) {
			if (opaque[first + i]) {
				g.setColor(black[first + i] ? 0 : 0xffffff);
				g.fillRect(offsetX + x + i % width, offsetY + y + i / width, 1, 1);
			}
		}
	}
}
