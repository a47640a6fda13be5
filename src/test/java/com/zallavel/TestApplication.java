package com.zallavel;

import com.zallavel.auth.jwt.client.HttpConfig;
import com.zallavel.auth.jwt.client.adapters.RequestPropertyBasedKeycloakConfigResolver;
import com.zallavel.auth.jwt.client.context.AuthContextHolder;
import com.zallavel.auth.jwt.client.context.AuthContextHolderResolver;
import com.zallavel.auth.jwt.client.model.AuthContextAdapter;
import com.zallavel.auth.jwt.client.model.permission.RoleType;
import com.zallavel.auth.jwt.client.rest.AssistKeycloakAuthenticationProcessingFilter;
import com.zallavel.auth.jwt.client.rest.AssistKeycloakPreAuthActionsFilter;
import com.zallavel.auth.jwt.client.rest.JwtTokenAuthenticationFilter;
import com.zallavel.auth.jwt.client.rest.JwtTokenAuthenticationProvider;
import com.zallavel.auth.jwt.client.rest.JwtTokenAuthenticationV1Filter;
import com.zallavel.auth.jwt.client.rest.UnauthorizedUserAuthenticationEntryPoint;
import com.zallavel.services.client.security.jwt.ApiCredentialsOptions;
import com.zallavel.services.client.security.jwt.AuthApi;
import com.zallavel.services.client.security.jwt.AuthApiClientConfig;
import com.zallavel.services.client.security.rest.SecureRestTemplateFactory;
import com.zallavel.services.client.security.rest.SecurityContextAwareCurrentAccessTokenResolver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.validation.Validator;

import org.keycloak.adapters.KeycloakConfigResolver;
import org.keycloak.adapters.springsecurity.KeycloakConfiguration;
import org.keycloak.adapters.springsecurity.authentication.KeycloakAuthenticationProvider;
import org.keycloak.adapters.springsecurity.config.KeycloakWebSecurityConfigurerAdapter;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;
import org.keycloak.adapters.springsecurity.filter.KeycloakPreAuthActionsFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's part, as a Spring Boot service joins the library: /api/** strict JWT, /v1/** lenient JWT
 * only, everything else Keycloak with the lenient JWT filter ahead of it.
 */
@SpringBootApplication(scanBasePackages = "com.zallavel")
@RestController
public class TestApplication {

    static final TestSignInServer SIGN_IN = TestSignInServer.start();

    @Autowired
    private AuthContextHolderResolver authContextHolderResolver;

    @Autowired
    private SecurityContextAwareCurrentAccessTokenResolver currentAccessTokenResolver;

    @Autowired
    private Validator validator;

    @Bean
    public SecureRestTemplateFactory secureRestTemplateFactory() {
        AuthApi authApi = new AuthApi(new AuthApiClientConfig(SIGN_IN.uri()), Executors.newSingleThreadExecutor());
        return new SecureRestTemplateFactory(authApi, new ApiCredentialsOptions(TestSignInServer.SERVICE_USER,
                TestSignInServer.SERVICE_PASSWORD, 1, true, currentAccessTokenResolver), validator);
    }

    @Bean
    public static AuthenticationManager authenticationManager(JwtTokenAuthenticationProvider jwtTokenAuthenticationProvider) {
        return new ProviderManager(jwtTokenAuthenticationProvider, new KeycloakAuthenticationProvider());
    }

    @Bean
    public static KeycloakConfigResolver keycloakConfigResolver(HttpConfig httpConfig) {
        return new RequestPropertyBasedKeycloakConfigResolver(httpConfig, "/keycloak.json");
    }

    @Bean
    public static JwtTokenAuthenticationV1Filter jwtTokenAuthenticationV1Filter() {
        return new JwtTokenAuthenticationV1Filter();
    }

    @GetMapping({"/api/me", "/v1/me", "/me"})
    public Map<String, Object> me(@RequestParam(defaultValue = "0") Long program, @RequestParam(defaultValue = "0") Long exception,
                                  @RequestParam(defaultValue = "ADMIN") RoleType role) {
        Map<String, Object> me = new LinkedHashMap<>();
        authContextHolderResolver.resolve().ifPresent(holder -> {
            AuthContextAdapter context = holder.getOriginatorContext();
            me.put("username", context.getUsername());
            me.put("userId", context.getUserId());
            me.put("userUuid", context.getUserUuid());
            me.put("userType", context.getUserType());
            me.put("realm", context.getRealm());
            me.put("authorities", context.getAuthorities().toString());
            me.put("program", holder.getPermissions().getProgramPermission(program));
            me.put("exception", holder.getPermissions().getExceptionPermission(exception));
            me.put("hasRole", holder.getPermissions().hasRole(role));
        });
        return me;
    }

    @GetMapping("/api/relay")
    public String relay() {
        return secureRestTemplateFactory().newRestTemplate().getForObject(SIGN_IN.uri() + "/echo", String.class);
    }

    @Configuration
    @Order(1)
    public static class JwtChain extends WebSecurityConfigurerAdapter {
        @Autowired
        private UnauthorizedUserAuthenticationEntryPoint entryPoint;

        @Bean
        public JwtTokenAuthenticationFilter jwtTokenAuthenticationFilter() {
            return new JwtTokenAuthenticationFilter(entryPoint);
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.antMatcher("/api/**").csrf().disable()
                    .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                    .addFilterBefore(jwtTokenAuthenticationFilter(), BasicAuthenticationFilter.class)
                    .exceptionHandling().authenticationEntryPoint(entryPoint).and()
                    .authorizeRequests().antMatchers("/api/relay").permitAll().anyRequest().authenticated();
        }
    }

    @Configuration
    @Order(2)
    public static class V1Chain extends WebSecurityConfigurerAdapter {
        @Autowired
        private JwtTokenAuthenticationV1Filter v1Filter;

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.antMatcher("/v1/**").csrf().disable()
                    .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                    .addFilterBefore(v1Filter, BasicAuthenticationFilter.class)
                    .authorizeRequests().anyRequest().permitAll();
        }
    }

    @KeycloakConfiguration
    public static class KeycloakChain extends KeycloakWebSecurityConfigurerAdapter {
        @Autowired
        private AuthenticationManager authenticationManager;

        @Autowired
        private JwtTokenAuthenticationV1Filter v1Filter;

        @Bean
        @Override
        protected KeycloakPreAuthActionsFilter keycloakPreAuthActionsFilter() {
            return new AssistKeycloakPreAuthActionsFilter(httpSessionManager());
        }

        @Bean
        @Override
        protected KeycloakAuthenticationProcessingFilter keycloakAuthenticationProcessingFilter() throws Exception {
            return new AssistKeycloakAuthenticationProcessingFilter(authenticationManager);
        }

        @Override
        protected SessionAuthenticationStrategy sessionAuthenticationStrategy() {
            return new NullAuthenticatedSessionStrategy();
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.addFilterBefore(v1Filter, LogoutFilter.class);
            super.configure(http);
            http.csrf().disable().sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                    .authorizeRequests().anyRequest().authenticated();
        }
    }
}
