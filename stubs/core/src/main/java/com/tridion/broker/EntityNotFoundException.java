/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.broker;

/**
 * The addressed item is not stored.
 */
public class EntityNotFoundException extends StorageException {

    public EntityNotFoundException(String message) {
        super(message);
    }
}
