/*
 * The result of token verification. It holds the raw token, the parsed JWS, its claims body, the
 * token type and the scopes, and turns the scopes into Spring authorities.
 */
package com.zallavel.auth.jwt.client.model;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class VerifiedToken {

  private final String token;
  private final Jws<Claims> claims;
  private final TokenType tokenType;
  /**
   * TokenVerifier passes the JWS body here, so this normally holds the same claims as
   * claims.getBody().
   */
  private final Claims body;
  private final List<String> scopes;

  public VerifiedToken(String token, Jws<Claims> claims, Claims body, TokenType tokenType,
      List<String> scopes) {
    super();
    this.token = token;
    this.claims = claims;
    this.tokenType = tokenType;
    this.scopes = scopes;
    this.body = body;
  }

  public String getToken() {
    return token;
  }

  public Jws<Claims> getAllClaims() {
    return claims;
  }

  public TokenType getTokenType() {
    return tokenType;
  }

  public List<GrantedAuthority> getAuthorities() {
    // Null or empty scopes give an empty list. Otherwise each scope string, such as read, becomes
    // a SimpleGrantedAuthority of that name, in the same order and with duplicates kept.
    if (scopes == null || scopes.isEmpty()) {
      return Collections.emptyList();
    } else {
      return scopes.stream().map(authority -> new SimpleGrantedAuthority(authority))
          .collect(Collectors.toList());
    }
  }

  public boolean isAccessToken() {
    return tokenType == TokenType.ACCESS_TOKEN;
  }

  public Claims getBody() {
    return body;
  }

}
