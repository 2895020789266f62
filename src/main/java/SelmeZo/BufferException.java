package SelmeZo;

/**
 * Unchecked error of a byte buffer that cannot grow.
 */
class BufferException extends RuntimeException {
  BufferException(String message) {
    super(message);
  }
}
