/*
 * Only POST and PUT exist.
 */
package p2;

/**
 * Stand-in for the outside HTTP method type used by net.rentarex (no served package holds it):
 * the two methods its requests use.
 */
public enum HttpMethod {
    POST,
    PUT
}
