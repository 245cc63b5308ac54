package com.jaldeza.web.preview.util;

/**
 * A preview session or item could not be handled.
 */
public class SessionHandlingException extends Exception {

    public SessionHandlingException(String message) {
        super(message);
    }

    public SessionHandlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
