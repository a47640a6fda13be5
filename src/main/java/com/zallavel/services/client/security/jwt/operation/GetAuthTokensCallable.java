/*
 * One-shot task that POSTs a set of credentials to a token URI and returns the parsed token pair.
 * The constructor captures the URI and credentials and creates a private RestTemplate. call sends
 * the credentials as the request body with a JSON Accept header and converts the response into
 * AuthTokensResource. It logs only the lengths of the two tokens before returning the resource.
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

public class GetAuthTokensCallable implements Callable<AuthTokensResource> {

    private final static Logger log = LoggerFactory.getLogger(GetAuthTokensCallable.class);

    /**
     * Built with default settings, so the interceptors, error handler and validation of
     * SecureRestTemplateFactory templates do not apply to this request.
     */
    private final RestTemplate restTemplate;
    private final URI uri;
    private final AuthApiCredentialsData credentialsData;

    public GetAuthTokensCallable(URI uri, AuthApiCredentialsData credentials) {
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
            // The RestTemplate's default message converters serialize the credentials object as
            // the POST body.
            response = restTemplate.exchange(uri, HttpMethod.POST, new HttpEntity<>(credentialsData, headers), AuthTokensResource.class);
        } catch (RestClientException e) {
            // The rethrow keeps the original exception as the cause and adds the username and URI
            // to the message.
            throw new RestClientException(String.format("An error has occurred while attempting authentication for username %s using url %s, original message %s",
                    credentialsData.getUsername(), uri, e), e);
        }

        AuthTokensResource authTokensResource = response.getBody();

        // Only the lengths are logged, so the token values stay out of the log. This line requires
        // the body and both tokens to be non-null.
        log.debug("Received AccessToken of length {} and RefreshToken of length {}",
                authTokensResource.getAccessToken().length(),
                authTokensResource.getRefreshToken().length());

        return authTokensResource;
    }
}
