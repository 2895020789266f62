package SelmeZo;

/**
 * Raised when the Xero API answers 429 (too many requests); carries the wait the API asks for.
 */
public class XeroRateLimitException extends XeroException {
  private int retryWaitMillis;

  public XeroRateLimitException(String component, String message) {
    super(component, message);
  }

  public void setRetryWaitMillis(int retryWaitMillis) {
    this.retryWaitMillis = retryWaitMillis;
  }

  /** 0 means no wait was given, so the RetryWaitTime setting applies. */
  public int getRetryWaitMillis() {
    return retryWaitMillis;
  }
}
