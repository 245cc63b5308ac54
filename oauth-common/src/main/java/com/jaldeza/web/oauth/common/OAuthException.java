package com.jaldeza.web.oauth.common;

/**
 * Thrown when an OAuth token can not be created, parsed or verified.
 */
public class OAuthException extends RuntimeException {

    public OAuthException(String message) {
        super(message);
    }

    public OAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
