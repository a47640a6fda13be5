/*
 * Holds one permission entry as read from the token's permissions claim: a numeric target id, a
 * description text and a PermissionType. The no-argument constructor leaves all three fields at
 * their defaults.
 */
package com.zallavel.auth.jwt.client.model.permission;

public class JwtPermissionClaim {

    private long targetId;
    private String description;
    private PermissionType type;

    public JwtPermissionClaim() {}

    public JwtPermissionClaim(long targetId, String description, PermissionType type) {
        this.targetId = targetId;
        this.description = description;
        this.type = type;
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
