/*
 * Entity stored in Redis under the "token" keyspace and identified only by its hash string.
 */
package com.zallavel.auth.jwt.client.model.token;

import org.springframework.data.annotation.Id;
import org.springframework.data.redis.core.RedisHash;

@RedisHash("token")
public class CachedJwtToken {

    @Id
    String hash;

}
