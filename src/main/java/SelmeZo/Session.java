package SelmeZo;

/**
 * Session settings, with the sink and context its events go to.
 */
public class Session {
  final SessionEvents events;

  final Object context;

  /**
   * True while the owner applies the initial settings.
   */
  boolean configuring;

  private boolean active;

  private int timeout;

  private String localHost;

  private int localPort;

  private String proxyHost;

  public Session(SessionEvents events, Object context) {
    this.events = events;
    this.context = context;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setLocalHost(String localHost) {
    this.localHost = localHost;
  }

  public void setLocalPort(int localPort) {
    this.localPort = localPort;
  }

  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  /**
   * Value of the setting Active, Timeout, LocalHost, LocalPort or ProxyHost (any case).
   */
  public String config(String name) {
    switch (name.toLowerCase()) {
      case "active":
        return String.valueOf(active);
      case "timeout":
        return String.valueOf(timeout);
      case "localhost":
        return localHost;
      case "localport":
        return String.valueOf(localPort);
      case "proxyhost":
        return proxyHost;
      default:
        throw new SdkException(101, "Unknown setting \"" + name + "\".");
    }
  }
}
