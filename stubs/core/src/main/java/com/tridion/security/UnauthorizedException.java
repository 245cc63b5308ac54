/*
 * Stand-in for the ambient data framework class of this name: only the members this project calls.
 */
package com.tridion.security;

/**
 * The request is not authorized.
 */
public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }

    public UnauthorizedException(Throwable cause) {
        super(cause);
    }
}
