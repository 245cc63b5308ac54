/*
 * Decides whether a request may use the Content Delivery Service API by checking an OAuth access
 * token against an HMAC key built from the ambient data shared secret. The constructor prepares
 * that key and the realm used in WWW-Authenticate headers, so it must succeed before validate is
 * called. validate lets token service, capability and health requests through without a token. For
 * any other request it takes the token from the Authorization header or the oauth_token parameter,
 * URL-decodes it, parses it with DefaultOAuthToken and copies its attributes into the claim store
 * as read-only claims. The two error handlers write a JSON error body that shares the same realm
 * header.
 */
package com.jaldeza.web.oauth.validator;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.jaldeza.web.ambient.api.RequestValidator;
import com.jaldeza.web.oauth.common.DefaultOAuthToken;
import com.jaldeza.web.oauth.common.OAuthException;
import com.tridion.ambientdata.AmbientDataConfig;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.claimstore.ClaimStoreUtil;
import com.tridion.ambientdata.claimstore.ClaimType;
import com.tridion.ambientdata.web.WebClaims;
import com.tridion.configuration.ConfigurationException;
import com.tridion.security.UnauthorizedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates whether an HTTP request is allowed to use the Content Delivery Service API
 */
public class OAuth2RequestValidator implements RequestValidator {

    private static final Logger LOG = LoggerFactory.getLogger(OAuth2RequestValidator.class);

    /**
     * Group 1 takes everything after "Bearer" and any whitespace; because \s* may match nothing,
     * "Bearerabc" yields "abc". The match is case-sensitive, so "bearer abc" falls through to the
     * legacy pattern.
     */
    private static final Pattern ACCESS_TOKEN_PATTERN = Pattern.compile("Bearer(?:\\s*)(.+)");
    private static final Pattern LEGACY_ACCESS_TOKEN_PATTERN = Pattern.compile("OAuth(?:\\s*)(.+)");

    private static final String ALGORITHM = "HmacSHA256";
    private static final String TOKEN_SERVICE_URI = "token.svc";
    private static final String TOKEN_SERVICE_CAPABILITY_URI = "TokenServiceCapability";
    private static final String TOKEN_SERVICE_CAPABILITIES_URI = "TokenServiceCapabilities";
    private static final String HEALTH_ENDPOINT = "health";

    private static final String STORAGE_CONFIG_FILE = "cd_storage_conf.xml";

    /**
     * Realm part of the WWW-Authenticate header, built once in the constructor; each error
     * response appends its own error code.
     */
    private final String wwwAuthenticateValue;

    /**
     * The prefix of the claim URIs under which the attributes of a
     * validated token are stored.
     */
    public static final String ATTRIBUTES_URI_PREFIX = "taf:claim:contentdelivery:webservice:client:";

    /**
     * HMAC-SHA256 key made from the shared secret's bytes in the platform default charset and
     * handed to every DefaultOAuthToken.
     */
    private SecretKey secretKey;

    /**
     * Fails with ConfigurationException when the ambient data configuration is absent. A failed
     * read of the storage configuration is only logged at debug level, and the default realm is
     * then kept.
     */
    public OAuth2RequestValidator() throws ConfigurationException {
        AmbientDataConfig ambientDataConfig = AmbientDataContext.getAmbientDataConfig();
        if (ambientDataConfig != null) {
            String sharedSecret = ambientDataConfig.getSharedSecret();
            this.secretKey = new SecretKeySpec(sharedSecret.getBytes(), ALGORITHM);
            String discoveryServiceUri = "Content Delivery Web service";
            try {
                XMLConfigurationReaderImpl configurationReader = new XMLConfigurationReaderImpl();
                Configuration configuration = configurationReader.readConfiguration(STORAGE_CONFIG_FILE);
                Configuration configRepository = configuration.getConfiguration("ConfigRepository");
                if (configRepository != null && configRepository.hasValue("ServiceUri")) {
                    discoveryServiceUri = configRepository.getValue("ServiceUri").asString();
                }
            } catch (com.jaldeza.delivery.configuration.ConfigurationException e) {
                LOG.debug("Unable to get discovery service endpoint URI from '{}'", STORAGE_CONFIG_FILE, e);
            }
            // With no ServiceUri configured this gives "Bearer realm='Content Delivery Web
            // service'".
            this.wwwAuthenticateValue = "Bearer realm='" + discoveryServiceUri + "'";
        } else {
            throw new ConfigurationException("Ambient Data framework configuration was not properly initialized!");
        }
    }

    @Override
    public void validate(ClaimStore claimStore) {
        try {
            // Exempt requests skip the token check entirely and add no claims.
            if (!isTokenServiceOrCapabilityRequest(claimStore)) {
                String token = retrieveAccessToken(claimStore);
                DefaultOAuthToken accessToken = new DefaultOAuthToken(secretKey, token, "");
                for (String key : accessToken.getAttributes().keySet()) {
                    // An attribute key "name" is stored under the claim URI
                    // "taf:claim:contentdelivery:webservice:client:name".
                    claimStore.put(URI.create(ATTRIBUTES_URI_PREFIX + key), accessToken.getAttributes().get(key),
                            ClaimType.READ_ONLY);
                }
            }
        } catch (OAuthException e) {
            // Only OAuthException is converted here; a missing token raises UnauthorizedException
            // directly and passes through unchanged.
            LOG.debug("Unauthorized: " + e.getMessage());
            throw new UnauthorizedException(e);
        }
    }

    @Override
    public void handleUnauthorizedRequest(HttpServletResponse response) {
        writeOAuth2ErrorResponse(response, HttpServletResponse.SC_UNAUTHORIZED, "invalid_grant");
    }

    @Override
    public void handleBadRequestWithCode(HttpServletResponse response, int httpCode) {
        writeOAuth2ErrorResponse(response, httpCode, "invalid_request");
    }

    /**
     * With errorCode "invalid_grant" and the default realm, the header becomes "Bearer
     * realm='Content Delivery Web service', error='invalid_grant'" and the body becomes
     * {"error":"invalid_grant"}. If the writer fails, the status and headers are still set.
     */
    private void writeOAuth2ErrorResponse(HttpServletResponse response, int errorStatus, String errorCode) {
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("WWW-Authenticate", wwwAuthenticateValue + ", error='" + errorCode + "'");
        response.setContentType("application/json");
        response.setStatus(errorStatus);
        try {
            response.getWriter().print("{\"error\":\"" + errorCode + "\"}");
        } catch (IOException e) {
            LOG.error("Error writing the error response body.", e);
        }
    }

    /**
     * The header takes priority, and the oauth_token parameter is consulted only when the header
     * gives no token. URL decoding turns "%2B" into "+" but also turns a literal "+" into a space.
     */
    private static String retrieveAccessToken(ClaimStore claimStore) {
        String token = retrieveAccessTokenFromHeader(claimStore);

        if (token == null) {
            token = retrieveAccessTokenFromParameters(claimStore);
        }

        if (token != null) {
            try {
                return URLDecoder.decode(token, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                throw new OAuthException("Could not parse access token.", e);
            }
        } else {
            throw new UnauthorizedException("No access token found.");
        }
    }

    /**
     * Only the first value stored under the lowercase key "authorization" is examined, so the
     * lookup depends on the claim store holding header names in lowercase.
     */
    private static String retrieveAccessTokenFromHeader(ClaimStore claimStore) {
        Map<String, String[]> headers = claimStore.get(WebClaims.REQUEST_HEADERS, Map.class);

        String [] authorizationHeader = (headers != null ? headers.get("authorization") : null);
        if (authorizationHeader != null && authorizationHeader.length > 0) {
            final Matcher matcher = ACCESS_TOKEN_PATTERN.matcher(authorizationHeader[0]);
            if (matcher.matches()) {
                return matcher.group(1);
            } else {
                // A header that matches neither the Bearer nor the OAuth form yields null, which
                // sends the search on to the request parameters.
                return retrieveLegacyAccessTokenFromHeader(authorizationHeader[0]);
            }
        } else {
            return null;
        }
    }

    /**
     * Accepts the older "OAuth <token>" form and logs a warning each time it is used.
     */
    @Deprecated
    private static String retrieveLegacyAccessTokenFromHeader(String header) {
        final Matcher matcher = LEGACY_ACCESS_TOKEN_PATTERN.matcher(header);
        if (matcher.matches()) {
            LOG.warn("Received token in legacy format");
            return matcher.group(1);
        } else {
            return null;
        }
    }

    private static String retrieveAccessTokenFromParameters(ClaimStore claimStore) {
        Map<String, String[]> parameters = claimStore.get(WebClaims.REQUEST_PARAMETERS, Map.class);

        if (parameters != null) {
            // Only the first oauth_token value is used; any repeated values are ignored.
            String[] params = parameters.get("oauth_token");
            if (params != null && params.length > 0) {
                return params[0];
            }
        }

        return null;
    }

    private boolean isTokenServiceOrCapabilityRequest(ClaimStore claimStore) {
        // The REQUEST_URI claim must be present, because the suffix checks below dereference it.
        String requestURI = claimStore.get(WebClaims.REQUEST_URI, String.class);
        boolean isAllowedGetResource = requestURI.endsWith(TOKEN_SERVICE_CAPABILITY_URI)
                || requestURI.endsWith(TOKEN_SERVICE_CAPABILITIES_URI) || requestURI.endsWith(HEALTH_ENDPOINT);

        // A path ending in "/token.svc" is exempt for any HTTP method, while the capability and
        // health suffixes are exempt only for GET requests.
        return (requestURI.endsWith("/" + TOKEN_SERVICE_URI)) || (isAllowedGetResource && ClaimStoreUtil.isGetRequest(
                claimStore));
    }
}
