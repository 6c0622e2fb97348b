/*
 * Stand-in for the LinkedIn Mobile SDK (sign-in service): the body of a successful API request.
 */
package com.linkedin.platform.listeners;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    private final String responseData;

    public ApiResponse(String responseData) {
        this.responseData = responseData;
    }

    /** The body as a JSON object, or null when it is not one. */
    public JSONObject getResponseDataAsJson() {
        try {
            return new JSONObject(responseData);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
