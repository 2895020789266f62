package SelmeZo;

/**
 * Exception carrying a component name, a message and the underlying cause.
 */
public class WrappedException extends XeroException {
  /**
   * The inner throwable is kept as the cause.
   */
  public WrappedException(String component, String message, Throwable inner) {
    super(component, message, inner);
  }
}
