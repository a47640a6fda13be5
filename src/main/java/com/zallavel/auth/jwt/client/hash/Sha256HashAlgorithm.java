/*
 * A Spring component that computes the SHA-256 digest of a string's UTF-8 bytes and returns it as
 * lowercase hexadecimal text.
 */
package com.zallavel.auth.jwt.client.hash;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import org.springframework.stereotype.Component;

@Component
public class Sha256HashAlgorithm implements HashAlgorithm {

  @Override
  public String hash(String value) {
    // Null or empty input fails with IllegalArgumentException before any hashing.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "value must be non-empty");
    return Hashing.sha256().hashString(value, Charsets.UTF_8).toString();
  }

}
