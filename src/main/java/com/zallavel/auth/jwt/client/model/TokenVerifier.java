/*
 * A Spring component that turns a raw JWT string into a VerifiedToken. parseClaims checks the
 * signature and expiry through the configured JJWT parser. It then requires the header algorithm
 * to match the configured one, and requires an entry under the token's hash in Redis. verifyToken
 * then accepts only access tokens and collects their scopes. Parse errors, signature errors and a
 * missing Redis entry become INVALID_CREDENTIALS failures, and expiry becomes EXPIRED_TOKEN.
 */
package com.zallavel.auth.jwt.client.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.zallavel.auth.jwt.client.JwtConfig;
import com.zallavel.auth.jwt.client.error.TokenAuthenticationException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class TokenVerifier {
  private static final Logger log = LoggerFactory.getLogger(TokenVerifier.class);

  @Autowired
  private JwtConfig jwtConfig;

  @Autowired
  private RedisTemplate<String, String> redisTemplate;

  public VerifiedToken verifyToken(String rawToken) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(rawToken), "token is null or empty!");
    Jws<Claims> claims = parseClaims(rawToken);
    String rawTokenType =
        claims.getBody().get(ClaimTypes.TOKEN_TYPE.getName(), String.class);
    // An absent type claim and REFRESH_TOKEN are both rejected as invalid credentials. An
    // unrecognised type name makes TokenType.valueOf throw IllegalArgumentException, which is not
    // caught here.
    if (Strings.isNullOrEmpty(rawTokenType)
        || !TokenType.ACCESS_TOKEN.equals(TokenType.valueOf(rawTokenType))) {
      throw TokenAuthenticationException.newInvalidCredentialsException();
    } else {
      Claims body = claims.getBody();
      @SuppressWarnings("unchecked")
      List<String> scopes = claims.getBody().get("scopes", List.class);
      return new VerifiedToken(rawToken, claims, body, TokenType.valueOf(rawTokenType), scopes);
    }

  }


  @SuppressWarnings("unchecked")
  private Jws<Claims> parseClaims(String rawToken) {
    try {
      // The parser verifies the signature and the exp claim first, so Redis is consulted only for
      // signed, unexpired tokens.
      Jws<Claims> claims = jwtConfig.getJwtParser().parseClaimsJws(rawToken);
      String tokenAlgorithm = claims.getHeader().getAlgorithm();
      // The IllegalStateException thrown on a mismatch is not one of the caught types, so it
      // leaves this method unchanged.
      if (!jwtConfig.getSigningAlgorithm().matches(tokenAlgorithm)) {
        throw new IllegalStateException(String.format(
            "unsupported algorithm specified, requested %s",
            claims.getHeader().getAlgorithm()));
      } else {
        String tokenHash = jwtConfig.getHashAlgorithm().hash(rawToken);
        // The key is the hash of the entire raw token. A token is therefore accepted only while an
        // entry exists under this key, and deleting the entry makes later calls reject it.
        String hashLookupValue = "token:".concat(tokenHash);
        String redisValue = redisTemplate.opsForValue().get(hashLookupValue);
        if (Strings.isNullOrEmpty(redisValue)) {
          log.debug("Unable to find token hash {} redis cache.", tokenHash);
          throw TokenAuthenticationException.newInvalidCredentialsException();
        } else {
          log.debug("found claims issued at {} in raw token {}",
              claims.getBody().getIssuedAt(), tokenHash);
          return claims;
        }
      }
    } catch (UnsupportedJwtException | MalformedJwtException
        | IllegalArgumentException | SignatureException e) {
      // The TokenAuthenticationException thrown above is not one of these types, so it passes
      // through as is. IllegalArgumentException from the parser is mapped to invalid credentials.
      throw TokenAuthenticationException.newInvalidCredentialsException(e.getMessage());
    } catch (ExpiredJwtException expired) {
      throw TokenAuthenticationException
          .newExpiredTokenException(String
              .format("Token has expired, original message: %s", expired.getMessage()));
    }
  }

}
