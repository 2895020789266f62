package SelmeZo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Sends one request described by HttpHeaders over java.net.http (with its Timeout option) and
 * fills the HttpResponse given with setResponse, error answers included. Status 429 then throws
 * XeroRateLimitException, any other status of 400 or above a XeroException whose message names
 * the status.
 */
public class HttpRequestSender {
  private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  private final HttpHeaders headers;

  private final Hashtable<String, String> responseInfo = new Hashtable<>();

  private HttpResponse response = new HttpResponse();

  private String body;

  public HttpRequestSender(HttpHeaders headers) {
    this.headers = headers;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setResponse(HttpResponse response) {
    this.response = response;
  }

  /**
   * The headers of the answer under lower-case names; empty before an answer.
   */
  public Hashtable<String, String> getResponseInfo() {
    return responseInfo;
  }

  public void get() throws XeroException {
    send("GET");
  }

  public void put() throws XeroException {
    send("PUT");
  }

  public void post() throws XeroException {
    send("POST");
  }

  public void patch() throws XeroException {
    send("PATCH");
  }

  public void delete() throws XeroException {
    send("DELETE");
  }

  public void close() {
    body = null;
  }

  private void send(String method) throws XeroException {
    XeroDataMap options = headers.getHttpOptions();
    java.net.http.HttpResponse<String> answer;
    try {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(headers.getUrl()));
      headers.getHeaders().forEach(request::header);
      request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
          : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
      if (StringUtils.parseInt(options.get("Timeout"), 0) > 0) {
        request.timeout(Duration.ofSeconds(StringUtils.parseInt(options.get("Timeout"), 0)));
      }
      answer = CLIENT.send(request.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
    } catch (IOException | RuntimeException e) {
      throw new XeroException("XeroSendData", "The request could not be sent: " + ExceptionMessages.getMessage(e), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new XeroException("XeroSendData", "The request was interrupted", e);
    }
    for (Map.Entry<String, List<String>> h : answer.headers().map().entrySet()) {
      responseInfo.put(h.getKey().toLowerCase(), String.join(", ", h.getValue()));
    }
    int status = answer.statusCode();
    response.set(status, answer.body());
    if (status == 429) {
      throw new XeroRateLimitException("XeroReceiveData", "HTTP 429 Too Many Requests");
    } else if (status >= 400) {
      throw new XeroException("XeroReceiveData", ("HTTP " + status + " " + reason(status)).trim());
    }
  }

  private static String reason(int status) {
    switch (status) {
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 500: return "Internal Server Error";
      case 503: return "Service Unavailable";
      default: return "";
    }
  }

  /**
   * Sends one request of an action (its settings, Resource and Schema) with Accept (XML, or JSON
   * for Files, Assets and Projects), Content-Type for a body, Authorization, the tenant header,
   * User-Agent and the extra name/value headers whose value is not null. An error answer goes
   * through the action's processErrorResponse; when that returns, the answer is returned as well.
   */
  static HttpResponse send(XeroProvider action, String method, String url, String body, String... extra) throws XeroException {
    ProviderSettings settings = action.settings;
    XeroDataMap requestSettings = settings.getRequestSettings();
    requestSettings.putAll(settings.getConnectionProperties());
    action.addUserAgent(requestSettings);

    HttpHeaders header = new HttpHeaders(requestSettings, XeroQueryBuilder.getHttpOptions(settings));
    header.setUrl(url);
    boolean json = action.schema == XeroProvider.XeroSchema.FILES || action.schema == XeroProvider.XeroSchema.ASSETS
        || action.schema == XeroProvider.XeroSchema.PROJECTS;
    header.set("Accept", json ? "application/json" : "application/xml");
    if (body != null) {
      header.setContentType(json ? "application/json" : "application/xml");
      header.setCharset("UTF-8");
    }
    header.setAuthorization(action.getAuthorizationHeader());
    action.addTenantHeader(header, action.resource, true);
    for (int i = 0; i + 1 < extra.length; i += 2) {
      header.set(extra[i], extra[i + 1]);
    }

    HttpRequestSender request = new HttpRequestSender(header);
    request.setBody(body);
    HttpResponse response = new HttpResponse();
    request.setResponse(response);
    try {
      request.send(method);
    } catch (XeroException xe) {
      action.processErrorResponse(settings, xe, response, request.getResponseInfo());
    } finally {
      ResponseInfoWriter.write(settings, request.getResponseInfo());
      request.close();
    }
    return response;
  }
}
