/*
 * Maps each permission level to the set of operations it allows, and answers whether a level
 * covers a given operation.
 */
package com.zallavel.auth.jwt.client.model.permission;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum PermissionType {

    NONE,
    READ(OperationType.VIEW),
    WRITE(OperationType.CREATE, OperationType.UPDATE, OperationType.DELETE),
    READWRITE(OperationType.VIEW, OperationType.CREATE, OperationType.UPDATE, OperationType.DELETE);

    private Set<OperationType> operations;

    /**
     * NONE passes no arguments, so its set is empty and isSufficientFor is false for every
     * operation. READ covers only VIEW, so READ.isSufficientFor(CREATE) is false.
     */
    PermissionType(OperationType... operations) {
        this.operations = new HashSet<>(Arrays.asList(operations));
    }

    /**
     * A null operation is never in the set, so it returns false.
     */
    public boolean isSufficientFor(OperationType operation) {
        return operations.contains(operation);
    }

}
