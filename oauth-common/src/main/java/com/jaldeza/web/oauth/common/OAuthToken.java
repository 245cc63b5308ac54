package com.jaldeza.web.oauth.common;

import java.util.Map;

/**
 * A signed OAuth access token: its attributes, expiry and the refresh token issued with it.
 */
public interface OAuthToken {

    String getClientId();

    Map<String, String> getAttributes();

    long getExpiresOn();

    String getToken();

    String getRefreshToken();
}
