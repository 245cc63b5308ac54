/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.meta;

import com.tridion.util.ObjectSizeProvider;

/**
 * A category an item is classified in.
 */
public interface Category extends ObjectSizeProvider {
}
