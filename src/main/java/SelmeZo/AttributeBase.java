package SelmeZo;

import java.util.Arrays;

/**
 * Attribute with a header id and a raw value read through a cursor.
 */
public class AttributeBase {
  private int headerId;

  private boolean lengthField;

  private byte[] pending = new byte[0];

  private byte[] value = new byte[0];

  private int valueLength;

  private int position;

  /**
   * Text of the last toString.
   */
  protected TextBuffer output = new TextBuffer();

  protected void setHeaderId(int headerId) {
    this.headerId = headerId;
  }

  /**
   * Sets the header id and whether the header line shows the value length.
   */
  protected void initHeader(int headerId, boolean length) {
    this.headerId = headerId;
    this.lengthField = length;
  }

  protected byte[] getValue() {
    return value;
  }

  protected int getValueLength() {
    return valueLength;
  }

  /**
   * Keeps the first length bytes of data; commit() makes them the value.
   */
  protected void setValue(byte[] data, int length) {
    pending = Arrays.copyOf(data, length);
  }

  protected void commit() {
    value = pending;
    valueLength = pending.length;
    position = 0;
  }

  protected void rewind() {
    position = 0;
  }

  protected boolean hasRemaining() {
    return position < valueLength;
  }

  /**
   * Reads the 8 big-endian bytes that encodeTime writes.
   */
  protected long readTime() {
    long time = 0;
    for (int i = 0; i < 8; i++) {
      time = (time << 8) | (value[position++] & 0xFF);
    }
    return time;
  }

  /**
   * Reads byteCount big-endian bytes as a signed int.
   */
  protected int readInt(int byteCount) {
    int n = 0;
    for (int i = 0; i < byteCount; i++) {
      n = (n << 8) | (value[position++] & 0xFF);
    }
    return n;
  }

  /**
   * Writes the time as 8 big-endian bytes, one char per byte.
   */
  protected void encodeTime(TextBuffer out, long time) {
    for (int shift = 56; shift >= 0; shift -= 8) {
      out.write((char) ((time >>> shift) & 0xFF));
    }
  }

  /**
   * Starts output afresh with the header line.
   */
  @Override
  public String toString() {
    output.clear();
    output.write("Header: ");
    output.write(headerId);
    if (lengthField) {
      output.write(", Length: ");
      output.write(valueLength);
    }
    return output.getText();
  }
}
