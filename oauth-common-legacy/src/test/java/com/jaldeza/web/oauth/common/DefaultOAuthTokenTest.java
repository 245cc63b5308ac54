/*
 * Checks that a token signed with an HMAC-SHA256 key round-trips when one attribute has an empty
 * value: the pair role= must be signed and re-parsed identically, or the digest would not match.
 */
package com.jaldeza.web.oauth.common;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DefaultOAuthTokenTest {

    @Test
    public void anAttributeWithAnEmptyValueKeepsTheDigestValid() {
        SecretKey key = new SecretKeySpec("shared-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("client_id", "cduser");
        attributes.put("role", "");
        // Set one minute ahead so the parse does not fail on expiry.
        attributes.put("expiresOn", String.valueOf(Instant.now().toEpochMilli() + 60_000));
        String token = new DefaultOAuthToken(key, attributes, null).getToken();
        assertEquals("cduser", new DefaultOAuthToken(key, token, null).getClientId());
    }
}
