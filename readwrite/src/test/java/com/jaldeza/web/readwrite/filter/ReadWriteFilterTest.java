/*
 * A Spring test that sends one mock request at a time through the read-write servlet filter, built
 * from the two Spring configurations and the rules file test-rw-rules.xml. Each test calls send,
 * which builds a fresh claim store with the given role and team claims, makes it the current claim
 * store and runs the request through the filter. The test then checks for status 200, or uses
 * assertDenied to check for a 403 refusal and its message. The current claim store and the
 * evaluator's enabled flag are shared between tests, so clear resets both after each one.
 */
package com.jaldeza.web.readwrite.filter;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.jaldeza.web.readwrite.rules.DefaultRulesEvaluator;
import com.jaldeza.web.spring.configuration.ReadWriteFilterConfiguration;
import com.jaldeza.web.spring.configuration.ReadWriteSpringConfiguration;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.claimstore.ClaimType;
import com.tridion.ambientdata.claimstore.DefaultClaimStore;
import com.tridion.ambientdata.web.WebContext;

import java.net.URI;

import javax.servlet.Filter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.FilterRegistrationBean;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = {ReadWriteSpringConfiguration.class, ReadWriteFilterConfiguration.class})
@TestPropertySource(properties = "rules.location=test-rw-rules.xml")
public class ReadWriteFilterTest {

    @Autowired
    private FilterRegistrationBean readWriteFilter;

    @Autowired
    private DefaultRulesEvaluator rulesEvaluator;

    @After
    public void clear() {
        // Clearing the claim store keeps claims set by one test from reaching the next one.
        WebContext.setCurrentClaimStore(null);
        // Spring reuses the same test context for every test in the class, so the evaluator turned
        // off in disabledRulesPassEverything must be turned back on here.
        ReflectionTestUtils.setField(rulesEvaluator, "enabled", true);
    }

    /**
     * @param claims role and team claim values, in that order
     */
    private MockHttpServletResponse send(String method, String url, String... claims) throws Exception {
        ClaimStore claimStore = new DefaultClaimStore();
        // Claims are matched to names by position: one argument sets only the role, and no
        // arguments set no claims. A third argument would run past names and throw
        // ArrayIndexOutOfBoundsException.
        String[] names = {"taf:claim:role", "taf:claim:team"};
        for (int i = 0; i < claims.length; i++) {
            claimStore.put(URI.create(names[i]), claims[i], ClaimType.DEFAULT);
        }
        WebContext.setCurrentClaimStore(claimStore);
        URI uri = URI.create(url);
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri.getPath());
        request.setScheme(uri.getScheme());
        request.setServerPort("https".equals(uri.getScheme()) ? 443 : 80);
        // A refusal is written into this response. A request the filter lets through reaches the
        // empty MockFilterChain, and the response keeps its default status of 200.
        MockHttpServletResponse response = new MockHttpServletResponse();
        ((Filter) readWriteFilter.getFilter()).doFilter(request, response, new MockFilterChain());
        return response;
    }

    // A refusal must be a 403 whose body contains the message. containsString lets a caller pass
    // only part of it, such as "is not allowed".
    private static void assertDenied(MockHttpServletResponse response, String message) throws Exception {
        assertEquals(403, response.getStatus());
        assertThat(response.getContentAsString(), containsString(message));
    }

    @Test
    public void pathRuleWithAndNeedsEveryClaim() throws Exception {
        assertEquals(200, send("POST", "http://localhost/and/x", "editor", "web").getStatus());
        // The same request is refused when only the role claim is given and the team claim is
        // missing.
        assertDenied(send("POST", "http://localhost/and/x", "editor"), "Path 'http://localhost/and/x' is not allowed");
    }

    @Test
    public void pathRuleWithOrNeedsOneClaimAndItsHttpPatternMatchesHttps() throws Exception {
        assertEquals(200, send("POST", "https://localhost/or/x", "admin").getStatus());
        // With HTTPS, the admin role passes and the reader role is refused.
        assertDenied(send("POST", "https://localhost/or/x", "reader"), "is not allowed");
    }

    @Test
    public void theFirstConfiguredPathRuleThatMatchesDecides() throws Exception {
        // Both paths are under /rw/, and neither request has any claims. Only the path segment
        // after /rw/ decides between refusal and 200.
        assertDenied(send("PUT", "http://localhost/rw/closed/x"), "Path 'http://localhost/rw/closed/x' is not allowed");
        assertEquals(200, send("PUT", "http://localhost/rw/open/x").getStatus());
    }

    @Test
    public void verbRuleAppliesBeforeTheDefaultRule() throws Exception {
        assertEquals(200, send("GET", "http://localhost/other").getStatus());
        assertEquals(200, send("DELETE", "http://localhost/other", "admin").getStatus());
        assertDenied(send("DELETE", "http://localhost/other", "editor"), "Verb DELETE is not allowed");
        // A PUT by admin gets the plain "Not Authorized" text rather than a message about the
        // verb, unlike the DELETE by editor above.
        assertDenied(send("PUT", "http://localhost/other", "admin"), "Not Authorized");
    }

    @Test
    public void disabledRulesPassEverything() throws Exception {
        // enabled is a private field, so it is set by reflection. With it off, even a PUT with no
        // claims gets 200.
        ReflectionTestUtils.setField(rulesEvaluator, "enabled", false);
        assertEquals(200, send("PUT", "http://localhost/other").getStatus());
    }
}
