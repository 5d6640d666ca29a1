/*
 * Holds a static generic null check that hands back its argument unchanged, so it can wrap a value
 * inline where it is assigned or returned.
 */
package app.inject;

/**
 * Null checks for provided values.
 */
public final class NullChecks {

    /**
     * Returns the value, or throws NullPointerException with the given message when it is null.
     */
    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
