/*
 * Spring Data CRUD repository for CachedJwtToken entities in Redis, keyed by the hash string.
 */
package com.zallavel.auth.jwt.client.redis;

import com.zallavel.auth.jwt.client.model.token.CachedJwtToken;

import org.springframework.data.repository.CrudRepository;

public interface JwtTokenRepository extends CrudRepository<CachedJwtToken, String> {

}
