/*
 * Builds and checks a signed token string of the form name=value&name=value&digest=..., where the
 * digest covers every other pair in order. One constructor signs a map of attributes. The others
 * parse a token string, verify the digest when a key is given, and reject a token whose expiresOn
 * time in epoch milliseconds has passed or is missing. Parsed pairs keep their order in
 * attributes, so for a token without repeated names getToken yields the same pairs in the same
 * order.
 */
package com.jaldeza.web.oauth.common;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOAuthToken implements OAuthToken {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultOAuthToken.class);

	private static final Pattern PARAMETERS_SPLITTER = Pattern.compile("&");

	/**
	 * The lazy name group stops at the first =. In digest=abc= the name is digest and the value
	 * abc= keeps its trailing equals sign, and role= matches with an empty value.
	 */
	private static final Pattern ATTR_SPLITTER = Pattern.compile("(?<attr>.+?)=(?<value>.*)");

	private static final String KEY_VALUE_SEPARATOR = "=";

	private static final String SEPARATOR = "&";

	private static final String DIGEST = "digest";

	/**
	 * Insertion order matters: the digest is computed over the pairs joined in this order, and
	 * getToken emits them in it.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private String refreshToken;

	public DefaultOAuthToken(final SecretKey key, final Map<String, String> authAttributes,
			final String tokenToRefresh) throws OAuthException {
		// Signs the pairs in the map's iteration order. The digest is put after putAll, so it ends
		// getToken's output unless the map already held a digest entry.
		String attrs = authAttributes.entrySet().stream().map(x -> x.getKey() + KEY_VALUE_SEPARATOR + x.getValue())
				.collect(Collectors.joining(SEPARATOR));
		this.attributes.putAll(authAttributes);
		this.attributes.put(DIGEST, doCalculateDigest(key, attrs));
		this.refreshToken = tokenToRefresh == null ? "" : tokenToRefresh;
	}

	public DefaultOAuthToken(final String token, final String refreshToken) throws OAuthException {
		// With no key the digest is not checked, but the expiry still is.
		this(null, token, refreshToken);
	}

	public DefaultOAuthToken(final SecretKey key, final String token, final String refreshToken)
			throws OAuthException {
		String digest = null;
		StringBuilder data = new StringBuilder();
		// Every pair except digest is appended to data exactly as it appeared, so data equals the
		// signed text when the pairs arrive in signing order. The digest pair is also kept in
		// attributes.
		for (String parameter : PARAMETERS_SPLITTER.split(token)) {
			Matcher matcher = ATTR_SPLITTER.matcher(parameter);
			if (matcher.find()) {
				String attr = matcher.group("attr");
				String value = matcher.group("value");
				if (value != null) {
					if (attr.equals(DIGEST)) {
						digest = value;
					} else {
						if (data.length() > 0) {
							data.append(SEPARATOR);
						}
						data.append(parameter);
					}
					this.attributes.put(attr, value);
				}
			}
		}
		final Optional<SecretKey> secretKey = Optional.ofNullable(key);
		// When a key is given, a token with no digest pair fails here too, because digestMatches
		// returns false for null. The digest is checked before the expiry, so a forged token is
		// reported as a wrong digest even if it is also expired.
		if (secretKey.isPresent() && !digestMatches(doCalculateDigest(secretKey.get(), data.toString()), digest)) {
			LOG.error("Digest is wrong.");
			throw new OAuthException("Digest is wrong");
		} else if (this.attributes.containsKey("expiresOn")) {
			final long expiresOn = Long.valueOf(this.attributes.get("expiresOn"));
			// A token is still accepted in the very millisecond of expiresOn and rejected one
			// millisecond later. A non-numeric expiresOn makes Long.valueOf throw
			// NumberFormatException.
			if (Instant.now().toEpochMilli() > expiresOn) {
				LOG.error("Token expired.");
				throw new OAuthException("Token expired.");
			} else {
				this.refreshToken = refreshToken == null ? "" : refreshToken;
			}
		} else {
			LOG.error("Missing expiresOn parameter.");
			throw new OAuthException("Missing expiresOn parameter.");
		}
	}

	private static boolean digestMatches(final String expected, final String actual) {
		// MessageDigest.isEqual takes the same time wherever the first differing byte is; the
		// digest's text is compared, not decoded bytes.
		return actual != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				actual.getBytes(StandardCharsets.UTF_8));
	}

	private static String doCalculateDigest(final SecretKey secretKey, final String data) throws OAuthException {
		try {
			return HashDigestUtil.calculateDigest(secretKey, data.getBytes(StandardCharsets.UTF_8.name()));
		} catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
			throw new OAuthException("Unable to calculate digest", e);
		}
	}

	@Override
	public String getClientId() {
		return this.attributes.get("client_id");
	}

	@Override
	public Map<String, String> getAttributes() {
		// Returns the live map, so changes made through it also change getToken.
		return attributes;
	}

	@Override
	public long getExpiresOn() {
		// Throws if expiresOn is absent. Tokens parsed from a string always have it; tokens built
		// from a map have it only if the map did.
		return Long.valueOf(this.attributes.get("expiresOn"));
	}

	@Override
	public String getToken() {
		return this.attributes.entrySet().stream().map(x -> x.getKey() + KEY_VALUE_SEPARATOR + x.getValue())
				.collect(Collectors.joining(SEPARATOR));
	}

	@Override
	public String getRefreshToken() {
		return this.refreshToken;
	}

	@Override
	public String toString() {
		return this.getToken();
	}

}
