/*
 * Wraps an authenticated principal in an AuthContextAdapterImpl and keeps the adapter together
 * with the permissions it reports.
 */
package com.zallavel.auth.jwt.client.context;

import com.google.common.base.Preconditions;
import com.zallavel.auth.jwt.client.model.AuthContextAdapter;
import com.zallavel.auth.jwt.client.model.AuthContextAdapterImpl;
import com.zallavel.auth.jwt.client.model.permission.Permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * holds user information derived from the currently used JWT token and user context.
 *
 */
public class AuthContextHolder {

    private static final Logger log = LoggerFactory.getLogger(AuthContextHolder.class);

    private AuthContextAdapter originatorContext;
    private Permissions permissions;

    /**
     * Takes the principal as a plain Object because AuthContextHolderResolver passes in whatever
     * Spring Security stores as the principal.
     */
    public AuthContextHolder(final Object originatorContext) {
        Preconditions.checkNotNull(originatorContext, "originatorContext is null!");
        this.originatorContext = new AuthContextAdapterImpl<>(originatorContext);
        // Permissions are fetched once here; getPermissions returns this stored value and does not
        // ask the adapter again.
        this.permissions = this.originatorContext.getPermissions();
    }

    public AuthContextAdapter getOriginatorContext() {
        return originatorContext;
    }

    public Permissions getPermissions() {
        return permissions;
    }

}
