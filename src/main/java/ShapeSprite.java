/*
 * Provides ImageList frames drawn from vector shapes instead of bitmaps. Each frame is an int
 * array holding type, color, width and height, then type-specific data: start and arc angles for
 * arcs, x,y vertex pairs for polygons. addShape appends frames, and drawAt, drawAligned and
 * drawRegion render the frame at the given index through Graphics calls and the GameUtils fills.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ShapeSprite extends ImageList {
	
	/** Associated list of shapes */
	private int[][] shapes;

	/** Normal constructor. */
	public ShapeSprite() {
		clear();
	}

	public final int size() {
		return shapes.length;
	}

	public final int getImageWidth(final int index) {
		// A width of w spans w + 1 pixels because rectangles are drawn w + 1 wide; abs covers
		// negative widths, so a line with w = -5 is 6 pixels wide.
		return Math.abs(shapes[index][2]) + 1;
	}

	public final int getImageHeight(final int index) {
		return Math.abs(shapes[index][3]) + 1;
	}

	/**
	 * Removes all shapes.
	 */
	public final void clear() {
		shapes = new int[0][];
	}

	public final void addShape(int[] shape)
	{
		// The array grows by one with a copy on each add, and the caller's array is stored as is,
		// so later edits to it change the frame.
		int[][] oldShapes = shapes;
		shapes = new int[oldShapes.length + 1][];
		System.arraycopy(oldShapes, 0, shapes, 0, oldShapes.length);
		shapes[oldShapes.length] = shape;
	}

	public final void drawAt(final Graphics g, final int frame, final int x, final int y)
	{
		drawAligned(g, frame, x, y, 0);
	}

	public final void drawAligned(final Graphics g, final int frame, final int x, final int y, final int anchor)
	{
		// The anchor argument is not consulted, so the shape's origin is always drawn at (x, y);
		// an unknown type only sets the color.
		g.setColor(shapes[frame][1]);
		final int w = shapes[frame][2], h = shapes[frame][3];
		switch (shapes[frame][0])
		{
			case 0://TYPE_LINE:
				g.drawLine(x, y, x + w, y + h);
				break;
			case 1://TYPE_RECT:
				// Rectangles are drawn w + 1 by h + 1 so the far corner (x + w, y + h) is
				// included, matching the line case; type 1 draws a 1-pixel outline.
				GameUtils.fillBorder(g, x, y, w + 1, h + 1, 1, shapes[frame][1]);
				break;
			case 2://TYPE_FILLEDRECT:
				GameUtils.fillRect(g, x, y, w + 1, h + 1, shapes[frame][1]);
				break;
			case 3://TYPE_ARC:
				g.drawArc(x, y, w, h, shapes[frame][4], shapes[frame][5]);
				break;
			case 4://TYPE_FILLEDARC:
				g.fillArc(x, y, w, h, shapes[frame][4], shapes[frame][5]);
				break;
			case 5://TYPE_POLYGON:
				// Vertices are (x, y) pairs starting at index 4, offset by the draw position; an
				// odd trailing value is ignored.
				int[] xCoord = new int[((shapes[frame].length - 4) >> 1)];
				int[] yCoord = new int[xCoord.length];
				for(int c = 0; c < xCoord.length; c++)
				{
					xCoord[c] = x + shapes[frame][(c << 1) + 4];
					yCoord[c] = y + shapes[frame][(c << 1) + 5];
				}
				GameUtils.drawPolygon(g, xCoord, yCoord, shapes[frame][1]);
				break;
			case 6://TYPE_FILLEDPOLYGON:
				xCoord = new int[((shapes[frame].length - 4) >> 1)];
				yCoord = new int[xCoord.length];
				for(int c = 0; c < xCoord.length; c++)
				{
					xCoord[c] = x + shapes[frame][(c << 1) + 4];
					yCoord[c] = y + shapes[frame][(c << 1) + 5];
				}
				GameUtils.fillPolygon(g, xCoord, yCoord, shapes[frame][1]);
				break;
		}
	}

	public final void drawRegion(final Graphics g, final int frame, final int x, final int y, final int width, final int height, final int trans, final int anchor)
	{
		// transforms from TRANS_MIRROR_ROT270 on swap width and height
		final int imageWidth = (trans < Sprite.TRANS_MIRROR_ROT270 ? getImageWidth(frame) : getImageHeight(frame));
		final int imageHeight = (trans < Sprite.TRANS_MIRROR_ROT270 ? getImageHeight(frame) : getImageWidth(frame));
		// Places the frame inside the width by height box with the same anchor rules as
		// GameUtils.drawImageAligned.
		drawAligned (g, frame, ((anchor & Graphics.LEFT) != 0x00 ? x : (anchor & Graphics.RIGHT) != 0x0 ? x + width - imageWidth : x + ((width - imageWidth) >> 1)),
					 ((anchor & Graphics.TOP) != 0x00 ? y : (anchor & Graphics.BOTTOM) != 0x00 ? y + height - imageHeight : y + ((height - imageHeight) >> 1)), trans
					);
	}
}
