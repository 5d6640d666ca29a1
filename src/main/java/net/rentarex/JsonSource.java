/*
 * Contract for building a JSONObject from a RequestData and a force flag.
 */
package net.rentarex;

import org.json.JSONObject;

import x2.RequestData;

public interface JsonSource {

    public JSONObject toJson(RequestData requestData, boolean force);
}
