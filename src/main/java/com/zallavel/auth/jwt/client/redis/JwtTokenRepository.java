package com.zallavel.auth.jwt.client.redis;

import org.springframework.data.repository.CrudRepository;

public interface JwtTokenRepository extends CrudRepository<String, String> {

}
