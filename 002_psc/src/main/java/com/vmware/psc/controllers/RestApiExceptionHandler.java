package com.vmware.psc.controllers;

import com.vmware.psc.controllers.exceptions.RestApiException;
import com.vmware.psc.data.RestApiErrorObject;
import com.vmware.psc.util.ValidationUtil;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Global exception handler for the rest APIs.
 *
 */
@ControllerAdvice
@ThreadSafe
public final class RestApiExceptionHandler extends ResponseEntityExceptionHandler {

    /**
     * Method that handles all RestApi exceptions.
     *
     * @param e
     *            The API exception that has been throw by the rest API method.
     * @param request
     *            The servlet request that resulted in this exception being thrown.
     * @return The response entity object representing the API error.
     */
    @ExceptionHandler(value = { RestApiException.class })
    @Nonnull
    protected ResponseEntity<Object> handleInvalidRequest(
            @Nonnull
            final RuntimeException e,
            @Nonnull
            final WebRequest request) {

        ValidationUtil.paramsNotNull(e, request);

        // Only support 1 type of exception so can just cast.
        final RestApiException restApiException = (RestApiException) e;
        // The error object carried by the exception becomes the response body unchanged.
        final RestApiErrorObject restApiErrorObject = restApiException.getRestApiErrorObject();

        final HttpHeaders headers = new HttpHeaders();
        // Sets JSON as the content type of the error body.
        headers.setContentType(MediaType.APPLICATION_JSON);

        // Delegates to the base class, with the status taken from the exception. For example, the
        // unknown-resource controller supplies NOT_FOUND.
        return handleExceptionInternal(e, restApiErrorObject, headers, restApiException.getResponseStatus(), request);
    }
}
