/*
 * Narrows the Keycloak processing filter to requests that name an auth context in the configured
 * header or parameter and are not yet authenticated. After Keycloak authenticates a request, it
 * rewrites the access token's extra claims. It stores the realm header, then turns each
 * resource-access entry whose name contains "program" and a colon into a program permission with a
 * target id and a permission type derived from that resource's roles. These entries are merged
 * into any permissions claim the token already had.
 */
package com.zallavel.auth.jwt.client.rest;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zallavel.auth.jwt.client.HttpConfig;
import com.zallavel.auth.jwt.client.model.ClaimTypes;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.keycloak.KeycloakPrincipal;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class AssistKeycloakAuthenticationProcessingFilter extends KeycloakAuthenticationProcessingFilter {

    /**
     * String forms written into the permissions claim; they spell the PermissionType constant
     * names.
     */
    private static final String PERMISSION_NONE = "NONE";
    private static final String PERMISSION_READ = "READ";
    private static final String PERMISSION_WRITE = "WRITE";
    private static final String PERMISSION_READWRITE = "READWRITE";
    /**
     * Keycloak resource roles, matched case-sensitively, that decide the permission type in
     * getPermissionType.
     */
    private static final String ROLE_CAN_VIEW = "CanView";
    private static final String ROLE_CAN_ENROLL = "CanEnroll";
    private static final String ROLE_CAN_EDIT = "CanEdit";
    /**
     * PROGRAM is checked against the lowercased resource name. SEPARATOR splits a name such as
     * program:42 so the target id can be taken from it.
     */
    private static final String PROGRAM = "program";
    private static final String TARGET_ID = "targetId";
    private static final String TYPE = "type";
    private static final String SEPARATOR = ":";


    public AssistKeycloakAuthenticationProcessingFilter(AuthenticationManager authenticationManager) {
        super(authenticationManager,
                DEFAULT_REQUEST_MATCHER // kept as default
        );
    }

    @Override
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        if (super.requiresAuthentication(request, response)) { // filter to process only Keycloak based requests
            // a request without a realm has no deployment to authenticate against
            if (Objects.isNull(request.getHeader(HttpConfig.getAuthContextHeaderName()))
                    && Objects.isNull(request.getParameter(HttpConfig.getAuthContextHeaderName()))) {
                return false;
            }
            // Only a request with no authenticated user yet is processed, so a request already
            // authenticated by an earlier filter is not authenticated again.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            return Objects.isNull(authentication) || !authentication.isAuthenticated();
        }
        return false;
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // The parent filter performs the Keycloak authentication. Claims are pushed only when it
        // returns a KeycloakAuthenticationToken, whose principal is then cast to
        // KeycloakPrincipal.
        Authentication authentication = super.attemptAuthentication(request, response);
        if (Objects.nonNull(authentication)
                && KeycloakAuthenticationToken.class.isAssignableFrom(authentication.getClass())) {

            KeycloakPrincipal principal = (KeycloakPrincipal)authentication.getPrincipal();
            pushClaims(request, principal);
        }

        return authentication;
    }

    private void pushClaims(HttpServletRequest request, KeycloakPrincipal principal) {
        AccessToken token = principal.getKeycloakSecurityContext().getToken();
        // The realm is read from the header alone. When the name arrived only as a request
        // parameter, realm is null and no realm claim is written.
        String realm = request.getHeader(HttpConfig.getAuthContextHeaderName());

        if (Objects.nonNull(realm)) {
            token.setOtherClaims(ClaimTypes.REALM.getName(), realm);
        }

        // Reuses the permissions map already in the token's other claims, or creates an empty one,
        // so entries the token already carried are kept.
        Map permissionsMap = getPermissionsClaim(token);

        // Map the roles of program resources to program permissions.
        addOrUpdate(permissionsMap, "programPermissions", getProgramPermissions(principal));

        // Writes the merged map back as the permissions claim, which adds the claim when the map
        // was newly created.
        token.setOtherClaims(ClaimTypes.PERMISSIONS.getName(), permissionsMap);
    }

    private List<Map<String, Object>> getProgramPermissions(KeycloakPrincipal principal) {
        AccessToken token = principal.getKeycloakSecurityContext().getToken();
        List<Map<String, Object>> programPermissions = Lists.newArrayList();

        // Each matching resource becomes one entry. For example, "Program:42" passes the lowercase
        // check, splits into ["Program", "42"], and with roles CanView and CanEdit it yields
        // {targetId="42", type="READWRITE"}. The target id stays a string.
        token.getResourceAccess().forEach((resource, access) -> {
            if (resource.toLowerCase().contains(PROGRAM) && resource.contains(SEPARATOR)) {
                Map<String, Object> permissions = Maps.newLinkedHashMap();

                permissions.put(TARGET_ID, getTargetId(resource));
                permissions.put(TYPE, getPermissionType(access));
                programPermissions.add(permissions);
            }
        });
        return programPermissions;
    }

    private Map getPermissionsClaim(AccessToken token) {
        // The cast requires any existing permissions claim to be a Map; any other type throws
        // ClassCastException.
        Map permissions = (Map) token.getOtherClaims().get(ClaimTypes.PERMISSIONS.getName());

        if (Objects.isNull(permissions)) {
            permissions = Maps.newLinkedHashMap();
        }

        return permissions;
    }

    private void addOrUpdate(Map permissionsMap, String permissionsType,
                             List<Map<String, Object>> permissions) {
        // If the key already holds a value, it must be a List, and the new entries are appended to
        // that list in place. Otherwise the new list is stored under the key.
        List<Map<String, Object>> existingPermissions = (List) permissionsMap.get(permissionsType);

        if (Objects.nonNull(existingPermissions)) {
            existingPermissions.addAll(permissions);
        } else {
            permissionsMap.put(permissionsType, permissions);
        }
    }

    private String getTargetId(String resource) {
        // resource format is - program:PROGRAM_ID
        if (resource.contains(SEPARATOR)) {
            // split treats the colon as a regex and only the second segment is returned, so
            // "program:42:x" gives "42". "program:" throws ArrayIndexOutOfBoundsException, because
            // split drops the trailing empty string.
            return resource.split(SEPARATOR)[1];
        }

        return null;
    }

    /**
     * Later checks override earlier ones. {CanView} gives READ, {CanEnroll} gives WRITE, {CanView,
     * CanEdit} gives READWRITE, and a role set with none of these gives NONE.
     */
    private String getPermissionType(AccessToken.Access access) {
        Set<String> roles = access.getRoles();
        String type = PERMISSION_NONE;

        // CanView = READ
        if (roles.contains(ROLE_CAN_VIEW)) {
            type = PERMISSION_READ;
        }

        // CanEnroll/CanEdit = WRITE
        if (roles.contains(ROLE_CAN_ENROLL) || roles.contains(ROLE_CAN_EDIT)) {
            type = PERMISSION_WRITE;

            // CanView + CanEnroll/CanEdit = READWRITE
            if (roles.contains(ROLE_CAN_VIEW)) {
                type = PERMISSION_READWRITE;
            }
        }

        return type;
    }
}
