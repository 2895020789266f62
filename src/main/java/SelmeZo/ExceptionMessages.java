package SelmeZo;

/**
 * The one place that turns an exception into message text.
 */
public class ExceptionMessages {
  /**
   * The exception's message, or its class name when the message is null.
   */
  public static String format(Exception e) {
    return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
  }

  public static String getMessage(Exception e) {
    return format(e);
  }
}
