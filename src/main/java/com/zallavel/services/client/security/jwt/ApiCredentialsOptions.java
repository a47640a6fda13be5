package com.zallavel.services.client.security.jwt;

import com.zallavel.services.client.security.rest.CurrentAccessTokenResolver;

/**
 * Options of outbound authentication: the credentials to fetch a token with, and whether the
 * current request's token is reused instead.
 */
public class ApiCredentialsOptions {

    private final String username;
    private final String password;
    private final int applicationTypeId;
    /**
     * When true, the current request's token is forwarded instead of fetching one.
     */
    private final boolean reuseCurrentAccessToken;
    private final CurrentAccessTokenResolver currentAccessTokenResolver;

    /**
     * Nothing is checked here. Null credentials are accepted, which is enough when only the
     * current token is forwarded. A null resolver is accepted when reuse is false.
     */
    public ApiCredentialsOptions(String username, String password, int applicationTypeId,
                                 boolean reuseCurrentAccessToken, CurrentAccessTokenResolver currentAccessTokenResolver) {
        this.username = username;
        this.password = password;
        this.applicationTypeId = applicationTypeId;
        this.reuseCurrentAccessToken = reuseCurrentAccessToken;
        this.currentAccessTokenResolver = currentAccessTokenResolver;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getApplicationTypeId() {
        return applicationTypeId;
    }

    public boolean isReuseCurrentAccessToken() {
        return reuseCurrentAccessToken;
    }

    public CurrentAccessTokenResolver getCurrentAccessTokenResolver() {
        return currentAccessTokenResolver;
    }

    /**
     * The password is left out, since the options are formatted into error messages.
     */
    @Override
    public String toString() {
        // Keep any secret field added later out of this string as well.
        return "ApiCredentialsOptions(username=" + this.username + ", applicationTypeId=" + this.applicationTypeId
                + ", reuseCurrentAccessToken=" + this.reuseCurrentAccessToken + ")";
    }
}
