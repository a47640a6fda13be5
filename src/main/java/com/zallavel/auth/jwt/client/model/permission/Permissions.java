/*
 * Builds per-user lookup views from a JwtPermissions and the caller's AuthContext. Program and
 * exception entries go into maps keyed by target id, and action entries are kept as a list of
 * roles. A lookup falls back to NONE when an id has no entry. Each lookup and role check is logged
 * at info level with the username from the context.
 */
package com.zallavel.auth.jwt.client.model.permission;

import com.zallavel.auth.jwt.client.model.AuthContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Permissions {

    private static final Logger log = LoggerFactory.getLogger(Permissions.class);

    private final AuthContext context;
    private final Map<Long, PermissionClaim> programPermissions;
    private final Map<Long, PermissionClaim> exceptionPermissions;
    private final Collection<PermissionClaim> roles;

    public Permissions(JwtPermissions jwt, AuthContext context) {
        this.context = context;

        programPermissions = new HashMap<>();
        // A duplicate target id overwrites the earlier entry, so the last entry in the claim list
        // wins for that id.
        jwt.getProgramPermissions().forEach(perm -> {
            programPermissions.put(perm.getTargetId(), new PermissionClaim(perm));
        });

        exceptionPermissions = new HashMap<>();
        jwt.getExceptionPermissions().forEach(perm -> {
            exceptionPermissions.put(perm.getTargetId(), new PermissionClaim(perm));
        });

        roles = new ArrayList<>();
        // Every action entry is kept in claim order, duplicates included, because hasRole only
        // needs one match.
        jwt.getActionPermissions().forEach(perm -> {roles.add(new PermissionClaim(perm));});
    }

    /**
     * The keys are boxed from primitive longs and are never null, so a null programId finds no
     * claim and yields NONE.
     */
    public PermissionType getProgramPermission(Long programId) {
        PermissionClaim claim = programPermissions.get(programId);
        PermissionType type;

        if (claim == null) {
            type = PermissionType.NONE;
        }
        else {
            type = claim.getType();
        }

        log.info("Permission Program: {} for User: {} Type: {}", programId, context.getUsername(), type);

        return type;
    }

    public PermissionType getExceptionPermission(Long exceptionId) {
        PermissionClaim claim = exceptionPermissions.get(exceptionId);
        PermissionType type;

        if (claim == null) {
            type = PermissionType.NONE;
        }
        else {
            type = claim.getType();
        }

        log.info("Permission Exception: {} for User: {} Type: {}", exceptionId, context.getUsername(), type);

        return type;
    }

    public boolean hasRole(RoleType type) {
        // Each role description goes through RoleType.valueFor, so an unrecognised description
        // becomes UNHANDLED and logs a warning. hasRole(UNHANDLED) is therefore true whenever any
        // description is unrecognised.
        boolean hasRole = roles.stream().anyMatch(role -> RoleType.valueFor(role.getDescription()).equals(type));
        log.info("Role Check: {} for User: {} Result: {}", type, context.getUsername(), hasRole);
        return hasRole;
    }

    public Collection<PermissionClaim> getProgramPermissions() {
        // Returns the map's live values view, not a separate list.
        return programPermissions.values();
    }

    public Collection<PermissionClaim> getExceptionPermissions() {
        return exceptionPermissions.values();
    }

    public Collection<PermissionClaim> getRoles() {
      return roles;
    }

}
