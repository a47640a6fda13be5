/*
 * Groups the permission entries carried in a token into three lists: action, program and exception
 * permissions. Permissions turns the action list into roles and the other two into maps keyed by
 * target id.
 */
package com.zallavel.auth.jwt.client.model.permission;

import java.util.Collection;
import java.util.Collections;

public class JwtPermissions {

    /**
     * Each list starts as an empty list rather than null, so a getter returns an empty collection
     * when nothing filled that list.
     */
    private Collection<JwtPermissionClaim> actionPermissions = Collections.emptyList();
    private Collection<JwtPermissionClaim> programPermissions = Collections.emptyList();
    private Collection<JwtPermissionClaim> exceptionPermissions = Collections.emptyList();

    public Collection<JwtPermissionClaim> getActionPermissions() {
        return actionPermissions;
    }

    public Collection<JwtPermissionClaim> getProgramPermissions() {
        return programPermissions;
    }

    public Collection<JwtPermissionClaim> getExceptionPermissions() {
        return exceptionPermissions;
    }

}
