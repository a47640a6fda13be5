/*
 * Sets up Redis access for the auth client from three datasource properties: a Lettuce connection
 * factory to one standalone server, a RedisTemplate bound to that factory, and Spring Data Redis
 * repositories scanned from the redis subpackage. Spring builds the factory bean first and passes
 * it to the template method.
 */
package com.zallavel.auth.jwt.client;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.repository.configuration.EnableRedisRepositories;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
@EnableRedisRepositories(basePackages = {"com.zallavel.auth.jwt.client.redis"})
public class RedisConfig {

	// None of these three properties has a default, so each must be defined or the application
	// context fails to start.
	@Value("${datasource.auth.redis.host}")
	private String hostname;

	@Value("${datasource.auth.redis.port}")
	private Integer port;

	@Value("${datasource.auth.redis.password}")
	private String password;

	@Bean
	public RedisConnectionFactory lettuceConnectionFactory() {

		final RedisStandaloneConfiguration config = new RedisStandaloneConfiguration(this.hostname, this.port);
		config.setPassword(RedisPassword.of(this.password));
		return new LettuceConnectionFactory(config);
	}

	@Bean
	@Autowired
	public RedisTemplate<String, Object> redisTemplate(final RedisConnectionFactory connectionFactory) {
		final RedisTemplate<String, Object> template = new RedisTemplate<>();
		template.setConnectionFactory(connectionFactory);
		// This serializer becomes the default for keys, values and hash entries, so a value given
		// to this template must be a String even though the declared value type is Object.
		template.setDefaultSerializer(new StringRedisSerializer());
		return template;
	}
}
