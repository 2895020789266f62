/*
 * Holds a byte array and a length, and renders that prefix as a string.
 */
package SelmeZo;

class ByteSlice {

  private byte[] data;

  private int length;

  @Override
  public String toString() {
    return ByteStrings.decode(data, 0, length);
  }
}
