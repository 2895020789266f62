package SelmeZo;

/**
 * One kind of request to the Xero API, run on the settings of a request.
 */
public interface XeroHttpAction {
  void execute(ProviderSettings settings) throws XeroException;

  default String getTemplate() {
    return "";
  }
}
