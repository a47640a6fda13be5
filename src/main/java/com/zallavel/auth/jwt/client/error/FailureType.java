/*
 * Categories that TokenAuthenticationException carries to say why token authentication failed.
 */
package com.zallavel.auth.jwt.client.error;

public enum FailureType {
  INVALID_CREDENTIALS,
  EXPIRED_TOKEN,
  UNKNOWN,
  INVALID_HEADER_SYNTAX
}
