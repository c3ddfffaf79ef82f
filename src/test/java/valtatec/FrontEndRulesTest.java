/*
 * Tests helpers of IsoHemanCanvas directly once the midlet has started: the state stack, cutting a
 * stream of joined PNG images, paging in text layout, and the key-code mapping. Calls that change
 * canvas fields run inside synchronized (canvas), so the frame loop cannot step in between them.
 * Private members are reached through Game's reflection helpers.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the front end; each runs with the frame loop held off. */
public class FrontEndRulesTest
{
	static IsoHemanCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		canvas = Game.start();
		Game.frames(2);
	}

	@Test
	public void stateStackPushesPopsAndUnwinds() throws Exception
	{
		synchronized (canvas)
		{
			byte start = canvas.state;
			canvas.pushState(IsoHemanCanvas.STATE_MENU);
			canvas.pushState(IsoHemanCanvas.STATE_SETTINGS);
			canvas.pushState(IsoHemanCanvas.STATE_ANIM);
			// After three pushes, one pop returns to SETTINGS; gotoState(start) must then unwind
			// the whole stack, leaving stackTop at 0.
			canvas.popState();
			assertEquals(IsoHemanCanvas.STATE_SETTINGS, canvas.state);
			canvas.gotoState(start);
			assertEquals(start, canvas.state);
			assertEquals((byte) 0, Game.get(canvas, "stackTop"));
		}
	}

	@Test
	public void readImagesCutsConcatenatedPngsAtEachIend() throws Exception
	{
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		for (int i = 0; i < 2; i++)
		{
			InputStream in = getClass().getResourceAsStream(i == 0 ? "/loading.png" : "/a5jks.png");
			// Copies each resource byte by byte, so the two PNGs sit end to end in one stream.
			for (int b; (b = in.read()) != -1;)
				both.write(b);
		}
		Image[] images = new Image[2];
		// Each image is cut where its IEND chunk ends; sizes equal to the separately loaded files
		// prove the split point.
		canvas.readImages(new ByteArrayInputStream(both.toByteArray()), images, 576);
		assertEquals(Image.createImage("/loading.png").getWidth(), images[0].getWidth());
		assertEquals(Image.createImage("/a5jks.png").getHeight(), images[1].getHeight());
	}

	@Test
	public void layoutTextPagesOnOverflowAndCarriageReturnAndEnds() throws Exception
	{
		synchronized (canvas)
		{
			StringBuffer lines = new StringBuffer();
			for (int i = 0; i < 40; i++)
				lines.append("line\n");
			canvas.setText(lines.toString());
			// 0x10000 lies past any of this text, so textEnd does not cut the layout short.
			Game.field(IsoHemanCanvas.class, "textEnd").setInt(canvas, 0x10000);
			// Forty lines of five characters in a box 320 high must overflow: layoutText returns a
			// position part way into the 200 characters and marks overflow, not the end.
			int end = canvas.layoutText(10, 10, 240, 320);
			assertTrue((Boolean) Game.get(canvas, "textOverflow"));
			assertFalse((Boolean) Game.get(canvas, "textEnded"));
			assertTrue(end > 0 && end < 200);

			canvas.setText("ab\rcd");
			Game.field(IsoHemanCanvas.class, "textEnd").setInt(canvas, 0x10000);
			// A carriage return breaks the page: layout stops at 3, just past the \r, and sets
			// overflow.
			assertEquals(3, canvas.layoutText(10, 10, 240, 320));
			assertTrue((Boolean) Game.get(canvas, "textOverflow"));
			// Laying out from 3, the last page cd, sets textEnded.
			Game.field(IsoHemanCanvas.class, "textPos").setInt(canvas, 3);
			canvas.layoutText(10, 10, 240, 320);
			assertTrue((Boolean) Game.get(canvas, "textEnded"));
			// Text is set back to null so later tests start with none.
			canvas.setText(null);
		}
	}

	@Test
	public void keyCodesMapToTheGamesActions() throws Exception
	{
		Method map = IsoHemanCanvas.class.getDeclaredMethod("mapKeyCode", int.class);
		map.setAccessible(true);
		// Each pair is a key code and its expected action byte; 0x81 - 256 and 0x82 - 256 are the
		// soft keys' values as signed bytes, and 99 must map to Byte.MIN_VALUE.
		int[][] pairs = {{-6, 0x81 - 256}, {-7, 0x82 - 256}, {-5, 15}, {53, 15}, {-1, 5}, {56, 9}, {49, -6}, {57, 8}, {42, 55}, {48, 30}, {35, 13}, {99, Byte.MIN_VALUE}};
		for (int i = 0; i < pairs.length; i++)
			assertEquals((byte) pairs[i][1], map.invoke(canvas, pairs[i][0]));
	}
}
