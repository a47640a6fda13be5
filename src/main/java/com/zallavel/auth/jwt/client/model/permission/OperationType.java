/*
 * The operations that a PermissionType is tested against through isSufficientFor.
 */
package com.zallavel.auth.jwt.client.model.permission;

public enum OperationType {
    VIEW, CREATE, UPDATE, DELETE
}
