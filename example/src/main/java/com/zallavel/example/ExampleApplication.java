/*
 * Runs a Spring Boot service that injects the library's context resolver and an authenticated
 * RestTemplate factory, and answers two kinds of request. /api/me and /me build a JSON object from
 * the current caller's context, with optional permission lookups chosen by query parameters.
 * /api/relay sends a GET to the configured downstream URL through a template from the factory and
 * passes the downstream status and body back. The factory bean is assembled here from
 * example.auth.* properties, with an AuthApi that runs on the authExecutor pool.
 */
package com.zallavel.example;

import com.zallavel.auth.jwt.client.context.AuthContextHolderResolver;
import com.zallavel.auth.jwt.client.model.AuthContextAdapter;
import com.zallavel.auth.jwt.client.model.permission.RoleType;
import com.zallavel.services.client.security.jwt.ApiCredentialsOptions;
import com.zallavel.services.client.security.jwt.AuthApi;
import com.zallavel.services.client.security.jwt.AuthApiClientConfig;
import com.zallavel.services.client.security.rest.SecureRestTemplateFactory;
import com.zallavel.services.client.security.rest.SecurityContextAwareCurrentAccessTokenResolver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A Spring Boot service that loads the Security library: it scans com.zallavel, so the library's own
 * components are the ones in use, and answers the caller's context and a relayed outbound call.
 */
@SpringBootApplication(scanBasePackages = "com.zallavel")
@RestController
public class ExampleApplication {

    /**
     * Resolves the auth context of the request being served; an empty result leaves the /me answer
     * as an empty JSON object.
     */
    @Autowired
    private AuthContextHolderResolver authContextHolderResolver;

    @Autowired
    private SecureRestTemplateFactory secureRestTemplateFactory;

    /**
     * Spring refuses to start if this placeholder cannot be resolved, since no default is given.
     */
    @Value("${example.downstream-url}")
    private String downstreamUrl;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The pool is shut down when the context closes. The method is static, so Spring can call it
     * without first creating this controller and its injected fields.
     */
    @Bean(destroyMethod = "shutdown")
    public static ExecutorService authExecutor() {
        // A cached pool starts threads as AuthApi calls need them and reuses idle ones.
        return Executors.newCachedThreadPool();
    }

    @Bean
    public static SecureRestTemplateFactory secureRestTemplateFactory(@Value("${example.auth.service-uri}") String serviceUri,
                                                                      @Value("${example.auth.username}") String username,
                                                                      @Value("${example.auth.password}") String password,
                                                                      @Value("${example.auth.application-type-id}") int applicationTypeId,
                                                                      SecurityContextAwareCurrentAccessTokenResolver currentAccessTokenResolver,
                                                                      Validator validator, ExecutorService authExecutor) {
        // AuthApi sends its token requests to the configured service URI and runs them on the
        // shared executor.
        AuthApi authApi = new AuthApi(new AuthApiClientConfig(serviceUri), authExecutor);
        // The fourth argument, true, sets reuseCurrentAccessToken, so an outbound call carries the
        // current request's token when the resolver finds one, and the credentials are used
        // otherwise; the password stays out of the options' toString.
        return new SecureRestTemplateFactory(authApi,
                new ApiCredentialsOptions(username, password, applicationTypeId, true, currentAccessTokenResolver), validator);
    }

    @GetMapping({"/api/me", "/me"})
    public Map<String, Object> me(@RequestParam(required = false) Long program, @RequestParam(required = false) Long exception,
                                  @RequestParam(required = false) RoleType role) {
        // LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are put
        // below.
        Map<String, Object> me = new LinkedHashMap<>();
        authContextHolderResolver.resolve().ifPresent(holder -> {
            // Identity fields come from the originator context, while permission lookups go
            // through the holder.
            AuthContextAdapter context = holder.getOriginatorContext();
            me.put("username", context.getUsername());
            me.put("userId", context.getUserId());
            me.put("userUuid", context.getUserUuid());
            me.put("userType", context.getUserType());
            me.put("realm", context.getRealm());
            me.put("authorities", context.getAuthorities());
            // Each lookup runs only when its parameter is given; a null parameter leaves its key
            // out. For example, /api/me?program=42 adds "program" with the permission for program
            // 42, which JobsTest expects to be READWRITE for its signed claims.
            if (program != null) {
                me.put("program", holder.getPermissions().getProgramPermission(program));
            }
            if (exception != null) {
                me.put("exception", holder.getPermissions().getExceptionPermission(exception));
            }
            if (role != null) {
                me.put("hasRole", holder.getPermissions().hasRole(role));
            }
        });
        return me;
    }

    @GetMapping("/api/relay")
    public ResponseEntity<String> relay() {
        // The no-argument newRestTemplate carries a JwtAuthenticationInterceptor, as OutboundTest
        // checks. A 4xx or 5xx answer reaches the next line as an entity only if the template's
        // error handler returns it instead of throwing, as RestfulErrorHandler does.
        ResponseEntity<String> answer = secureRestTemplateFactory.newRestTemplate().getForEntity(downstreamUrl, String.class);
        // The downstream status and body are copied unchanged, but the content type is always set
        // to JSON, whatever the downstream sent.
        return ResponseEntity.status(answer.getStatusCode()).contentType(MediaType.APPLICATION_JSON).body(answer.getBody());
    }
}
