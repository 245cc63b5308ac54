/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.util;

/**
 * URI of a published item; the api module only names the type.
 */
public class TCMURI {
}
