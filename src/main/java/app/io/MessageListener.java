/*
 * One callback that receives each such message as its text.
 */
package app.io;

/**
 * Set on MessageDispatcher; receives every message posted with type 1 or 2 after the async
 * listeners for its api have run.
 */
public interface MessageListener {
    void sendExternalAsyncMsg(String message);
}
