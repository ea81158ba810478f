/*
 * Static helpers for a MIDP game: filling boxes, frames and polygons, drawing images and text
 * aligned inside a box, formatting and splitting strings, reading a packed resource file, and
 * keeping one saved record. Every align helper tests the ANCHOR_* bits, checking left before right
 * and top before bottom, and centres on an axis when neither bit is set. Text drawing shares the
 * static font and fontHeight set by setFontSize, so callers choose a size before measuring or
 * drawing. loadPack fills the static resources table, which packImage and copyPackEntry index into
 * until releasePack drops it. Opaque fills use fillRect, and translucent fills use drawRGB with
 * alpha blending.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameUtil
{


    /**
     * Bit flags for the align helpers, with the same values as Graphics LEFT, RIGHT, TOP and
     * BOTTOM. LEFT wins over RIGHT and TOP over BOTTOM when both are set, and a missing pair means
     * centred, so flags 3 centre on both axes.
     */
    public static final int ANCHOR_LEFT = 4, ANCHOR_RIGHT = 8;
    public static final int ANCHOR_TOP = 16, ANCHOR_BOTTOM = 32;

    public static int                 frame = 0;
    public static MIDlet              midlet = null;

    public static int AVG_TICK = 66;


    public static boolean             soundOn = false, vibrateOn = false;

    public static int                 screenWidth = 0, screenHeight = 0;

    public static int                 scratch;
    /**
     * Current text font, replaced only through setFontSize, which also refreshes fontHeight.
     */
    public static Font                font;
    public static int                 fontHeight;
    /**
     * Decoded entries of the last pack read by loadPack. It is null before loading, after
     * releasePack, or when the entry count could not be read.
     */
    public static byte[][]            resources = null;
    private static Random random;


    static {
        // Runs before any text helper, so a font exists from the start; with font still null,
        // setFontSize(8) fetches the small plain system font.
        setFontSize(8);
        random = new Random();
        buildCrcTable();       // CRC32 table
    }



    /**
     * Packs the channels into an opaque ARGB int, masking each to eight bits: argbColor(255, 128,
     * 0) gives 0xFFFF8000. Because alpha is always 0xFF, fillBox takes its fillRect path for these
     * colours.
     */
    public static final int argbColor(int red, int green, int blue)
    {
        return 0xFF << 24 | (blue & 0xFF) | ((green << 8) & 0xFF00) | ((red << 16) & 0xFF0000);
    }

    public static final void fillBox(Graphics g, int x, int y, int width, int height, int color)
    {
        // Alpha byte 0xFF gives a solid fill, any other non-zero alpha is blended through drawRGB,
        // and alpha 0 draws nothing.
        if ((color & 0xFF000000) == 0xFF000000) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else if ((color & 0xFF000000) != 0) {
            // One int per pixel. Width and height must both be positive here, because buffer[0] is
            // written before any length check.
            int[] buffer = new int[width * height];
            buffer[0] = color;
            int bufferIndex = 1;
            // Fills the buffer by doubling: each pass copies the filled prefix after itself,
            // capped at the end. For 5 pixels the filled length goes 1, 2, 4, then 5 after a
            // capped copy of one.
            while (bufferIndex < buffer.length) {
                System.arraycopy(buffer, 0, buffer, bufferIndex,
                        (bufferIndex + bufferIndex) > buffer.length ? buffer.length - bufferIndex : bufferIndex);
                bufferIndex += bufferIndex;
            }
            // processAlpha true blends the colour's alpha over what is already drawn, and
            // scanlength width steps the buffer one row at a time.
            g.drawRGB(buffer, 0, width, x, y, width, height, true);
        }
    }

    /**
     * Draws the border as four strips in a pinwheel that never overlap, so no pixel is blended
     * twice with a translucent colour. For x=0, y=0, width 10, height 6, thickness 2: top covers x
     * 0–7, y 0–1; right x 8–9, y 0–3; bottom x 2–9, y 4–5; left x 0–1, y 2–5.
     */
    public static final void fillFrame(Graphics g, int x, int y, int width, int height, int thickness, int color)
    {
        fillBox(g, x, y, width - thickness, thickness, color);
        fillBox(g, x + width - thickness, y, thickness, height - thickness, color);
        fillBox(g, x + thickness, y + height - thickness, width - thickness, thickness, color);
        fillBox(g, x, y + thickness, thickness, height - thickness, color);
    }


    /**
     * Fans triangles out from vertex 0, which fills convex outlines correctly. With four points it
     * fills (0,2,3) then (0,1,2); fewer than three points draw nothing.
     */
    public static final void fillPolygon(Graphics g, int[] px, int[] py, int color)
    {
        g.setColor(color);
        for (int i = px.length - 2; i > 0; i--) {
            g.fillTriangle(px[0], py[0], px[i], py[i], px[i + 1], py[i + 1]);
        }
    }

    /**
     * Draws a closed outline: each point to the next, then the last back to the first, so the
     * first point need not be repeated at the end.
     */
    public static final void drawPolyline(Graphics g, int[] x, int[] y, int color)
    {
        g.setColor(color);
        int last = x.length - 1;
        for (int i = 0; i < last; i++) {
            g.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
        }
        g.drawLine(x[last], y[last], x[0], y[0]);
    }


    /**
     * Draws the source rectangle untransformed with its top-left at (tx, ty). A region that falls
     * outside the image raises IllegalArgumentException, which is ignored, so nothing is drawn.
     */
    public static final void drawImageRegion(Graphics g, Image img, int x, int y, int width, int height,
                                             int tx, int ty)
    {
        try {
            g.drawRegion(img, x, y, width, height, 0, tx, ty,
                    Graphics.TOP | Graphics.LEFT);
        } catch (IllegalArgumentException e) {
        }
    }


    /**
     * 绘制带变换的图片
     * @param trans 翻转参数
     */
    public static final void drawImageAt(Graphics g, Image img, int tx, int ty, int trans)
    {
        // Transform 0 takes the plain drawImage path; any other value goes through drawRegion over
        // the whole image.
        if (trans == 0) {
            g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), trans, tx, ty, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * 按 anchor 的方式在指定区域内绘制带变换的图片
     */
    public static void drawImageAligned(Graphics g, Image img, int x, int y,
                                        int width, int height, int trans, int anchor)
    {
        int drawedImageWidth, drawedImageHeight;// 变换后图片的宽度和高度

        if (trans < 4) { // 4 及以上的变换会旋转 90 度，宽高互换
            drawedImageWidth = img.getWidth();
            drawedImageHeight = img.getHeight();
        } else {
            drawedImageWidth = img.getHeight();
            drawedImageHeight = img.getWidth();
        }

        // LEFT wins over RIGHT, and with neither bit the image is centred and floored by >>1: x=0,
        // width 100 and a 40-pixel image give dx1=30.
        int dx1 = ((anchor & ANCHOR_LEFT) != 0) ?
                x :
                ((anchor & ANCHOR_RIGHT) != 0) ?
                        (x + width - drawedImageWidth) : (x + ((width - drawedImageWidth) >> 1));

        int dy1 = ((anchor & ANCHOR_TOP) != 0) ?
                y :
                ((anchor & ANCHOR_BOTTOM) != 0) ?
                        (y + height - drawedImageHeight) : (y + ((height - drawedImageHeight) >> 1));

        drawImageAt(g, img, dx1, dy1, trans);
    }




    /**
     * Draws a width-wide strip taken from the image's horizontal centre one row at a time. Each
     * row is shifted sideways by amplitude times Trig.sin of an angle that grows by 360 per
     * waveLength rows, then scaled down by 256, and speed shifts the phase. Rows land at x + i, so
     * an unshifted row sits where it would if the whole image were drawn at x.
     */
    public static final void drawWaving(Graphics g, Image image, int x, int y, int width, int amplitude, int waveLength, int speed) {
        // Left edge of the strip in the source; for a 60-pixel image and width 40 it covers
        // columns 10–49.
        int i = (image.getWidth() - width) >> 1;
        int end = image.getHeight();
        // The angle is ((h - speed) * 360 / waveLength) << 8, so waveLength must be non-zero; with
        // waveLength 36 and speed 0, row 9 passes 90 shifted left by 8.
        for (int h = 0; h < end; h++) {
            // 按正弦偏移每一行的水平位置
            drawImageRegion(g, image, i, h, width, 1, i + x + ((amplitude * Trig.sin(((h - speed) * 360 / waveLength << 8))) >> 8), y + h);
        }
    }


    /**
     * 设置目标字体，设置后会改变当前类中的 字体，后续绘制都以该字体为准。
     */
    public static final void setFontSize(int size)
    {
        // Fetches a new Font only when none is set or the size differs. size is a Font size
        // constant, such as 8 for small.
        if (font == null || font.getSize() != size) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
            fontHeight = font.getHeight();
        }
    }

    /**
     * Measures with the static font, which may differ from the font currently set on a Graphics.
     */
    public static final int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    /**
     * delta is a 9-bit mask over the 3×3 neighbourhood, read row by row from (x-1, y-1): bit 0
     * top-left, bit 1 top, bit 2 top-right, bit 3 left, bit 4 centre, up to bit 8 bottom-right.
     * Each set bit draws a copy in the outline colour, so 495 gives all eight neighbours and 0
     * skips the outline.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y, int foreground, int outline, int delta/*8格方向是否需要绘制出描边*/)
    {
        // Sets the static font on g so the drawn glyphs match stringWidth and fontHeight.
        g.setFont(font);
        if (delta != 0) {
            g.setColor(outline);
            for (int i = y - 1; i <= y + 1; i++) {
                for (int j = x - 1; j <= x + 1; j++) {
                    if ((delta & 1) != 0) {
                        g.drawString(str, j, i, Graphics.TOP | Graphics.LEFT);
                    }
                    delta >>= 1;
                }
            }
        }
        g.setColor(foreground);// 主体颜色值覆盖描边
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 提供左中右的对齐打印
     * @param foreground 字体内部颜色
     * @param outline 描边
     * @param delta 8格
     */
    public static final void drawTextAligned(Graphics graphics, String str, int foreground, int outline, int boxTopLeftX, int boxTopLeftY, int boxWidth, int boxHeight, int delta, int flags)
    {

        int stringWidth = stringWidth(str); // 多字符的串的长度
        // Placement uses the static font's width and fontHeight, so setFontSize must already hold
        // the intended size. Flags 36 (BOTTOM|LEFT) put the text at boxTopLeftX and boxTopLeftY +
        // boxHeight - fontHeight.
        int stringX = (flags & ANCHOR_LEFT) != 0 ?
                boxTopLeftX :
                ((flags & ANCHOR_RIGHT) != 0 ?
                        (boxTopLeftX + boxWidth - stringWidth) : (boxTopLeftX + ((boxWidth - stringWidth) >> 1)));

        int stringY = (flags & ANCHOR_TOP) != 0 ?
                boxTopLeftY :
                ((flags & ANCHOR_BOTTOM) != 0 ?
                        (boxTopLeftY + boxHeight - fontHeight) : (boxTopLeftY + ((boxHeight - fontHeight) >> 1)));

        drawOutlinedText(graphics, str, stringX, stringY, foreground, outline, delta);

    }

    /**
     * Draws each character as frame (char - base), then advances by that frame's own width plus
     * gap, so characters must map to consecutive frames starting at base. With base '0', the
     * character '7' uses frame 7.
     */
    private static void drawBitmapRun(Graphics g, ImageList font, char base, int gap, String str, int x, int y) {
        int total = 0;
        for (int i = 0; i < str.length(); i++) {
            int c = str.charAt(i) - base;
            font.drawAt(g, c, x + total, y);
            total += font.getImageWidth(c) + gap;
        }
    }

    /**
     * 用图片字体按 flags 的对齐方式在指定区域内打印字符串
     * @param font 用于得到打印图片的宽和高
     * @param ch 第一帧图片对应的字符
     * @param gap 字间距
     * @param str 实际表示的数
     * @param boxTopLeftX 区域左上角坐标
     */
    public static final void drawBitmapAligned(Graphics graphics, ImageList font, char ch, int gap, String str, int boxTopLeftX, int boxTopLeftY, int boxWidth, int boxHeight, int flags)
    {
        // Width is estimated from frame 0 alone: 10-pixel frames with gap 1 and three characters
        // give 3*11-1 = 32. Alignment is exact only when every frame matches frame 0, and an empty
        // string gives -gap.
        int len = (((font.getImageWidth(0) + gap) * str.length()) - gap);// 图片的总体宽度
        int height = font.getImageHeight(0);// 第一个字符的高度
        int anchorX = ((flags & ANCHOR_LEFT) != 0) ?
                boxTopLeftX :
                ((flags & ANCHOR_RIGHT) != 0) ?
                        (boxTopLeftX + boxWidth - len) : (boxTopLeftX + ((boxWidth - len) >> 1));
        int anchorY = ((flags & ANCHOR_TOP) != 0) ?
                boxTopLeftY :
                ((flags & ANCHOR_BOTTOM) != 0) ?
                        (boxTopLeftY + boxHeight - height) : (boxTopLeftY + ((boxHeight - height) >> 1));
        drawBitmapRun(graphics, font, ch, gap, str, anchorX,
                anchorY);
    }

    /**
     * Same placement as drawImageAligned, computed through alignX and alignY.
     */
    public static final void drawImageAnchored(Graphics graphics, Image img, int x, int y, int boxWidth, int boxHeight, int transform, int anchor)
    {
        int width, height;

        if (transform < 4) {
            width = img.getWidth();
            height = img.getHeight();
        } else {
            width = img.getHeight();
            height = img.getWidth();
        }

        int drawX = alignX(width, x, boxWidth, anchor);
        int drawY = alignY(height, y, boxHeight, anchor);
        drawImageAt(graphics, img, drawX, drawY, transform);
    }


    /**
     * Returns the item's left edge: boxX, the right-aligned edge, or the centred edge floored by
     * >>1 (width 7 in a 10-wide box at 0 gives 1).
     */
    private static int alignX(int width, int boxX, int totalWidth, int alignMode) {
        if ((alignMode & ANCHOR_LEFT) != 0) {
            return boxX;
        }
        if ((alignMode & ANCHOR_RIGHT) != 0) {
            return boxX + totalWidth - width;
        }
        return boxX + ((totalWidth - width) >> 1);
    }

    private static int alignY(int height, int boxY, int totalHeight, int alignMode) {
        if ((alignMode & GameUtil.ANCHOR_TOP) != 0) {
            return boxY;
        }
        if ((alignMode & ANCHOR_BOTTOM) != 0) {
            return boxY + totalHeight - height;
        }
        return boxY + ((totalHeight - height) >> 1);
    }


    /**
     * 转换为 mm:ss 格式
     */
    public static final String formatTime(int val)
    {
        // val is in seconds and should be non-negative. Minutes are not capped at 59, so 125 gives
        // 02:05 and 6000 gives 100:00.
        StringBuffer buffer = new StringBuffer();
        buffer.append((val / 60 < 10) ? "0"
                : "")
                .append(val / 60)
                .append(":")
                .append("")
                .append((val % 60 < 10) ? "0"
                        : "")
                .append(val % 60);
        return buffer.toString();
    }


    /**
     * 以 UTF-8 解码字节数组，失败时返回 null
     */
    public static final String decodeUtf8(byte[] data)
    {
        // If the platform rejects the first charset name, the UTF8 alias is tried. A null array
        // also ends in null, because the NullPointerException is caught as well.
        try {
            return new String(data, "UTF-8");
        } catch (Exception ex) {
            try {
                return new String(data, "UTF8");
            } catch (Exception ex1) {
                return null;
            }
        }
    }

    public static final String[] splitBytes(byte[] data, char delimiter)
    {
        return splitString(decodeUtf8(data), delimiter);
    }

    /**
     * Every delimiter ends a piece, so a non-empty string with n delimiters gives n+1 pieces,
     * empty ones included: "a,,b," gives a, empty, b, empty. An empty string gives no pieces.
     */
    public static final String[] splitString(String str, char delimiter)
    {
        Vector list = new Vector();
        int offset = 0;
        int index = 0;
        while (index < str.length()) {
            if ((index = str.indexOf(delimiter, offset)) == -1) {
                index = str.length();
            }
            list.addElement(str.substring(offset, index));
            offset = index + 1;
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    public static final Image createImage(int width, int height)
    {
        return Image.createImage(width, height);
    }


    /**
     * Pack layout is a signed 16-bit entry count, then for each entry a signed 16-bit length
     * followed by that many bytes. Each byte has 2*count+1 subtracted modulo 256, so a 3-entry
     * pack subtracts 7. The table is kept in resources and returned; after an IOException, the
     * entries read so far are kept and the later ones stay null.
     */
    public static final byte[][] loadPack(String path)
    {
        try {
            // Cleared first, so a failure before the count is read leaves null rather than the
            // previous pack.
            resources = null;
            InputStream is = GameUtils.midlet.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            resources = new byte[dis.readShort()][];
            int mask = (resources.length << 1) + 1;
            for (int i = 0; i < resources.length; i++) {
                int size = dis.readShort();
                resources[i] = new byte[size];
                dis.readFully(resources[i]);
                for (int j = size - 1; j >= 0; j--) {
                    resources[i][j] = (byte)(resources[i][j] - mask);
                }
            }
            is.close();
        }
        catch (IOException e) {
        }
        return resources;
    }

    public static void releasePack() {
        resources = null;
    }


    /**
     * 图片加载，失败时返回 null
     */
    public static final Image loadImage(String path)
    {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * 从资源包中取得图片，一个 byte[] 对应一个image
     */
    public static final Image packImage(int index)
    {
        // Decodes the entry bytes into a new image on every call; the pack must be loaded and
        // index must name an entry in it.
        return imageFromBytes(resources[index]);
    }


    private static Image imageFromBytes(byte[] data)
    {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * 拷贝备份 resources 的字节数组
     */
    public static final byte[] copyPackEntry(int index)
    {
        // Returns a copy, so the bytes stay usable after releasePack clears the table.
        byte[] clone = new byte[resources[index].length];
        System.arraycopy(resources[index], 0, clone, 0, resources[index].length);
        return clone;
    }

    /**
     * Reads one entry straight from the file without touching resources: earlier entries are
     * skipped by their length prefixes, and the wanted entry is decoded like loadPack. Exceptions
     * are swallowed, and if one occurs before the buffer is allocated, null is returned.
     */
    public static final byte[] readPackEntry(String path, int index)
    {
        byte[] pack = null;
        try {
            InputStream is = GameUtils.midlet.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            int n = dis.readShort();
            for (int i = 0; i < index && i < n; i++) {
                dis.skipBytes(dis.readShort());
            }
            int size = dis.readShort();
            pack = new byte[size];
            dis.readFully(pack);
            // The mask comes from the whole pack's count n, not from index, which matches what
            // loadPack subtracts from every entry.
            int mask = (n << 1) + 1;
            for (int i = size - 1; i >= 0; i--) {
                pack[i] = (byte)(pack[i] - mask);
            }
            is.close();
        }
        catch (Exception e) {
        }
        return pack;
    }

    /**
     * Opens the store named Fireworks, creating it if needed, and returns record 1. It returns
     * null when the store is empty or any RMS call fails.
     */
    public static final byte[] loadRecord()
    {
        byte[] record = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("Fireworks", true);
            if (rs.getNumRecords() > 0) {
                record = rs.getRecord(1);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
        return record;
    }

    /**
     * Deletes the whole store before adding, so afterwards the store holds only this record, the
     * first one in a fresh store, which loadRecord reads as id 1. A missing store is ignored on
     * delete, and any other failure is dropped silently.
     */
    public static final void saveRecord(byte[] data)
    {
        try {
            try {
                RecordStore.deleteRecordStore("Fireworks");
            }
            catch (RecordStoreNotFoundException e) {
            }
            RecordStore rs = RecordStore.openRecordStore("Fireworks", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
    }

    /**
     * 在字节数组的指定位置插入指定数目的字节，delta 小于 0 时则是删除
     * @param data 原字节
     * @param pos 原字节的索引位置
     * @param delta 变化量，表示插入字节长度
     * @return 新字节数组
     */
    public static final byte[] insertBytes(byte[] data, int pos, int delta)
    {
        // A positive delta opens delta zero bytes at pos, and a negative delta removes -delta
        // bytes starting at pos. For 10 bytes, pos 3 and delta -2, the result has 8 bytes:
        // data[0..2] then data[5..9]. A delta of 0 returns a plain copy.
        int cur = data.length;
        byte[] buf = new byte[cur + delta];//新字节
        System.arraycopy(data, 0, buf, 0, pos);
        if (delta > 0) {
            System.arraycopy(data, pos, buf, pos + delta, cur - pos);
        } else {
            System.arraycopy(data, pos - delta, buf, pos, (cur + delta) - pos);
        }
        return buf;
    }


    /**
     * 取得[min, max]之间的一个随机数
     */
    public static int randomRange(int min, int max) {
        // >>>1 clears the sign bit, so the remainder lies in 0..max-min and randomRange(3, 5)
        // yields 3, 4 or 5. max must be at least min.
        return ((random.nextInt() >>> 1) % (max - min + 1)) + min;
    }


    /**
     * CRC32 查找表
     */
    private static final int[] buildCrcTable() {
        // Each of the 256 entries is its byte value run through eight shift-and-xor steps with the
        // reflected CRC-32 polynomial 0xEDB88320; entry 0 stays 0.
        int[] tbl = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ?
                        (0xEDB88320 ^ (c >>> 1)) :
                        (c >>> 1);
            }
            tbl[n] = c;
        }
        return tbl;
    }

    /**
     * Same non-overlapping pinwheel layout as fillFrame, drawn through fillBoxByRows.
     */
    public static final void fillFrameByRows(Graphics g, int x, int y, int width, int height, int thickness, int color)
    {
        fillBoxByRows(g, x, y, width - thickness, thickness, color);
        fillBoxByRows(g, x + width - thickness, y, thickness, height - thickness, color);
        fillBoxByRows(g, x + thickness, y + height - thickness, width - thickness, thickness, color);
        fillBoxByRows(g, x, y + thickness, thickness, height - thickness, color);
    }

    /**
     * Like fillBox, but it allocates a single row of width pixels instead of width*height.
     */
    public static final void fillBoxByRows(Graphics g, int x, int y, int width, int height, int color)
    {
        if ((color & 0xFF000000) == 0xFF000000) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else if ((color & 0xFF000000) != 0) {
            int[] buffer = new int[width];
            buffer[0] = color;
            int bufferIndex = 1;
            while (bufferIndex < buffer.length) {
                System.arraycopy(buffer, 0, buffer, bufferIndex,
                        (bufferIndex + bufferIndex) > buffer.length ? buffer.length - bufferIndex : bufferIndex);
                bufferIndex += bufferIndex;
            }
            try {
                // scanlength 为 0 时每行重复同一行像素
                g.drawRGB(buffer, 0, 0, x, y, width, height, true);
            } catch (RuntimeException e) {
                // 不支持时逐行绘制
                int row = height;
                // The fallback draws one row per call, from the bottom row up.
                while (--row >= 0) {
                    g.drawRGB(buffer, 0, width, x, y + row, width, 1, true);
                }
            }
        }
    }

}
