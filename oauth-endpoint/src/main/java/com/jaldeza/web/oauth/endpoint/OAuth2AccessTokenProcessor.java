/*
 * Issues access and refresh tokens for three grant types. For client_credentials and the legacy
 * authorization_code, the client id and secret are checked against the configured accounts; for
 * refresh_token, a stored refresh token is checked instead. Each successful path ends in
 * getTokenResult. That method signs the client's attributes into a DefaultOAuthToken with the
 * configured key, records the new refresh token in RefreshTokenHolder and returns the JSON fields.
 * Every refusal is an OAuthException, which the handler turns into a 400 response.
 */
package com.jaldeza.web.oauth.endpoint;

import com.jaldeza.web.oauth.common.DefaultOAuthToken;
import com.jaldeza.web.oauth.common.OAuthException;
import com.jaldeza.web.oauth.common.OAuthToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Produces access and refresh tokens for client token requests.
 */
@Component
class OAuth2AccessTokenProcessor {
    @Deprecated
    private static final String LEGACY_ACCESS_TOKEN_GRANT = "authorization_code";
    private static final String CLIENT_CREDENTIALS = "client_credentials";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String CLIENT_ID = "client_id";
    private static final String EXPIRES_ON = "expiresOn";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";

    private static final Logger LOG = LoggerFactory.getLogger(OAuth2AccessTokenProcessor.class);
    @Autowired
    private RefreshTokenHolder refreshTokenHolder;
    @Autowired
    private ConfigurationHolder configurationHolder;

    /**
     * Grant names are compared exactly and case-sensitively, and a null grant falls through to the
     * refusal.
     */
    public Map<String, Object> createAccessToken(String clientId, String clientSecret, String grant, String refreshToken) {
        if (CLIENT_CREDENTIALS.equals(grant)) {
            return processAccessTokenRequest(clientId, clientSecret);
        } else if (REFRESH_TOKEN.equals(grant)) {
            return processRefreshTokenRequest(clientId, refreshToken);
        } else if (LEGACY_ACCESS_TOKEN_GRANT.equals(grant)) {
            return processLegacyAccessTokenRequest(clientId, clientSecret);
        }

        LOG.debug("Denying unknown grant: '{}'.", grant);
        throw new OAuthException("Denying unknown grant.");
    }

    @Deprecated
    private Map<String, Object> processLegacyAccessTokenRequest(String clientId, String clientSecret) {
        LOG.warn("Received access token request in legacy format.");
        if (!verifyCredentials(clientId, clientSecret)) {
            throw new OAuthException("Access Denied: Incorrect credentials.");
        }
        return getTokenResult(clientId);
    }

    /**
     * No secret is checked here; the refresh token must only match the client id it was issued to.
     * Since verify removes the token, each refresh token works once, and the reply carries a new
     * one.
     */
    private Map<String, Object> processRefreshTokenRequest(String clientId, String refreshToken) {
        LOG.debug("Received refresh token request.");
        if (!refreshTokenHolder.verify(clientId, refreshToken)) {
            throw new OAuthException("Access Denied: Refresh token is not valid.");
        }
        return getTokenResult(clientId);
    }

    private Map<String, Object> processAccessTokenRequest(String clientId, String clientSecret) {
        LOG.debug("Received access token request.");
        if (!verifyCredentials(clientId, clientSecret)) {
            throw new OAuthException("Access Denied: Incorrect credentials.");
        }
        return getTokenResult(clientId);
    }

    private Map<String, Object> getTokenResult(String clientId) {
        LOG.debug("Handing out token for: {}", clientId);
        // Insertion order is kept: client_id first, then the account's metadata, then expiresOn. A
        // metadata entry named client_id replaces that value, while expiresOn is put last, so the
        // computed value always wins.
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put(CLIENT_ID, clientId);
        Map<String, String> accountAttributes = configurationHolder.getAccountAttributes(clientId);
        if (accountAttributes != null) {
            attributes.putAll(accountAttributes);
        }
        // The value is in milliseconds since the epoch; for example, a request at 1,000,000 ms
        // with a 300-second lifetime gives expiresOn 1,300,000.
        long expiresOn = Instant.now().plusSeconds(configurationHolder.getExpireSeconds()).toEpochMilli();
        attributes.put(EXPIRES_ON, String.valueOf(expiresOn));
        Map<String, Object> result = new HashMap<>();
        try {
            OAuthToken token = new DefaultOAuthToken(configurationHolder.getSecretKey(), attributes, RefreshTokenHolder.generateRefreshToken());

            LOG.debug("Generated OAuth & Refresh token for : {}", clientId);

            // The refresh token is stored before the reply is built, so the holder already knows
            // it when the client receives it.
            refreshTokenHolder.put(token.getRefreshToken(), clientId);

            // "Bearer" maps to RFC 6750
            result.put("token_type", "Bearer");
            // The token is URL-encoded as UTF-8, so characters outside the unreserved set appear
            // as percent escapes in the JSON value.
            result.put(ACCESS_TOKEN, URLEncoder.encode(token.getToken(), StandardCharsets.UTF_8.name()));
            result.put(REFRESH_TOKEN, token.getRefreshToken());
            // expires_in is the configured lifetime in seconds, the same value used to compute
            // expiresOn above.
            result.put(EXPIRES_IN, configurationHolder.getExpireSeconds());
            return result;
        } catch (OAuthException | UnsupportedEncodingException e) {
            // not suppose to happen.
            LOG.error("Unable to create a token.", e);
            throw new OAuthException("Internal server error.");
        }
    }

    private boolean verifyCredentials(String clientId, String clientSecret) {
        // A null or empty id, or a null secret, is refused before any lookup.
        if ((clientId == null) || (clientId.isEmpty()) || (clientSecret == null)) {
            LOG.debug("Credentials are not provided.");
            return false;
        }
        String secretToCheck = configurationHolder.getAccounts().get(clientId);
        if (secretToCheck == null) {
            LOG.debug("Client id '{}' could not be found.", clientId);
            return false;
        }

        // This is plain String equality against the configured password; an unknown id was already
        // refused above.
        if (!clientSecret.equals(secretToCheck)) {
            LOG.debug("Incorrect credentials for: {}.", clientId);
            return false;
        }
        return true;
    }
}
