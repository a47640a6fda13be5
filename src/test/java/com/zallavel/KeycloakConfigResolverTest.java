/*
 * Resolves Keycloak deployments through the library's KeycloakConfigResolver bean, wrapping mock
 * servlet requests in SimpleHttpFacade. The realm can come from the AuthContext header or the
 * query parameter, and the same realm yields the same deployment object. A realm with no
 * configured client secret is refused with an IllegalStateException that names the property
 * expected for it.
 */
package com.zallavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.keycloak.adapters.KeycloakConfigResolver;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.springsecurity.facade.SimpleHttpFacade;
import org.keycloak.adapters.spi.HttpFacade;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

@SpringBootTest(classes = TestApplication.class)
class KeycloakConfigResolverTest {

    @Autowired
    private KeycloakConfigResolver resolver;

    @Test
    void realmComesFromTheHeaderOrQueryParameterWithOneDeploymentEach() {
        MockHttpServletRequest byHeader = new MockHttpServletRequest();
        byHeader.addHeader("AuthContext", "demo");
        KeycloakDeployment deployment = resolver.resolve(facade(byHeader));
        assertEquals("demo", deployment.getRealm());
        assertEquals("demo-secret", deployment.getResourceCredentials().get("secret"));

        MockHttpServletRequest byParameter = new MockHttpServletRequest();
        // MockHttpServletRequest does not parse its query string into parameters, so both are set
        // for the resolver to read.
        byParameter.setQueryString("AuthContext=demo");
        byParameter.setParameter("AuthContext", "demo");
        // assertSame shows that the deployment for a realm is reused, not rebuilt.
        assertSame(deployment, resolver.resolve(facade(byParameter)));
    }

    @Test
    void aRealmWithoutItsSecretIsRefused() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("AuthContext", "other");
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> resolver.resolve(facade(request)));
        // The property name is a fixed prefix followed by the realm in upper case: "other" becomes
        // ..._OTHER.
        assertEquals("Configure Keycloak client secret property KEYCLOAK_AUTH_CLIENT_SECRET_OTHER", e.getMessage());
    }

    private static HttpFacade.Request facade(MockHttpServletRequest request) {
        // Only the request side of the facade is used; the response is there because the
        // constructor needs one.
        return new SimpleHttpFacade(request, new MockHttpServletResponse()).getRequest();
    }
}
