/*
 * Stand-in for the LinkedIn Mobile SDK (sign-in service): why a sign-in failed.
 */
package com.linkedin.platform.errors;

public class LIAuthError {

    private final String message;

    public LIAuthError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
