package com.zallavel.auth.jwt.client.model;

/**
 * Kind of caller named by the userType claim; constant names must match the claim exactly, since
 * they are read with valueOf.
 */
public enum UserType {
  /**
   * Renaming a constant breaks reading tokens that carry the old name.
   */
  USER, SERVICE;
}
