/*
 * Asynchronous client for the token endpoint. authenticate builds the encoded token URI from
 * AuthApiClientConfig, wraps it with the credentials in a GetAuthTokensCallable and submits that
 * task to the supplied executor. The HTTP call therefore runs on an executor thread, and callers
 * block only when they read the Future.
 */
package com.zallavel.services.client.security.jwt;

import com.google.common.base.Preconditions;
import com.zallavel.services.client.security.jwt.operation.GetAuthTokensCallable;
import com.zallavel.services.client.security.jwt.resource.AuthApiCredentialsData;
import com.zallavel.services.client.security.jwt.resource.AuthTokensResource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AuthApi {

    private AuthApiClientConfig config;
    private ExecutorService executorService;

    public AuthApi(AuthApiClientConfig config, ExecutorService executorService) {
        this.config = config;
        this.executorService = executorService;
    }

    /**
     * A failed POST does not throw from this method; it surfaces as an ExecutionException from
     * Future.get.
     */
    public Future<AuthTokensResource> authenticate(AuthApiCredentialsData credentials) {
        Preconditions.checkNotNull(credentials, "credentials is null!");
        GetAuthTokensCallable operation = new GetAuthTokensCallable(config.getAuthTokensResourceUriBuilder().build().encode().toUri(), credentials);
        return executorService.submit(operation);
    }
}
