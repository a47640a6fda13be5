/*
 * Holds the authenticated caller's token, username, authorities and claims. It is built either
 * from a VerifiedToken or from a Keycloak principal. Both factories feed private constructors that
 * keep the claims as a JJWT Claims object. The constructors also use Jackson to convert the
 * permissions claim into JwtPermissions, defaulting to an empty one. The accessors then read typed
 * claim values by the names defined in ClaimTypes.
 */
package com.zallavel.auth.jwt.client.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.zallavel.auth.jwt.client.model.permission.JwtPermissions;
import com.zallavel.auth.jwt.client.model.permission.Permissions;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.RequiredTypeException;
import io.jsonwebtoken.impl.DefaultClaims;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.keycloak.KeycloakPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;

public class AuthContext {
  private static final Logger log = LoggerFactory.getLogger(AuthContext.class);

  private final String accessToken;
  private final String username;
  private final List<GrantedAuthority> authorities;
  private final Claims claims;
  private final Permissions permissions;

  @SuppressWarnings("unchecked")
  private AuthContext(String accessToken, String userName, List<GrantedAuthority> authorities, Claims claims) {
    this.accessToken = accessToken;
    this.username = userName;
    this.authorities = authorities;
    this.claims = claims;
    // A missing permissions claim gives null here. Jackson's convertValue returns null for null
    // input, so the Optional falls back to an empty JwtPermissions.
    Map<String, Object> permMap = claims.get(ClaimTypes.PERMISSIONS.getName(), Map.class);
    ObjectMapper mapper = new ObjectMapper();
    JwtPermissions jwtPermissions =
        Optional.ofNullable(mapper.convertValue(permMap, JwtPermissions.class)).orElse(new JwtPermissions());
    // Permissions receives this object while the permissions field itself is still unset.
    this.permissions = new Permissions(jwtPermissions, this);
  }

  private AuthContext(String accessToken, String userName, List<GrantedAuthority> authorities, Map<String, Object> claims) {
    this.accessToken = accessToken;
    this.username = userName;
    this.authorities = authorities;
    // Keycloak's map of extra claims is wrapped in DefaultClaims, so the typed accessors below
    // behave the same for both token sources.
    this.claims = new DefaultClaims(claims);
    // A permissions value that is not a map fails here with ClassCastException.
    Map<String, Object> permMap = (Map<String, Object>) claims.get(ClaimTypes.PERMISSIONS.getName());
    ObjectMapper mapper = new ObjectMapper();
    JwtPermissions jwtPermissions =
        Optional.ofNullable(mapper.convertValue(permMap, JwtPermissions.class)).orElse(new JwtPermissions());
    this.permissions = new Permissions(jwtPermissions, this);
  }

  public static AuthContext newAuthContext(VerifiedToken verifiedToken) {
    Preconditions.checkNotNull(verifiedToken, "verifiedToken is null!");
    // The token's sub claim becomes the username, and the authorities come from the token's
    // scopes.
    return new AuthContext(verifiedToken.getToken(), verifiedToken.getBody()
        .getSubject(), verifiedToken.getAuthorities(), verifiedToken.getBody());
  }

  public static AuthContext newAuthContext(KeycloakPrincipal principal) {
    Preconditions.checkNotNull(principal, "principal is null!");
    Preconditions.checkNotNull(principal.getKeycloakSecurityContext(), "context is null!");
    // Keycloak principals bring no authorities, and only the access token's other claims feed the
    // claims map that the accessors read.
    return new AuthContext(principal.getKeycloakSecurityContext().getTokenString(),
        principal.getKeycloakSecurityContext().getToken().getSubject(),
        Collections.emptyList(),
        principal.getKeycloakSecurityContext().getToken().getOtherClaims());
  }

  public String getUsername() {
    return username;
  }

  public List<GrantedAuthority> getAuthorities() {
    return authorities;
  }

  public Permissions getPermissions() {
    return permissions;
  }

  public UserType getUserType() {
    String userTypeString = claims.get(ClaimTypes.USER_TYPE.getName(), String.class);
    // An unknown name makes valueOf throw IllegalArgumentException. An absent claim passes null,
    // which makes valueOf throw NullPointerException.
    return UserType.valueOf(userTypeString);
  }

  public Long getUserId() {
    // JJWT is throwing a RequiredTypeException here.  Can't figure out why but providing
    // a workaround by first attempting an Integer conversion before throwing it to a Long
    try {
      // A JSON number such as 42 is read as Integer 42 and widened to 42L. If the claim is absent,
      // get returns null and longValue throws NullPointerException in either branch.
      return claims.get(ClaimTypes.USER_ID.getName(), Integer.class).longValue();
    } catch (RequiredTypeException rte) {
      log.warn("RequiredTypeException being thrown for Integer by JJWT, retrying with a Long");
      return claims.get(ClaimTypes.USER_ID.getName(), Long.class).longValue();
    }
  }

  public String getUserUuid() {
    return claims.get(ClaimTypes.USER_UUID.getName(), String.class);
  }

  public String getRealm() {
    return claims.get(ClaimTypes.REALM.getName(), String.class);
  }

  public String getAccessToken() {
    return accessToken;
  }
}
