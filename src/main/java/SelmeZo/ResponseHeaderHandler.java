package SelmeZo;

import java.util.Hashtable;

/**
 * Hands the headers of an error response to the settings, as ResponseInfoWriter does.
 */
public class ResponseHeaderHandler {
  public static void handle(ProviderSettings settings, Hashtable<?, ?> headers) {
    ResponseInfoWriter.write(settings, headers);
  }
}
