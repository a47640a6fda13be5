/*
 * Holds a single HealthStatus value, UP or DOWN.
 */
package com.zallavel.services.client.security.jwt.resource;

public class HealthResource {

    private HealthStatus status;
}
