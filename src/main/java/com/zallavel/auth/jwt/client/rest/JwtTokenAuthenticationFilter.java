/*
 * Servlet filter that reads a raw JWT from each request, authenticates it through the
 * AuthenticationManager and stores the result in the SecurityContextHolder. A request without a
 * token passes through unauthenticated. A TokenAuthenticationException clears the context, sends
 * the request to the unauthorized entry point and stops the chain. The manager and token reader
 * are field-injected, so they are only set when Spring manages this filter as a bean.
 */
package com.zallavel.auth.jwt.client.rest;

import com.google.common.base.Preconditions;
import com.zallavel.auth.jwt.client.error.TokenAuthenticationException;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.filter.GenericFilterBean;

public class JwtTokenAuthenticationFilter extends GenericFilterBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtTokenAuthenticationFilter.class);
    /**
     * Writes the response for failed token authentication; the constructor rejects null.
     */
    private AuthenticationEntryPoint unauthorizedEntryPoint;

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private RawJwtTokenRequestReader tokenRequestReader;

    public JwtTokenAuthenticationFilter(AuthenticationEntryPoint unauthorizedEntryPoint) {
        Preconditions.checkNotNull(unauthorizedEntryPoint, "unauthorizedEntryPoint is null!");
        this.unauthorizedEntryPoint = unauthorizedEntryPoint;
    }

    public void doFilter(ServletRequest request, ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        // Only TokenAuthenticationException is caught. Other exceptions from the reader or manager
        // leave the filter, such as IllegalArgumentException for an empty token string.
        try {
            final Optional<String> jwt = tokenRequestReader.getRawToken(httpRequest);
            if (jwt.isPresent()) {
                final JwtAuthenticationToken token = new JwtAuthenticationToken(jwt.get());
                Authentication authResult = authenticationManager.authenticate(token);
                // Switches the holder to inheritable thread-local storage before the context is
                // set, so threads started from this thread inherit the authentication. The setting
                // applies to SecurityContextHolder as a whole.
                SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
                SecurityContextHolder.getContext().setAuthentication(authResult);
            }
        } catch (TokenAuthenticationException e) {
            LOGGER.warn("Unable to perform jwt authentication, original message {}", e.getMessage(), e);
            SecurityContextHolder.clearContext();
            unauthorizedEntryPoint.commence(httpRequest, httpResponse, e);
            // Skipping chain.doFilter makes the entry point's response final for this request.
            return;
        }

        chain.doFilter(request, response);
    }

}
