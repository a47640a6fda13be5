package com.zallavel.example;

import com.zallavel.auth.jwt.client.HttpConfig;
import com.zallavel.auth.jwt.client.adapters.RequestPropertyBasedKeycloakConfigResolver;
import com.zallavel.auth.jwt.client.rest.AssistKeycloakAuthenticationProcessingFilter;
import com.zallavel.auth.jwt.client.rest.AssistKeycloakPreAuthActionsFilter;
import com.zallavel.auth.jwt.client.rest.JwtTokenAuthenticationFilter;
import com.zallavel.auth.jwt.client.rest.JwtTokenAuthenticationProvider;
import com.zallavel.auth.jwt.client.rest.JwtTokenAuthenticationV1Filter;
import com.zallavel.auth.jwt.client.rest.UnauthorizedUserAuthenticationEntryPoint;

import javax.servlet.Filter;

import org.keycloak.adapters.KeycloakConfigResolver;
import org.keycloak.adapters.springsecurity.KeycloakConfiguration;
import org.keycloak.adapters.springsecurity.authentication.KeycloakAuthenticationProvider;
import org.keycloak.adapters.springsecurity.config.KeycloakWebSecurityConfigurerAdapter;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticatedActionsFilter;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;
import org.keycloak.adapters.springsecurity.filter.KeycloakPreAuthActionsFilter;
import org.keycloak.adapters.springsecurity.filter.KeycloakSecurityContextRequestFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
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

/**
 * The host's part of the security: /api/** by strict JWT, every other path by Keycloak with the
 * lenient JWT filter ahead of it. The filters run in their security chains only.
 */
@Configuration
public class SecurityConfig {

    @Bean
    public static AuthenticationManager authenticationManager(JwtTokenAuthenticationProvider jwtTokenAuthenticationProvider) {
        // ProviderManager tries providers in list order and skips any that do not support the
        // authentication's class, so JWT authentications go to the JWT provider and Keycloak
        // tokens to Keycloak's provider.
        return new ProviderManager(jwtTokenAuthenticationProvider, new KeycloakAuthenticationProvider());
    }

    @Bean
    public static KeycloakConfigResolver keycloakConfigResolver(HttpConfig httpConfig) {
        // Picks the Keycloak deployment for each request from "/keycloak.json" and the HTTP
        // settings; KeycloakConfigResolverTest shows the realm read from the AuthContext header or
        // query parameter, with one deployment kept per realm.
        return new RequestPropertyBasedKeycloakConfigResolver(httpConfig, "/keycloak.json");
    }

    @Bean
    public static JwtTokenAuthenticationFilter jwtTokenAuthenticationFilter(UnauthorizedUserAuthenticationEntryPoint entryPoint) {
        // Gets the same entry point that JwtChain installs for unauthenticated requests.
        return new JwtTokenAuthenticationFilter(entryPoint);
    }

    @Bean
    public static JwtTokenAuthenticationV1Filter jwtTokenAuthenticationV1Filter() {
        return new JwtTokenAuthenticationV1Filter();
    }

    @Bean
    public FilterRegistrationBean<Filter> jwtFilterRegistration(JwtTokenAuthenticationFilter filter) {
        // Spring Boot registers every Filter bean with the servlet container by default; without
        // this disabled registration the filter would run on every request as well as inside its
        // chain.
        return disabled(filter);
    }

    @Bean
    public FilterRegistrationBean<Filter> jwtV1FilterRegistration(JwtTokenAuthenticationV1Filter filter) {
        return disabled(filter);
    }

    @Bean
    public FilterRegistrationBean<Filter> keycloakPreAuthActionsFilterRegistration(KeycloakPreAuthActionsFilter filter) {
        // The Keycloak filter beans come from the @Bean overrides in KeycloakChain, and their
        // automatic registration is turned off in the same way.
        return disabled(filter);
    }

    @Bean
    public FilterRegistrationBean<Filter> keycloakAuthenticationProcessingFilterRegistration(KeycloakAuthenticationProcessingFilter filter) {
        return disabled(filter);
    }

    @Bean
    public FilterRegistrationBean<Filter> keycloakSecurityContextRequestFilterRegistration(KeycloakSecurityContextRequestFilter filter) {
        return disabled(filter);
    }

    @Bean
    public FilterRegistrationBean<Filter> keycloakAuthenticatedActionsFilterRegistration(KeycloakAuthenticatedActionsFilter filter) {
        return disabled(filter);
    }

    private static FilterRegistrationBean<Filter> disabled(Filter filter) {
        // The registration wraps the filter, and setEnabled(false) keeps the container from
        // mapping it, while the bean itself stays available to the chains.
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }

    @Configuration
    @Order(1)
    public static class JwtChain extends WebSecurityConfigurerAdapter {
        @Autowired
        private JwtTokenAuthenticationFilter jwtTokenAuthenticationFilter;

        @Autowired
        private UnauthorizedUserAuthenticationEntryPoint entryPoint;

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // No session is created, so each request must carry its own token. /api/relay is open,
            // so an anonymous caller reaches the relay and the template fetches a service token;
            // every other /api path needs authentication, and failures go to the entry point (a
            // 401 in JobsTest).
            http.antMatcher("/api/**").csrf().disable()
                    .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                    .addFilterBefore(jwtTokenAuthenticationFilter, BasicAuthenticationFilter.class)
                    .exceptionHandling().authenticationEntryPoint(entryPoint).and()
                    .authorizeRequests().antMatchers("/api/relay").permitAll().anyRequest().authenticated();
        }
    }

    @KeycloakConfiguration
    public static class KeycloakChain extends KeycloakWebSecurityConfigurerAdapter {
        @Autowired
        private AuthenticationManager authenticationManager;

        @Autowired
        private JwtTokenAuthenticationV1Filter jwtTokenAuthenticationV1Filter;

        /**
         * Exposed as a bean, so that the disabled registration above receives this same instance.
         */
        @Bean
        @Override
        protected KeycloakPreAuthActionsFilter keycloakPreAuthActionsFilter() {
            return new AssistKeycloakPreAuthActionsFilter(httpSessionManager());
        }

        @Bean
        @Override
        protected KeycloakAuthenticationProcessingFilter keycloakAuthenticationProcessingFilter() {
            // Uses the shared manager, so tokens are checked by the two providers listed at the
            // top of this class.
            return new AssistKeycloakAuthenticationProcessingFilter(authenticationManager);
        }

        @Override
        protected SessionAuthenticationStrategy sessionAuthenticationStrategy() {
            // Does nothing when a login succeeds, which fits the stateless policy set below.
            return new NullAuthenticatedSessionStrategy();
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // Added before super.configure installs Keycloak's filters. Placed before
            // LogoutFilter, it authenticates a plain JWT ahead of Keycloak; JobsTest shows a
            // failed attempt letting the request go on.
            http.addFilterBefore(jwtTokenAuthenticationV1Filter, LogoutFilter.class);
            super.configure(http);
            // Comes after super.configure, so these settings apply on top of the adapter's
            // defaults; every request in this chain needs an authenticated caller.
            http.csrf().disable().sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                    .authorizeRequests().anyRequest().authenticated();
        }
    }
}
