/*
 * Boots the whole discovery service on a random port with an in-memory H2 database and
 * auto-register turned on, then drives its HTTP endpoints. Tokens come from /token.svc by client
 * credentials and are sent as bearer headers to /discovery.svc. The tests rely on the clients
 * writer and reader with their secrets, and on DefaultEnvironment and DefaultTokenService, being
 * present at start. Both tests share that one database, so ids created in one (Added, First,
 * Second) must not be reused in the other.
 */
package com.jaldeza.web.discovery;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.datasource.url=jdbc:h2:mem:service", "auto-register"})
public class DiscoveryServiceApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    private String token(String client, String secret) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Posts a form-encoded client_credentials grant and reads access_token from the JSON
        // reply. The id and secret go into the body unescaped, so they must not contain & or =.
        Map<?, ?> result = rest.postForObject("/token.svc", new HttpEntity<>(
                "grant_type=client_credentials&client_id=" + client + "&client_secret=" + secret, headers), Map.class);
        return (String) result.get("access_token");
    }

    private ResponseEntity<String> send(HttpMethod method, String path, String token, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A null token sends no Authorization header at all, which is how the first check gets its
        // 401.
        if (token != null) {
            headers.set("Authorization", "Bearer " + token);
        }
        return rest.exchange("/discovery.svc/" + path, method, new HttpEntity<>(body, headers), String.class);
    }

    @Test
    public void tokenThenReadsAndWritesAsTheRulesAllow() {
        assertEquals(401, send(HttpMethod.GET, "Environment", null, null).getStatusCodeValue());

        String writer = token("writer", "writer-secret");
        ResponseEntity<String> environment = send(HttpMethod.GET, "Environment", writer, null);
        assertEquals(200, environment.getStatusCodeValue());
        // A token is enough to read Environment, and the reply lists the environment that exists
        // at start.
        assertThat(environment.getBody(), containsString("\"Id\":\"DefaultEnvironment\""));

        String capability = "{\"Id\":\"Added\",\"Uri\":\"http://localhost/token.svc\"}";
        // Creates a capability with the new id Added; the reply must come back 201 and echo the
        // stored Uri.
        ResponseEntity<String> created = send(HttpMethod.POST, "TokenServiceCapabilities", writer, capability);
        assertEquals(201, created.getStatusCodeValue());
        assertThat(created.getBody(), containsString("\"Uri\":\"http://localhost/token.svc\""));
        // Follows the Environment navigation of the existing DefaultTokenService, checking that
        // the relation resolves to DefaultEnvironment.
        assertThat(send(HttpMethod.GET, "TokenServiceCapabilities('DefaultTokenService')/Environment", writer, null)
                .getBody(), containsString("\"Id\":\"DefaultEnvironment\""));

        // Uses the id Other instead of Added so the post cannot fail on an existing id; the 403
        // and its message then come from the reader's rights alone.
        ResponseEntity<String> denied = send(HttpMethod.POST, "TokenServiceCapabilities", token("reader", "reader-secret"),
                capability.replace("Added", "Other"));
        assertEquals(403, denied.getStatusCodeValue());
        assertThat(denied.getBody(), containsString("is not allowed"));
    }

    private static String batch(String... ids) {
        StringBuilder requests = new StringBuilder();
        for (String id : ids) {
            // Joins one POST per id with commas. For example, batch("First", "Second") gives two
            // requests whose request id, body Id and Uri host are First in the first and Second in
            // the second.
            requests.append(requests.length() == 0 ? "" : ",").append("{\"id\":\"").append(id)
                    .append("\",\"method\":\"POST\",\"url\":\"TokenServiceCapabilities\",\"body\":{\"Id\":\"")
                    .append(id).append("\",\"Uri\":\"http://").append(id).append("/token.svc\"}}");
        }
        return "{\"requests\":[" + requests + "]}";
    }

    @Test
    public void batchStoresAllOrNothing() {
        String writer = token("writer", "writer-secret");
        // DefaultTokenService already exists, so the second request fails with 409. The 404 for
        // First then shows that the first request was not kept either.
        ResponseEntity<String> failed = send(HttpMethod.POST, "$batch", writer, batch("First", "DefaultTokenService"));
        assertEquals(409, failed.getStatusCodeValue());
        assertThat(failed.getBody(), containsString("already exists"));
        assertEquals(404, send(HttpMethod.GET, "TokenServiceCapabilities('First')", writer, null).getStatusCodeValue());

        ResponseEntity<String> stored = send(HttpMethod.POST, "$batch", writer, batch("First", "Second"));
        assertEquals(200, stored.getStatusCodeValue());
        // With new ids the batch itself answers 200 and reports each request's own status, here
        // 201 for Second.
        assertThat(stored.getBody(), containsString("{\"id\":\"Second\",\"status\":201"));
        assertEquals(200, send(HttpMethod.GET, "TokenServiceCapabilities('First')", writer, null).getStatusCodeValue());
        assertEquals(200, send(HttpMethod.GET, "TokenServiceCapabilities('Second')", writer, null).getStatusCodeValue());

        // A reader is refused the whole batch with 403, even though Third is a new id.
        assertEquals(403, send(HttpMethod.POST, "$batch", token("reader", "reader-secret"), batch("Third"))
                .getStatusCodeValue());
    }
}
