/*
 * A one-method supplier; each implementation decides whether a call creates or reuses a value.
 */
package app.inject;

/**
 * Gives a value of type T on each call.
 */
public interface ValueFactory<T> {

    T get();
}
