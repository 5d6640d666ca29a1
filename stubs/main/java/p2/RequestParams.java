package p2;

/**
 * Stand-in for the outside request parameters type used by net.rentarex (no served package holds
 * it); the requests only pass it along.
 */
public class RequestParams {
}
