package x2;

/**
 * Stand-in for the outside request-data type of net.rentarex.JsonSource (no served package holds
 * it); JsonSource only names the type.
 */
public class RequestData {
}
