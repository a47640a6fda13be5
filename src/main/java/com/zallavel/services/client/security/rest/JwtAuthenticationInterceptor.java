/*
 * Outbound RestTemplate interceptor that puts an access token on every request. When reuse is
 * enabled in the credentials options, it first copies the realm and access token found by the
 * configured CurrentAccessTokenResolver. When reuse is off or no token is found, it logs in
 * synchronously through AuthApi with the configured username, password and application type id,
 * blocking on the returned Future. If neither source works, it throws before anything is sent.
 * HttpConfig supplies the token header name, its value prefix and the realm header name.
 */
package com.zallavel.services.client.security.rest;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.zallavel.auth.jwt.client.HttpConfig;
import com.zallavel.services.client.security.jwt.ApiCredentialsOptions;
import com.zallavel.services.client.security.jwt.AuthApi;
import com.zallavel.services.client.security.jwt.resource.AuthApiCredentialsData;
import com.zallavel.services.client.security.jwt.resource.AuthTokensResource;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class JwtAuthenticationInterceptor implements ClientHttpRequestInterceptor {

    private final static Logger log = LoggerFactory.getLogger(JwtAuthenticationInterceptor.class);

    private final AuthApi authApi;
    private final ApiCredentialsOptions credentialsOptions;

    /**
     * Constructor for clients that can log in themselves; both arguments are required.
     */
    public JwtAuthenticationInterceptor(AuthApi authApi, ApiCredentialsOptions credentialsOptions) {
        Preconditions.checkNotNull(authApi, "authApi is null!");
        Preconditions.checkNotNull(credentialsOptions, "credentialsOptions is null!");
        this.authApi = authApi;
        this.credentialsOptions = credentialsOptions;
    }

    /**
     * Without an AuthApi, the current request is the only token source, so reuse must be enabled.
     * If no current token is found while credentials are set, intercept throws
     * IllegalStateException.
     */
    public JwtAuthenticationInterceptor(ApiCredentialsOptions credentialsOptions) {
        Preconditions.checkNotNull(credentialsOptions, "credentialsOptions is null!");
        Preconditions.checkArgument(credentialsOptions.isReuseCurrentAccessToken(), "can't create interceptor without authApi, reuseCurrentAccessToken is false!");
        this.authApi = null;
        this.credentialsOptions = credentialsOptions;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // The realm header is added before the token source is chosen, so it appears whichever
        // source supplies the token. A realm can only be found when reuse is enabled.
        getCurrentRealm().ifPresent(realm -> addRealmHeader(request.getHeaders(), realm));
        Optional<String> currentAccessToken = getCurrentAccessToken();
        // An existing token always wins over configured credentials, so no login call is made when
        // the current request already carries a token.
        if (currentAccessToken.isPresent()) {
            log.debug("Found an access token, no outbound authentication is required!");
            addAuthTokenHeader(request.getHeaders(), currentAccessToken.get());
            return execution.execute(request, body);
        } else if (!Strings.isNullOrEmpty(credentialsOptions.getUsername()) &&
                !Strings.isNullOrEmpty(credentialsOptions.getPassword()) &&
                credentialsOptions.getApplicationTypeId() > 0) {
            // Reached only when the username and password are both non-empty and the application
            // type id is positive. An id of 0 or less falls through to the final error branch even
            // when the username and password are set.
            log.debug("Attempting outbound authentication to provider!");
            if(this.authApi == null) {
                throw new IllegalStateException("Unable to intercept secure http request, authApi is null");
            }
            // Each intercepted request without a current token triggers a new login, because no
            // token is kept between calls.
            Future<AuthTokensResource> response = authApi.authenticate(new AuthApiCredentialsData(credentialsOptions));
            try {
                // get blocks the calling thread until the executor's task finishes; an HTTP
                // failure inside the task arrives here as an ExecutionException.
                AuthTokensResource resource = response.get();
                log.debug("Authentication succeeded for {}", credentialsOptions.getUsername());
                addAuthTokenHeader(request.getHeaders(), resource.getAccessToken());
                return execution.execute(request, body);
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    // restores the interrupt status that wrapping would otherwise lose
                    Thread.currentThread().interrupt();
                }
                // Both kinds of failure become an unchecked RuntimeException that names the
                // username and keeps the original exception as its cause.
                throw new RuntimeException(String.format("An error has occurred while attempting authentication for username %s.", credentialsOptions.getUsername()), e);
            }
        } else {
            // Reached when reuse yields no token and the credentials are incomplete. The message
            // includes the string form of the options object.
            throw new RuntimeException(String.format("Can't make a call to a secure service. %s. Client options are %s",
                    "Unable to find current access token or auth options to use for an outbound auth request",
                    this.credentialsOptions));
        }
    }

    /**
     * Returns empty without touching the resolver when reuse is off, so a null resolver is
     * tolerated in that case.
     */
    private Optional<String> getCurrentAccessToken() {
        if (credentialsOptions.isReuseCurrentAccessToken()) {
            return credentialsOptions.getCurrentAccessTokenResolver().getCurrentAccessToken();
        } else {
            return Optional.empty();
        }
    }

    /**
     * Follows the same rule as the token lookup, so a realm is never read when reuse is off.
     */
    private Optional<String> getCurrentRealm() {
        if (credentialsOptions.isReuseCurrentAccessToken()) {
            return credentialsOptions.getCurrentAccessTokenResolver().getCurrentRealm();
        } else {
            return Optional.empty();
        }
    }

    private void addAuthTokenHeader(HttpHeaders headers, String token) {
        // The value is the prefix, one space, then the token. This is the form
        // RawJwtTokenRequestReader reads back by skipping the prefix plus one character.
        headers.add(HttpConfig.getHttpHeaderName(), String.format("%s %s", HttpConfig.getHttpHeaderValuePrefix(), token));
    }

    private void addRealmHeader(HttpHeaders headers, String realm) {
        // HttpHeaders.add appends, so any realm header already on the request is kept alongside
        // this one.
        headers.add(HttpConfig.getAuthContextHeaderName(), realm);
    }
}
