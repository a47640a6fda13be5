/*
 * Variant of the JWT filter that skips its own token check when the auth context header check is
 * enabled and the request carries that header. Such requests are left to the Keycloak filters. Any
 * other request has its raw JWT authenticated as in the other filter. A
 * TokenAuthenticationException only clears the context, and the request continues down the chain
 * unauthenticated.
 */
package com.zallavel.auth.jwt.client.rest;

import com.zallavel.auth.jwt.client.HttpConfig;
import com.zallavel.auth.jwt.client.error.TokenAuthenticationException;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

public class JwtTokenAuthenticationV1Filter extends GenericFilterBean {

    private static final Logger log = LoggerFactory.getLogger(JwtTokenAuthenticationV1Filter.class);

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private RawJwtTokenRequestReader tokenRequestReader;

    @Autowired
    private HttpConfig httpConfig;

    public void doFilter(final ServletRequest request,
            final ServletResponse response,
            final FilterChain chain) throws IOException, ServletException {

        final HttpServletRequest httpRequest = (HttpServletRequest) request;

        // Prevent duplicate token verification
        if (httpConfig.isAuthContextHeaderCheckEnabled()
                && Objects.nonNull(httpRequest.getHeader(httpConfig.getAuthContextHeaderName()))) {
            chain.doFilter(request, response);
            return;
        }

        try {
            final Optional<String> jwt = tokenRequestReader.getRawToken(httpRequest);
            if (jwt.isPresent()) {
                final JwtAuthenticationToken token = new JwtAuthenticationToken(jwt.get());
                Authentication authResult = authenticationManager.authenticate(token);
                // Same inheritable thread-local switch as in the other JWT filter; it applies to
                // SecurityContextHolder as a whole.
                SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
                SecurityContextHolder.getContext().setAuthentication(authResult);
            }
        } catch (TokenAuthenticationException e) {
            // Uses the commons-logging logger inherited from GenericFilterBean, not the log field.
            // The stack trace goes to standard error only when debug is enabled.
            logger.warn(String.format("Unable to perform jwt authentication. Message: %s", e.getMessage()));
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            // With the context cleared, later filters and access rules see the request as
            // anonymous instead of rejecting it here.
            SecurityContextHolder.clearContext();
        }
        // Reached after success, after a missing token and after a caught failure alike.
        chain.doFilter(request, response);
    }
}
