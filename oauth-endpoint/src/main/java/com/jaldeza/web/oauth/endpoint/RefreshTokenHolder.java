/*
 * Keeps issued refresh tokens in a concurrent map from each token to its owning client id and
 * expiry time. put records a token with an expiry computed from the configured refresh lifetime,
 * and verify consumes it.
 */
package com.jaldeza.web.oauth.endpoint;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Storage for outstanding refresh tokens. It is used to validate incoming refresh tokens used in the refresh token flow.
 */
@Component
class RefreshTokenHolder {
    private Map<String, ValidityInfo> refreshTokens = new ConcurrentHashMap<>();
    private static final int BITS_PER_SYMBOL = 6; // 26 letters + 10 digits
    private static final int REFRESH_TOKEN_SIZE = 42;
    private static final SecureRandom RND = new SecureRandom();

    @Autowired
    private ConfigurationHolder configurationHolder;

    void put(String token, String id) {
        long till = Instant.now().plusSeconds(configurationHolder.getRefreshExpiration()).toEpochMilli();
        refreshTokens.put(token, new ValidityInfo(till, id));
    }

    boolean verify(String clientId, String token) {
        // The entry is removed before any check, so a token can be used once; a wrong client id or
        // an expired token also discards it.
        ValidityInfo validityInfo = refreshTokens.remove(token);

        return validityInfo != null && validityInfo.clientId.equals(clientId) && Instant.now().toEpochMilli() <= validityInfo.validTill;
    }


    public static String generateRefreshToken() {
        // Draws a random non-negative integer of 6 * 42 = 252 bits and writes it in base 36 with
        // digits and lowercase letters. Leading zeros are dropped, so the length varies, up to 49
        // characters.
        return new BigInteger(BITS_PER_SYMBOL * REFRESH_TOKEN_SIZE, RND).toString(36);
    }

    private class ValidityInfo {
        private final long validTill;
        private final String clientId;

        private ValidityInfo(long till, String id) {
            this.validTill = till;
            this.clientId = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ValidityInfo that = (ValidityInfo) o;
            return Objects.equals(validTill, that.validTill) &&
                    Objects.equals(clientId, that.clientId);
        }

        @Override
        public int hashCode() {

            return Objects.hash(validTill, clientId);
        }
    }
}
