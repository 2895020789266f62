package SelmeZo;

/**
 * Checked exception of the Xero provider, carrying the component (or error code) that raised it
 * and its message.
 */
public class XeroException extends Exception {
  private final String component;

  public XeroException(String component, String message) {
    super(message == null ? "" : message);
    this.component = component;
  }

  public XeroException(String component, String message, Throwable cause) {
    super(message == null ? "" : message, cause);
    this.component = component;
  }

  public String getComponent() {
    return component;
  }
}
