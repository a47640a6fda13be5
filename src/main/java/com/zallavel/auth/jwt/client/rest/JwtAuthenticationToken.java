/*
 * Spring Security authentication object that carries a raw JWT string into the
 * AuthenticationManager. After a provider verifies the token, it holds the resulting AuthContext
 * as its principal.
 */
package com.zallavel.auth.jwt.client.rest;

import com.google.common.base.Preconditions;
import com.zallavel.auth.jwt.client.model.AuthContext;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.StringUtils;

public class JwtAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 2371882820082543721L;
    private final String rawValue;
    private AuthContext principal;

    public JwtAuthenticationToken(String rawValue) {
        // Null authorities leave the parent's own list empty; getAuthorities is overridden to read
        // from the principal instead.
        super(null);
        // Null or empty input fails with IllegalArgumentException; a whitespace-only value passes
        // this check.
        Preconditions.checkArgument(!StringUtils.isEmpty(rawValue), "rawValue is blank!");
        this.rawValue = rawValue;
        this.setAuthenticated(false);
    }

    @Override
    public Object getCredentials() {
        // No separate credential is kept; the token text is read through getRawValue.
        return null;
    }

    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        // Throws NullPointerException if called before setPrincipal, because principal starts
        // null.
        return this.principal.getAuthorities();
    }

    public String getRawValue() {
        return rawValue;
    }

    @Override
    public AuthContext getPrincipal() {
        return this.principal;
    }

    public void setPrincipal(AuthContext principal) {
        this.principal = principal;
    }

}
