package com.zallavel.auth.jwt.client;

import com.google.common.base.Preconditions;
import com.zallavel.auth.jwt.client.hash.HashAlgorithm;
import com.zallavel.auth.jwt.client.model.SigningAlgorithm;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * manages all config values needed to parse and create JWT tokens.
 *
 *
 */
@Primary
@Component
public class JwtConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtConfig.class);

    private JwtParser jwtParser;
    private SigningAlgorithm signingAlgorithm;
    private HashAlgorithm hashAlgorithm;

    /**
     * Secret used to verify the signature of JWT tokens.
     *
     * @param secret secret key
     */
    @Value("${auth.jwt.secret}")
    public void setSecret(final String secret) {
        // Each call replaces the parser. There is no default for auth.jwt.secret, so startup fails
        // if the property is missing.
        this.jwtParser = Jwts.parser().setSigningKey(secret);
    }

    /**
     * name cryptographic hash algorithm used to sign the JWT tokens.
     *
     * @param algorithm name of hash algorithm
     */
    @Value("${auth.jwt.algorithm}")
    public void setSigningAlgorithm(final String algorithm) {
        // Only null or empty names are rejected here. Any other name is passed to SigningAlgorithm
        // unchecked.
        Preconditions.checkArgument(!StringUtils.isEmpty(algorithm), "algorithm is blank!");
        this.signingAlgorithm = new SigningAlgorithm(algorithm);
    }

    /**
     * hash algorithm to use.
     *
     * @param hashAlgorithm hash algorithm
     */
    @Autowired
    public void setHashAlgorithm(final HashAlgorithm hashAlgorithm) {
        // Fails at injection time, so the getter never returns null after wiring.
        Preconditions.checkNotNull(hashAlgorithm);
        this.hashAlgorithm = hashAlgorithm;
    }

    public JwtParser getJwtParser() {
        return jwtParser;
    }

    public SigningAlgorithm getSigningAlgorithm() {
        return signingAlgorithm;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }
}
