/*
 * BaseRequest with the method fixed to POST; url, path, params and name pass through unchanged.
 */
package net.rentarex;

import p2.HttpMethod;
import p2.RequestParams;

public class PostRequest extends BaseRequest {

    public PostRequest(String url, String path, RequestParams params, String requestName) {
        super(url, path, params, HttpMethod.POST, requestName);
    }

}
