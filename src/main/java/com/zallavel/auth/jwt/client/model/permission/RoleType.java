/*
 * Lists the role names that action permission descriptions are matched against, with UNHANDLED as
 * the fallback for anything else.
 */
package com.zallavel.auth.jwt.client.model.permission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum RoleType {

    PERMISSION_MANAGEMENT("PERMISSION_MANAGEMENT"),
    USER_MANAGEMENT("USER_MANAGEMENT"),
    MILESTONER("MILESTONER"),
    NOTIFICATOR("NOTIFICATOR"),
    PHARMACY("PHARMACY"),
    ADMIN("ADMIN"),
    AUDIT("AUDIT"),
    UNHANDLED("UNHANDLED");

    private static final Logger log = LoggerFactory.getLogger(RoleType.class);

    private String key;

    RoleType(String key) {
        this.key = key;
    }

    /**
     * Compares the key case-insensitively with each constant in declaration order, so "admin"
     * returns ADMIN. A null or unknown key matches nothing, logs a warning and returns UNHANDLED
     * instead of throwing as valueOf would.
     */
    public static RoleType valueFor(String key) {

        for (RoleType type : RoleType.values()) {
            if (type.key.equalsIgnoreCase(key)) {
                return type;
            }
        }

        log.warn("Value {} for ActionTpe not handled! Returning UNHANDLED", key);
        return UNHANDLED;
    }

}
