/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which no
 * package registry serves. Only what SpriteFrames.drawFrame calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	/** Draws the whole image with the manipulation (a flip and a counter-clockwise rotation). */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
