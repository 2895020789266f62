package SelmeZo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The address and headers of one HTTP request. The settings' BaseUrl replaces the default API
 * address, and their UserAgent goes out as User-Agent.
 */
public class HttpHeaders {
  private static final String DEFAULT_BASE = "https://api.xero.com";

  private final XeroDataMap settings;

  private final XeroDataMap httpOptions;

  private final Map<String, String> headers = new LinkedHashMap<>();

  private String url;

  private String contentType;

  private String charset;

  /**
   * httpOptions: Timeout (seconds), as XeroQueryBuilder.getHttpOptions gives it.
   */
  public HttpHeaders(XeroDataMap requestSettings, XeroDataMap httpOptions) {
    settings = requestSettings;
    this.httpOptions = httpOptions;
    set("User-Agent", requestSettings.get("UserAgent"));
  }

  /**
   * A url starting with https://api.xero.com starts with the BaseUrl setting instead, when set.
   */
  public void setUrl(String url) {
    String base = settings.get("BaseUrl");
    if (url != null && url.startsWith(DEFAULT_BASE) && !StringUtils.isEmpty(base)) {
      url = base.replaceAll("/+$", "") + url.substring(DEFAULT_BASE.length());
    }
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  XeroDataMap getHttpOptions() {
    return httpOptions;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public void setAuthorization(String value) {
    set("Authorization", value);
  }

  /**
   * Sets or replaces a header; a null value is not sent.
   */
  public void set(String name, String value) {
    if (value == null) {
      headers.remove(name);
    } else {
      headers.put(name, value);
    }
  }

  /**
   * The headers to send, Content-Type included.
   */
  Map<String, String> getHeaders() {
    Map<String, String> all = new LinkedHashMap<>(headers);
    if (contentType != null) {
      all.put("Content-Type", charset == null ? contentType : contentType + "; charset=" + charset);
    }
    return all;
  }
}
