package SelmeZo;

/**
 * User-supplied sink of session events.
 */
public interface SessionListener extends SessionEvents {
}
