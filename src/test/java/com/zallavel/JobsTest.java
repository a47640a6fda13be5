/*
 * Boots TestApplication and drives requests through MockMvc with the springSecurityFilterChain in
 * front, so each request passes through both security chains. Tokens come from the shared
 * TestSignInServer: jwt signs library tokens from claims, and keycloakToken builds realm tokens.
 * The same server answers token requests, records the last one, and serves a /body resource whose
 * status is chosen by a query parameter. One test covers each job of the library: strict and
 * lenient JWT, Keycloak realms, caller context and permissions, AuthApi, outbound relay, the
 * validating template and the token repository.
 */
package com.zallavel;

import static com.zallavel.TestSignInServer.SERVICE_PASSWORD;
import static com.zallavel.TestSignInServer.SERVICE_USER;
import static com.zallavel.TestSignInServer.claims;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavel.auth.jwt.client.model.TokenVerifier;
import com.zallavel.auth.jwt.client.model.token.CachedJwtToken;
import com.zallavel.auth.jwt.client.redis.JwtTokenRepository;
import com.zallavel.services.client.security.jwt.AuthApi;
import com.zallavel.services.client.security.jwt.AuthApiClientConfig;
import com.zallavel.services.client.security.jwt.resource.AuthApiCredentialsData;
import com.zallavel.services.client.security.jwt.resource.AuthTokensResource;
import com.zallavel.services.client.security.rest.SecureRestTemplateFactory;
import com.zallavel.services.client.security.rest.SecureRestTemplateFactory.FactoryOptions;
import com.zallavel.services.client.security.rest.ValidatableRestTemplate;

import io.jsonwebtoken.Jwts;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.servlet.Filter;
import javax.validation.ConstraintViolationException;
import javax.validation.constraints.NotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * One test a job of the library, joined as TestApplication joins it.
 */
@SpringBootTest(classes = TestApplication.class)
class JobsTest {

    /**
     * The same sign-in server that TestApplication configures, so tokens signed here verify in the
     * application.
     */
    private final TestSignInServer signIn = TestApplication.SIGN_IN;
    private MockMvc mvc;

    @Autowired
    private WebApplicationContext context;

    @Autowired
    @Qualifier("springSecurityFilterChain")
    private Filter securityFilterChain;

    @Autowired
    private TokenVerifier tokenVerifier;

    @Autowired
    private SecureRestTemplateFactory factory;

    @Autowired
    private JwtTokenRepository repository;

    @BeforeEach
    void setUp() {
        // webAppContextSetup alone applies no servlet filters; without addFilters, requests would
        // reach the controllers with no authentication step.
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(securityFilterChain).build();
    }

    @Test
    void strictJwtAuthenticationAcceptsAStoredTokenAndAnswers401Otherwise() throws Exception {
        String token = signIn.jwt(claims("alice", "ACCESS_TOKEN"));
        mvc.perform(get("/api/me").header("Authorization", "Bearer " + token))
                .andExpect(status().isOk()).andExpect(jsonPath("$.username").value("alice"));
        // Appending "x" breaks the signature; "Bearer" with no token and a missing header are also
        // refused with 401.
        mvc.perform(get("/api/me").header("Authorization", "Bearer " + token + "x")).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/me").header("Authorization", "Bearer")).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/me")).andExpect(status().isUnauthorized());
    }

    @Test
    void lenientJwtAuthenticationSkipsWithTheRealmHeaderAndGoesOnAfterAFailure() throws Exception {
        String token = signIn.jwt(claims("bob", "ACCESS_TOKEN"));
        mvc.perform(get("/v1/me").header("Authorization", "Bearer " + token))
                .andExpect(status().isOk()).andExpect(jsonPath("$.username").value("bob"));
        // With the AuthContext realm header, the lenient filter leaves the token alone and no
        // username is set. A broken token or a Basic header does not stop the request either: it
        // still answers 200, with no caller.
        mvc.perform(get("/v1/me").header("Authorization", "Bearer " + token).header("AuthContext", "demo"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.username").doesNotExist());
        mvc.perform(get("/v1/me").header("Authorization", "Bearer " + token + "x"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.username").doesNotExist());
        mvc.perform(get("/v1/me").header("Authorization", "Basic abc"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.username").doesNotExist());
    }

    @Test
    void keycloakAuthenticationPerRealmMakesProgramPermissionsOfRoles() throws Exception {
        // Roles are given per program client under resource_access. In the expectations below,
        // program 42 with CanView and CanEdit becomes READWRITE, and program 7 with only CanEnroll
        // becomes WRITE.
        String token = signIn.keycloakToken("demo", Map.of("sub", "kc-user", "userId", 9, "userUuid", "uuid-kc", "userType", "USER",
                "resource_access", Map.of("program:42", Map.of("roles", List.of("CanView", "CanEdit")),
                        "program:7", Map.of("roles", List.of("CanEnroll")))));
        mvc.perform(get("/me?program=42").header("Authorization", "Bearer " + token).header("AuthContext", "demo"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.username").value("kc-user"))
                .andExpect(jsonPath("$.userId").value(9)).andExpect(jsonPath("$.realm").value("demo"))
                .andExpect(jsonPath("$.program").value("READWRITE"));
        mvc.perform(get("/me?program=7").header("Authorization", "Bearer " + token).header("AuthContext", "demo"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.program").value("WRITE"));
        // With a realm given, a broken signature is refused outright, unlike on /v1/me.
        mvc.perform(get("/me").header("Authorization", "Bearer " + token + "x").header("AuthContext", "demo"))
                .andExpect(status().isUnauthorized());
        // without a realm there is no deployment to authenticate against
        mvc.perform(get("/me").header("Authorization", "Bearer " + token)).andExpect(status().isUnauthorized());
        // With no header at all, the Keycloak chain answers 401.
        mvc.perform(get("/me")).andExpect(status().isUnauthorized());
        // a JWT without the realm header is authenticated ahead of Keycloak, which then stays out
        String jwt = signIn.jwt(claims("carol", "ACCESS_TOKEN"));
        mvc.perform(get("/me").header("Authorization", "Bearer " + jwt))
                .andExpect(status().isOk()).andExpect(jsonPath("$.username").value("carol"));
    }

    @Test
    void callersContextAndPermissionsComeFromTheToken() throws Exception {
        String token = signIn.jwt(claims("dave", "ACCESS_TOKEN"));
        // Each expected value follows from TestSignInServer.claims for "dave": userId 7, uuid
        // "uuid-dave", realm demo, program 42 READWRITE, exception 5 READ and the ADMIN role. The
        // authorities are compared as the text "[read, write]".
        mvc.perform(get("/api/me?program=42&exception=5&role=ADMIN").header("Authorization", "Bearer " + token))
                .andExpect(status().isOk()).andExpect(jsonPath("$.userId").value(7))
                .andExpect(jsonPath("$.userUuid").value("uuid-dave")).andExpect(jsonPath("$.userType").value("USER"))
                .andExpect(jsonPath("$.realm").value("demo")).andExpect(jsonPath("$.authorities").value("[read, write]"))
                .andExpect(jsonPath("$.program").value("READWRITE")).andExpect(jsonPath("$.exception").value("READ"))
                .andExpect(jsonPath("$.hasRole").value(true));
    }

    @Test
    void authApiFetchesTokensFromTheAuthService() throws Exception {
        AuthApiClientConfig config = new AuthApiClientConfig(signIn.uri());
        // authenticate returns a future, and get() waits on the single-thread executor for the
        // token answer.
        AuthTokensResource tokens = new AuthApi(config, Executors.newSingleThreadExecutor())
                .authenticate(new AuthApiCredentialsData(SERVICE_USER, SERVICE_PASSWORD, 3)).get();
        // The server records the body of the last token request, so the exact credentials sent,
        // including application type 3, can be compared.
        assertEquals(Map.of("username", SERVICE_USER, "password", SERVICE_PASSWORD, "applicationTypeId", 3), signIn.lastTokenRequest);
        assertEquals(SERVICE_USER, tokenVerifier.verifyToken(tokens.getAccessToken()).getBody().getSubject());
        // The refresh token is signed with the test SECRET and has the type claim REFRESH_TOKEN.
        assertEquals("REFRESH_TOKEN", Jwts.parser().setSigningKey(TestSignInServer.SECRET)
                .parseClaimsJws(tokens.getRefreshToken()).getBody().get("type"));
        // The refresh URI is the configured base URI with "/token/refresh" appended.
        assertEquals(signIn.uri() + "/token/refresh", config.getRefreshTokenResourceUriBuilder().toUriString());
    }

    @Test
    void outboundCallsForwardTheCurrentTokenOrFetchOne() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // /api/relay is open, so this anonymous call has no current token and the template fetches
        // one with the service credentials; the downstream answer echoes the Authorization header
        // and realm it received.
        String anonymous = mvc.perform(get("/api/relay")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        String fetched = json.readTree(anonymous).get("authorization").asText().substring("Bearer ".length());
        assertEquals(SERVICE_USER, tokenVerifier.verifyToken(fetched).getBody().getSubject());
        // asText yields "null" here, so no realm was forwarded with the fetched token, as
        // OutboundTest also shows.
        assertEquals("null", json.readTree(anonymous).get("realm").asText());

        String token = signIn.jwt(claims("erin", "ACCESS_TOKEN"));
        // With a caller token, the relay forwards exactly that token and the caller's realm
        // "demo".
        mvc.perform(get("/api/relay").header("Authorization", "Bearer " + token)).andExpect(status().isOk())
                .andExpect(jsonPath("$.authorization").value("Bearer " + token)).andExpect(jsonPath("$.realm").value("demo"));
    }

    @Test
    void validatableTemplateChecksBodiesButNotErrorEntities() {
        // The validatable option makes the factory return a ValidatableRestTemplate, which checks
        // response bodies against Named's @NotNull.
        RestTemplate template = factory.newRestTemplate(FactoryOptions.builder().validatable(true).build());
        assertTrue(template instanceof ValidatableRestTemplate);
        assertEquals("x", template.getForEntity(signIn.uri() + "/body?status=200&name=x", Named.class).getBody().name);
        // A 200 body without a name breaks @NotNull and throws, while the 400 and 503 entities
        // below come back unchecked with their status.
        assertThrows(ConstraintViolationException.class, () -> template.getForEntity(signIn.uri() + "/body?status=200", Named.class));
        assertEquals(400, template.getForEntity(signIn.uri() + "/body?status=400", Named.class).getStatusCodeValue());
        assertEquals(503, template.getForEntity(signIn.uri() + "/body?status=503", Named.class).getStatusCodeValue());
        // A delete has no response body to validate and must not throw.
        template.delete(signIn.uri() + "/body?status=200");
    }

    @Test
    void tokenRepositoryStoresCachedTokens() {
        CachedJwtToken token = new CachedJwtToken();
        String hash = UUID.randomUUID().toString();
        // The hash is the id the repository keys on; a random value keeps this entry apart from
        // any other stored token.
        ReflectionTestUtils.setField(token, "hash", hash);
        repository.save(token);
        assertEquals(hash, ReflectionTestUtils.getField(repository.findById(hash).orElseThrow(), "hash"));
        repository.deleteById(hash);
        assertFalse(repository.existsById(hash));
    }

    static class Named {
        @NotNull
        public String name;
    }
}
