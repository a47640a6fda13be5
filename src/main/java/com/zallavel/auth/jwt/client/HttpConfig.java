package com.zallavel.auth.jwt.client;

import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * manages all config values for incoming and outgoing HTTP communication, for instance header name and value for the JWT token.
 *
 *
 */
@Primary
@Component
public class HttpConfig {

    /**
     * Static fields filled by the instance setters, so the static getters work anywhere once
     * Spring has created this bean. Until then the strings are null and the flag is false.
     */
    private static String httpHeaderName;
    private static String httpHeaderValuePrefix;
    private static String authContextHeaderName;
    private static boolean authContextHeaderCheckEnabled;

    /**
     * the name of the HTTP header which is passed between applications.
     * Default value is "Authorization".
     * @param httpHeaderName name to use for HTTP header
     */
    @Value("${auth.jwt.httpHeaderName:Authorization}")
    public void setHttpHeaderName(final String httpHeaderName) {
        // The @Value default is used only when the property is absent. A property set to an empty
        // value gets here and stops startup.
        Preconditions.checkArgument(!StringUtils.isEmpty(httpHeaderName), "httpHeaderName is empty!");
        HttpConfig.httpHeaderName = httpHeaderName;
    }

    /**
     * the value prefix of the HTTP header. Default value is "Bearer"
     * @param httpHeaderValuePrefix value prefix to use for HTTP header
     */
    @Value("${auth.jwt.httpHeaderValuePrefix:Bearer}")
    public void setHttpHeaderValuePrefix(final String httpHeaderValuePrefix) {
        Preconditions.checkArgument(!StringUtils.isEmpty(httpHeaderValuePrefix), "httpHeaderValuePrefix is empty!");
        HttpConfig.httpHeaderValuePrefix = httpHeaderValuePrefix;
    }

    /**
     * name of the HTTP header for the common authorization and authentication context. Default value is "AuthContext".
     * @param authContextHeaderName name to use for the context HTTP header
     */
    @Value("${auth.jwt.authContextHeaderName:AuthContext}")
    public void setAuthContextHeaderName(final String authContextHeaderName) {
        Preconditions.checkArgument(!StringUtils.isEmpty(authContextHeaderName), "authContextHeaderName is empty!");
        HttpConfig.authContextHeaderName = authContextHeaderName;
    }


    /**
     * Defaults to true. Any value Spring can convert to boolean is accepted without further
     * checks.
     */
    @Value("${auth.jwt.authContextHeaderCheckEnabled:true}")
    public void setAuthContextHeaderCheckEnabled(final boolean authContextHeaderCheckEnabled) {
        HttpConfig.authContextHeaderCheckEnabled = authContextHeaderCheckEnabled;
    }

    /**
     * Static access: returns null if read before the bean has been initialized.
     */
    public static String getHttpHeaderName() {
        return httpHeaderName;
    }

    public static String getHttpHeaderValuePrefix() {
        return httpHeaderValuePrefix;
    }

    public static String getAuthContextHeaderName() {
        return authContextHeaderName;
    }

    public static boolean isAuthContextHeaderCheckEnabled() { return authContextHeaderCheckEnabled; }
}
