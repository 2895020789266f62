/*
 * Declares the callbacks a Session's event sink receives: Session keeps one in its events field
 * beside a context object, and SessionListener extends this interface for user-supplied sinks.
 * Every method returns void, so a handler cannot pass a result back to the caller that fires it.
 */
package SelmeZo;

/**
 * The callbacks a Session fires.
 */
public interface SessionEvents {
  void onStatus(String msg, String images, int numberOfImplications, String contextSegment);

  void onStop(String stopTag, String traceMessage, String contextSegment);

  void onEnd();

  void onProgress(String msg, String images, int numberOfImplications, String contextSegment);

  void onLog(int logLevel, String message);

  void onTrace(String message, String traceId);

  void onContext(String msg, String images, String loggedContext, String contextSegment);

  void onException(String msg, String calledMethod, String exceptionName);

  void onDescribe(String contextSegment, String messageDescription, String fullName);

  void onMessage(String desc);

  void onLabels(String msg, String imgId, String contextSegment, String labels);

  void onNode(int numberOfImplications, String context, int loggedContext, String traceMessage, String labels, String operation, String requiredImages, int nodeCode);
}
