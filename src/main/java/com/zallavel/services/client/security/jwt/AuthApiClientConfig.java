/*
 * Derives the token and token-refresh endpoint URLs from one service base URI. It hands out a
 * fresh UriComponentsBuilder for each request, so one caller's additions never reach another
 * caller.
 */
package com.zallavel.services.client.security.jwt;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.springframework.web.util.UriComponentsBuilder;

public class AuthApiClientConfig {

    private String authTokenResourceUri;
    private String refreshTokenResourceUri;

    public AuthApiClientConfig(String serviceUri) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(serviceUri), "serviceUri is blank!");
        // Example: a base of X yields X/token here and X/token/refresh on the next line.
        this.authTokenResourceUri = String.format("%s/token", serviceUri);
        this.refreshTokenResourceUri = String.format("%s/token/refresh", serviceUri);
    }

    public UriComponentsBuilder getAuthTokensResourceUriBuilder() {
        // fromHttpUrl parses the stored string on every call, so a malformed base URI fails here
        // rather than in the constructor, which only checks for null or empty.
        return UriComponentsBuilder.fromHttpUrl(this.authTokenResourceUri);
    }

    public UriComponentsBuilder getRefreshTokenResourceUriBuilder() {
        return UriComponentsBuilder.fromHttpUrl(this.refreshTokenResourceUri);
    }
}
