/*
 * Serves the token endpoint through Spring MVC. A POST is refused at once when HTTPS is required
 * and the request is plain. Otherwise its form body is parsed into a parameter map, and the client
 * credentials are taken from a Basic Authorization header or from the form. Everything is then
 * passed to OAuth2AccessTokenProcessor.createAccessToken. Every response this method builds
 * carries headers that forbid caching, and each refusal it builds is a 400 with an error message.
 * A GET returns a fixed line of text.
 */
package com.jaldeza.web.oauth.endpoint;

import com.jaldeza.web.oauth.common.OAuthException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/token.svc**")
public class OAuth2AccessTokenHandler {
    private static final Logger LOG = LoggerFactory.getLogger(OAuth2AccessTokenHandler.class);
    /**
     * Matches the whole header value: the literal "Basic", optional whitespace, then the encoded
     * credentials captured as group 1.
     */
    private static final Pattern AUTH_HEADER_PATTERN = Pattern.compile("Basic(?:\\s*)(.+)");
    private static final Pattern AUTH_HEADER_SPLITTER = Pattern.compile(":");
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String GRANT = "grant_type";
    private static final String REFRESH_TOKEN = "refresh_token";

    @Autowired
    private OAuth2AccessTokenProcessor handler;
    @Autowired
    private ConfigurationHolder configurationHolder;

    @RequestMapping(method = RequestMethod.POST, consumes = "*/*", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> doPost(@RequestBody String body, HttpServletRequest request) throws UnsupportedEncodingException {
        LOG.debug("{} Request. Content-type: {}. ", request.getMethod(), request.getContentType());

        HttpHeaders httpHeaders = new HttpHeaders();
        // These headers are attached to every response built below, errors included.
        httpHeaders.setCacheControl("no-cache, no-store, must-revalidate");

        // Checked before the body is parsed, so an insecure request is refused whatever it
        // contains.
        if (configurationHolder.isForceSecure() && !request.isSecure()) {
            LOG.info("Access Denied: Request must be https.");
            return ResponseEntity.badRequest().headers(httpHeaders).body("{\"error\": \"Access Denied: Request must be https\"}");
        }

        // The body is read as form pairs. A key with no '=' maps to an empty string, and "a=b=c"
        // keeps only "b". Keys are not decoded. A repeated key or a malformed escape is refused.
        Map<String, String> parameters;
        try {
            // An empty body becomes one entry with an empty key and an empty value, so the named
            // lookups below just return null.
            parameters = Stream.of(body.split("&"))
                    .map(x -> x.split("="))
                    .collect(Collectors.toMap(k -> k[0], v -> v.length > 1 ? safelyDecode(v[1]) : ""));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.badRequest().headers(httpHeaders).body(Collections.singletonMap("error", e.getMessage()));
        }
        String clientId = null;
        String secret = null;

        // The scheme is the one the container reports for the request. When it is Basic but the
        // header is absent or doesn't match, clientId and secret stay null and the processor
        // refuses the credentials.
        if (HttpServletRequest.BASIC_AUTH.equals(request.getAuthType())) {
            String authHeader = request.getHeader("Authorization");
            Matcher matcher = AUTH_HEADER_PATTERN.matcher(authHeader == null ? "" : authHeader);
            if (matcher.matches()) {
                // The credentials are split at the first ':', so a secret may contain ':'. A
                // decoded string without ':' leaves the secret null.
                String decodedString = new String(Base64.getDecoder().decode(matcher.group(1).getBytes()));
                String[] credentials = AUTH_HEADER_SPLITTER.split(decodedString, 2);
                clientId = credentials[0];
                secret = credentials.length > 1 ? credentials[1] : null;
            }
        } else {
            // read credentials from the form
            clientId = parameters.get(CLIENT_ID);
            secret = parameters.get(CLIENT_SECRET);
        }

        try {
            // grant_type and refresh_token always come from the form, whichever source gave the
            // credentials. A missing grant_type yields null, which the processor refuses as an
            // unknown grant.
            Map<String, Object> result = handler.createAccessToken(clientId, secret, parameters.get(GRANT), parameters.get(REFRESH_TOKEN));

            return ResponseEntity.ok().headers(httpHeaders).body(result);
        } catch (OAuthException ex) {
            return ResponseEntity.badRequest().headers(httpHeaders).body(Collections.singletonMap("error", ex.getMessage()));
        }
    }

    /**
     * Decodes with the platform default charset, so percent-escaped bytes are read in that
     * charset; if the charset name is refused, the raw value is returned unchanged.
     */
    private String safelyDecode(String value) {
        try {
            return URLDecoder.decode(value, Charset.defaultCharset().name());
        } catch (UnsupportedEncodingException e) {
            LOG.warn("Could not decode value: {} reason: {}", value, e.getMessage());
        }
        return value;
    }

    @RequestMapping(method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
    @ResponseBody
    public String getServletInfo() {
        return "SDL Web OAuth 2.0 Token Servlet.";
    }
}
