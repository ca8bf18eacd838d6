package app.media;

public final class ShortTable {
  public short[]    values;
  public short[]    counts;
  public short[]    flags;
  public int          size;
  public ShortTable(int capacity)
    {
      values = new short[capacity];
      counts = new short[capacity];
      flags  = new short[capacity];
    }
}
