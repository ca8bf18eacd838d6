/*
 * Three parallel short arrays of equal capacity, plus a size field the constructor leaves at zero.
 */
package app.media;

public final class ShortTable {
  public short[]    xOffsets;
  public short[]    yOffsets;
  public short[]    pieces;
  public int          size;
  public ShortTable(int capacity)
    {
      xOffsets = new short[capacity];
      yOffsets = new short[capacity];
      pieces = new short[capacity];
    }
}
