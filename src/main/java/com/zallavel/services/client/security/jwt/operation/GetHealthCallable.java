/*
 * Sends a set of credentials as the body of a POST to the given URI, with a JSON Accept header,
 * and returns the response parsed as AuthTokensResource. Each instance keeps its URI and
 * credentials and owns a default RestTemplate. Any RestClientException from the exchange is
 * rethrown with the username and URI in the message and the original as its cause.
 */
package com.zallavel.services.client.security.jwt.operation;

import com.google.common.base.Preconditions;
import com.zallavel.services.client.security.jwt.resource.AuthApiCredentialsData;
import com.zallavel.services.client.security.jwt.resource.AuthTokensResource;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class GetHealthCallable implements Callable<AuthTokensResource> {

    private final static Logger log = LoggerFactory.getLogger(GetHealthCallable.class);

    /**
     * A plain RestTemplate, so no interceptors or custom error handler take part in this request.
     */
    private final RestTemplate restTemplate;
    private final URI uri;
    private final AuthApiCredentialsData credentialsData;

    public GetHealthCallable(URI uri, AuthApiCredentialsData credentials) {
        Preconditions.checkNotNull(uri, "uri is null!");
        Preconditions.checkNotNull(credentials, "credentials is null!");
        this.uri = uri;
        this.credentialsData = credentials;
        this.restTemplate = new RestTemplate();
    }

    @Override
    public AuthTokensResource call() {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        ResponseEntity<AuthTokensResource> response = null;
        try {
            // The default converters turn the credentials object into the request body.
            response = restTemplate.exchange(uri, HttpMethod.POST, new HttpEntity<>(credentialsData, headers), AuthTokensResource.class);
        } catch (RestClientException e) {
            throw new RestClientException(String.format("An error has occurred while attempting authentication for username %s using url %s, original message %s",
                    credentialsData.getUsername(), uri, e), e);
        }

        // The response entity is assumed non-null here because a failed exchange already threw
        // above.
        AuthTokensResource authTokensResource = response.getBody();

        // Logging only the lengths keeps both token values out of the log. The body and both
        // tokens must be non-null for this line.
        log.debug("Received AccessToken of length {} and RefreshToken of length {}",
                authTokensResource.getAccessToken().length(),
                authTokensResource.getRefreshToken().length());

        return authTokensResource;
    }
}
