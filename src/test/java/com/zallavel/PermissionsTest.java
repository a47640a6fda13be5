/*
 * Builds Permissions from plain claim maps through AuthContext.newAuthContext, by wrapping the
 * claims in a VerifiedToken. It checks program and exception lookups, including absent ids and
 * absent claims, role matching by description regardless of case, and which operations each
 * PermissionType allows.
 */
package com.zallavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallavel.auth.jwt.client.model.AuthContext;
import com.zallavel.auth.jwt.client.model.TokenType;
import com.zallavel.auth.jwt.client.model.VerifiedToken;
import com.zallavel.auth.jwt.client.model.permission.OperationType;
import com.zallavel.auth.jwt.client.model.permission.PermissionType;
import com.zallavel.auth.jwt.client.model.permission.Permissions;
import com.zallavel.auth.jwt.client.model.permission.RoleType;

import io.jsonwebtoken.impl.DefaultClaims;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PermissionsTest {

    private static Permissions permissions(Map<String, Object> claims) {
        // Only the claims and the token type are filled in; the raw string and the null arguments
        // are not used in these lookups.
        return AuthContext.newAuthContext(new VerifiedToken("raw", null, new DefaultClaims(claims), TokenType.ACCESS_TOKEN, null))
                .getPermissions();
    }

    @Test
    void programAndExceptionPermissionsAreNoneWhenAbsent() {
        Permissions permissions = permissions(TestSignInServer.claims("gina", "ACCESS_TOKEN"));
        // gina's claims grant READWRITE on program 42 and READ on exception 5; unlisted ids, and
        // claims with no permissions at all, give NONE rather than an error.
        assertEquals(PermissionType.READWRITE, permissions.getProgramPermission(42L));
        assertEquals(PermissionType.NONE, permissions.getProgramPermission(43L));
        assertEquals(PermissionType.READ, permissions.getExceptionPermission(5L));
        assertEquals(PermissionType.NONE, permissions.getExceptionPermission(6L));
        assertEquals(PermissionType.NONE, permissions(Map.of("sub", "gina")).getProgramPermission(42L));
    }

    @Test
    void rolesAreMatchedByDescriptionIgnoringCase() {
        Permissions permissions = permissions(TestSignInServer.claims("gina", "ACCESS_TOKEN"));
        assertTrue(permissions.hasRole(RoleType.ADMIN));
        assertFalse(permissions.hasRole(RoleType.AUDIT));
        // valueFor matches regardless of case, so "user_management" finds USER_MANAGEMENT, and an
        // unknown description gives UNHANDLED instead of throwing.
        assertEquals(RoleType.USER_MANAGEMENT, RoleType.valueFor("user_management"));
        assertEquals(RoleType.UNHANDLED, RoleType.valueFor("unknown"));
    }

    @Test
    void permissionTypesAreSufficientForTheirOperationsOnly() {
        // READ allows VIEW but not UPDATE, WRITE allows DELETE but not VIEW, READWRITE allows
        // CREATE, and NONE allows nothing.
        assertTrue(PermissionType.READ.isSufficientFor(OperationType.VIEW));
        assertFalse(PermissionType.READ.isSufficientFor(OperationType.UPDATE));
        assertTrue(PermissionType.WRITE.isSufficientFor(OperationType.DELETE));
        assertFalse(PermissionType.WRITE.isSufficientFor(OperationType.VIEW));
        assertTrue(PermissionType.READWRITE.isSufficientFor(OperationType.CREATE));
        assertFalse(PermissionType.NONE.isSufficientFor(OperationType.VIEW));
    }
}
