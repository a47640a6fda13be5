/*
 * Kinds of token named by the type claim; verification accepts only access tokens.
 */
package com.zallavel.auth.jwt.client.model;

public enum TokenType {
  ACCESS_TOKEN, REFRESH_TOKEN;
}
