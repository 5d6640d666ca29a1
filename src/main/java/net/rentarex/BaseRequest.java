/*
 * Immutable holder of a request's url, path, parameters, HTTP method and name, all set once in the
 * constructor; only the method is exposed.
 */
package net.rentarex;

import p2.HttpMethod;
import p2.RequestParams;

/**
 * A request to url + path with its parameters, HTTP method and name.
 */
public class BaseRequest {
    private final String url;
    private final String path;
    private final RequestParams params;
    private final HttpMethod method;
    private final String name;

    public BaseRequest(String url, String path, RequestParams params, HttpMethod method, String name) {
        this.url = url;
        this.path = path;
        this.params = params;
        this.method = method;
        this.name = name;
    }

    public HttpMethod getMethod() {
        return method;
    }
}
