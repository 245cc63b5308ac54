package com.jaldeza.web.content.client.util;

import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.web.WebClaims;
import com.tridion.ambientdata.web.WebContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ua_parser.Client;
import ua_parser.Parser;

/**
 * Helper class that provides methods that can enhance the base cache key by adding other elements.
 */

public class ClientCacheKeyEnhancer {
    /**
     * The request-header map is read with exactly this lowercase key.
     */
    static final String USER_AGENT = "user-agent";
    private static Parser userAgentParser;

    static {
        // Built once per class load. A failure here fails class initialization, so any later use
        // of the class throws.
        try {
            userAgentParser = new Parser();
        } catch (Exception ex) {
            throw new RuntimeException("Could not create UserAgent parser", ex);
        }
    }

    /**
     * Parts are joined with ":" in the order added, and the base key is always first.
     */
    private List<String> cacheKeyParts = new ArrayList<>();

    /**
     * Instantiates a new cache key enhancer with given base cache key
     * @param baseCacheKey the base cache key that the cache key will be based on.
     */
    public ClientCacheKeyEnhancer(String baseCacheKey) {
        this.cacheKeyParts.add(baseCacheKey);
    }

    /**
     * Adds the parsed user agent as cache key element if the user agent is present.
     * @param claimStore The claim store that contains the user agent.
     */
    ClientCacheKeyEnhancer addUserAgent(ClaimStore claimStore) {
        // A missing claim store, header map or user-agent header leaves the key unchanged.
        Optional.ofNullable(claimStore)
                .map(store -> (Map<String, Object>) store.get(WebClaims.REQUEST_HEADERS, Map.class))
                .map(requestHeaders -> getFirstString(requestHeaders.get(USER_AGENT)))
                .ifPresent(userAgentString -> {
                    Client uaInfo = userAgentParser.parse(userAgentString);
                    // The parsed client description is added rather than the raw header text.
                    cacheKeyParts.add(uaInfo.toString());
                });
        return this;
    }

    /**
     * Adds the user agent to the cache key using the current claim store.
     */
    public ClientCacheKeyEnhancer addUserAgent() {
        return addUserAgent(WebContext.getCurrentClaimStore());
    }

    public ClientCacheKeyEnhancer addRequestFullUrl() {
        getStringClaim(WebClaims.REQUEST_FULL_URL).ifPresent(cacheKeyParts::add);
        return this;
    }

    public ClientCacheKeyEnhancer addUserConditions() {
        // The conditions are reduced to a name-based UUID, which gives a fixed-length part
        // regardless of how long the conditions text is.
        getStringClaim(WebClaims.ISH_USER_CONDITIONS)
                .ifPresent(userConditions -> cacheKeyParts.add(generateUUIDFromString(userConditions)));
        return this;
    }

    private String generateUUIDFromString(String input) {
        return StringUtils.isEmpty(input) ? ""
                : UUID.nameUUIDFromBytes(input.getBytes()).toString();
    }

    private Optional<String> getStringClaim(URI claimURI) {
        // A null or empty claim is treated as absent, so nothing is added.
        return Optional.ofNullable(WebContext.getCurrentClaimStore())
                .map(claimStore -> claimStore.get(claimURI, String.class))
                .filter(StringUtils::isNotEmpty);
    }

    /**
     * Returns the enhanced cache key.
     */
    public String compile() {
        return cacheKeyParts.stream().collect(Collectors.joining(":"));
    }

    /**
     * Returns the first element of a List or String array, otherwise toString(). Null stays null.
     */
    private String getFirstString(Object object) {
        if (object instanceof List) {
            return ((List<String>) object).get(0);
        } else if (object instanceof String[]) {
            return ((String[]) object)[0];
        } else {
            return object == null ? null : object.toString();
        }
    }
}
