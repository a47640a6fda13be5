/*
 * Immutable holder for the username, password and application type id that a token request sends
 * as its body. It is filled either from ApiCredentialsOptions or from the three values directly.
 * The direct constructor runs no checks, so it accepts null strings and any id.
 */
package com.zallavel.services.client.security.jwt.resource;

import com.google.common.base.Preconditions;
import com.zallavel.services.client.security.jwt.ApiCredentialsOptions;

public class AuthApiCredentialsData {

    private final String username;
    private final String password;
    private final int applicationTypeId;

    /**
     * Reads the three values once at construction, so later changes made through the options
     * object do not affect this instance.
     */
    public AuthApiCredentialsData(ApiCredentialsOptions options) {
        Preconditions.checkNotNull(options, "options is null!");
        this.username = options.getUsername();
        this.password = options.getPassword();
        this.applicationTypeId = options.getApplicationTypeId();
    }

    public AuthApiCredentialsData(String username, String password, int applicationTypeId) {
        this.username = username;
        this.password = password;
        this.applicationTypeId = applicationTypeId;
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
}
