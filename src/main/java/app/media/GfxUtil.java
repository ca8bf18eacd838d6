/*
 * Wraps one shared MIDP Graphics for drawing images, clipped image regions, lines, boxes,
 * bitmap-font text and digit sprites, and rebuilds palette images in memory. setGraphics must come
 * first: the drawing helpers use the stored Graphics, and the clip fields mirror its clip so
 * region draws can put it back. Wrapped text is split at '|' or by width, and one walk is used to
 * draw it, to draw a single page and to count pages. decodePng pulls raw pixel rows out of fixed
 * offsets, and encodePng writes them back into a new image, optionally mirrored.
 */
package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
  private static Graphics                  graphics;
  /**
   * Only one level is saved, so a nested clipRect overwrites the outer one.
   */
  private static int                         savedClipX, savedClipY, savedClipWidth, savedClipHeight;
  /**
   * Mirror of the Graphics clip in translated coordinates, kept in step so drawImageRegion can
   * reset the clip after narrowing it.
   */
  private static int                clipX;
  private static int                clipY;
  private static int                clipWidth;
  private static int                clipHeight;
  private static BitmapFont                  font;
  static     int[]                        crcTable;
  /**
   * Shared encoder state, so encodePng calls must not overlap.
   */
  static     int writePos, chunkStart, totalSize;
  static     byte[]                       pngBuffer;
  /**
   * Copied to the start of each encoded image; encodePng patches offsets 19 and 23 and appends a
   * CRC of bytes 12 to 28.
   */
  static     byte[]                       pngHeader = new byte[] { -119,
      80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
      0, 0, 0, 0, 8, 3, 0, 0, 0 };
  static     byte[]                       pngTrailer = new byte[] { 0, 0, 0,
      0, 73, 69, 78, 68, -82, 66, 96, -126 };
  /**
   * Filled by loadDigits and indexed by drawNumber's style.
   */
  private static Image[]                   digitImages;

  public GfxUtil() {
  }
  /**
   * On any failure it prints the stack trace and returns null.
   */
  public static Image loadImage(String name)
    {
    Image image = null;
      try {
          image = Image.createImage("/" + name + ".png");
        } catch (Exception e) {
          e.printStackTrace();
        }
      return image;
    }
  /**
   * Copies the current clip into the mirror fields.
   */
  public static void setGraphics(Graphics g)
    {
      graphics = g;
      clipX = graphics.getClipX();
      clipY = graphics.getClipY();
      clipWidth = graphics.getClipWidth();
      clipHeight = graphics.getClipHeight();
    }
  public static void setClip(int x, int y, int width, int height)
    {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      graphics.setClip(x, y, width, height);
    }
  /**
   * The mirror records the requested rectangle, not its intersection with the old clip.
   */
  public static void clipRect(int x, int y, int width, int height)
    {
      savedClipX = clipX;
      savedClipY = clipY;
      savedClipWidth = clipWidth;
      savedClipHeight = clipHeight;
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      graphics.clipRect(x, y, width, height);
    }
  public static void restoreClip()
    {
      clipX = savedClipX;
      clipY = savedClipY;
      clipWidth = savedClipWidth;
      clipHeight = savedClipHeight;
      graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
  /**
   * The clip moves opposite to the origin: clipX 0 followed by translate(10, 0) leaves clipX at
   * -10.
   */
  public static void translate(int dx, int dy)
    {
      graphics.translate(dx, dy);
      clipX -= dx;
      clipY -= dy;
    }
  public static void drawImageAt(Image image, int x, int y)
    {
      graphics.drawImage(image, x, y,  Graphics.LEFT | Graphics.TOP);
    }
  public static void drawImageAnchored(Image image, int x, int y,int anchor)
    {
      graphics.drawImage(image, x, y, anchor);
    }
  /**
   * Narrows the clip to the window, shifts the image so pixel srcX,srcY lands on x,y, then resets
   * the clip from the mirror; e.g. srcX 24 at x 100 draws the image at 76.
   */
  public static void drawImageRegion(Image image,
		  int x, int y, int width, int height, int srcX, int srcY)
    {
      graphics.clipRect(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY,
		Graphics.LEFT | Graphics.TOP);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  public static void drawImageAligned(Image image, int x, int y, int width, int height, int srcX, int srcY,
      int anchor)
    {
    // The anchor moves the box's corner: HCENTER with width 20 gives offsetX -10, and BOTTOM with
    // height 15 gives offsetY -15.
    int offsetX = 0;
    int offsetY = 0;
      if ((anchor & Graphics.HCENTER) != 0) {
        offsetX = -(width >> 1);
      } else if ((anchor & Graphics.RIGHT) != 0) {
        offsetX = -width;
      }

      if ((anchor & Graphics.VCENTER) != 0) {
        offsetY = -(height >> 1);
      } else if ((anchor & Graphics.BOTTOM) != 0) {
        offsetY = -height;
      }

      drawImageRegion(image, x + offsetX, y + offsetY, width, height,
                          srcX, srcY);
    }
  public static void drawHLine(int x, int y, int length, int color)
    {
      // drawLine includes both ends, so length 5 ends at x + 4; lengths of zero or less draw
      // nothing.
      if (length > 0) {
        graphics.setColor(color);
        graphics.drawLine(x, y, x + length - 1, y);
      }
    }
  private static void drawVLine(int x, int y, int length, int color)
  {
	    if (length > 0) {
	      graphics.setColor(color);
	      graphics.drawLine(x, y, x, y + length - 1);
	    }
  }
  public static void drawRect(int x, int y, int width, int height, int color)
    {
      graphics.setColor(color);
      // Graphics.drawRect spans width + 1 pixels, hence the 1 taken off.
      graphics.drawRect(x, y, width - 1, height - 1);
    }
  public static void fillRect(int x, int y, int width, int height, int color)
    {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
    }
  public static void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle,
      int color)
    {
      graphics.setColor(color);
      graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }
  /**
   * Edges are inset by corner at each end; e.g. corner 2 with width 10 gives a top edge from x + 2
   * to x + 7. Only corner 2 adds the diagonal pixel inside each corner.
   */
  private static void drawFrame(int x, int y, int width, int height, int corner, int color)
    {
      drawHLine(x + corner, y, width - 2 * corner, color);
      drawHLine(x + corner, y + height - 1, width - 2 * corner, color);
      drawVLine(x, y + corner, height - 2 * corner, color);
      drawVLine(x + width - 1, y + corner, height - 2 * corner, color);
      if (corner == 2) {
        fillRect(x + 1, y + 1, 1, 1, color);
        fillRect(x + width - 2, y + 1, 1, 1, color);
        fillRect(x + 1, y + height - 2, 1, 1, color);
        fillRect(x + width - 2, y + height - 2, 1, 1, color);
      }
    }
  public static void drawRoundedBox(int x, int y, int width, int height, int corner, int pixelColor)
    {
      // The fill stops one pixel short of every side, so the corners the frame leaves open stay
      // empty.
      fillRect(x + 1, y + 1, width - 2, height - 2, pixelColor);
      drawFrame(x, y, width, height, corner, pixelColor);
    }
  public static void drawLine(int x1, int y1, int x2, int y2, int color)
    {
      graphics.setColor(color);
      graphics.drawLine(x1, y1, x2, y2);
    }
  public static void setFont(BitmapFont bitmapFont)
    {
      font = bitmapFont;
    }
  /**
   * Shifts x by half or all of the run width for HCENTER or RIGHT, then advances by each
   * character's width; vertical anchor bits are ignored, and setFont must run first.
   */
  private static void drawChars(char[] chars, int offset, int length, int x, int y,
      int anchor)
    {
      if ((anchor & Graphics.HCENTER) != 0) {
        x -= font.getTextWidth(chars, offset, length) / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
        x -= font.getTextWidth(chars, offset, length);
      }
      int end = offset + length;
      int penX = x;
      for (int index = offset; index < end; index++) {
        char ch = chars[index];
        int charWidth = font.getCharWidth(ch);
        font.drawChar(ch, penX, y);
        penX += charWidth;
      }
    }
  public static void drawString(String text, int x, int y, int anchor)
    {
      drawChars(text.toCharArray(), 0, text.length(), x, y,
                    anchor);
    }

  public static void drawWrapped(String text, int x,
                                 int y,
      int maxWidth, int anchor)
    {
      drawWrappedLines(text, x, y, maxWidth, anchor, 2);
    }

  // '|' forces a line break; otherwise lines wrap after the last space that still fits.
  public static void drawWrappedLines(String text, int x,
      int y,
      int maxWidth, int anchor, int lineSpacing)
    {
      char[] chars = text.toCharArray();
      int start = 0;
      int lineHeight = font.getHeight();
      int length = 0;
    int line = 0;
      int lastSpace = 0;

      // The window is chars[start, start + length), and lastSpace is the window index of its
      // latest space. E.g. if 'AB CDE' overflows, lastSpace is 2, so 'AB ' is drawn and the next
      // line starts at 'C'; with no space in the window, one character is drawn.
      for (; start + length <= chars.length; length++) {
        if (start + length < chars.length && chars[start + length] == '|') {
          // Line y is y + (lineHeight + lineSpacing) * line, and the '|' itself is skipped.
          drawChars(chars, start, length, x, y + (lineHeight + lineSpacing) * line++,
                        anchor);
          start += length + 1;
          length = 0;
          lastSpace = 0;
          continue;
        }
        if (measureChars(chars, start, length) > maxWidth) {
          int count = lastSpace + 1;
          drawChars(chars, start, count, x,
              y + (lineHeight + lineSpacing) * line++, anchor);
          start += count;
          length = 0;

          // Drops one space left at the start of the next line.
          if (start < chars.length && chars[start] == ' ') {
            start++;
          }

          lastSpace = 0;
          continue;
        }
        // The rest fits, so it is the last line; the continue then pushes length past the end and
        // the loop stops.
        if (start + length == chars.length) {
          drawChars(chars, start, length, x,
              y + (lineHeight + lineSpacing) * line++, anchor);
          continue;
        }
        if (chars[start + length] == ' ') {
          lastSpace = length;
        }
      }
    }

 // Like drawWrappedLines, but draws only the lines that fall on the given page.
 public static void drawWrappedPaged(String text, int x,int y, int maxWidth, int linesPerPage, int page, int lineSpacing,int anchor)
    {
    	int lineCount = 0;
        int length = 0;
      char[] chars = text.toCharArray();
      int lineHeight = font.getHeight();
      int start = 0;
     
      int drawnLine = 0;
      int lastSpace = 0;

      for (; start + length <= chars.length; length++) {
        if (start + length < chars.length && chars[start + length] == '|') {
          if (lineCount / linesPerPage == page) {
            drawChars(chars, start, length, x,y + (lineHeight + lineSpacing) * drawnLine++, anchor);
          }
          lineCount++;
          start += length + 1;
          length = 0;
          lastSpace = 0;
          continue;
        }
        if (measureChars(chars, start, length) > maxWidth) {
          int count = lastSpace + 1;
          if (lineCount / linesPerPage == page) {
            drawChars(chars, start, count, x,
                 y + (lineHeight + lineSpacing) * drawnLine++, anchor);
          }
          lineCount++;
          start += count;
          length = 0;

          if (start < chars.length && chars[start] == ' ') {
            start++;
          }

          lastSpace = 0;
          continue;
        }
        if (start + length == chars.length) {
          if (lineCount / linesPerPage == page) {
            drawChars(chars, start, length, x,
                y + (lineHeight + lineSpacing) * drawnLine++, anchor);
          }
          lineCount++;
          continue;
        }
        if (chars[start + length] == ' ') {
          lastSpace = length;
        }
      }
    }

  private static int measureChars(char[] chars, int offset, int length)
    {
      return font.getTextWidth(chars, offset, length);
    }

  // Returns the number of pages the wrapped text needs.
  public static int countPages(String text, int maxWidth, int linesPerPage)
    {
      char[] chars = text.toCharArray();
      int length = 0;
      int start = 0;
    int lines = 0;
      int lastSpace = 0;

      // Uses the same break rules as the drawing walks, so page counts agree with
      // drawWrappedPaged.
      for (; start + length <= chars.length; length++) {
        if (start + length < chars.length && chars[start + length] == '|') {
          lines++;
          start += length + 1;
          length = 0;
          lastSpace = 0;
          continue;
        }
        if (measureChars(chars, start, length) > maxWidth) {
          int count = lastSpace + 1;
          lines++;
          start += count;
          length = 0;

          if (start < chars.length && chars[start] == ' ') {
            start++;
          }

          lastSpace = 0;
          continue;
        }
        if (start + length == chars.length) {
          lines++;
          continue;
        }
        if (chars[start + length] == ' ') {
          lastSpace = length;
        }
      }

      // Rounds up: 9 lines at 4 per page give 3 pages.
      return lines / linesPerPage + (lines % linesPerPage > 0 ? 1 : 0);
    }
  /**
   * Writes the header, the palette, an optional transparency chunk, one data chunk holding a
   * single stored deflate block plus Adler-32, and the trailer, then loads the bytes; any
   * exception gives null. Only the low byte of width and height is stored. For mode 0, pixels must
   * already carry one filter byte before each row.
   */
  private static Image encodePng(int width, int height, int colors, byte[] pixels, byte[] palette, int transparentIndex, int mode, int offset) throws Exception
  {
try
    {
      // Room for the palette, one filter byte plus width pixels per row, and 80 bytes of fixed
      // overhead; transparency adds transparentIndex + 1 entries plus 12 bytes for length, type
      // and CRC.
      totalSize = colors * 3 + (width + 1) * height + 80;

      if (transparentIndex > -1) {
        totalSize += 13 + transparentIndex;
      }

      pngBuffer = new byte[totalSize];
      System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
      pngBuffer[19] = (byte) width;
      pngBuffer[23] = (byte) height;
      writePos = 29;
      // CRC of template bytes 12 to 28, which now include the patched size bytes.
      writeInt32(crc32(pngBuffer, 12, 17));
      writeInt32(colors * 3);
      chunkStart = writePos;
      writeChunkType("PLTE");
      // the palette array also carries the chunk's CRC
      System.arraycopy(palette, 0, pngBuffer, writePos, palette.length);
      // Skips the palette and its 4 CRC bytes, so palette must hold colors * 3 + 4 bytes.
      writePos += colors * 3 + 4;

      if (transparentIndex > -1) {
        // Entries before transparentIndex are 255 and the last entry is 0, so only that palette
        // index is transparent.
        writeInt32(transparentIndex + 1);
        chunkStart = writePos;
        writeChunkType("tRNS");

        for (int index = 0; index < transparentIndex; index++) {
          pngBuffer[writePos++] = -1;
        }

        pngBuffer[writePos++] = 0;
        int chunkLength = writePos - chunkStart;
        writeInt32(crc32(pngBuffer, chunkStart, chunkLength));
      }

      int dataLength = (width + 1) * height;
      // The chunk length is the data plus 11 bytes: 2 for the zlib header, 5 for the stored-block
      // header and 4 for the Adler-32.
      writeInt32(dataLength + 11);
      chunkStart = writePos;
      writeChunkType("IDAT");
      // zlib header followed by a single stored (uncompressed) deflate block
      pngBuffer[writePos++] = 120;
      pngBuffer[writePos++] = -38;
      pngBuffer[writePos++] = 1;
      // Byte 1 marks the final stored block; the length is written little-endian, then each byte's
      // complement, copied from two bytes back.
      pngBuffer[writePos++] = (byte) (dataLength & 255);
      pngBuffer[writePos++] = (byte) (dataLength >>> 8 & 255);
      pngBuffer[writePos] = (byte) (~pngBuffer[writePos - 2]);
      writePos++;
      pngBuffer[writePos] = (byte) (~pngBuffer[writePos - 2]);
      writePos++;
      int dataStart = writePos;

      switch (mode) {
      case 0:
        // pixels.length must equal (width + 1) * height for the checksum and chunk length to
        // match.
        System.arraycopy(pixels, 0, pngBuffer, writePos, pixels.length);
        writePos += pixels.length;

        break;

      case 1:
        // copies every row right to left, mirroring the image horizontally
        int rowShift = 0;

        // rowShift equals row, so source starts at a row's last pixel in the filter-byte layout;
        // e.g. with width 4 and offset 0, row 1 writes filter 0 and then copies 9, 8, 7, 6,
        // skipping filter byte 5.
        for (int row = 0; row < height; rowShift++) {
          int source = (row + 1) * width + offset + rowShift;
          pngBuffer[writePos++] = 0;

          for (int column = 0; column < width; column++) {
            pngBuffer[writePos++] = pixels[source--];
          }

          row++;
        }
      }

      // Adler-32 checksum of the uncompressed data
      int sumA = 1;
      int sumB = 0;

      for (int index = 0; index < dataLength; index++) {
        int nextA = sumA + (pngBuffer[dataStart + index] & 255);
        int nextB = nextA + sumB;
        sumA = nextA % 65521;
        sumB = nextB % 65521;
      }

      pngBuffer[writePos++] = (byte) (sumB >> 8 & 255);
      pngBuffer[writePos++] = (byte) (sumB & 255);
      pngBuffer[writePos++] = (byte) (sumA >> 8 & 255);
      pngBuffer[writePos++] = (byte) (sumA & 255);
      int idatLength = writePos - chunkStart;
      writeInt32(crc32(pngBuffer, chunkStart, idatLength));
      System.arraycopy(pngTrailer, 0, pngBuffer, writePos, pngTrailer.length);
      writePos += pngTrailer.length;
      return Image.createImage(pngBuffer,0,writePos);
    } catch (Exception e) {
      return null;
    }
  }
  private static void writeInt32(long value)
    {
      pngBuffer[writePos++] = (byte) (value >>> 24 & 255L);
      pngBuffer[writePos++] = (byte) (value >>> 16 & 255L);
      pngBuffer[writePos++] = (byte) (value >>> 8 & 255L);
      pngBuffer[writePos++] = (byte) (value & 255L);
    }
  private static void writeChunkType(String type)
    {
      for (int index = 0; index < 4; index++) {
        pngBuffer[writePos++] = (byte) type.charAt(index);
      }
    }
  /**
   * Shifts each byte value right eight times, xoring the constant whenever a 1 bit drops out,
   * which gives the byte-wise CRC-32 table.
   */
  private static void initCrcTable()
    {
      crcTable = new int[256];

      for (int n = 0; n < 256; n++) {
        int crc = n;

        for (int bit = 8; --bit >= 0;) {
          if ((crc & 1) != 0) {
            crc = -306674912 ^ crc >>> 1;
          } else {
            crc >>>= 1;
          }
        }

        crcTable[n] = crc;
      }
    }
  /**
   * Starts at all ones, folds in one byte per step, and returns the inverted result as an unsigned
   * value in a long for writeInt32.
   */
  static long crc32(byte[] data, int offset, int length)
    {
      if (crcTable == null) {
        initCrcTable();
      }

      int crc = -1;

      while (--length >= 0) {
        crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
      }

      return ~crc & 4294967295L;
    }
  /**
   * Reads fixed offsets as encodePng lays them out: width at 16, height at 20, palette length at
   * 33, and the palette with its CRC from 41. If the data chunk starts with the three header bytes
   * encodePng writes, the rows are re-encoded in the given mode; otherwise only mode 0 works,
   * loading data as is. Errors give null.
   */
  public static Image decodePng(byte[] data, int mode) throws Exception
  {
	  byte[] pixels;
    int height;
    int width;
    
    Image result = null;
    ByteReader byteReader = new ByteReader(data);
try 
{
    int pos = 16;
    width = byteReader.bigEndianIntAt(pos);
    pos += 4;
    height = byteReader.bigEndianIntAt(pos);
    pos += 4;
    pos += 9;
    int paletteLength = byteReader.bigEndianIntAt(pos);
    pos += 4;
    byteReader.readString(pos, 4);
    pos += 4;

    byte[] palette = new byte[paletteLength + 4];

    for (int index = 0; index < palette.length; index++) {
      palette[index] = byteReader.byteAt(pos++);
    }

    // Takes the next chunk's first data byte as transparentIndex, then skips that byte and the CRC
    // to reach the data chunk's length.
    pos += 8;
    int transparentIndex = byteReader.byteAt(pos);
    pos += 5;
    int dataLength = byteReader.bigEndianIntAt(pos);
    pixels = new byte[dataLength - 11];

    if (byteReader.byteAt(pos + 8) == 120 && byteReader.byteAt(pos + 9) == -38
        && byteReader.byteAt(pos + 10) == 1) {
      // Moves past the length, type, zlib header and block header.
      pos += 15;

      for (int index = 0; index < pixels.length; index++) {
        pixels[index] = byteReader.byteAt(pos++);
      }

      result=encodePng(width, height, paletteLength / 3, pixels, palette, transparentIndex,
                       mode, 0);
    } else {
      if (mode != 0) {
    	   System.out.println("Error! compressed");
      } else 
    {
        result=Image.createImage(data, 0, data.length);
      }
    }

}
catch(Exception e)
{
  }    
    return result;

  }
  public static void loadDigits()
  {
	  // A failed load is ignored and leaves that slot null.
	  digitImages = new Image[2];
	  try 
	  {
		  digitImages[0] =   Image.createImage("/font_num01.png");
		  digitImages[1] =   Image.createImage("/font_num02.png");
	  } 
	  catch (Exception e) 
	  {
	  }
 }
  /**
   * Each digit is a 12 by 15 cell taken from source x (digit - '0') * 12 and drawn 11 pixels
   * apart. Only an anchor of exactly LEFT, HCENTER or RIGHT shifts x; e.g. 305 with RIGHT at x 100
   * draws at 64, 75 and 86.
   */
  public static void drawNumber(int x, int y, int value, int anchor, int style)
  {
	int digit=0;
    char[] digits   = String.valueOf(value).toCharArray();

    switch (anchor) {
    case Graphics.LEFT:
      break;

    case Graphics.HCENTER:
      x -= digits.length * 12 / 2;

      break;

    case Graphics.RIGHT:
      x -= digits.length * 12;
    }

    for (digit = 0; digit < digits.length; digit++) 
    {
      drawImageRegion(digitImages[style], x + 11 * digit,y, 12, 15, (digits[digit]
              - 48) *   12, 0);
    }
  }
}
