/*
 * Wraps a controller method call and turns runtime exceptions it throws into a RestApiException
 * carrying a localized error body. Each handling branch first looks for an HttpServletRequest
 * among the call's arguments and takes the request URI and locale from it; both are null when no
 * request is found. Interrupted calls are logged and their cause is rethrown, existing
 * RestApiExceptions pass through, LocalizableExceptions build their own, and any other runtime
 * exception becomes an HTTP 500 using the keys from the method's ExceptionHandled annotation.
 */
package com.vmware.psc.controllers.exceptions;

import com.vmware.psc.data.RestApiErrorObject;
import com.vmware.psc.exceptions.LocalizableException;
import com.vmware.psc.util.concurrent.UncheckedInterruptedException;
import com.vmware.psc.util.i18n.ResourceUtil;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public final class ExceptionLocalizer implements MethodInterceptor
{
	private static final Log _logger = LogFactory.getLog(ExceptionLocalizer.class);

	@Override
	public Object invoke(@Nonnull final MethodInvocation invocation) throws Throwable
	{
		// Catch order matters: RestApiException is a RuntimeException, so it must be caught before
		// the final generic branch, or an error body already built would be replaced by a generic
		// 500.
		try
		{
			// Throwables matching none of the clauses below propagate unchanged.
			return invocation.proceed();
		}
		catch (final UncheckedInterruptedException e)
		{
			final HttpServletRequest servletRequestFromArguments = getServletRequestFromArguments(invocation);
			_logger.info("Interrupted while processing REST API request: " + getRequestUri(servletRequestFromArguments));
			// The wrapper is dropped and its cause is rethrown, so callers see the underlying
			// throwable.
			throw e.getCause();
		}
		catch (final RestApiException e)
		{
			// just rethrow
			throw e;
		}
		catch (final LocalizableException e)
		{
			final HttpServletRequest servletRequestFromArguments = getServletRequestFromArguments(invocation);
			// The exception builds its own RestApiException from the URI and locale, either of
			// which may be null.
			throw e.getLocalizedRestApiException(getRequestUri(servletRequestFromArguments), getLocale(servletRequestFromArguments));
		}
		catch (final RuntimeException e)
		{
			// Any other runtime exception has no localized message of its own, so the keys
			// from the method's ExceptionHandled annotation are used to localize the error.
			final ExceptionHandled annotation = invocation.getMethod().getAnnotation(ExceptionHandled.class);
			// Precondition: the invoked method carries ExceptionHandled, which the advisor's
			// pointcut requires before routing a call here.
			final String errorMessageKey = annotation.localizableErrorMessageKey();
			final String resolutionKey = annotation.localizableResolutionKey();

			final HttpServletRequest servletRequestFromArguments = getServletRequestFromArguments(invocation);
			final Locale locale = getLocale(servletRequestFromArguments);
			final String localizedErrorMessage = ResourceUtil.getLocalizedString(errorMessageKey, locale);
			final String localizedResolution = ResourceUtil.getLocalizedString(resolutionKey, locale);
			final String requestUri = getRequestUri(servletRequestFromArguments);

			// The stack trace is logged here because the response body carries only localized
			// text, not the exception.
			_logger.error("Uncaught exception in REST API controller method." + requestUri, e);

			final RestApiErrorObject errorObject = new RestApiErrorObject(requestUri, localizedErrorMessage, localizedResolution);
			// Every unhandled runtime exception maps to 500 regardless of its type.
			throw new RestApiException(errorObject, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns the first argument that is an HttpServletRequest. It returns null when the array is
	 * null or holds no request, and only the second case logs a warning.
	 */
	@Nullable
	private static HttpServletRequest getServletRequestFromArguments(@Nonnull final MethodInvocation invocation)
	{
		assert(invocation != null);

		final Object[] arguments = invocation.getArguments();
		if (arguments == null)
		{
			return null;
		}

		for (final Object argument : arguments)
		{
			if (argument instanceof HttpServletRequest)
			{
				return (HttpServletRequest)argument;
			}
		}

		_logger.warn("HttpServletRequest not present in Controller method arguments.");
		return null;
	}

	/**
	 * Accepts null so the possibly missing request can be passed straight through.
	 */
	@Nullable
	private static Locale getLocale(@Nullable final HttpServletRequest request)
	{
		if (request == null)
		{
			return null;
		}
		return request.getLocale();
	}

	/**
	 * Accepts null for the same reason as getLocale.
	 */
	@Nullable
	private static String getRequestUri(@Nullable final HttpServletRequest request)
	{
		if (request == null)
		{
			return null;
		}
		return request.getRequestURI();
	}
}
