/*
 * A one-way string digest, used to build the lookup key for a token.
 */
package com.zallavel.auth.jwt.client.hash;

public interface HashAlgorithm {

  public String hash(String value);
}
