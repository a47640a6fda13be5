/*
 * Maps each claim this package reads to its name in the token payload, including the standard JWT
 * names sub, jti, iat and exp.
 */
package com.zallavel.auth.jwt.client.model;

public enum ClaimTypes {
  USER_ID("userId"),
  USER_UUID("userUuid"),
  USER_TYPE("userType"),
  TOKEN_TYPE("type"),
  APP_TYPE_ID("applicationTypeId"),
  SUBJECT("sub"),
  ID("jti"),
  ISSUED_AT("iat"),
  EXPIRES_AT("exp"),
  PERMISSIONS("permissions"),
  REALM("realm");

  private String name;

  ClaimTypes(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

}
