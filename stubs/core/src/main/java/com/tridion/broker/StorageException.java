/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.broker;

/**
 * Failure of a storage operation.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
