/*
 * Pulls the raw token string out of an incoming servlet request's authentication header.
 * getRawToken reads the header whose name HttpConfig supplies and returns empty when that header
 * is missing or empty. Otherwise it hands the value to getTokenFromHeader, which requires the
 * configured prefix, one separator character and a non-empty remainder. A header that is present
 * but malformed raises a TokenAuthenticationException instead of giving an empty result, so a
 * request with no header and a request with a bad one stay distinguishable.
 */
package com.zallavel.auth.jwt.client.rest;

import com.google.common.base.Preconditions;
import com.zallavel.auth.jwt.client.HttpConfig;
import com.zallavel.auth.jwt.client.JwtConfig;
import com.zallavel.auth.jwt.client.error.TokenAuthenticationException;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class RawJwtTokenRequestReader {

    private Logger LOGGER = LoggerFactory.getLogger(RawJwtTokenRequestReader.class);

    @Autowired
    private HttpConfig httpConfig;

    @Autowired
    private JwtConfig jwtConfig;

    public Optional<String> getRawToken(HttpServletRequest request) {
        Preconditions.checkNotNull(request, "request is null!");
        String tokenHeaderValue = request.getHeader(HttpConfig.getHttpHeaderName());
        if (StringUtils.isEmpty(tokenHeaderValue)) {
            return Optional.empty();
        } else {
            String token = getTokenFromHeader(tokenHeaderValue);
            // Only a hash of the token, made with the configured algorithm, is logged, never the
            // token itself.
            LOGGER.debug("found raw token {} in header {}", jwtConfig.getHashAlgorithm().hash(token), HttpConfig.getHttpHeaderName());
            return Optional.of(token);
        }
    }

    private String getTokenFromHeader(String tokenHeaderValue) {
        Preconditions.checkArgument(!StringUtils.isEmpty(tokenHeaderValue), "tokenHeaderValue is blank!");
        String headerPrefix = HttpConfig.getHttpHeaderValuePrefix();
        if(tokenHeaderValue.startsWith(headerPrefix)) {
            // skip the prefix and the separator that follows it
            int tokenStart = headerPrefix.length() + 1;
            // Example: with a prefix such as Bearer and the header Bearer abc, tokenStart is 7 and
            // the result is abc. A header that is only the prefix, or the prefix plus one
            // character, gives an empty string here.
            String result = tokenHeaderValue.length() > tokenStart ? tokenHeaderValue.substring(tokenStart) : "";
            // An empty token is rejected with the same exception as a missing prefix.
            if (result.isEmpty()) {
                throw TokenAuthenticationException.newInvalidHeaderException(tokenHeaderValue);
            }
            return result;
        } else {
            throw TokenAuthenticationException.newInvalidHeaderException(tokenHeaderValue);
        }
    }
}
