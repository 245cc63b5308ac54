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
        properties = "spring.datasource.url=jdbc:h2:mem:service")
public class DiscoveryServiceApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    private String token(String client, String secret) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        Map<?, ?> result = rest.postForObject("/token.svc", new HttpEntity<>(
                "grant_type=client_credentials&client_id=" + client + "&client_secret=" + secret, headers), Map.class);
        return (String) result.get("access_token");
    }

    private ResponseEntity<String> send(HttpMethod method, String path, String token, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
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
        assertThat(environment.getBody(), containsString("\"Id\":\"DefaultEnvironment\""));

        String capability = "{\"Id\":\"Added\",\"Uri\":\"http://localhost/token.svc\"}";
        ResponseEntity<String> created = send(HttpMethod.POST, "TokenServiceCapabilities", writer, capability);
        assertEquals(201, created.getStatusCodeValue());
        assertThat(created.getBody(), containsString("\"Uri\":\"http://localhost/token.svc\""));

        ResponseEntity<String> denied = send(HttpMethod.POST, "TokenServiceCapabilities", token("reader", "reader-secret"),
                capability.replace("Added", "Other"));
        assertEquals(403, denied.getStatusCodeValue());
        assertThat(denied.getBody(), containsString("is not allowed"));
    }
}
