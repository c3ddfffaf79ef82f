/*
 * Stand-in for MIDP 2.0's javax.microedition.lcdui.game.GameCanvas, placed on
 * the class path before MicroEmulator 2.0.4, whose own flushGraphics() calls
 * paint() (the game's frame) on the event thread and never shows the
 * off-screen buffer. This one shows the buffer, as MIDP 2.0 says, and does not
 * call paint(). Only the members IsoHemanCanvas uses.
 */
package javax.microedition.lcdui.game;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

public abstract class GameCanvas extends Canvas
{
	private final boolean suppressKeyEvents;
	private Image buffer;
	private Component displayComponent;

	protected GameCanvas(boolean suppressKeyEvents)
	{
		this.suppressKeyEvents = suppressKeyEvents;
		createBuffer();
		// MicroEmulator's Canvas.setFullScreenMode asks for this
		MIDletBridge.registerGameCanvasKeyAccess(this, new GameCanvasKeyAccess()
		{
			public boolean suppressedKeyEvents(GameCanvas canvas)
			{
				return canvas.suppressKeyEvents;
			}

			// Ignored here, so no key state is kept. MIDP's GameCanvas latches presses for
			// getKeyStates.
			public void recordKeyPressed(GameCanvas canvas, int gameAction)
			{
			}

			public void recordKeyReleased(GameCanvas canvas, int gameAction)
			{
			}

			public void setActualKeyState(GameCanvas canvas, int keyState)
			{
			}

			public void initBuffer()
			{
				createBuffer();
			}
		});
	}

	private void createBuffer()
	{
		DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
		buffer = Image.createImage(display.getFullWidth(), display.getFullHeight());
	}

	protected Graphics getGraphics()
	{
		return buffer.getGraphics();
	}

	public void flushGraphics()
	{
		Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		if (screen == null)
		{
			return;
		}
		screen.getGraphics().drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (displayComponent == null)
		{
			Frame[] frames = Frame.getFrames();
			for (int i = 0; i < frames.length && displayComponent == null; i++)
			{
				displayComponent = findDisplayComponent(frames[i]);
			}
		}
		if (displayComponent != null)
		{
			displayComponent.repaint();
		}
	}

	private static Component findDisplayComponent(Component component)
	{
		if (component instanceof DisplayComponent)
		{
			return component;
		}
		if (component instanceof Container)
		{
			Component[] children = ((Container) component).getComponents();
			for (int i = 0; i < children.length; i++)
			{
				Component found = findDisplayComponent(children[i]);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
