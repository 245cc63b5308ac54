/*
 * Drives the token endpoint at /token.svc through MockMvc, over a web context built from
 * OAuthSpringConfiguration. Requests carry credentials either in a form body or in a Basic
 * Authorization header, and answers come back as JSON. The access token in the JSON is parsed
 * again with the configured secret key. ConfigurationHolder is shared state across tests: setUp
 * turns forceSecure off before each test, and the test that adds an account removes it again in a
 * finally block. Covers client credentials, unknown grants, the colon split of Basic credentials,
 * refresh tokens that work only once, and the https requirement.
 */
package com.jaldeza.web.oauth.endpoint;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.web.oauth.common.DefaultOAuthToken;
import com.jaldeza.web.spring.configuration.OAuthSpringConfiguration;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = OAuth2AccessTokenHandlerTest.WebConfig.class)
public class OAuth2AccessTokenHandlerTest {

    /**
     * EnableWebMvc with the imported configuration lets MockMvc route requests to the endpoint as
     * a servlet context would.
     */
    @Configuration
    @EnableWebMvc
    @Import(OAuthSpringConfiguration.class)
    static class WebConfig {
    }

    /**
     * The client secret is percent-encoded here because it travels in a form body, while the Basic
     * test sends the same secret unencoded inside the header.
     */
    private static final String CREDENTIALS = "client_id=cduser&client_secret=CDUserP%40ssw0rd";

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private ConfigurationHolder configurationHolder;

    private MockMvc mvc;

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // forceSecure is written by reflection. Turning it off lets plain http mock requests
        // through. Every test starts from false, because one test sets it to true.
        ReflectionTestUtils.setField(configurationHolder, "forceSecure", false);
    }

    private ResultActions token(String body) throws Exception {
        return mvc.perform(post("/token.svc").contentType("application/x-www-form-urlencoded").content(body));
    }

    private ResultActions basic(String credentials) throws Exception {
        String basic = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        // No content type is set, so only the grant comes from the body and the credentials come
        // only from the Authorization header.
        return mvc.perform(post("/token.svc").content("grant_type=client_credentials")
                .header("Authorization", "Basic " + basic).with(request -> {
                    // The mock request's auth type is otherwise unset. Marking it as Basic lets
                    // the handler treat the header as client credentials.
                    request.setAuthType(HttpServletRequest.BASIC_AUTH);
                    return request;
                }));
    }

    private Map<?, ?> json(ResultActions result) throws Exception {
        // The body is read as an untyped map, so JSON numbers arrive as Integer, which is why
        // expires_in is compared with the int 300.
        return new ObjectMapper().readValue(result.andReturn().getResponse().getContentAsString(), Map.class);
    }

    @Test
    public void clientCredentialsGiveASignedBearerTokenByFormAndByBasicAuth() throws Exception {
        Map<?, ?> result = json(token("grant_type=client_credentials&" + CREDENTIALS).andExpect(status().isOk()));
        assertEquals("Bearer", result.get("token_type"));
        assertEquals(300, result.get("expires_in"));
        // The access token arrives URL-encoded, so it is decoded first. It only parses if the
        // endpoint signed it with the holder's secret key. The empty refresh argument is just
        // carried along.
        DefaultOAuthToken accessToken = new DefaultOAuthToken(configurationHolder.getSecretKey(),
                URLDecoder.decode((String) result.get("access_token"), "UTF-8"), "");
        assertEquals("cduser", accessToken.getClientId());
        assertEquals("ContentEditor", accessToken.getAttributes().get("role"));

        // The same account with its credentials in a Basic header must also succeed and return a
        // non-empty refresh token.
        basic("cduser:CDUserP@ssw0rd").andExpect(status().isOk()).andExpect(jsonPath("$.refresh_token").isNotEmpty());
        // An authorization_code grant with the same form credentials is accepted as well.
        token("grant_type=authorization_code&" + CREDENTIALS).andExpect(status().isOk());
    }

    @Test
    public void badCredentialsAndUnknownGrantsAreRefused() throws Exception {
        // A wrong secret and an unknown client both give 400, not 401. The wrong secret also has a
        // fixed error text.
        token("grant_type=client_credentials&client_id=cduser&client_secret=wrong").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Access Denied: Incorrect credentials."));
        token("grant_type=client_credentials&client_id=nobody&client_secret=x").andExpect(status().isBadRequest());
        // The password grant is not one the endpoint knows, so it is refused with its own message.
        token("grant_type=password&" + CREDENTIALS).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Denying unknown grant."));
    }

    @Test
    public void basicCredentialsSplitAtTheFirstColon() throws Exception {
        // The header must be split at the first colon only: "colon:se:cret" gives client "colon"
        // and secret "se:cret". The finally block removes the account so the shared map is
        // unchanged for other tests.
        configurationHolder.getAccounts().put("colon", "se:cret");
        try {
            basic("colon:se:cret").andExpect(status().isOk());
        } finally {
            configurationHolder.getAccounts().remove("colon");
        }
        // With no colon at all there is no secret to check, and the request is refused.
        basic("cduser").andExpect(status().isBadRequest());
    }

    @Test
    public void refreshTokenWorksOnceForItsClient() throws Exception {
        String refresh = (String) json(token("grant_type=client_credentials&" + CREDENTIALS)).get("refresh_token");
        // A refresh token issued to cduser is refused for another client id. A fresh token is
        // fetched next, so the later checks do not depend on whether this refused try used the
        // first one up.
        token("grant_type=refresh_token&client_id=other&refresh_token=" + refresh).andExpect(status().isBadRequest());

        refresh = (String) json(token("grant_type=client_credentials&" + CREDENTIALS)).get("refresh_token");
        String next = (String) json(token("grant_type=refresh_token&client_id=cduser&refresh_token=" + refresh)
                .andExpect(status().isOk())).get("refresh_token");
        // Once exchanged, the old refresh token is refused. The new one from that exchange works
        // in its turn.
        token("grant_type=refresh_token&client_id=cduser&refresh_token=" + refresh).andExpect(status().isBadRequest());
        token("grant_type=refresh_token&client_id=cduser&refresh_token=" + next).andExpect(status().isOk());
    }

    @Test
    public void forceSecureRefusesPlainHttpAndGetAnswersTheInfoText() throws Exception {
        // Turned on for this test only; setUp resets it before the next test.
        ReflectionTestUtils.setField(configurationHolder, "forceSecure", true);
        token("grant_type=client_credentials&" + CREDENTIALS).andExpect(status().isBadRequest())
                .andExpect(content().string(containsString("Request must be https")));
        // secure(true) marks the mock request as https, so the same body that was just refused now
        // succeeds.
        mvc.perform(post("/token.svc").secure(true).content("grant_type=client_credentials&" + CREDENTIALS))
                .andExpect(status().isOk());
        // A GET gets a fixed informational text instead of a token.
        mvc.perform(get("/token.svc")).andExpect(content().string("SDL Web OAuth 2.0 Token Servlet."));
    }
}
