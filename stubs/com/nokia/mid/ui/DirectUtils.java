/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which no
 * package registry serves. It draws through MIDP's Graphics.drawRegion with
 * the Sprite transform that matches each manipulation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
	private DirectUtils()
	{
	}

	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image image, int x, int y, int anchor, int manipulation)
			{
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toTransform(manipulation), x, y, anchor);
			}
		};
	}

	static int toTransform(int manipulation)
	{
		switch (manipulation)
		{
			case DirectGraphics.FLIP_HORIZONTAL:
				return Sprite.TRANS_MIRROR;
			case DirectGraphics.FLIP_VERTICAL:
				return Sprite.TRANS_MIRROR_ROT180;
			case DirectGraphics.ROTATE_90:
				return Sprite.TRANS_ROT270;
			case DirectGraphics.ROTATE_180:
				return Sprite.TRANS_ROT180;
			case DirectGraphics.ROTATE_270:
				return Sprite.TRANS_ROT90;
			case DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90:
				return Sprite.TRANS_MIRROR_ROT90;
			case DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270:
				return Sprite.TRANS_MIRROR_ROT270;
			// Combinations not listed, such as both flips together, draw unturned in this stub,
			// whereas the Nokia API applies every manipulation given.
			default:
				return Sprite.TRANS_NONE;
		}
	}

}
