/*
 * Covers content-client caching in three ways. It reads an entity end to end through
 * ContentClientProvider against a stub service. It checks the key that ClientCacheKeyEnhancer
 * derives from the current request's claim store. It checks the rule by which setCaching turns
 * caching on. All tests share the static WebContext claim store and the ContentClientProvider
 * singleton.
 */
package com.jaldeza.web.content.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.stubs.contentservice.ContentServiceServer;
import com.jaldeza.web.client.impl.CommonProvider;
import com.jaldeza.web.content.client.impl.ContentClientProvider;
import com.jaldeza.web.content.client.impl.ODataV2ClientQuery;
import com.jaldeza.web.content.client.odata.v2.edm.BinaryContent;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.claimstore.ClaimType;
import com.tridion.ambientdata.claimstore.DefaultClaimStore;
import com.tridion.ambientdata.web.WebClaims;
import com.tridion.ambientdata.web.WebContext;

import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class ClientCachingTest {

    private static final String FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:109.0) Gecko/20100101 Firefox/115.0";

    private static final String CURL = "curl/8.4.0";

    /**
     * Clears the current claim store after each test, so one test's request claims never shape
     * another test's keys.
     */
    @After
    public void clearClaims() {
        WebContext.setCurrentClaimStore(null);
    }

    /**
     * Simulates a request: a fresh claim store holding the user-agent header, as a string array,
     * and the full URL becomes the current one.
     */
    private static void request(String userAgent, String fullUrl) {
        ClaimStore claimStore = new DefaultClaimStore();
        claimStore.put(WebClaims.REQUEST_HEADERS, Collections.singletonMap("user-agent", new String[] {userAgent}),
                ClaimType.DEFAULT);
        claimStore.put(WebClaims.REQUEST_FULL_URL, fullUrl, ClaimType.DEFAULT);
        WebContext.setCurrentClaimStore(claimStore);
    }

    /**
     * Uses the fixed base "base", so any change in the key comes from the claim store alone.
     */
    private static String key() {
        return new ClientCacheKeyEnhancer("base").addUserAgent().addRequestFullUrl().addUserConditions().compile();
    }

    @Test
    public void aSecondIdenticalQueryIsServedFromTheCache() throws Exception {
        ContentServiceServer server = ContentServiceServer.start(18082, 60_000, true);
        try {
            ODataClientQuery query = new ODataV2ClientQuery.Builder().withEntityType(BinaryContent.class)
                    .withEntityParameterMap("PublicationId", "5").withEntityParameterMap("BinaryId", "8")
                    .withEntityParameterMap("VariantId", "'[default]'").build();
            request(FIREFOX, "http://site/page");
            Object first = ContentClientProvider.getInstance().getContentClient().getEntity(BinaryContent.class.getName(), query);
            assertNotNull(first);
            // assertSame proves that the second call returned the cached object rather than a
            // freshly fetched one.
            assertSame(first, ContentClientProvider.getInstance().getContentClient().getEntity(BinaryContent.class.getName(), query));
            // This key omits user conditions yet finds the entry, because with no user-conditions
            // claim that part adds nothing to the key.
            assertSame(first, ContentClientProvider.getInstance().getCacheFactory()
                    .get(new ClientCacheKeyEnhancer(query.getCacheKey()).addUserAgent().addRequestFullUrl().compile()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void keysFollowUserAgentUrlAndUserConditions() {
        // With no current claim store, the key stays the bare base.
        assertEquals("base", key());
        request(FIREFOX, "http://site/page");
        String firefox = key();
        request(CURL, "http://site/page");
        assertNotEquals(firefox, key());
        request(FIREFOX, "http://site/other");
        assertNotEquals(firefox, key());
        request(FIREFOX, "http://site/page");
        // The same agent and URL give the same key again, so keys are deterministic per request.
        assertEquals(firefox, key());
        // Setting user conditions on the current store changes the key, so users with different
        // conditions get separate entries.
        WebContext.getCurrentClaimStore().put(WebClaims.ISH_USER_CONDITIONS, "{\"lang\":\"en\"}", ClaimType.DEFAULT);
        assertNotEquals(firefox, key());
    }

    @Test
    public void cachingNeedsCacheEnabledAndAPositiveDuration() {
        // A null duration leaves CacheExpirationDuration unset, and caching is still on.
        assertTrue(cached("true", null));
        assertTrue(cached("true", "60"));
        // A zero duration turns caching off even when CacheEnabled is "true".
        assertFalse(cached("true", "0"));
        assertFalse(cached("false", "60"));
        // Only the exact lower-case "true" enables caching.
        assertFalse(cached("True", "60"));
    }

    private static boolean cached(String enabled, String duration) {
        Properties properties = new Properties();
        properties.setProperty("CacheEnabled", enabled);
        if (duration != null) {
            properties.setProperty("CacheExpirationDuration", duration);
        }
        // Each call builds a fresh anonymous provider, so no caching state carries over between
        // cases.
        return new CommonProvider() {
            boolean configure() {
                setCaching(properties);
                return cacheEnabled();
            }
        }.configure();
    }
}
