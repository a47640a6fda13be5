/*
 * Builds RestTemplate instances that share one error handler and, when asked, one authentication
 * interceptor and a response validator. The constructor decides which JwtAuthenticationInterceptor
 * to create: without an AuthApi it can only reuse the current request's token, and with one it can
 * also log in. newRestTemplate combines two independent flags, secure and validatable. The first
 * decides whether the interceptor list is attached, and the second chooses between a plain
 * RestTemplate and ValidatableRestTemplate. Each template gets its own new request factory backed
 * by HttpComponents.
 */
package com.zallavel.services.client.security.rest;

import com.google.common.base.Preconditions;
import com.zallavel.services.client.security.jwt.ApiCredentialsOptions;
import com.zallavel.services.client.security.jwt.AuthApi;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Validator;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class SecureRestTemplateFactory {

    private final AuthApi authApi;
    private final ApiCredentialsOptions credentialsOptions;
    /**
     * Filled once in the constructor; the same list is handed to every secure template this
     * factory makes.
     */
    private final List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>();
    private final Validator validator;
    /**
     * One RestfulErrorHandler instance is shared by all templates from this factory.
     */
    private final RestfulErrorHandler errorHandler = new RestfulErrorHandler();

    public SecureRestTemplateFactory(AuthApi authApi, ApiCredentialsOptions credentialsOptions, Validator validator) {
        // Only credentialsOptions is required. authApi and validator may each be null, and each
        // null limits what the factory can build.
        Preconditions.checkNotNull(credentialsOptions, "credentialsOptions!");
        this.authApi = authApi;
        this.credentialsOptions = credentialsOptions;
        this.validator = validator;

        ClientHttpRequestInterceptor authInterceptor = null;
        // With a null authApi, the one-argument interceptor constructor throws
        // IllegalArgumentException unless reuse of the current token is enabled, so the factory
        // fails at construction for that combination.
        if(authApi == null) {
            authInterceptor = new JwtAuthenticationInterceptor(this.credentialsOptions);
        } else {
            authInterceptor = new JwtAuthenticationInterceptor(authApi, this.credentialsOptions);
        }
        interceptors.add(authInterceptor);
    }

    /**
     * Gives a factory with no validator, so asking it for a validatable template throws.
     */
    public SecureRestTemplateFactory(AuthApi authApi, ApiCredentialsOptions credentialsOptions) {
        this(authApi, credentialsOptions, null);
    }

    /**
     * Gives a factory with no AuthApi, which requires reuse of the current token to be enabled in
     * the options.
     */
    public SecureRestTemplateFactory(ApiCredentialsOptions credentialsOptions, Validator validator) {
        this(null, credentialsOptions, validator);
    }


    /**
     * Example: secure true with validatable false gives a plain RestTemplate with the auth
     * interceptor. Secure false with validatable true gives a ValidatableRestTemplate without the
     * interceptor, provided a validator exists. Both false give a plain template that still uses
     * the shared error handler.
     */
    public RestTemplate newRestTemplate(FactoryOptions options) {
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        RestTemplate restTemplate;
        if(options.isValidatable()) {
            // Fails when the template is created rather than on its first request.
            if(validator == null) {
                throw new IllegalStateException("Can't create a validatable RestTemplate without a validator, this factory has no validator!");
            }
            restTemplate = new ValidatableRestTemplate(requestFactory, validator);
        } else  {
            restTemplate = new RestTemplate(requestFactory);
        }

        if(options.isSecure()) {
            restTemplate.setInterceptors(interceptors);
        }

        restTemplate.setErrorHandler(errorHandler);
        return restTemplate;
    }

    public RestTemplate newRestTemplate() {
        // The no-argument form gives a secure template that does not validate responses.
        return newRestTemplate(FactoryOptions.builder().secure(true).validatable(false).build());
    }


    /**
     * Pair of flags with no setters; values come only through the package-private constructor or
     * the builder.
     */
    public static class FactoryOptions {
        private boolean secure;
        private boolean validatable;

        FactoryOptions(boolean secure, boolean validatable) {
            this.secure = secure;
            this.validatable = validatable;
        }

        public static FactoryOptionsBuilder builder() {
            return new FactoryOptionsBuilder();
        }


        public boolean isSecure() {
            return secure;
        }

        public boolean isValidatable() {
            return validatable;
        }

        /**
         * Both flags default to false, so build() with nothing set gives options for a template
         * that is neither secure nor validating.
         */
        public static class FactoryOptionsBuilder {
            private boolean secure;
            private boolean validatable;

            FactoryOptionsBuilder() {
            }

            public FactoryOptions.FactoryOptionsBuilder secure(boolean secure) {
                this.secure = secure;
                return this;
            }

            public FactoryOptions.FactoryOptionsBuilder validatable(boolean validatable) {
                this.validatable = validatable;
                return this;
            }

            public FactoryOptions build() {
                return new FactoryOptions(this.secure, this.validatable);
            }

            @Override
            public String toString() {
                return "SecureRestTemplateFactory.FactoryOptions.FactoryOptionsBuilder(secure=" + this.secure + ", validatable=" + this.validatable + ")";
            }
        }
    }
}
