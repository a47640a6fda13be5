package com.zallavel;

import static com.zallavel.TestSignInServer.claims;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallavel.auth.jwt.client.error.FailureType;
import com.zallavel.auth.jwt.client.error.TokenAuthenticationException;
import com.zallavel.auth.jwt.client.model.TokenVerifier;
import com.zallavel.auth.jwt.client.rest.RawJwtTokenRequestReader;

import io.jsonwebtoken.SignatureAlgorithm;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;

@SpringBootTest(classes = TestApplication.class)
class TokenVerificationTest {

    private final TestSignInServer signIn = TestApplication.SIGN_IN;

    @Autowired
    private TokenVerifier verifier;

    @Autowired
    private RawJwtTokenRequestReader reader;

    @Test
    void verifierRejectsEveryTokenButAStoredUnexpiredAccessToken() {
        Map<String, Object> claims = claims("frank", "ACCESS_TOKEN");
        assertFailure(FailureType.INVALID_CREDENTIALS, signIn.jwt(claims) + "x");
        assertFailure(FailureType.INVALID_CREDENTIALS, signIn.jwt(claims("frank", "REFRESH_TOKEN")));
        assertFailure(FailureType.EXPIRED_TOKEN, signIn.sign(SignatureAlgorithm.HS256, claims, Duration.ofSeconds(-10), true));
        assertFailure(FailureType.INVALID_CREDENTIALS, signIn.sign(SignatureAlgorithm.HS256, claims, Duration.ofHours(1), false));
        String otherAlgorithm = signIn.sign(SignatureAlgorithm.HS512, claims, Duration.ofHours(1), true);
        assertThrows(IllegalStateException.class, () -> verifier.verifyToken(otherAlgorithm));
    }

    @Test
    void readerTakesTheTokenAfterThePrefixAndRejectsOtherHeaders() {
        assertEquals(Optional.empty(), reader.getRawToken(new MockHttpServletRequest()));
        assertEquals(Optional.of("abc"), reader.getRawToken(request("Bearer abc")));
        for (String header : new String[] {"Bearer", "Basic abc"}) {
            TokenAuthenticationException e = assertThrows(TokenAuthenticationException.class, () -> reader.getRawToken(request(header)));
            assertEquals(FailureType.INVALID_HEADER_SYNTAX, e.getFailureType());
        }
    }

    private void assertFailure(FailureType expected, String token) {
        assertEquals(expected, assertThrows(TokenAuthenticationException.class, () -> verifier.verifyToken(token)).getFailureType());
    }

    private static MockHttpServletRequest request(String authorization) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", authorization);
        return request;
    }
}
