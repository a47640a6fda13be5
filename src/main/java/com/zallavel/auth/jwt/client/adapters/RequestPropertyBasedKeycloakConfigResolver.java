/*
 * Picks the Keycloak deployment for each request from the realm the caller names in the
 * auth-context header or, failing that, in a query parameter with the same name. Each realm's
 * deployment is built once from the shared adapter config file, with the realm and its client
 * secret put in, and then kept in a concurrent map for later requests. A request that names no
 * realm gets an unconfigured bearer-only deployment.
 */
package com.zallavel.auth.jwt.client.adapters;

import com.google.common.base.Preconditions;
import com.zallavel.auth.jwt.client.HttpConfig;

import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.spi.HttpFacade;
import org.keycloak.representations.adapters.config.AdapterConfig;

/**
 * Keycloak configuration resolver supporting dynamic realm switch during runtime processed off incoming request.
 *
 *
 */
public class RequestPropertyBasedKeycloakConfigResolver extends DefaultKeycloakConfigResolver {

    /**
     * Keyed by the realm string exactly as received, so "Sales" and "sales" get separate entries
     * even though both read the same upper-cased secret property.
     */
    private final Map<String, KeycloakDeployment> cache = new ConcurrentHashMap<>();
    private final HttpConfig httpConfig;
    private final String keycloakConfigPath;

    public RequestPropertyBasedKeycloakConfigResolver(final HttpConfig httpConfig, final String keycloakConfigPath) {
        Preconditions.checkNotNull(httpConfig, "httpConfig is null !!");
        Preconditions.checkNotNull(keycloakConfigPath, "keycloakConfigPath is null !!");
        this.httpConfig = httpConfig;
        this.keycloakConfigPath = keycloakConfigPath;
    }

    @Override
    public KeycloakDeployment resolve(final HttpFacade.Request request) {
        String realm = request.getHeader(httpConfig.getAuthContextHeaderName());
        if (Objects.isNull(realm)) {
            realm = request.getQueryParamValue(httpConfig.getAuthContextHeaderName());
        }
        if (Objects.isNull(realm)) {
            // Without a realm there is nothing to authenticate against: a bearer-only deployment
            // that is not configured lets the entry point answer 401.
            final KeycloakDeployment unconfigured = new KeycloakDeployment();
            unconfigured.setBearerOnly(true);
            return unconfigured;
        }
        if (cache.containsKey(realm)) {
           return cache.get(realm);
        }
        // The file is read again for each new realm because setRealm and the secret change the
        // loaded AdapterConfig, so each deployment needs its own copy.
        final InputStream is = getClass().getResourceAsStream(keycloakConfigPath);
        if (Objects.isNull(is)) {
            throw new IllegalStateException(String.format("Not able to find the file %s", keycloakConfigPath));
        }
        final AdapterConfig adapterConfig = KeycloakDeploymentBuilder.loadAdapterConfig(is);
        adapterConfig.setRealm(realm);
        // Adds the realm's secret to the credentials map read from the file, replacing any
        // "secret" entry the file already holds.
        adapterConfig.getCredentials().put("secret", getClientSecret(realm));
        final KeycloakDeployment deployment = KeycloakDeploymentBuilder.build(adapterConfig);
        cache.put(realm, deployment);
        return deployment;
    }
}
