/*
 * Stand-in for the ambient data framework class of this name: only the members this project calls.
 */
package com.tridion.ambientdata.web;

import com.jaldeza.web.ambient.api.RequestValidator;
import com.tridion.ambientdata.AmbientDataConfig;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.claimstore.ClaimType;
import com.tridion.ambientdata.claimstore.DefaultClaimStore;
import com.tridion.configuration.ConfigurationException;
import com.tridion.security.UnauthorizedException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the ambient configuration, builds each request's claim store, makes it the thread's current
 * claim store for the rest of the chain and runs the RequestValidator named by the init parameter
 * {@value #REQUEST_VALIDATOR}.
 */
public class AmbientDataServletFilter implements Filter {

    public static final String REQUEST_VALIDATOR = "RequestValidator";

    private RequestValidator requestValidator;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            AmbientDataContext.setAmbientDataConfig(new AmbientDataConfig());
            String validatorClass = filterConfig.getInitParameter(REQUEST_VALIDATOR);
            if (validatorClass != null) {
                requestValidator = (RequestValidator) Class.forName(validatorClass).newInstance();
            }
        } catch (ConfigurationException | ReflectiveOperationException e) {
            throw new ServletException("Could not start the ambient data framework", e);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // This stub builds the claim store from the request alone and runs no claim processors,
        // unlike the real ambient data filter, which runs the cartridges and claim processors
        // named in its configuration.
        ClaimStore claimStore = createClaimStore(request);
        WebContext.setCurrentClaimStore(claimStore);
        try {
            if (requestValidator != null) {
                try {
                    requestValidator.validate(claimStore);
                } catch (UnauthorizedException e) {
                    requestValidator.handleUnauthorizedRequest((HttpServletResponse) servletResponse);
                    return;
                }
            }
            chain.doFilter(servletRequest, servletResponse);
        } finally {
            WebContext.setCurrentClaimStore(null);
        }
    }

    private static ClaimStore createClaimStore(HttpServletRequest request) {
        Map<String, String[]> headers = new HashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name.toLowerCase(), Collections.list(request.getHeaders(name)).toArray(new String[0]));
        }
        String query = request.getQueryString();
        ClaimStore claimStore = new DefaultClaimStore();
        claimStore.put(WebClaims.REQUEST_HEADERS, headers, ClaimType.READ_ONLY);
        claimStore.put(WebClaims.REQUEST_PARAMETERS, new HashMap<>(request.getParameterMap()), ClaimType.READ_ONLY);
        claimStore.put(WebClaims.REQUEST_URI, request.getRequestURI(), ClaimType.READ_ONLY);
        claimStore.put(WebClaims.REQUEST_FULL_URL, request.getRequestURL() + (query == null ? "" : "?" + query),
                ClaimType.READ_ONLY);
        claimStore.put(WebClaims.REQUEST_METHOD, request.getMethod(), ClaimType.READ_ONLY);
        return claimStore;
    }

    @Override
    public void destroy() {
        AmbientDataContext.setAmbientDataConfig(null);
    }
}
