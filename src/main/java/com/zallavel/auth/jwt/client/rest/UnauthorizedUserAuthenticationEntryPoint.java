/*
 * Spring Security entry point that answers every unauthenticated access with HTTP 401 through
 * sendError. When an exception is supplied, its message becomes the error text; otherwise a fixed
 * generic message is used, and the servlet container renders the error response.
 */
package com.zallavel.auth.jwt.client.rest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class UnauthorizedUserAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnauthorizedUserAuthenticationEntryPoint.class);

    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response,
                         AuthenticationException authException)
            throws IOException, ServletException {
        // The null check keeps getMessage from failing when the framework passes no exception.
        if (authException != null) {
            LOGGER.debug("authentication exception was raised, original message is {}", authException);
            // The exception's message is passed to the client as the reason text of the 401.
            response.sendError(HttpStatus.UNAUTHORIZED.value(), authException.getMessage());
        } else {
            response.sendError(HttpStatus.UNAUTHORIZED.value(), "An Unknown error was encountered!");
        }
    }
}
