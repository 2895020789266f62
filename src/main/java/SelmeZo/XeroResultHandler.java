package SelmeZo;

/**
 * Receives each row that an action completes under ProviderSettings.execute.
 */
public interface XeroResultHandler {
  void processResponse(XeroDataMap row) throws XeroException;
}
