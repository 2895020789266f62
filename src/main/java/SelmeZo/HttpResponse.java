package SelmeZo;

/**
 * The answer to one HTTP request: its status and body (empty until an answer arrives).
 */
public class HttpResponse {
  private String body = "";

  private int status;

  public String getBody() {
    return body;
  }

  /**
   * 0 when no answer arrived.
   */
  public int getStatus() {
    return status;
  }

  void set(int status, String body) {
    this.status = status;
    this.body = body == null ? "" : body;
  }
}
