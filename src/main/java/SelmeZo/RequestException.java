package SelmeZo;

/**
 * Raised for a request that cannot be built, such as an unknown Action.
 */
public class RequestException extends XeroException {
  public RequestException(String message) {
    super("Xero", message);
  }
}
