/*
 * Read-only pair of a claim name and a claim value, both strings.
 */
package com.jaldeza.web.readwrite.api;

public interface Requirement {

    String getClaimName();

    String getClaimValue();
}
