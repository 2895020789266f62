package SelmeZo;

/**
 * Unchecked wrapper of an SdkException, keeping its message.
 */
public class SdkRuntimeException extends RuntimeException {
  public SdkRuntimeException(SdkException cause) {
    super(cause.getMessage(), cause);
  }
}
