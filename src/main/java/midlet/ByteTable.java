package midlet;

/**
 * The rows array is kept as passed, so later changes by the caller show through.
 */
public final class ByteTable {
  public byte[][] rows;

  public boolean enabled;

  public ByteTable(byte[][] bytes, boolean allowed) {
    this.rows = bytes;
    this.enabled = allowed;
  }
}
