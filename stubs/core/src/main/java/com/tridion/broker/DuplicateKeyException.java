/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.broker;

/**
 * An item with the same key is already stored.
 */
public class DuplicateKeyException extends StorageException {

    public DuplicateKeyException(String message) {
        super(message);
    }
}
