/*
 * BaseRequest with the method fixed to PUT; url, path, params and name pass through unchanged.
 */
package net.rentarex;

import p2.HttpMethod;
import p2.RequestParams;

public class PutRequest extends BaseRequest {

    public PutRequest(String url, String path, RequestParams params, String requestName) {
        super(url, path, params, HttpMethod.PUT, requestName);
    }

}
