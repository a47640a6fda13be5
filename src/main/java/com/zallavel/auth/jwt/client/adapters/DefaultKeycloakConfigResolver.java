/*
 * Gives subclasses a per-realm Keycloak client secret looked up in the Spring Environment; the
 * subclass does the actual config resolution.
 */
package com.zallavel.auth.jwt.client.adapters;

import com.google.common.base.Preconditions;

import java.util.Objects;

import org.keycloak.adapters.KeycloakConfigResolver;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Retrieves the Keycloak client secret based on the specified realm.
 *
 *
 */
@Component
public abstract class DefaultKeycloakConfigResolver implements KeycloakConfigResolver {

    @Autowired
    private Environment environment;

    protected String getClientSecret(final String realm) {
        Preconditions.checkNotNull(realm, "Realm is null!!");
        // The realm is upper-cased into the property name, so realm "sales" reads
        // KEYCLOAK_AUTH_CLIENT_SECRET_SALES from any source the Environment covers.
        final String secretPropertyName = "KEYCLOAK_AUTH_CLIENT_SECRET_" + realm.toUpperCase();
        final String secret = environment.getProperty(secretPropertyName);
        // A missing property stops resolution with the exact expected name instead of building a
        // deployment without a secret.
        if (Objects.isNull(secret)) {
            throw new IllegalStateException("Configure Keycloak client secret property " + secretPropertyName);
        }
        return secret;
    }
}
