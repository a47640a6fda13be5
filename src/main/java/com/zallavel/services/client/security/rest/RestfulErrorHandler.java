package com.zallavel.services.client.security.rest;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Hands 4xx and 5xx responses back to the caller as entities, so that their status and body can
 * be read; a status code outside the known ones still throws.
 */
public class RestfulErrorHandler extends DefaultResponseErrorHandler {

    /**
     * No known status counts as an error, so 400 and 503 come back as entities. Callers must check
     * the status themselves.
     */
    @Override
    protected boolean hasError(HttpStatus statusCode) {
        return false;
    }
}
