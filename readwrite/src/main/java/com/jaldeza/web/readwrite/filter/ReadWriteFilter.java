/*
 * Servlet filter that gates each request through the RulesEvaluator. When the evaluator is
 * enabled, the filter builds a Verb from the HTTP method and passes that verb, the full request
 * URL and the current ClaimStore to eval. An allowed result continues the chain; a denied one ends
 * the request with status 403 and the result message as the body. When the evaluator is disabled,
 * every request passes straight through.
 */
package com.jaldeza.web.readwrite.filter;

import com.jaldeza.web.readwrite.api.RuleEvalResult;
import com.jaldeza.web.readwrite.api.RulesEvaluator;
import com.jaldeza.web.readwrite.api.Verb;
import com.jaldeza.web.spring.configuration.filter.ApplicationContextProvider;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.web.WebContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReadWriteFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(ReadWriteFilter.class);

    /**
     * Set with setStatus, so the response body is the rule message printed in doFilter rather than
     * a container error page.
     */
    private static final int FORBIDDEN = 403;

    /**
     * Null until it is injected or until doFilter fills it; once set, later requests reuse it.
     */
    @Autowired
    private RulesEvaluator rulesEvaluator;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Fall back to the application context when the evaluator was not autowired
        if (rulesEvaluator == null) {
            rulesEvaluator = ApplicationContextProvider.getApplicationContext().getBean(RulesEvaluator.class);
        }

        if (rulesEvaluator.isEnabled()) {
            HttpServletRequest httpServletRequest = (HttpServletRequest)servletRequest;
            // getRequestURL includes scheme, host, port and path but not the query string, so
            // rules match against the full URL.
            String requestUrl = httpServletRequest.getRequestURL().toString();
            // Unrecognised methods are evaluated as GET by Verb.fromString.
            Verb verb = Verb.fromString(httpServletRequest.getMethod());

            LOG.debug("Evaluating {} request: {}", verb, requestUrl);
            // Rules check their claim requirements against this store.
            ClaimStore claimStore = WebContext.getCurrentClaimStore();
            RuleEvalResult ruleEvalResult = rulesEvaluator.eval(verb, requestUrl, claimStore);

            if (ruleEvalResult.isAllowed()) {
                LOG.debug("Rules were evaluated, access allowed to resource: {}: {}", verb, requestUrl);
                filterChain.doFilter(servletRequest, servletResponse);
            } else {
                LOG.debug("Rule evaluated to access denied: {}: {} reason: {}", verb, requestUrl, ruleEvalResult.getMessage());
                HttpServletResponse httpServletResponse = (HttpServletResponse)servletResponse;
                httpServletResponse.setStatus(FORBIDDEN);
                // The chain is not continued, so the target resource never runs for a denied
                // request.
                httpServletResponse.getOutputStream().println(ruleEvalResult.getMessage());
            }
        } else {
            LOG.debug("Read / Write filter is disabled, continuing filter chain");
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy() {
    }
}
