/*
 * Collects bytes in an array that grows on demand. Callers can append raw slices or an int's byte
 * form, then take an exact-length copy or a string of the filled part.
 */
package SelmeZo;

class ByteArrayBuilder {
  private byte[] buffer = new byte[256];
  private int size;
  private int mark = -1;

  ByteArrayBuilder append(byte[] a) {
    return append(a, 0, a.length);
  }

  ByteArrayBuilder append(byte[] a, int off, int end) {
    // A null array appends nothing; the builder is still returned for chaining.
    if (a != null) {
      int appendSize = end - off;
      ensureCapacity(appendSize);
      System.arraycopy(a, off, buffer, size, appendSize);
      size += appendSize;
    }
    return this;
  }

  ByteArrayBuilder appendInt(int v) {
    return append(TextUtils.intToBytes(v));
  }

  private void ensureCapacity(int sizeDelta) {
    int targetSize = size + sizeDelta;
    if (buffer.length < targetSize) {
      try {
        // The new array is the needed size plus a quarter. For example, 250 bytes plus 10 more
        // needs 260, which is over 256, so the new array holds 325.
        byte[] newBuffer = new byte[targetSize + (targetSize / 4)];
        System.arraycopy(buffer, 0, newBuffer, 0, size);
        buffer = newBuffer;
      } catch (OutOfMemoryError ex) {
        throw new BufferException("Java heap space out of memory.");
      }
    }
  }

  byte[] toByteArray() {
    byte[] c = new byte[size];
    System.arraycopy(buffer, 0, c, 0, size);
    return c;
  }

  @Override
  public String toString() {
    return TextUtils.bytesToStringRange(buffer, 0, size);
  }
}
