/*
 * Exercises JwtAuthenticationInterceptor and SecureRestTemplateFactory without contacting any
 * downstream service. intercept runs an interceptor on a mock request whose execution returns an
 * empty 200 without sending anything, then returns the headers the interceptor set. resolver
 * builds a CurrentAccessTokenResolver with fixed answers, and authApi fetches tokens from the
 * shared sign-in server.
 */
package com.zallavel;

import static com.zallavel.TestSignInServer.SERVICE_PASSWORD;
import static com.zallavel.TestSignInServer.SERVICE_USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallavel.auth.jwt.client.model.TokenVerifier;
import com.zallavel.services.client.security.jwt.ApiCredentialsOptions;
import com.zallavel.services.client.security.jwt.AuthApi;
import com.zallavel.services.client.security.jwt.AuthApiClientConfig;
import com.zallavel.services.client.security.rest.CurrentAccessTokenResolver;
import com.zallavel.services.client.security.rest.JwtAuthenticationInterceptor;
import com.zallavel.services.client.security.rest.RestfulErrorHandler;
import com.zallavel.services.client.security.rest.SecureRestTemplateFactory;
import com.zallavel.services.client.security.rest.SecureRestTemplateFactory.FactoryOptions;
import com.zallavel.services.client.security.rest.ValidatableRestTemplate;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Executors;

import javax.validation.Validator;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = TestApplication.class)
class OutboundTest {

    private final AuthApi authApi = new AuthApi(new AuthApiClientConfig(TestApplication.SIGN_IN.uri()), Executors.newSingleThreadExecutor());

    @Autowired
    private TokenVerifier verifier;

    @Autowired
    private Validator validator;

    @Test
    void interceptorForwardsTheCurrentTokenAndRealmElseFetchesOneElseFails() throws IOException {
        CurrentAccessTokenResolver current = resolver(Optional.of("current-token"), Optional.of("demo"));
        // With reuse on and a token present, the constructor without an AuthApi is enough: the
        // token and realm are copied into the Authorization and AuthContext headers.
        HttpHeaders forwarded = intercept(new JwtAuthenticationInterceptor(new ApiCredentialsOptions(null, null, 0, true, current)));
        assertEquals("Bearer current-token", forwarded.getFirst("Authorization"));
        assertEquals("demo", forwarded.getFirst("AuthContext"));

        // With reuse off, a token is fetched with the credentials even though the resolver has
        // one, and no AuthContext header is set.
        HttpHeaders fetched = intercept(new JwtAuthenticationInterceptor(authApi,
                new ApiCredentialsOptions(SERVICE_USER, SERVICE_PASSWORD, 1, false, current)));
        assertEquals(SERVICE_USER, verifier.verifyToken(fetched.getFirst("Authorization").substring("Bearer ".length())).getBody().getSubject());
        assertNull(fetched.getFirst("AuthContext"));

        // Reuse is on but the resolver finds nothing, so the call fails. The message must not show
        // the password, which fits ApiCredentialsOptions leaving it out of toString.
        JwtAuthenticationInterceptor neither = new JwtAuthenticationInterceptor(authApi,
                new ApiCredentialsOptions(SERVICE_USER, "not-to-be-shown", 0, true, resolver(Optional.empty(), Optional.empty())));
        RuntimeException e = assertThrows(RuntimeException.class, () -> intercept(neither));
        assertFalse(e.getMessage().contains("not-to-be-shown"));
    }

    @Test
    void factoryMakesSecureAndValidatableTemplatesAsAsked() {
        // With reuse off, the options need no resolver, so null is passed.
        ApiCredentialsOptions options = new ApiCredentialsOptions(SERVICE_USER, SERVICE_PASSWORD, 1, false, null);
        SecureRestTemplateFactory factory = new SecureRestTemplateFactory(authApi, options);
        // Empty FactoryOptions give a plain RestTemplate with no interceptors and a
        // RestfulErrorHandler, while the no-argument newRestTemplate adds the JWT interceptor
        // first.
        RestTemplate plain = factory.newRestTemplate(FactoryOptions.builder().build());
        assertTrue(plain.getInterceptors().isEmpty());
        assertFalse(plain instanceof ValidatableRestTemplate);
        assertTrue(plain.getErrorHandler() instanceof RestfulErrorHandler);
        assertTrue(factory.newRestTemplate().getInterceptors().get(0) instanceof JwtAuthenticationInterceptor);
        // This factory was built without a Validator, so asking for a validatable template throws.
        assertThrows(IllegalStateException.class, () -> factory.newRestTemplate(FactoryOptions.builder().validatable(true).build()));
        // The constructor without an AuthApi rejects these options, whose reuse flag is false.
        assertThrows(IllegalArgumentException.class, () -> new SecureRestTemplateFactory(options, validator));
    }

    private static HttpHeaders intercept(JwtAuthenticationInterceptor interceptor) throws IOException {
        MockClientHttpRequest request = new MockClientHttpRequest();
        // The body is empty, and the execution returns a 200 without sending, so only the headers
        // set on the request are checked.
        interceptor.intercept(request, new byte[0], (sent, body) -> new MockClientHttpResponse(new byte[0], HttpStatus.OK));
        return request.getHeaders();
    }

    private static CurrentAccessTokenResolver resolver(Optional<String> token, Optional<String> realm) {
        return new CurrentAccessTokenResolver() {
            @Override
            public Optional<String> getCurrentAccessToken() {
                return token;
            }

            @Override
            public Optional<String> getCurrentRealm() {
                return realm;
            }
        };
    }
}
