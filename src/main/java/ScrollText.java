/*
 * Lays text out into wrapped lines and draws it in a box that is scrolled by keys (mode 0), paged
 * (mode 1) or scrolled automatically (mode 2). setText breaks the text, records inline colour and
 * style changes and sizes the box from the option bits. draw paints the visible lines, plus a
 * scroll bar when needed. scroll moves the view and reports when the reader is done; neither draw
 * nor scroll does anything before setText.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollText {
  public int mode;
  public int scrollSpeed = 1;
  public int width;
  public int boxWidth;
  public int boxHeight;
  public int maxHeight;
  public int textWidth;
  public int fontStyle = 0;
  public int anchor = 20;
  public String[] lines;
  /**
   * Each entry holds a line index, a column within that line, then the style, text colour and
   * highlight colour that apply from that point.
   */
  private int[][] styleChanges;
  public int textColor;
  public int highlightColor;
  public int backColor;
  public int trackColor = -10066330;
  public int thumbColor = -5592406;
  /**
   * Bit 0x1 shrinks the box to the widest line, 0x2 shrinks its height to the content, and 0x4
   * makes the box as tall as all the text.
   */
  public int options;
  private int scrollOffset;
  private int contentHeight;
  private boolean scrollable;
  /**
   * Keys for line up, line down, page up and page down, in that order.
   */
  public int[] scrollKeys = defaultScrollKeys;
  /**
   * Counts calls with a scroll key held; above 5, held keys repeat on every call.
   */
  private int holdFrames = 0;
  private int pageHeight;
  private int lineHeight;
  public static final int[] defaultScrollKeys = {4100, 8448, 16400, 360544};
  public int fontSize = 8;

  public ScrollText(int mode, int width, int maxHeight, int textColor, int highlightColor, int backColor, int options) {
    this.mode = mode;
    this.width = width;
    this.maxHeight = maxHeight;
    this.textColor = textColor;
    this.highlightColor = highlightColor;
    this.backColor = backColor;
    this.options = options;
    styleChanges = new int[0][];
  }

  public final void setText(String text) {
    int savedSize = GameUtils.font.getSize();
    GameUtils.setFontSize(fontSize);
    clearText();
    lineHeight = GameUtils.fontHeight + 2;
    Vector vector = new Vector();
    textWidth = width;
    scrollable = false;
    StringBuffer buffer = new StringBuffer();
    int style = fontStyle;
    int textCol = textColor;
    int hl = highlightColor;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n' || text.charAt(i) == '|') {
        vector.addElement(buffer.toString());
        buffer.setLength(0);
      } else if (text.charAt(i) == '`') {
        // Inline markup: `cRRGGBB text colour, `bRRGGBB highlight colour, `sX font style
        int idx = styleChanges.length;
        int[][] tmp = styleChanges;
        styleChanges = new int[idx + 1][];
        System.arraycopy(tmp, 0, styleChanges, 0, idx);
        styleChanges[idx] = new int[5];
        // The change is placed at the current line and column before parsing, so it applies to the
        // characters that follow.
        styleChanges[idx][0] = vector.size();
        styleChanges[idx][1] = buffer.length();
        switch (text.charAt(i + 1)) {
          case 'c':
            // Six hex digits are read and made opaque; skipping 7 plus the loop increment moves
            // past the marker, the letter and the digits.
            textCol = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | 0xFF000000;
            i += 7;
            break;
          case 'b':
            hl = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | 0xFF000000;
            i += 7;
            break;
          case 's':
            switch (text.charAt(i + 2)) {
              case 'N':
                style = 0;
                break;
              case 'S':
                style = 256;
                break;
              case 'C':
                style = 170;
                break;
              case 'A':
                style = 495;
                break;
            }
            i += 2;
            break;
        }
        styleChanges[idx][2] = style;
        styleChanges[idx][3] = textCol;
        styleChanges[idx][4] = hl;
      } else {
        buffer.append(text.charAt(i));
        int lineWidth = GameUtils.stringWidth(buffer.toString());
        if (lineWidth > textWidth) {
          buffer.setLength(buffer.length() - 1);
          // The overflowing character is removed and revisited as the first character of a new
          // line.
          i--;
          vector.addElement(buffer.toString());
          buffer.setLength(0);
        }
      }
      if (i == text.length() - 1)
        vector.addElement(buffer.toString());
      if (mode != 0 || scrollable || (options & 0x4) != 0)
        continue;
      int totalHeight = vector.size() * lineHeight;
      // With line height 10 and maxHeight 40, a restart happens when a fifth line appears, or at
      // four lines if text remains. The layout then reruns 5 pixels narrower to leave room for the
      // scroll bar.
      if (totalHeight > maxHeight || (totalHeight == maxHeight && i < text.length() - 1)) {
        // Text does not fit: restart the layout leaving room for a scroll bar
        scrollable = true;
        i = -1;
        textWidth = width - 5;
        vector.removeAllElements();
        buffer.setLength(0);
        styleChanges = new int[0][];
        style = fontStyle;
        textCol = textColor;
        hl = highlightColor;
      }
    }
    lines = new String[vector.size()];
    vector.copyInto(lines);
    contentHeight = lines.length * lineHeight;
    if ((options & 0x1) != 0) {
      textWidth = 0;
      for (int i = 0; i < lines.length; i++) {
        int w = GameUtils.stringWidth(lines[i]);
        if (w > textWidth)
          textWidth = w;
      }
      boxWidth = textWidth;
      if (scrollable)
        boxWidth += 5;
    } else {
      boxWidth = width;
    }
    if ((options & 0x4) != 0) {
      boxHeight = contentHeight;
      pageHeight = contentHeight;
    } else {
      // Rounds down to whole lines: maxHeight 45 and line height 10 give 40.
      pageHeight = maxHeight / lineHeight * lineHeight;
      if ((options & 0x2) != 0)
        boxHeight = contentHeight > maxHeight ? pageHeight : contentHeight;
      else
        boxHeight = maxHeight;
    }
    // Mode 2 starts with the text just below the box so that it scrolls in from the bottom.
    scrollOffset = (mode == 2) ? -boxHeight : 0;
    GameUtils.setFontSize(savedSize);
  }

  private void clearText() {
    if (lines != null) {
      styleChanges = new int[0][];
      lines = null;
    }
  }

  public final void draw(Graphics g, int x, int y) {
    if (lines == null)
      return;
    GameUtils.fillRectRgb(g, x, y, boxWidth, boxHeight, backColor);
    int sx = g.getClipX();
    int sy = g.getClipY();
    int sw = g.getClipWidth();
    int sh = g.getClipHeight();
    // Clips to the text column, leaving the scroll bar strip free; the previous clip is restored
    // afterwards.
    g.clipRect(x, y, textWidth, boxHeight);
    int line;
    int yPos;
    if (mode == 2 && scrollOffset < 0) {
      line = 0;
      yPos = -scrollOffset;
    } else {
      line = scrollOffset / lineHeight;
      yPos = (-scrollOffset) % lineHeight;
    }
    int limit = (mode == 1) ? pageHeight : boxHeight;
    int prevSize = GameUtils.font.getSize();
    GameUtils.setFontSize(fontSize);
    int style = fontStyle;
    int textCol = textColor;
    int hl = highlightColor;
    // Finds the last change on a line before the first visible one, to restore the style in effect
    // there; idx then points at the first change that may fall on a visible line.
    int idx = styleChanges.length - 1;
    for (; idx >= 0; idx--) {
      if (styleChanges[idx][0] < line) {
        style = styleChanges[idx][2];
        textCol = styleChanges[idx][3];
        hl = styleChanges[idx][4];
        break;
      }
    }
    idx++;
    for (int i = line; i < lines.length && yPos < limit; i++, yPos += lineHeight) {
      int from = 0;
      int dx = x;
      // Each change on this line ends a segment drawn in the previous style, then switches the
      // style for the rest of the line.
      for (int j = idx; j < styleChanges.length; j++) {
        if (styleChanges[j][0] == i) {
          String buf = lines[i].substring(from, styleChanges[j][1]);
          from = styleChanges[j][1];
          idx = j;
          GameUtils.drawAlignedString(g, buf, textCol, hl, dx, y + yPos, textWidth, GameUtils.fontHeight, style, anchor);
          dx += GameUtils.stringWidth(buf);
          style = styleChanges[j][2];
          textCol = styleChanges[j][3];
          hl = styleChanges[j][4];
        }
      }
      String buf = lines[i].substring(from, lines[i].length());
      GameUtils.drawAlignedString(g, buf, textCol, hl, dx, y + yPos, textWidth, GameUtils.fontHeight, style, anchor);
    }
    GameUtils.setFontSize(prevSize);
    g.setClip(sx, sy, sw, sh);
    if (scrollable) {
      int sbx = x + boxWidth - 5;
      int sby = y + 5 - 1;
      int sbh = boxHeight - 8;
      GameUtils.fillBorderRgb(g, sbx, y, 5, 5, 1, trackColor);
      GameUtils.fillBorderRgb(g, sbx, y + boxHeight - 5, 5, 5, 1, trackColor);
      GameUtils.fillBorderRgb(g, sbx, sby, 5, sbh, 1, trackColor);
      int amount;
      // Thumb length is the track length scaled by visible height over total height, at least 1:
      // box height 100 gives sbh 92, and content 200 gives 90*100/200 = 45.
      if ((amount = (sbh - 2) * boxHeight / contentHeight) < 1)
        amount = 1;
      // Thumb position scales the offset over its maximum: offset 50 of 100 gives (90-45)*50/100+1
      // = 23.
      int dy = (sbh - 2 - amount) * scrollOffset / (contentHeight - boxHeight) + 1;
      GameUtils.fillRectRgb(g, sbx + 2, y + 1, 1, 1, thumbColor);
      GameUtils.fillRectRgb(g, sbx + 1, y + 2, 1, 1, thumbColor);
      GameUtils.fillRectRgb(g, sbx + 3, y + 2, 1, 1, thumbColor);
      GameUtils.fillRectRgb(g, sbx + 2, y + boxHeight - 2, 1, 1, thumbColor);
      GameUtils.fillRectRgb(g, sbx + 1, y + boxHeight - 3, 1, 1, thumbColor);
      GameUtils.fillRectRgb(g, sbx + 3, y + boxHeight - 3, 1, 1, thumbColor);
      GameUtils.fillRectRgb(g, sbx + 1, sby + dy, 3, amount, thumbColor);
    }
  }

  /**
   * Returns true when the text has ended or the reader asks to go on; an empty text returns true
   * at once.
   */
  public final boolean scroll() {
    if (lines == null || lines.length == 0)
      return true;
    switch (mode) {
      case 0:
        if ((holdFrames > 5 && GameCanvas.isDown(scrollKeys[0])) || GameCanvas.wasPressed(scrollKeys[0])) {
          scrollOffset -= lineHeight;
        } else if ((holdFrames > 5 && GameCanvas.isDown(scrollKeys[1])) || GameCanvas.wasPressed(scrollKeys[1])) {
          scrollOffset += lineHeight;
        } else if ((holdFrames > 5 && GameCanvas.isDown(scrollKeys[2])) || GameCanvas.wasPressed(scrollKeys[2])) {
          scrollOffset -= pageHeight;
        } else if ((holdFrames > 5 && GameCanvas.isDown(scrollKeys[3])) || GameCanvas.wasPressed(scrollKeys[3])) {
          // Page down at the last position signals completion instead of scrolling.
          if (scrollOffset >= contentHeight - boxHeight)
            return true;
          scrollOffset += pageHeight;
        }
        holdFrames = (GameCanvas.isDown(scrollKeys[0] | scrollKeys[1] | scrollKeys[2] | scrollKeys[3])) ? (holdFrames + 1) : 0;
        if (scrollOffset + boxHeight > contentHeight)
          scrollOffset = contentHeight - boxHeight;
        if (scrollOffset < 0)
          scrollOffset = 0;
        break;
      case 1:
        // Triggered by the page-down key or the extra mask bit; returns true when no page follows.
        if (GameCanvas.wasPressed(scrollKeys[3] | 0x8000000)) {
          if (scrollOffset + pageHeight < contentHeight) {
            scrollOffset += pageHeight;
            break;
          }
          return true;
        }
        break;
      case 2:
        // Holding the first key (or the mask bit) pauses the scroll; holding the second key makes
        // it four times faster.
        if (!GameCanvas.isDown(scrollKeys[0] | 0x8000000))
          scrollOffset += GameCanvas.isDown(scrollKeys[1]) ? (scrollSpeed << 2) : scrollSpeed;
        // After the whole text has passed, the view rewinds to the entering position and reports
        // one full pass.
        if (scrollOffset >= contentHeight) {
          scrollOffset = -boxHeight;
          return true;
        }
        break;
    }
    return false;
  }
}
