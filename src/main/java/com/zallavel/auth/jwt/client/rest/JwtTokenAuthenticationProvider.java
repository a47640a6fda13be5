/*
 * Authentication provider for JwtAuthenticationToken. If the security context already holds an
 * authenticated user, it returns that user. Otherwise it verifies the raw token with the
 * TokenVerifier, accepts only access tokens, and gives the token an AuthContext principal built
 * from the verified token. Failures during verification surface as TokenAuthenticationException,
 * which the shown JWT filters catch.
 */
package com.zallavel.auth.jwt.client.rest;

import com.google.common.base.Preconditions;
import com.zallavel.auth.jwt.client.error.FailureType;
import com.zallavel.auth.jwt.client.error.TokenAuthenticationException;
import com.zallavel.auth.jwt.client.model.AuthContext;
import com.zallavel.auth.jwt.client.model.TokenVerifier;
import com.zallavel.auth.jwt.client.model.VerifiedToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class JwtTokenAuthenticationProvider implements AuthenticationProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtTokenAuthenticationProvider.class);

    @Autowired
    private TokenVerifier tokenVerifier;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The caller may get back this existing Authentication rather than the token it passed, so
        // the result is not always a JwtAuthenticationToken.
        Authentication existingAuthentication = SecurityContextHolder.getContext().getAuthentication();
        if (existingAuthentication != null && existingAuthentication.isAuthenticated()) {
            LOGGER.debug("request is already authenticated, skipping requested authentication!");
            return existingAuthentication;
        }
        // These checks run before the try block, so a null gives NullPointerException and a wrong
        // type gives IllegalArgumentException, and neither is wrapped.
        Preconditions.checkNotNull(authentication, "authentication is null!");
        Preconditions.checkArgument(authentication instanceof JwtAuthenticationToken, String.format("Invalid Authentication type, authentication must be of type %s, found %s", JwtAuthenticationToken.class.getName(), authentication.getClass().getName()));
        JwtAuthenticationToken authToken = (JwtAuthenticationToken) authentication;
        LOGGER.debug("processing authentication request {}", authentication);
        try {
            VerifiedToken verifiedToken = tokenVerifier.verifyToken(authToken.getRawValue());
            // A token that verifies but is not an access token is rejected as invalid credentials.
            if (!verifiedToken.isAccessToken()) {
                throw TokenAuthenticationException.newInvalidCredentialsException();
            }
            // The principal is set before the token is marked authenticated, so getAuthorities has
            // an AuthContext to read from.
            authToken.setPrincipal(AuthContext.newAuthContext(verifiedToken));
            authToken.setAuthenticated(true);
            return authToken;
        } catch (TokenAuthenticationException e) {
            // Rethrown as is, so its failure type is kept instead of being rewrapped as UNKNOWN by
            // the next catch.
            throw e;
        } catch (Exception e) {
            throw new TokenAuthenticationException(String.format("Unable to process token, original message: %s", e.getMessage()), e, FailureType.UNKNOWN);
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Lets the AuthenticationManager send only JwtAuthenticationToken and its subclasses to
        // this provider.
        return JwtAuthenticationToken.class.isAssignableFrom(authentication);
    }

}
