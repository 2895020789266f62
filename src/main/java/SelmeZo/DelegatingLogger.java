/*
 * Takes a session's event callbacks and passes each one, with its arguments unchanged, to a
 * listener if one is set; otherwise the event is dropped. Building one also creates the session
 * this object reports for and applies default connection settings to it. getProperty reads that
 * session's configuration.
 */
package SelmeZo;

/**
 * Forwards session events to an optional listener.
 */
public class DelegatingLogger implements SessionEvents {
  private Session session = null;

  /**
   * Null when no listener is given, in which case every callback below does nothing.
   */
  private SessionListener listener = null;

  public DelegatingLogger() {
    this(null);
  }

  public DelegatingLogger(SessionListener listener) {
    this(listener, null);
  }

  /**
   * contextObject is handed to the session as its context; when it is null, this logger is used as
   * the context instead.
   */
  public DelegatingLogger(SessionListener listener, Object contextObject) {
    this.listener = listener;
    try {
      // The session reports its events back to this logger, which is how they reach the listener.
      session = new Session(this, contextObject == null ? this : contextObject);
      // configuring stays true while the defaults below are applied. It is cleared afterwards even
      // if one of the setters throws, because an SdkException here is swallowed.
      session.configuring = true;
      session.setActive(false);
      session.setTimeout(0);
      session.setLocalHost("");
      session.setLocalPort(0);
      session.setProxyHost("");
    } catch (SdkException ex) {
    }

    session.configuring = false;
  }

  /**
   * Looks the name up through the session's config. The checked SdkException is rethrown wrapped
   * in the unchecked SdkRuntimeException, so callers need no throws clause.
   */
  public String getProperty(String property) {
    try {
      return session.config(property);
    } catch (SdkException e) {
      throw new SdkRuntimeException(e);
    }
  }

  @Override
  public void onStatus(String msg, String images, int numberOfImplications, String contextSegment) {
    if (listener != null) {
      listener.onStatus(msg, images, numberOfImplications, contextSegment);
    }
  }

  @Override
  public void onStop(String stopTag, String traceMessage, String contextSegment) {
    if (listener != null) {
      listener.onStop(stopTag, traceMessage, contextSegment);
    }
  }

  @Override
  public void onEnd() {
    if (listener != null) {
      listener.onEnd();
    }
  }

  @Override
  public void onProgress(String msg, String images, int numberOfImplications, String contextSegment) {
    if (listener != null) {
      listener.onProgress(msg, images, numberOfImplications, contextSegment);
    }
  }

  @Override
  public void onLog(int logLevel, String message) {
    if (listener != null) {
      listener.onLog(logLevel, message);
    }
  }

  @Override
  public void onTrace(String message, String traceId) {
    if (listener != null) {
      listener.onTrace(message, traceId);
    }
  }

  @Override
  public void onContext(String msg, String images, String loggedContext, String contextSegment) {
    if (listener != null) {
      listener.onContext(msg, images, loggedContext, contextSegment);
    }
  }

  @Override
  public void onException(String msg, String calledMethod, String exceptionName) {
    if (listener != null) {
      listener.onException(msg, calledMethod, exceptionName);
    }
  }

  @Override
  public void onDescribe(String contextSegment, String messageDescription, String fullName) {
    if (listener != null) {
      listener.onDescribe(contextSegment, messageDescription, fullName);
    }
  }

  @Override
  public void onMessage(String desc) {
    if (listener != null) {
      listener.onMessage(desc);
    }
  }

  @Override
  public void onLabels(String msg, String imgId, String contextSegment, String labels) {
    if (listener != null) {
      listener.onLabels(msg, imgId, contextSegment, labels);
    }
  }

  /**
   * All eight values reach the listener in the order received, including the three ints.
   */
  @Override
  public void onNode(int numberOfImplications, String context, int loggedContext, String traceMessage, String labels, String operation, String requiredImages, int nodeCode) {
    if (listener != null) {
      listener.onNode(numberOfImplications, context, loggedContext, traceMessage, labels, operation, requiredImages, nodeCode);
    }
  }
}
