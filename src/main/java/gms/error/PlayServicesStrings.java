/*
 * Holds a single int constant for a string resource identifier.
 */
package gms.error;

public final class PlayServicesStrings {
    public static final int common_google_play_services_unknown_issue = 0x7f10003a;
}
