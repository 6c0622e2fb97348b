/*
 * Stand-in for the LinkedIn Mobile SDK (sign-in service): why an API request failed.
 */
package com.linkedin.platform.errors;

public class LIApiError {

    private final int httpStatusCode;
    private final String message;

    public LIApiError(int httpStatusCode, String message) {
        this.httpStatusCode = httpStatusCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return httpStatusCode + " " + message;
    }
}
