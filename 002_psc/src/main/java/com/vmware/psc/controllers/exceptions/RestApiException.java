/*
 * Runtime exception carrying the error body and HTTP status for a failed REST request; both are
 * checked at construction and never change afterwards, and the getters return the references that
 * were passed in.
 */
package com.vmware.psc.controllers.exceptions;

import com.vmware.psc.data.RestApiErrorObject;
import com.vmware.psc.util.ValidationUtil;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import org.springframework.http.HttpStatus;

/**
 * Exception carrying a REST API error object and the HTTP status to respond with.
 */
@Immutable
public class RestApiException extends RuntimeException
{
	@Nonnull
	private final RestApiErrorObject _restApiErrorObject;

	@Nonnull
	private final HttpStatus _responseStatus;

	/**
	 * ExceptionLocalizer creates these with INTERNAL_SERVER_ERROR for unhandled runtime exceptions
	 * and rethrows existing ones unchanged.
	 */
	public RestApiException(@Nonnull final RestApiErrorObject errorObject, @Nonnull final HttpStatus status)
	{
		ValidationUtil.paramsNotNull(errorObject, status);
		_restApiErrorObject = errorObject;
		_responseStatus = status;
	}

	@Nonnull
	public RestApiErrorObject getRestApiErrorObject()
	{
		return _restApiErrorObject;
	}

	@Nonnull
	public HttpStatus getResponseStatus()
	{
		return _responseStatus;
	}
}
