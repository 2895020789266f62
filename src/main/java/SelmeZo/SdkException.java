package SelmeZo;

/**
 * Unchecked error of the support library, with an int error code.
 */
public class SdkException extends RuntimeException {
  private final int code;

  public SdkException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
