/*
 * Turns the current thread's Spring Security authentication into an AuthContextHolder. An empty
 * Optional means that no authentication is set or that the principal is the anonymous-user string;
 * any other principal, whatever its type, is wrapped. Debug logging describes the principal before
 * that choice is made.
 */
package com.zallavel.auth.jwt.client.context;

import com.zallavel.auth.jwt.client.model.AuthContext;

import java.util.Optional;

import org.keycloak.KeycloakPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class AuthContextHolderResolver {

    private static final Logger log = LoggerFactory.getLogger(AuthContextHolderResolver.class);

    public Optional<AuthContextHolder> resolve() {

        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        if (auth != null) {
            final Object principal = auth.getPrincipal();

            if (log.isDebugEnabled()) {
                logUserInfo(principal);
            }

            // Spring Security's anonymous filter uses the string anonymousUser as its default
            // principal; the match ignores case, and any other String principal is still wrapped.
            if (String.class.isAssignableFrom(principal.getClass()) && "anonymousUser".equalsIgnoreCase((String)principal)) {
                return Optional.empty();
            } else {
                return Optional.of(new AuthContextHolder(principal));
            }
        }

        return Optional.empty();
    }

    private void logUserInfo(Object principal) {
        // Only the log message depends on the principal type: an AuthContext reports the user id
        // and the sizes of its program and exception permissions, a KeycloakPrincipal reports its
        // token id, and anything else reports only its class.
        if (AuthContext.class.isAssignableFrom(principal.getClass())) {
            final AuthContext context = (AuthContext) principal;
            log.debug("creating AuthContext from request for user {} with access to {} programs and {} exceptions",
                    context.getUserId(), context.getPermissions().getProgramPermissions().size(),
                    context.getPermissions().getExceptionPermissions().size());
        } else if (KeycloakPrincipal.class.isAssignableFrom(principal.getClass())) {
            final KeycloakPrincipal context = (KeycloakPrincipal) principal;
            log.debug("creating AuthContext from request for user {}", context.getKeycloakSecurityContext().getToken().getId());
        } else {
            log.debug("Unknown token type {}", principal.getClass());
        }
    }


}
