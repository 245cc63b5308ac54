/*
 * Checks that DefaultOAuthToken reads back a token it signed under one HMAC-SHA256 key, and
 * refuses a token whose text, key, digest or expiry is wrong. Each token is built with the
 * constructor that takes an attribute map. It is then read with the constructor that takes the
 * token text, which the tests expect to throw OAuthException on every refusal.
 */
package com.jaldeza.web.oauth.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DefaultOAuthTokenTest {

    private static final SecretKey KEY = key("shared-secret");

    private static SecretKey key(String secret) {
        return new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
    }

    private static String token(long expiresOn) {
        return token(expiresOn, "writer");
    }

    private static String token(long expiresOn, String role) {
        // A LinkedHashMap keeps insertion order, and the tamper case below relies on the token
        // text holding "role=writer" and "&digest=" literally.
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("client_id", "cduser");
        attributes.put("role", role);
        attributes.put("expiresOn", String.valueOf(expiresOn));
        return new DefaultOAuthToken(KEY, attributes, "refresh").getToken();
    }

    private static void assertRefused(SecretKey key, String token) {
        try {
            // The refresh token is null because the refusal must come from the token text and key
            // alone.
            new DefaultOAuthToken(key, token, null);
            fail("accepted " + token);
        } catch (OAuthException expected) {
            // refused
        }
    }

    @Test
    public void signedTokenIsAcceptedWithTheSameSecret() {
        long expiresOn = Instant.now().toEpochMilli() + 60_000;
        DefaultOAuthToken parsed = new DefaultOAuthToken(KEY, token(expiresOn), "refresh");
        assertEquals("cduser", parsed.getClientId());
        assertEquals("writer", parsed.getAttributes().get("role"));
        assertEquals(expiresOn, parsed.getExpiresOn());
        assertEquals("refresh", parsed.getRefreshToken());
        // An empty role must come back as the empty string rather than being dropped.
        assertEquals("", new DefaultOAuthToken(KEY, token(expiresOn, ""), null).getAttributes().get("role"));
    }

    @Test
    public void tamperedForeignUnsignedAndExpiredTokensAreRefused() {
        String token = token(Instant.now().toEpochMilli() + 60_000);
        // Four refusals in turn: a changed attribute under the right key, the right token under
        // another key, the token with its digest part cut off, and a token that expired one
        // millisecond ago.
        assertRefused(KEY, token.replace("role=writer", "role=admin"));
        assertRefused(key("other-secret"), token);
        assertRefused(KEY, token.substring(0, token.indexOf("&digest=")));
        assertRefused(KEY, token(Instant.now().toEpochMilli() - 1));
    }
}
