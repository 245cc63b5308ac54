/*
 * Issues and parses tokens made of name=value pairs joined by &, signed with an HMAC whose
 * Base64url digest travels as a digest pair. A token is built either by signing a map of
 * attributes or by parsing a string. Parsing always requires a digest pair, checks it against the
 * key when one is given, and then requires an unexpired expiresOn in epoch milliseconds. The
 * attribute map keeps insertion order, which lets the same pairs be joined back by getToken and
 * re-signed identically.
 */
package com.jaldeza.web.oauth.common;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOAuthToken implements OAuthToken {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultOAuthToken.class);

    private static final Pattern PARAMETERS_SPLITTER = Pattern.compile("&");

    /**
     * The lazy name group stops at the first =, so a padded digest value such as abc= keeps its
     * trailing equals sign.
     */
    private static final Pattern ATTR_SPLITTER = Pattern.compile("(?<attr>.+?)=(?<value>.*)");

    private static final String KEY_VALUE_SEPARATOR = "=";

    private static final String SEPARATOR = "&";

    private static final String DIGEST = "digest";

    private static final long NANO_TO_MILLIS = 1000 * 1000;

    /**
     * Shared by both construction paths and handed out as is by getAttributes; its order decides
     * both the signed text and getToken's output.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    private final String refreshToken;

    public DefaultOAuthToken(SecretKey key, Map<String, String> authAttributes, String tokenToRefresh) throws OAuthException {
        // Re-create original string list of attributes and values
        String attrs = authAttributes.entrySet().stream().map(x -> x.getKey() + KEY_VALUE_SEPARATOR + x.getValue()).collect(Collectors.joining(SEPARATOR));
        attributes.putAll(authAttributes);
        // Put after the other attributes, so the digest ends the string that getToken joins, while
        // the signed text covers only the pairs before it.
        attributes.put(DIGEST, doCalculateDigest(key, attrs));
        refreshToken = tokenToRefresh == null ? "" : tokenToRefresh;
    }

    public DefaultOAuthToken(String token, String refreshToken) throws OAuthException {
        this(null, token, refreshToken);
    }

    /**
     * Parsing needs the pairs in the order they were signed. Data is rebuilt from the raw pairs,
     * so an empty value such as role= is signed and checked as is.
     */
    public DefaultOAuthToken(SecretKey key, String token, String refreshToken) throws OAuthException {
        String digest = null;
        StringBuilder data = new StringBuilder();
        for (String parameter : PARAMETERS_SPLITTER.split(token)) {
            final Matcher matcher = ATTR_SPLITTER.matcher(parameter);
            if (matcher.find()) {
                final String attr = matcher.group("attr");
                final String value = matcher.group("value");
                if (value == null) {
                    continue;
                }
                // A later digest pair overwrites an earlier one, so only the last is checked.
                if (attr.equals(DIGEST)) {
                    digest = value;
                    attributes.put(DIGEST, digest);
                } else {
                    if (data.length() > 0) {
                        data.append(SEPARATOR);
                    }
                    data.append(parameter);
                    attributes.put(attr, value);
                }
            }
        }

        // A missing digest is rejected even without a key, whereas comparing the digest needs the
        // key.
        if (digest == null) {
            LOG.error("Digest is missing in token '{}'.", token);
            throw new OAuthException("Digest is wrong (missing in token) " + token);
        }
        if (key == null) {
            LOG.debug("Token validation is skipping.");
        }
        // With no key, the digest is carried but never compared, so any value is accepted.
        String expectedDigest = key != null ? doCalculateDigest(key, data.toString()) : null;
        // MessageDigest.isEqual takes the same time wherever the bytes first differ; the digest's
        // text is compared, not decoded bytes.
        if (key != null && !MessageDigest.isEqual(digest.getBytes(StandardCharsets.UTF_8),
                expectedDigest.getBytes(StandardCharsets.UTF_8))) {
            LOG.error("Digest '{}' is wrong for '{}'.", digest, data.toString());
            throw new OAuthException("Digest is wrong in token " + token);
        }

        if (attributes.containsKey("expiresOn")) {
            // Check is token valid based on time
            long expiresOn = Long.parseLong(attributes.get("expiresOn"));

            // Positive only after expiresOn has passed. With expiresOn 1000 and now 1500 it is 500
            // and the token is rejected; at exactly 1000 it is 0 and the token is still accepted.
            final long expired = Instant.now().toEpochMilli() - expiresOn;
            if (expired > 0) {
                LOG.info("Token expired {} ms ago.", expired);
                throw new OAuthException("Token expired.");
            }
            this.refreshToken = refreshToken == null ? "" : refreshToken;
        } else {
            LOG.error("Missing expiresOn parameter in '{}'.", data.toString());
            throw new OAuthException("Missing expiresOn parameter.");
        }
    }

    /**
     * The MAC algorithm comes from the key itself, so a key made for HmacSHA256 gives a 32-byte
     * MAC, which Base64url turns into 44 characters ending in one =. The URL-safe alphabet uses -
     * and _ and never &, so the digest survives the & split when it is parsed. An unknown
     * algorithm or an unusable key surfaces as OAuthException.
     */
    public static String doCalculateDigest(SecretKey secretKey, String data) throws OAuthException {

        try {
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8.name());
            Mac mc = Mac.getInstance(secretKey.getAlgorithm());
            mc.init(secretKey);
            mc.update(bytes, 0, bytes.length);
            byte[] digest = mc.doFinal();
            return new String(Base64.getUrlEncoder().encode(digest));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new OAuthException("Unable to calculate digest for '" + data + "'", e);
        }

    }

    @Override
    public String getClientId() {
        return this.attributes.get("client_id");
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public long getExpiresOn() {
        // Throws when expiresOn is absent. Every token parsed from a string has it; a token signed
        // from a map has it only if the map supplied it.
        return Long.valueOf(attributes.get("expiresOn"));
    }

    @Override
    public String getToken() {
        return attributes.entrySet().stream().map(x -> x.getKey() + KEY_VALUE_SEPARATOR + x.getValue()).collect(Collectors.joining(SEPARATOR));
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String toString() {
        return getToken();
    }
}
