/*
 * A read-only view of an authenticated caller's identity, permissions, user type and realm. It
 * also exposes the underlying AuthContext for code that needs it directly.
 */
package com.zallavel.auth.jwt.client.model;

import com.zallavel.auth.jwt.client.model.permission.Permissions;

import java.util.List;

import org.springframework.security.core.GrantedAuthority;

public interface AuthContextAdapter {
		
	public String getAccessToken();
	
	public Long getUserId();

	public String getUserUuid();

	public String getUsername();

	public List<GrantedAuthority> getAuthorities();
		
	public Permissions getPermissions();
	
	public UserType getUserType();

	public String getRealm();
	
	public AuthContext getAuthContext();
	
}
