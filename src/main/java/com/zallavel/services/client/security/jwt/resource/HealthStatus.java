/*
 * The two health states, UP and DOWN, that HealthResource holds.
 */
package com.zallavel.services.client.security.jwt.resource;

public enum HealthStatus {
    UP,
    DOWN
}
