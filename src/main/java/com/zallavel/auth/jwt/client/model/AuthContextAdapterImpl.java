/*
 * Adapts either an AuthContext or a Keycloak principal to AuthContextAdapter. The source is
 * resolved to an AuthContext once, at construction, and every accessor then delegates to that
 * AuthContext. The original object stays available to subclasses as sourceContext.
 */
package com.zallavel.auth.jwt.client.model;

import com.zallavel.auth.jwt.client.model.permission.Permissions;

import java.util.List;

import org.keycloak.KeycloakPrincipal;
import org.springframework.security.core.GrantedAuthority;

public class AuthContextAdapterImpl<S> implements AuthContextAdapter {

  protected final S sourceContext;
  protected final AuthContext authContext;

  @SuppressWarnings("unchecked")
  public AuthContextAdapterImpl(S context) {
    this.sourceContext = context;
    // A null context fails with NullPointerException at getClass. Any type other than the two
    // checked here is rejected with an IllegalStateException that has no message.
    if (AuthContext.class.isAssignableFrom(sourceContext.getClass())) {
      this.authContext = (AuthContext) context;
    } else if (KeycloakPrincipal.class.isAssignableFrom(sourceContext.getClass())) {
      // A Keycloak principal is converted afresh for each adapter built, so its permissions claim
      // is parsed again every time.
      this.authContext = AuthContext.newAuthContext((KeycloakPrincipal) context);
    } else {
      throw new IllegalStateException();
    }
  }

  @Override
  public String getAccessToken() {
    return authContext.getAccessToken();
  }

  @Override
  public Long getUserId() {
    return authContext.getUserId();
  }

  @Override
  public String getUserUuid() {
    return authContext.getUserUuid();
  }

  @Override
  public String getUsername() {
    return authContext.getUsername();
  }

  @Override
  public List<GrantedAuthority> getAuthorities() {
    return authContext.getAuthorities();
  }

  @Override
  public Permissions getPermissions() {
    return authContext.getPermissions();
  }

  @Override
  public UserType getUserType() {
    return authContext.getUserType();
  }

  @Override
  public String getRealm() {
    return authContext.getRealm();
  }

  @Override
  public AuthContext getAuthContext() {
    return authContext;
  }

}
