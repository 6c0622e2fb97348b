package com.raltalix.digivents.exceptions;

/**
 * No internet connection available for the requested operation.
 */
public class InternetConnectionException extends Exception {

    public InternetConnectionException(String message) {
        super(message);
    }
}
