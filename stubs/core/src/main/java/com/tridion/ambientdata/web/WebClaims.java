/*
 * Stand-in for the ambient data framework class of this name: only the members this project calls.
 */
package com.tridion.ambientdata.web;

import java.net.URI;

/**
 * URIs of the claims the ambient data servlet filter puts for each request.
 */
public final class WebClaims {

    /**
     * Map of lower-case header name to its values.
     */
    public static final URI REQUEST_HEADERS = URI.create("taf:request:headers");

    /**
     * Map of parameter name to its values.
     */
    public static final URI REQUEST_PARAMETERS = URI.create("taf:request:parameters");

    public static final URI REQUEST_URI = URI.create("taf:request:uri");

    public static final URI REQUEST_FULL_URL = URI.create("taf:request:full_url");

    public static final URI REQUEST_METHOD = URI.create("taf:request:method");

    /**
     * User conditions a documentation client puts for its user.
     */
    public static final URI ISH_USER_CONDITIONS = URI.create("taf:ish:userconditions");

    private WebClaims() {
    }
}
