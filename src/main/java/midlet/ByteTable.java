/*
 * Holds a two-dimensional byte array together with a skipped flag.
 */
package midlet;

public final class ByteTable {
  public byte[][] rows;

  public boolean skipped;

  public ByteTable(byte[][] rows, boolean skipped) {
    this.rows = rows;
    this.skipped = skipped;
  }
}
