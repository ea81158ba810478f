/*
 * Static helpers shared across the game. They draw MIDP Graphics primitives (translucent fills
 * through ARGB buffers, borders, polygons, transformed and aligned images, outlined and
 * bitmap-font text), load resources from a packed chunk file whose bytes are shifted by a key
 * derived from the chunk count, keep a single record in the record store, and split strings. State
 * lives in public static fields, so callers must set midlet before any resource load. The font
 * chosen by setFontSize is what every text measure and draw uses. loadChunks fills resourceChunks,
 * which loadChunkImage and copyChunk then read until releaseChunks drops it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameUtils
{

	public static int AVG_TICK = 66;

	public static int frame;
	/**
	 * Packs the given RGB components into an opaque ARGB color.
	 */
	public static final int argbColor(final int red, final int green, final int blue)
	{
		// Each component is masked to its low 8 bits, so out-of-range values wrap instead of
		// bleeding into the next component; argbColor(255, 128, 0) gives 0xFFFF8000 and a red of
		// 256 becomes 0.
		return 0xFF000000 | ((red << 16) & 0x00FF0000) | ((green << 8) & 0x0000FF00) | (blue & 0x000000FF);
	}

	public static final void fillRect (final Graphics g, final int x, final int y, final int width, final int height, final int color)
	{
		// Fully opaque colors use the native fill; alpha zero falls through both branches and
		// draws nothing; anything in between goes through drawRGB with processAlpha so the pixels
		// blend.
		if ((color & 0xFF000000) == 0xFF000000)
		{
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
		else if ((color & 0xFF000000) != 0x00)
		{
			final int[] colorArray = new int[width * height];
			colorArray[0] = color;
			// fill the buffer by doubling the already colored part
			int end = 1;
			while (end < colorArray.length)
			{
				final int nextIter = end;
				// Each pass copies the filled prefix right after itself, clamped at the array end;
				// for 5 pixels the copies are 1, 2 and 1 long, so few passes are needed instead of
				// one store per pixel.
				System.arraycopy(colorArray, 0, colorArray, end, (end + nextIter > colorArray.length ? colorArray.length - end : nextIter));
				end += nextIter;
			}
			g.drawRGB(colorArray, 0, width, x, y, width, height, true);
		}
	}

	/**
	 * The four strips never overlap: top and bottom each stop borderSize short of one corner and
	 * left and right cover the rest, so a translucent color is blended exactly once per pixel.
	 */
	public static final void fillBorder(final Graphics g, final int x, final int y, final int width, final int height, final int borderSize, final int color)
	{
		fillRect(g, x, y, width - borderSize, borderSize, color);// top
		fillRect(g, x + width - borderSize, y, borderSize, height - borderSize, color); // right
		fillRect(g, x + borderSize, y + height - borderSize, width - borderSize, borderSize, color); // bottom
		fillRect(g, x, y + borderSize, borderSize, height - borderSize, color); // left
	}

	/**
	 * Fills as a fan of triangles sharing vertex 0, e.g. four points give (0,2,3) then (0,1,2);
	 * this matches the outline only when every such triangle lies inside it, as with convex
	 * shapes. Fewer than three points draw nothing.
	 */
	public static final void fillPolygon(final Graphics g, final int[] coordsX, final int[] coordsY, final int color)
	{
		g.setColor(color);
		for (int i = coordsX.length - 2; i > 0; i--)
		{
			g.fillTriangle(coordsX[0], coordsY[0], coordsX[i], coordsY[i], coordsX[i + 1], coordsY[i + 1]);
		}
	}

	public static final void drawPolygon(final Graphics g, final int[] coordsX, final int[] coordsY, final int color)
	{
		g.setColor (color);
		final int edgeCount = coordsX.length - 1;
		for (int i = 0; i < edgeCount; i++)
		{
			g.drawLine (coordsX[i], coordsY[i], coordsX[i + 1], coordsY[i + 1]);
		}
		// The final edge joins the last point back to the first to close the outline; an empty
		// array throws here.
		g.drawLine (coordsX[edgeCount], coordsY[edgeCount], coordsX[0], coordsY[0]);
	}

	public static final void drawImageRegion(final Graphics g, final Image src, final int srcX, final int srcY, final int width, final int height, final int toX, final int toY)
	{
		try
		{
			// Anchor 20 is TOP | LEFT. drawRegion throws IllegalArgumentException when the region
			// lies outside the source image, and that exception is swallowed, so an out-of-range
			// request simply draws nothing.
			g.drawRegion(src, srcX, srcY, width, height, Sprite.TRANS_NONE, toX, toY, 20);
		}
		catch (final IllegalArgumentException ex)
		{
		}
	}

	public static final void drawImageTransformed(final Graphics g, final Image src, final int x, final int y, final int transform)
	{
		if (transform == Sprite.TRANS_NONE)
		{
			// TRANS_NONE uses plain drawImage and skips the region path.
			g.drawImage(src, x, y, 20);
		}
		else
		{
			g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), transform, x, y, 20);
		}
	}

    public static void drawImageAligned(final Graphics g, final Image src, final int x, final int y, final int w, final int h, final int transform, final int anchor) {
		// transforms from TRANS_MIRROR_ROT270 on swap width and height
		final int imageWidth = transform < Sprite.TRANS_MIRROR_ROT270 ? src.getWidth() : src.getHeight();
		final int imageHeight = transform < Sprite.TRANS_MIRROR_ROT270 ? src.getHeight() : src.getWidth();

		// LEFT wins over RIGHT and TOP over BOTTOM; with neither bit the image is centred in the w
		// by h box, e.g. x = 10, w = 100 and a 40-wide image give 10 + 30 = 40. The result is
		// drawn with a top-left anchor.
		drawImageTransformed (g,
							  src,
							  (anchor & Graphics.LEFT) != 0x00 ? x : (anchor & Graphics.RIGHT) != 0x0 ? x + w - imageWidth : x + ((w - imageWidth) >> 1), (anchor & Graphics.TOP) != 0x00 ? y : (anchor & Graphics.BOTTOM) != 0x00 ? y + h - imageHeight
					: y + ((h - imageHeight) >> 1), transform);
	}

	public static final void drawWavyImage(final Graphics g, final Image src, final int targetX, final int targetY, final int regionWidth, final int amplitude, final int waveLength, final int offset)
	{
		// Each source row is drawn as a 1-pixel-high strip of regionWidth taken from the
		// horizontal middle of the image; a 64-wide image with regionWidth 48 starts at column 8.
		final int initStretch = (src.getWidth() - regionWidth) >> 1;
		for (int heightAdj = 0; heightAdj < src.getHeight (); heightAdj++)
		{
			// The row's horizontal shift is amplitude times Trig.sin, shifted right by 8. The
			// angle is the row's position in the wave in degrees, shifted left by 8 as a whole
			// because << binds after * and /. Changing offset between frames moves the wave along
			// the rows, and a waveLength of 0 throws ArithmeticException.
			drawImageRegion (g, src, initStretch, heightAdj, regionWidth, 1, targetX + initStretch + ((amplitude * Trig.sin((heightAdj - offset) * 360 / waveLength << 8)) >> 8), targetY + heightAdj);
		}
	}

	public static Font font;
	public static int fontHeight;

	public static final void setFontSize(final int size)
	{
		// Font.getFont is only called when the size changes, so repeated calls are cheap;
		// fontHeight is kept in step for the vertical alignment in drawAlignedString.
		if (GameUtils.font == null || GameUtils.font.getSize() != size)
		{
			GameUtils.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
			GameUtils.fontHeight = GameUtils.font.getHeight();
		}
	}

	/** MIDlet used to load resources */
	public static MIDlet midlet;

	/** Size of the current screen*/
	public static int screenWidth;
	/** Size of the current screen*/
	public static int screenHeight;

	/** Set when the game is to end */
	public static boolean exitRequested = false;

	/** Set while the game is paused */
	public static boolean paused = false;

	/** Percentage the loading bar moves towards */
	public static int loadProgress;

	private static final short[] creditsChunks = {
		0, 16384, 8192, 180, 16474, 270, 90, 8282
	};

	public static int stringWidth (final String str)
	{
		return GameUtils.font.stringWidth(str);
	}

	/**
	 * outlineBlock is a 9-bit mask over the 3x3 neighbourhood of (x, y), read row by row from the
	 * top-left: bit 0 is (x-1, y-1), bit 4 the centre, bit 8 (x+1, y+1). 0x1FF outlines all
	 * around, 0xAA only above, left, right and below. The main text is drawn last so it sits on
	 * top.
	 */
	private static void drawOutlinedString (final Graphics g, final String str, final int x, final int y, final int color, final int outlineColor, int outlineBlock)
	{
		g.setFont (font);
		if (outlineBlock != 0x0)
		{
			g.setColor (outlineColor);
			for (int imgY = y - 1; imgY <= y + 1; imgY++)
			{
				for (int imgX = x - 1; imgX <= x + 1; imgX++)
				{
					if ((outlineBlock & 0x1) != 0x0)
					{
						g.drawString ( (str), imgX, imgY, 20);
					}
					outlineBlock = outlineBlock >> 1;
				}
			}
		}
		g.setColor (color);
		g.drawString ( (str), x, y, 20);
	}

	public static final void drawAlignedString (final Graphics g, final String str, final int color, final int outlineColor, final int x, final int y, final int width, final int height, final int outlineBlock, final int anchor)
	{
		final int w = stringWidth (str);
		// Alignment follows the same rules as drawImageAligned, using the measured string width
		// and the shared fontHeight as the text's size.
		drawOutlinedString (g, str, (anchor & Graphics.LEFT) != 0x00 ? x : (anchor & Graphics.RIGHT) != 0x0 ? x + (width - w) : x + ((width - w) >> 1), (anchor & Graphics.TOP) != 0x00 ? y : (anchor & Graphics.BOTTOM) != 0x00 ? y + (height - fontHeight) : y + ((height
										- fontHeight) >> 1), color, outlineColor, outlineBlock);
	}

	private static void drawSpriteString (final Graphics g, final ImageList font, final char offset, final int space, final String str, final int x, final int y)
	{
		int pos = x;
		for (int i = 0; i < str.length (); i++)
		{
			// The glyph index is the character minus offset, so with offset '0' the character '7'
			// draws glyph 7; each step advances by that glyph's own width plus space.
			final int glyph = str.charAt (i) - offset;
			font.drawAt (g, glyph, pos, y);
			pos += font.getImageWidth (glyph) + space;
		}
	}

	public static final void drawAlignedSpriteString (final Graphics g, final ImageList font, final char offset, final int space, final String str, final int x, final int y, final int width, final int height, final int anchor)
	{
		// Width is estimated as if every character had glyph 0's width: a width of 6 with space 1
		// and four characters gives 7 * 4 - 1 = 27. Height likewise comes from glyph 0.
		final int w = (font.getImageWidth (0) + space) * str.length() - space;
		final int h = font.getImageHeight (0);
		drawSpriteString (g, font, offset, space, str, (anchor & Graphics.LEFT) != 0x00 ? x : (anchor & Graphics.RIGHT) != 0x0 ? x + (width - w) : x + ((width - w) >> 1), (anchor & Graphics.TOP) != 0x00 ? y : (anchor & Graphics.BOTTOM) != 0x00 ? y + (height - h) : y + ((height - h) >> 1));
	}

	/**
	 * Formats a number of seconds as mm:ss.
	 */
	public static final String formatTime(final int seconds)
	{
		// Minutes are not capped: 125 gives "02:05" and 6000 gives "100:00".
		return ((seconds / 60 < 10 ? "0" : "") + seconds / 60) + ":" + ((seconds % 60 < 10 ? "0" : "") + seconds % 60);
	}

	private static Random random = new Random ();

	private static Hashtable dynamicImages = new Hashtable ();

	private static Hashtable cacheDynamicImages = new Hashtable ();

	private static Vector linesList = new Vector ();

	private static final char[] HEX_CHARACTERS =
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	private static final int[] generateCrcTable()
	{
		final int[] crcTable = new int[256];
		for (int i = 0; i < 256; i++)
		{
			int crc = i;
			for (int j = 0; j < 8; j++)
			{
				if ( (crc & 1) != 0) crc = (crc >>> 1) ^ 0xEDB88320;
				else crc = crc >>> 1;
			}
			crcTable[i] = crc;
		}
		return crcTable;
	}

	static
	{
		// Ensures font and fontHeight are set before any text is measured; 8 is the MIDP small
		// font size.
		setFontSize(8);
		generateCrcTable();
	}

	public static byte[][] resourceChunks;

	/**
	 * Loads all chunks of the given resource file and decodes them.
	 */
	public static final byte[][] loadChunks(final String fileName)
	{
		try
		{
			// Cleared first so a failure before the count is read leaves null rather than the
			// previous file's chunks.
			resourceChunks = null;
			final InputStream is = midlet.getClass().getResourceAsStream(fileName);
			final DataInputStream dis = new DataInputStream(is);
			// File layout: a short chunk count, then for each chunk a short length followed by
			// that many bytes.
			resourceChunks = new byte[dis.readShort()][];
			// Every byte is shifted by one key, twice the chunk count plus one, truncated to a
			// byte; with 3 chunks each byte has 7 subtracted. loadChunkBytes derives the same key,
			// so both paths decode alike.
			final byte cryptRef = (byte) ( (resourceChunks.length << 1) + 1);
			for (short i = 0; i < resourceChunks.length; i++)
			{
				final short len = dis.readShort();
				resourceChunks[i] = new byte[len];
				dis.readFully (resourceChunks[i]);
				for (int c = len - 1; c >= 0; c--)
				{
					resourceChunks[i][c] -= cryptRef;
				}
			}
			is.close();
		}
		catch (final IOException ex)
		{
		}

		// After an IOException partway through, chunks not yet reached stay null in the returned
		// array.
		return resourceChunks;
	}

	public static void releaseChunks()
	{
		// Dropping the reference lets the decoded chunks be garbage-collected; loadChunkImage and
		// copyChunk fail until loadChunks runs again.
		resourceChunks = null;
	}

	/**
	 * Loads and returns an image from the specified file
	 */
	public static final Image loadImage(final String fileName)
	{
		Image img = null;
		try
		{
			img = Image.createImage(fileName);
		}
		catch (final Exception ex)
		{
		}
		return img;
	}

	public static final Image loadChunkImage(final int entryNumber)
	{
		// Reads from the table filled by loadChunks, so that must have run first.
		return createImageFromBytes(resourceChunks[entryNumber]);
	}

	public static final Image loadImageEntry(final String fileName, final int entryNumber)
	{
		final byte[] bytes = loadChunkBytes(fileName, entryNumber);
		return bytes == null ? null : createImageFromBytes(bytes);
	}

	private static Image createImageFromBytes(final byte[] bytes)
	{
		return Image.createImage(bytes, 0, bytes.length);
	}

	/**
	 * Generates psuedo-random number between min and max inclusive
	 */
	public static int randomInt(final int min, final int max)
	{
		// >>> 1 clears the sign bit so the remainder is non-negative; for min 1 and max 6 it is 0
		// to 5, giving 1 to 6. max equal to min - 1 makes the divisor zero.
		return ((random.nextInt () >>> 1) % (max - min + 1)) + min;
	}

	public static final byte[] copyChunk (final int entry)
	{
		final byte[] bts = new byte[resourceChunks[entry].length];
		// The copy lets callers change the bytes without altering the shared chunk table.
		System.arraycopy(resourceChunks[entry], 0, bts, 0, resourceChunks[entry].length);
		return bts;
	}

	/**
	 * Loads and decodes a single chunk of the given resource file.
	 */
	public static final byte[] loadChunkBytes(final String fileName, final int entryNumber)
	{
		byte[] tmpBuf = null;
		try
		{
			final InputStream is = midlet.getClass().getResourceAsStream(fileName);
			final DataInputStream dis = new DataInputStream(is);
			final int entries = dis.readShort();
			// Skips the chunks before entryNumber by reading each length and jumping past its
			// bytes; an entryNumber at or beyond the count hits end of stream on the next length
			// read and returns null.
			for (int i = 0; i < entryNumber && i < entries; i++)
			{
				final int len = dis.readShort();
				dis.skipBytes(len);
			}
			tmpBuf = new byte[dis.readShort()];
			dis.readFully(tmpBuf);
			final byte cryptRef = (byte) ( (entries << 1) + 1);
			for (int i = tmpBuf.length - 1; i >= 0; i--)
			{
				tmpBuf[i] -= cryptRef;
			}
			is.close();
		}
		catch (final Exception ex)
		{
		}
		return tmpBuf;
	}

	public static final byte[] loadRecord ()
	{
		byte[] tmpData = null;
		try
		{
			// The store is created if missing, and only record 1 is read, which saveRecord keeps
			// as the sole record. An empty store or any failure returns null.
			final RecordStore rs = RecordStore.openRecordStore ("Fireworks", true);
			if (rs.getNumRecords () > 0) tmpData = rs.getRecord (1);
			rs.closeRecordStore ();
		}
		catch (final Exception ex)
		{
		}
		return tmpData;
	}

	public static final void saveRecord (final byte[] data)
	{
		try
		{
			try
			{
				// Deleting the whole store first means the new record goes into a fresh store and
				// so gets record ID 1, which loadRecord reads back; a missing store on the first
				// save is expected and ignored.
				RecordStore.deleteRecordStore ("Fireworks");
			}
			catch (final RecordStoreNotFoundException ex)
			{
			}
			final RecordStore rs = RecordStore.openRecordStore ("Fireworks", true);
			rs.addRecord (data, 0, data.length);
			rs.closeRecordStore ();
		}
		catch (final Exception ex)
		{
		}
	}

	public static final String decodeUtf8(final byte[] bts)
	{
		String str = null;
		try
		{
			// If "UTF-8" is rejected the alternative name "UTF8" is tried; null is returned if
			// neither is accepted.
			str = new String(bts, "UTF-8");
		}
		catch (final Exception ex)
		{
			try
			{
				str = new String(bts, "UTF8");
			}
			catch (final Exception ex2)
			{
			}
		}
		return str;
	}

	public static final String[] splitBytes(final byte[] bts, final char regex)
	{
		return splitString(decodeUtf8(bts), regex);
	}

	public static final String[] splitString(final String str, final char regex)
	{
		final Vector tmpVector = new Vector();
		int fromIdx = 0;
		int toIdx = 0;
		// Empty fields are kept: "a,,b" gives ["a", "", "b"] and "a," gives ["a", ""], while an
		// empty string gives an empty array because the loop never runs.
		while (toIdx < str.length()) {
			toIdx = str.indexOf(regex, fromIdx);
			if (toIdx == -1) toIdx = str.length();
			tmpVector.addElement(str.substring(fromIdx, toIdx));
			fromIdx = toIdx + 1;
		}
		final String values[] = new String[tmpVector.size()];
		tmpVector.copyInto(values);
		return values;
	}

	public static final Image createImage(final int w, final int h)
	{
		return Image.createImage(w, h);
	}

	/**
	 * Returns a copy of data with count bytes inserted at offset, or with -count bytes removed there when count is negative.
	 */
	public static final byte[] resizeBytes(final byte[] data, final int offset, final int count)
	{
		final int length = data.length;
		final byte[] result = new byte[length + count];
		// With length 5, offset 2 and count 3, the result has 8 bytes: data[2..4] moves to 5..7
		// and 2..4 stay zero. With count -2, data[0..1] and data[4] are kept and 2..3 are dropped.
		// When removing, offset - count must not exceed the length.
		System.arraycopy(data, 0, result, 0, offset);
		if (count > 0)
		{
			System.arraycopy(data, offset, result, offset + count, length - offset);
		}
		else
		{
			System.arraycopy(data, offset - count, result, offset, length + count - offset);
		}
		return result;
	}

	public static final void fillRectRgb(final Graphics g, final int x, final int y, final int width, final int height, final int color)
	{
		if ((color & 0xFF000000) == 0xFF000000)
		{
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
		else if ((color & 0xFF000000) != 0x00)
		{
			// Only one row is built; a scanlength of 0 makes drawRGB reuse that row for every
			// line, so the buffer holds width ints rather than width * height.
			final int[] colorArray = new int[width];
			colorArray[0] = color;
			// fill the buffer by doubling the already colored part
			int end = 1;
			while (end < colorArray.length)
			{
				final int nextIter = end;
				System.arraycopy(
				colorArray,
				0, colorArray,
				end,
				(end + nextIter > colorArray.length ? colorArray.length - end : nextIter)
				);
				end += nextIter;
			}

			try
			{
				g.drawRGB (colorArray, 0, 0, x, y, width, height, true);
			}
			catch (final java.lang.RuntimeException e) //in case there is not enough memory, draw a line at a time
			{
				// The fallback draws the same row once per line with a normal scanlength.
				for (int yy = height - 1; yy >= 0; yy--)
				{
					g.drawRGB(colorArray, 0, width, x, y + yy, width, 1, true);
				}
			}
		}
	}

	/**
	 * Uses the same non-overlapping strip layout as fillBorder, but each strip goes through the
	 * single-row fillRectRgb.
	 */
	public static final void fillBorderRgb(final Graphics g, final int x, final int y, final int width, final int height, final int borderSize, final int color)
	{
		fillRectRgb(g, x, y, width - borderSize, borderSize, color);// top
		fillRectRgb(g, x + width - borderSize, y, borderSize, height - borderSize, color); // right
		fillRectRgb(g, x + borderSize, y + height - borderSize, width - borderSize, borderSize, color); // bottom
		fillRectRgb(g, x, y + borderSize, borderSize, height - borderSize, color); // left
	}
}
