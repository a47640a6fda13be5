/*
 * Fixed copy of a JwtPermissionClaim's target id, description and type, with final fields.
 * Permissions builds one per entry, so later reads see the values as they were copied.
 */
package com.zallavel.auth.jwt.client.model.permission;

public class PermissionClaim {

    private final long targetId;
    private final String description;
    private final PermissionType type;

    /**
     * A null jwtClaims throws NullPointerException on the first getter call.
     */
    public PermissionClaim(JwtPermissionClaim jwtClaims) {
        this.targetId = jwtClaims.getTargetId();
        this.description = jwtClaims.getDescription();
        this.type = jwtClaims.getType();
    }

    public long getTargetId() {
        return targetId;
    }

    public String getDescription() {
        return description;
    }

    public PermissionType getType() {
        return type;
    }

}
