/*
 * Resolver backed by the auth context of the current request. Each method asks the injected
 * AuthContextHolderResolver for a holder and reads the access token or the realm from its
 * originator context. A missing holder gives an empty result from both methods. The two methods
 * resolve independently, so the interceptor, which asks for both, causes two lookups per request.
 */
package com.zallavel.services.client.security.rest;

import com.zallavel.auth.jwt.client.context.AuthContextHolder;
import com.zallavel.auth.jwt.client.context.AuthContextHolderResolver;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityContextAwareCurrentAccessTokenResolver implements CurrentAccessTokenResolver {

    private final static Logger log = LoggerFactory.getLogger(SecurityContextAwareCurrentAccessTokenResolver.class);


    @Autowired
    private AuthContextHolderResolver authContextHolderResolver;

    @Override
    public Optional<String> getCurrentAccessToken() {
        Optional<AuthContextHolder> authContextHolder = authContextHolderResolver.resolve();
        if(authContextHolder.isPresent()) {
            // A present holder must carry a non-null access token, because Optional.of throws
            // NullPointerException on null. The realm method below maps null to empty instead.
            String currentAccessToken = authContextHolder.get().getOriginatorContext().getAccessToken();
            log.debug("Found a current access token in request");
            return Optional.of(currentAccessToken);
        }

        return Optional.empty();
    }

    @Override
    public Optional<String> getCurrentRealm() {
        Optional<AuthContextHolder> authContextHolder = authContextHolderResolver.resolve();
        if(!authContextHolder.isPresent()) {
            return Optional.empty();
        }
        String currentRealm = authContextHolder.get().getOriginatorContext().getRealm();
        // A holder without a realm is treated the same as no holder at all.
        if(Objects.isNull(currentRealm)) {
            return Optional.empty();
        }
        log.debug("Found a current realm in request.");
        return Optional.of(currentRealm);
    }
}
