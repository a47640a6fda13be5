/*
 * Wraps the configured signing algorithm name for an exact, case-sensitive comparison with the alg
 * value in a token's header.
 */
package com.zallavel.auth.jwt.client.model;

public class SigningAlgorithm {

  private final String algorithm;

  public SigningAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public boolean matches(String candidateAlgorithm) {
    return algorithm.equals(candidateAlgorithm);
  }

}
