/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion;

/**
 * Unchecked failure inside the delivery framework.
 */
public class DeliveryRuntimeException extends RuntimeException {

    public DeliveryRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
