/*
 * A Spring Security authentication failure that always carries a non-null FailureType. It is built
 * mostly through the static factories, which fix the category and prefix a standard message.
 * Callers read getFailureType to tell apart bad header syntax, invalid credentials and expired
 * tokens.
 */
package com.zallavel.auth.jwt.client.error;

import com.google.common.base.Preconditions;

import org.springframework.security.core.AuthenticationException;

public class TokenAuthenticationException extends AuthenticationException {

  private FailureType failureType;

  public TokenAuthenticationException(String message, FailureType failureType) {
    this(message, null, failureType);
  }

  public TokenAuthenticationException(String message, Throwable cause, FailureType failureType) {
    super(message, cause);
    // A null category is rejected with NullPointerException here, so getFailureType never returns
    // null.
    Preconditions.checkNotNull(failureType, "failureType is null!");
    this.failureType = failureType;
  }

  public static final TokenAuthenticationException newInvalidHeaderException(String headerValue) {
    return new TokenAuthenticationException("Invalid JWT Authentication Header: " + headerValue,
        FailureType.INVALID_HEADER_SYNTAX);
  }


  public static final TokenAuthenticationException newInvalidCredentialsException(String message) {
    // The check is needed because string concatenation would otherwise silently append the word
    // null to the prefix.
    Preconditions.checkNotNull(message, "message is null!");
    return new TokenAuthenticationException("Invalid JWT token specified! " + message,
        FailureType.INVALID_CREDENTIALS);
  }

  public static final TokenAuthenticationException newInvalidCredentialsException() {
    return new TokenAuthenticationException("Invalid JWT token specified!",
        FailureType.INVALID_CREDENTIALS);
  }

  /**
   * The caller's message is used unchanged, with no prefix added.
   */
  public static final TokenAuthenticationException newExpiredTokenException(String message) {
    return new TokenAuthenticationException(message, FailureType.EXPIRED_TOKEN);
  }

  public FailureType getFailureType() {
    return failureType;
  }

}
