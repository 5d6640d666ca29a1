/*
 * Listener type: onMessage takes async dispatches, respond answers synchronous calls.
 */
package app.io;

public abstract class MessageCallback implements Runnable {
    public abstract void onMessage(String message);

    public abstract String respond(String message);
}
