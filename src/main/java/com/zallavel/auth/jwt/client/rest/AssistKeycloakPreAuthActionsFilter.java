/*
 * Wraps Keycloak's pre-auth actions filter so that a request already authenticated by another
 * filter can bypass it. The bypass needs three things: the auth context header check is enabled,
 * the header is absent, and the security context holds an authenticated user. Any other request
 * gets the normal Keycloak pre-auth handling.
 */
package com.zallavel.auth.jwt.client.rest;

import com.zallavel.auth.jwt.client.HttpConfig;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.keycloak.adapters.spi.UserSessionManagement;
import org.keycloak.adapters.springsecurity.filter.KeycloakPreAuthActionsFilter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class AssistKeycloakPreAuthActionsFilter extends KeycloakPreAuthActionsFilter {

    public AssistKeycloakPreAuthActionsFilter(UserSessionManagement userSessionManagement) {
        super(userSessionManagement);
    }

    @Override
    public void doFilter(final ServletRequest request,
                         final ServletResponse response,
                         final FilterChain chain) throws IOException, ServletException {
        // The parent filter passes the request on itself, so the return keeps this method from
        // invoking the chain a second time.
        if (requiresAuthorization((HttpServletRequest)request)) {
            super.doFilter(request, response, chain);
            return;
        }

        // continued skipping after Assist Token authorization is done.
        chain.doFilter(request, response);
    }

    /**
     * A request that carries the auth context header always goes to Keycloak, even when it is
     * already authenticated. With the header check disabled, every request does.
     */
    protected boolean requiresAuthorization(HttpServletRequest request) {
        // Prevent duplicate token verification when Assist token is already authorized
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (HttpConfig.isAuthContextHeaderCheckEnabled()
                && Objects.isNull(request.getHeader(HttpConfig.getAuthContextHeaderName()))
                && Objects.nonNull(authentication) && authentication.isAuthenticated()) {
            return false;
        }
        return true;
    }
}
