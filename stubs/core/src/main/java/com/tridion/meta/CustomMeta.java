/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.meta;

import com.tridion.util.ObjectSizeProvider;

/**
 * Custom metadata of an item.
 */
public interface CustomMeta extends ObjectSizeProvider {
}
