/*
 * Runs AmbientDataServletFilter with OAuth2RequestValidator as its request validator against mock
 * requests. The chain records the claim store it sees. Tokens are signed with the shared secret
 * from the ambient data configuration, so they match the key the validator checks. A refused
 * request must end with 401, a Bearer challenge naming invalid_grant, an invalid_grant JSON body
 * and no claims reaching the chain. An accepted one must expose the token's role as a claim under
 * ATTRIBUTES_URI_PREFIX.
 */
package com.jaldeza.web.oauth.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jaldeza.web.oauth.common.DefaultOAuthToken;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.web.AmbientDataServletFilter;
import com.tridion.ambientdata.web.WebContext;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class OAuth2RequestValidatorTest {

    /**
     * The claim URI under which the test expects the validator to put the token's role attribute.
     */
    private static final URI ROLE = URI.create(OAuth2RequestValidator.ATTRIBUTES_URI_PREFIX + "role");

    private final AmbientDataServletFilter filter = new AmbientDataServletFilter();

    private ClaimStore passedClaims;

    @Before
    public void startFilter() throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        // The validator is given to the filter by class name. A new filter is built and
        // initialised for each test before any request is sent.
        config.addInitParameter(AmbientDataServletFilter.REQUEST_VALIDATOR, OAuth2RequestValidator.class.getName());
        filter.init(config);
    }

    private String token(long expiresOn) throws Exception {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("client_id", "cduser");
        attributes.put("role", "ContentEditor");
        attributes.put("expiresOn", String.valueOf(expiresOn));
        String secret = AmbientDataContext.getAmbientDataConfig().getSharedSecret();
        String token = new DefaultOAuthToken(new SecretKeySpec(secret.getBytes(), "HmacSHA256"), attributes, null).getToken();
        // The signed text is URL-encoded, as it would travel in a header or query parameter.
        return URLEncoder.encode(token, StandardCharsets.UTF_8.name());
    }

    private MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
        // Cleared before each request, so claims left from an earlier request cannot make a
        // refused one look accepted.
        passedClaims = null;
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The chain only records the current claim store, so passedClaims stays null unless the
        // filter passes the request on.
        filter.doFilter(request, response, (req, res) -> passedClaims = WebContext.getCurrentClaimStore());
        return response;
    }

    private void assertUnauthorized(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = send(request);
        assertEquals(401, response.getStatus());
        assertEquals("Bearer realm='http://localhost:8082/discovery.svc', error='invalid_grant'",
                response.getHeader("WWW-Authenticate"));
        assertEquals("{\"error\":\"invalid_grant\"}", response.getContentAsString());
        assertNull(passedClaims);
    }

    private void assertPassesWithRole(MockHttpServletRequest request) throws Exception {
        assertEquals(200, send(request).getStatus());
        assertEquals("ContentEditor", passedClaims.get(ROLE));
    }

    @Test
    public void requestWithoutTokenIsRefused() throws Exception {
        // No token in a header or parameter means refusal.
        assertUnauthorized(new MockHttpServletRequest("GET", "/discovery.svc/Environment"));
    }

    @Test
    public void validTokenPassesFromEachPlaceAndBecomesClaims() throws Exception {
        // Valid for one minute past now, in epoch milliseconds.
        String token = token(Instant.now().toEpochMilli() + 60_000);
        MockHttpServletRequest bearer = new MockHttpServletRequest("POST", "/discovery.svc/TokenServiceCapabilities");
        // Three carriers are checked in turn: a Bearer header, an "OAuth" header, and an
        // oauth_token request parameter.
        bearer.addHeader("Authorization", "Bearer " + token);
        assertPassesWithRole(bearer);

        MockHttpServletRequest legacy = new MockHttpServletRequest("GET", "/discovery.svc/Environment");
        legacy.addHeader("Authorization", "OAuth " + token);
        assertPassesWithRole(legacy);

        MockHttpServletRequest parameter = new MockHttpServletRequest("GET", "/discovery.svc/Environment");
        parameter.addParameter("oauth_token", token);
        assertPassesWithRole(parameter);
    }

    @Test
    public void tokenServiceAndCapabilityReadsNeedNoToken() throws Exception {
        // The token service, a GET of the capabilities and the health path pass without a token.
        assertEquals(200, send(new MockHttpServletRequest("POST", "/token.svc")).getStatus());
        assertEquals(200, send(new MockHttpServletRequest("GET", "/discovery.svc/TokenServiceCapabilities")).getStatus());
        assertEquals(200, send(new MockHttpServletRequest("GET", "/health")).getStatus());
        // A DELETE on a similar capability path is refused, so the exemption does not cover every
        // method and path.
        assertUnauthorized(new MockHttpServletRequest("DELETE", "/discovery.svc/TokenServiceCapability"));
    }

    @Test
    public void tamperedOrExpiredTokenIsRefused() throws Exception {
        MockHttpServletRequest tampered = new MockHttpServletRequest("GET", "/discovery.svc/Environment");
        // Swapping the role after signing leaves the digest unmatched.
        tampered.addHeader("Authorization", "Bearer " + token(Instant.now().toEpochMilli() + 60_000).replace("ContentEditor", "Admin"));
        assertUnauthorized(tampered);

        MockHttpServletRequest expired = new MockHttpServletRequest("GET", "/discovery.svc/Environment");
        // Expired one millisecond before the request.
        expired.addHeader("Authorization", "Bearer " + token(Instant.now().toEpochMilli() - 1));
        assertUnauthorized(expired);
    }
}
