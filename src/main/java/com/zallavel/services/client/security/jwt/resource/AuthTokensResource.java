package com.zallavel.services.client.security.jwt.resource;

/**
 * JSON answer of the auth service's token resource.
 */
public class AuthTokensResource {

    /**
     * There are no setters, so only the JSON reader fills these; an absent key stays null.
     */
    private String accessToken;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
