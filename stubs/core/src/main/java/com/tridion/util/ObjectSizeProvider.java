/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.util;

/**
 * An object that can estimate its own memory size in bytes.
 */
public interface ObjectSizeProvider {

    int getObjectSize();
}
