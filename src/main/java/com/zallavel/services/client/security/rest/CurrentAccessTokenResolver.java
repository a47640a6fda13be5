package com.zallavel.services.client.security.rest;

import java.util.Optional;

/**
 * Implementations return empty when there is no current request context or value.
 */
public interface CurrentAccessTokenResolver {

    /**
     * Returns the current access token from some place like the security context for current request.
     */
    Optional<String> getCurrentAccessToken();

    /**
     * Returns the current realm from some place like the security context for current request.
     */
    Optional<String> getCurrentRealm();
}
