/*
 * RestTemplate that runs Bean Validation on each response body it receives successfully. Every
 * request goes through the normal doExecute first. The result is then unwrapped: a ResponseEntity
 * gives its body and status, and any other result is treated as the body itself. A non-null body
 * from a non-error response is checked with the injected Validator, and any violation becomes a
 * ConstraintViolationException carrying all of them instead of the body being returned.
 */
package com.zallavel.services.client.security.rest;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.net.URI;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ValidatableRestTemplate extends RestTemplate {

    private final static Logger log = LoggerFactory.getLogger(ValidatableRestTemplate.class);

    private Validator validator;

    public ValidatableRestTemplate(HttpComponentsClientHttpRequestFactory requestFactory, Validator validator) {
        // The parent constructor has to run first, so the null check follows it; a null validator
        // still makes construction fail.
        super(requestFactory);
        Preconditions.checkNotNull(validator, "validator is null!");
        this.validator = validator;

    }

    @Override
    protected <T> T doExecute(URI url, HttpMethod method, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor) throws RestClientException {
        // Validation runs after the whole exchange, including interceptors and the error handler,
        // on whatever the response extractor produced.
        T response = super.doExecute(url, method, requestCallback, responseExtractor);
        Object body = null;
        boolean failed = false;
        if (response instanceof ResponseEntity) {
            ResponseEntity responseEntity = (ResponseEntity) response;
            body = responseEntity.getBody();
            HttpStatus status = responseEntity.getStatusCode();
            // Example: a status of 404 or 503 marks the response as failed, so its payload is
            // returned without validation.
            failed = status.series() == HttpStatus.Series.CLIENT_ERROR ||
                    status.series() == HttpStatus.Series.SERVER_ERROR;
            // The whole ResponseEntity, headers included, is serialized to JSON for this debug
            // line.
            log.debug("received {} for url {} with status {}", new Gson().toJson(response), url, responseEntity.getStatusCode());
        } else {
            // Plain results, such as those from getForObject, carry no status, so only the null
            // test can skip validation.
            body = response;
        }

        // A null body, such as from a void request, has nothing to validate.
        if (failed || body == null) {
            return response;
        }

        // Checks the constraints declared on the body's own class; the set is empty when none are
        // broken.
        Set<ConstraintViolation<Object>> violations = validator.validate(body);
        if (violations.isEmpty()) {
            log.debug("validation succeeded for body {} during {} from {}", body, method, url);
            return response;
        } else {
            log.debug("Validation failed for {}, during {} from {}, violations {}", body, method, url, violations);
            throw new ConstraintViolationException(String.format("Validation of http response from %s failed!", url), violations);
        }
    }
}
