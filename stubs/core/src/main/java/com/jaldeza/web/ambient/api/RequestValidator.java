/*
 * Stand-in for the ambient data framework class of this name: only the members this project calls.
 */
package com.jaldeza.web.ambient.api;

import com.tridion.ambientdata.claimstore.ClaimStore;

import javax.servlet.http.HttpServletResponse;

/**
 * Plug-in the ambient data servlet filter runs on every request, after the claim store is built.
 */
public interface RequestValidator {

    /**
     * @throws com.tridion.security.UnauthorizedException when the request may not go on
     */
    void validate(ClaimStore claimStore);

    void handleUnauthorizedRequest(HttpServletResponse response);

    void handleBadRequestWithCode(HttpServletResponse response, int httpCode);
}
