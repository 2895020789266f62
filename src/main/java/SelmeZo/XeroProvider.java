/*
 * Shared base for requests against Xero. configure stores the settings and picks the resource and
 * schema, and the header helpers add a user agent, tenant and bearer token. processErrorResponse
 * turns a failed HTTP response into a XeroException. It parses the body with an XML or JSON
 * reader, which calls back onRow to put the parsed map in errorPayload, and that map then decides
 * the message. configure must run before addTenantHeader, getAuthorizationHeader or checks that
 * read resource, since these read the stored fields.
 */
package SelmeZo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Used internally by the Xero provider for utility methods and other shared code
 */
public class XeroProvider extends ProviderBase implements ProviderContract, ProviderListener {
  public enum XeroSchema {ACCOUNTING, PAYROLLAUS, FILES, ASSETS, PROJECTS}

  protected String resource;

  protected ProviderSettings settings;

  /**
   * Parsed error body. It is reset to null before each parse, then set by onRow or built directly
   * when a JSON body is a bare string.
   */
  protected XeroDataMap errorPayload;

  protected boolean handlingResponse;

  /**
   * When true, processErrorResponse returns instead of throwing if the original message contains
   * "404", but only once parsing is done and only outside the rate-limit path.
   */
  protected boolean ignoreNotFound;

  /**
   * An unrecognised Schema setting leaves this as it was, which is null on a new object.
   */
  protected XeroSchema schema;

  @Override
  public void onRows(ArrayList<XeroDataMap> dmList) throws XeroException {
    // Do nothing by default
  }

  /**
   * Each call replaces errorPayload, so after parsing it holds the map from the last call.
   */
  @Override
  public void onRow(ProviderSettings settings) throws XeroException {
    errorPayload = settings.getDataMap();
  }

  protected void configure(ProviderSettings settings) throws XeroException {
    this.settings = settings;

    resource = StringUtils.defaultIfEmpty(this.settings.getSetting("Resource"), "");

    // Matching ignores case, and a missing or empty setting means Accounting; for example,
    // "PayrollAUS" gives PAYROLLAUS.
    String s = StringUtils.defaultIfEmpty(this.settings.getSetting("Schema"), "Accounting").toLowerCase();

    if (s.equals("accounting")) {
      schema = XeroSchema.ACCOUNTING;
    } else if (s.equals("payrollaus")) {
      schema = XeroSchema.PAYROLLAUS;
    } else if (s.equals("files")) {
      schema = XeroSchema.FILES;
    } else if (s.equals("assets")) {
      schema = XeroSchema.ASSETS;
    } else if (s.equals("projects")) {
      schema = XeroSchema.PROJECTS;
    }
  }

  protected void addUserAgent(XeroDataMap headers) throws XeroException {
    String consumerKey = StringUtils.defaultIfEmpty(headers.get("client_id"), "(unknown consumer token)");

    // A UserAgent the caller already set is kept. Otherwise one naming client_id is added, with a
    // placeholder when that is empty.
    if (headers.get("UserAgent") == null) {
      headers.put("UserAgent", "Consumer " + consumerKey + " via Lumen Provider Engine");
    }
  }

  public void addTenantHeader(HttpHeaders headers, String currentOp, boolean requiresTenantHeader) throws XeroException {
    if (!requiresTenantHeader) {
      return;
    }

    // Tenant ID is required in OAUTH mode
    String tenantId = StringUtils.defaultIfEmpty(settings.getSetting("TenantId"), "");

    if (StringUtils.isEmpty(tenantId)) {
      throw new XeroException("XeroOpsCore",
          "Tenant ID required when querying " + currentOp + " with OAUTH mode");
    }

    // A tenant ID containing "ignore" passes the emptiness check but sends no header.
    if (!StringUtils.contains(tenantId, "ignore")) {
      headers.set("Xero-tenant-id", tenantId);
    }
  }

  public String getAuthorizationHeader() throws XeroException {
    String token = StringUtils.defaultIfEmpty(settings.getSetting("OAuthAccessToken"), "");
    return "Bearer " + token;
  }

  public void processErrorResponse(ProviderSettings settings, XeroException ex, HttpResponse response, Hashtable responseHeaders) throws XeroException {
    String contentType = (String) responseHeaders.get("content-type");

    // The format is picked by substring, so "application/problem+json" counts as JSON. A missing
    // content-type means neither parser runs.
    boolean isJson = contentType != null && contentType.contains("json");
    boolean isXml = contentType != null && contentType.contains("xml");

    boolean exceptionThrownByGetBody = false;
    boolean retryDailyLimit = StringUtils.parseBoolean(settings.getSetting("RetryDailyLimit"), false);
    ResponseHeaderHandler.handle(settings, responseHeaders);

    String responseBody = "";
    try {
      responseBody = response.getBody();
    } catch (Exception e) {
      // If the body can't be read, the exception text takes its place and both parsers are
      // skipped.
      responseBody = StringUtils.exceptionToString(e);
      exceptionThrownByGetBody = true;
      isJson = false;
      isXml = false;
    }

    // Rate-limit errors are settled before any parsing. Without an x-rate-limit-problem header the
    // original is rethrown; otherwise the header text picks minute, concurrent or, if
    // RetryDailyLimit is set, daily.
    if (ex instanceof XeroRateLimitException) {
      if (!responseHeaders.containsKey("x-rate-limit-problem")) {
        throw ex;
      }

      int retryAfter = 0;
      if (responseHeaders.containsKey("retry-after")) {
        // retry-after is in seconds: "30" sets a 30000 ms wait. A missing or unparsable value
        // stays 0 and no wait is set.
        retryAfter = StringUtils.parseInt((String) responseHeaders.get("retry-after"), 0);
      }
      String rateLimitProblemMessage = (String) responseHeaders.get("x-rate-limit-problem");

      // Checked in order, so text mentioning both "minute" and "day" is treated as a minute limit.
      if (StringUtils.contains(rateLimitProblemMessage, "minute")) {
        XeroRateLimitException rateLimitEx =
            new XeroRateLimitException("XeroReceiveData", "Exceeded minute limit, try increasing RetryWaitTime");

        if (retryAfter > 0) {
          rateLimitEx.setRetryWaitMillis(retryAfter * 1000);
        }

        throw rateLimitEx;
      } else if (StringUtils.contains(rateLimitProblemMessage, "concurrent")) {
        XeroRateLimitException rateLimitEx =
            new XeroRateLimitException("XeroReceiveData", "Exceeded concurrent limit, try increasing RetryWaitTime");

        if (retryAfter > 0) {
          rateLimitEx.setRetryWaitMillis(retryAfter * 1000);
        }

        throw rateLimitEx;
      } else if (retryDailyLimit && StringUtils.contains(rateLimitProblemMessage, "day")) {
        XeroRateLimitException rateLimitEx =
            new XeroRateLimitException("XeroReceiveData", "Exceeded daily limit, try increasing RetryWaitTime");

        if (retryAfter > 0) {
          rateLimitEx.setRetryWaitMillis(retryAfter * 1000);
        }

        throw rateLimitEx;
      } else {
        // Also reached for a daily limit when RetryDailyLimit is false, giving a XeroException
        // built here rather than a XeroRateLimitException.
        throw new XeroException("XeroReceiveData",
            "Exceeded daily Xero request limit, please see the 'Xero API limits' section in the documentation for advice");
      }
    }


    String exceptionMessage = ex.getMessage();

    // A parse failure is swallowed, and the raw body is used instead. handlingResponse is true
    // only while parsing and is cleared even on failure. An earlier response's error is dropped
    // first.
    errorPayload = null;
    try {
      handlingResponse = true;

      if (isXml) {
        XmlResponseReader xmlReader = new XmlResponseReader(settings);
        xmlReader.setListener(this);

        // Only the /ApiException element is collected; its fields reach errorPayload through
        // onRow.
        xmlReader.addPath(null, "/ApiException", true);
        xmlReader.setInput(responseBody);
        xmlReader.parse();
      } else if (isJson) {
        // The error body may be a JSON string rather than an object, so it is kept whole as the detail
        if (responseBody.startsWith("\"")) {
          errorPayload = settings.createDataMap();
          errorPayload.put("type", "Unknown error");
          errorPayload.put("detail", StringUtils.unescape(responseBody, true));
        } else {
          JsonResponseReader jsonReader = new JsonResponseReader(settings);
          jsonReader.setListener(this);
          // Flattening to depth 1 from the root produces keys such as
          // "fieldValidationErrors.0.title", which the checks below read.
          jsonReader.setFlatten(true);
          jsonReader.setDepth(1);
          jsonReader.setRoot("/");
          jsonReader.parse(responseBody, "/");
        }
      }
    } catch (Exception ex2) {
      // Ignore
    } finally {
      handlingResponse = false;
    }

    // Reached only after parsing, so errorPayload is already updated even when a 404 is ignored
    // here.
    if ((ignoreNotFound && exceptionMessage.contains("404"))) {
      return;
    }

    String jsonMsg = responseBody;

    if (errorPayload != null) {
      // May be null when the parsed map has no "message" key; that case falls through to the body
      // text below.
      jsonMsg = errorPayload.get("message");
    }

    String preferredMessage = responseBody;
    if (!exceptionThrownByGetBody) {
      try {
        // Text from a failed body read is not normalized; a normalize failure keeps the raw body.
        preferredMessage = StringUtils.normalize(preferredMessage);
      } catch (Exception ex2) {

      }
    }

    if (preferredMessage.equals("")) {
      preferredMessage = "Please refer to the log file for more information.";
    }

    if (errorPayload == null) {
      String calledMethod = settings.getSetting("operation");
      // Because && binds before ||, a Download operation always takes this branch, while GetAttach
      // takes it only when the response was neither JSON nor XML.
      if (StringUtils.isEqual(calledMethod, "Download", true) || StringUtils.isEqual(calledMethod, "GetAttach", true) && !isJson && !isXml) {
        // Downloads keep only the original message
        throw new XeroException(StringUtils.errorCodeFor(calledMethod), exceptionMessage);
      }

      // For example, message "HTTP 500" with body "oops" gives "HTTP 500: oops".
      throw new XeroException("XeroReceiveData", exceptionMessage + ": " + preferredMessage);
    } else {
      // An XML validation error throws "ErrorNumber: Message: validation text". The one exception
      // is a resource containing "Quotes" whose message is "Please provide a valid Status Code"
      // (compared ignoring case), which returns without error.
      if (!StringUtils.isEmpty(errorPayload.get("Elements_DataContractBase_ValidationErrors_ValidationError_Message"))) {
        String msg = errorPayload.get("Elements_DataContractBase_ValidationErrors_ValidationError_Message");
        XeroException refinedException = new XeroException("XeroReceiveData",
            errorPayload.get("ErrorNumber") + ": " + errorPayload.get("Message") + ": " + errorPayload
                .get("Elements_DataContractBase_ValidationErrors_ValidationError_Message"));

        if (StringUtils.contains(resource, "Quotes") && StringUtils.isEqual(msg, "Please provide a valid Status Code", true)) {
          return;
        }

        throw refinedException;
      }

      if (!StringUtils.isEmpty(errorPayload.get("Elements_DataContractBase_ValidationErrors_ValidationError_Message"))) {
        throw new XeroException("XeroReceiveData",
            errorPayload.get("ErrorNumber") + ": " + errorPayload.get("Elements_DataContractBase_ValidationErrors_ValidationError_Message"));
      } else if (!StringUtils.isEmpty(errorPayload.get("fieldValidationErrors.0.title"))) {
        // Uses only the first entry of the flattened field-error array, joining its title and
        // localised message.
        throw new XeroException("XeroReceiveData",
            errorPayload.get("fieldValidationErrors.0.title") + ": " + errorPayload.get("fieldValidationErrors.0.localisedMessage"));
      } else if (!StringUtils.isEmpty(errorPayload.get("detail"))) {
        String type = errorPayload.get("type");
        // For example, type "Unknown error" with detail "x" gives "Unknown error: x"; an empty
        // type gives just "x".
        String prefix = StringUtils.isEmpty(type) ? "" : type + ": ";
        throw new XeroException("XeroReceiveData", prefix + errorPayload.get("detail"));
      } else if (StringUtils.isEmpty(jsonMsg)) {
        throw new XeroException("XeroReceiveData", exceptionMessage + ": " + preferredMessage);
      } else {
        throw new XeroException("XeroReceiveData", exceptionMessage + ": " + jsonMsg);
      }
    }
  }

  protected void checkResourceId(String resourceId) throws XeroException {
    // Only an ID that sanitizeId returns unchanged passes; any ID it would alter is rejected.
    if (!resourceId.equals(StringUtils.sanitizeId(resourceId))) {
      throw new XeroException("XeroOpsReceiveData", resourceId + " is not a valid resource ID");
    }
  }

  // Returns the part after the first '|', if there is one
  protected String stripPrefix(String s) {
    int idx = s.indexOf('|');
    // A '|' at index 0 is not treated as a separator, so "|abc" comes back whole, while "a|b|c"
    // gives "b|c".
    if (idx > 0) {
      s = s.substring(idx + 1);
    }
    return s;
  }

  // Percent-encodes each character outside the allowed set as its UTF-8 bytes
  protected String urlEncode(String s) {
    // For example, "a b" gives "a%20b", since a space is outside the allowed set.
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);

      if ("!'()-.,=@;$0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~".indexOf(c) >= 0) {
        result.append(c);
      } else {
        byte[] v = null;
        // A surrogate pair is encoded as the one character it stands for
        int cp = s.codePointAt(i);
        // Moves past the low surrogate as well, so the pair is encoded once, as four UTF-8 bytes.
        i += Character.charCount(cp) - 1;
        try {
          // For example, "é" becomes the two bytes written as "%C3%A9".
          v = new String(Character.toChars(cp)).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        for (int j = 0; j < v.length; j++) {
          byte b = v[j];
          // Each byte is written as two hex digits of its value in 0..255, e.g. -61 gives "C3" and
          // 10 gives "0A".
          result.append(String.format("%%%02X", b & 0xFF));
        }
      }
    }
    return result.toString();
  }
}
