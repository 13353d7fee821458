/*
 * Runs around controller calls. Before the call it rejects null arguments for parameters annotated
 * Nonnull and turns Spring binding errors into an illegal-parameter-value exception. After the
 * call it rejects a null return from a method annotated Nonnull. The checks run in that order, so
 * a null argument is reported before any binding error, and the target method runs only when both
 * pre-checks pass.
 */
package com.vmware.psc.controllers.validation;

import com.vmware.psc.util.ExceptionUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

/**
 * Validates the incoming data and return values of controller methods.
 */
@Component
public final class ControllerValidator implements MethodInterceptor
{
	@Override
	public Object invoke(@Nonnull final MethodInvocation invocation) throws Throwable
	{
		final Method method = invocation.getMethod();
		final Object[] arguments = invocation.getArguments();

		checkForNullParams(method, arguments);
		checkBindingResultForErrors(method, arguments);

		final Object returnValue = invocation.proceed();

		// An exception from the target propagates before this point, so only normal returns are
		// checked.
		validateReturnValue(method, returnValue);

		return returnValue;
	}

	/**
	 * Walks parameters by index from the method's annotations, not from the arguments, so an
	 * annotated index with no matching argument (null or short array) counts as null. Example:
	 * parameter 1 annotated Nonnull with arguments [x] throws for index 1.
	 */
	private static void checkForNullParams(@Nonnull final Method method, @Nullable final Object[] arguments)
	{
		final Annotation[][] parameterAnnotations = method.getParameterAnnotations();
		for (int i = 0; i < parameterAnnotations.length; i++)
		{
			if (isNonnull(parameterAnnotations[i]))
			{
				Object argument = null;
				if ((arguments != null) && (i < arguments.length))
				{
					argument = arguments[i];
				}

				if (argument == null)
				{
					throw new NullPointerException("Null parameter value for parameter index " + i + " of method: " + method.toGenericString());
				}
			}
		}
	}

	/**
	 * True if any annotation on one parameter is Nonnull; an empty array gives false.
	 */
	private static boolean isNonnull(@Nonnull final Annotation[] annotations)
	{
		for (final Annotation annotation : annotations)
		{
			if (annotation instanceof Nonnull)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the BindingResult and the HttpServletRequest among the arguments; if several of one
	 * type appear, the last one wins.
	 */
	private static void checkBindingResultForErrors(
		@Nonnull final Method method, @Nullable final Object[] arguments
		)
	{
		assert(method != null);

		if ((arguments == null) || (arguments.length == 0))
		{
			// no way to get a built-in validation error.
			return;
		}

		BindingResult bindingResult = null;
		HttpServletRequest request = null;
		for (final Object argument : arguments)
		{
			// There is only expected to be zero or one BindingResults in the arguments at most.
			if (argument instanceof BindingResult)
			{
				bindingResult = (BindingResult)argument;
			}
			else if (argument instanceof HttpServletRequest)
			{
				request = (HttpServletRequest)argument;
			}
		}

		if (bindingResult == null)
		{
			// it's OK if we don't have a binding result. This just means that
			// there are no Spring framework-based validation errors as there
			// are no annotated binding results in the services-parameters.
			return;
		}

		if (request == null)
		{
			// A BindingResult without a request fails here even when it has no errors, because the
			// request check comes before the hasErrors check.
			throw new IllegalStateException(
				"If paramters contain a BindingResult then an HttpServletRequest should also be in the parameters."
				);
		}

		if (!bindingResult.hasErrors())
		{
			return;
		}


		// Only field errors are copied, so object-level errors still trigger the exception but add
		// no entry. Keys join object name and field: object user and field age give user.age. Two
		// errors on one field keep only the later value and message.
		final Map<String, Object> parameterValueByName = new HashMap<String, Object>();
		final Map<String, String> errorMessageByName = new HashMap<String, String>();
		for (final FieldError e : bindingResult.getFieldErrors())
		{
			final String key = e.getObjectName() + "." + e.getField();
			parameterValueByName.put(key, e.getRejectedValue());
			errorMessageByName.put(key, e.getDefaultMessage());
		}

		throw ExceptionUtil.newIllegalParameterValueException(request, parameterValueByName, errorMessageByName);
	}

	/**
	 * Only the method-level Nonnull annotation is checked; methods without it may return null.
	 */
	private static void validateReturnValue(@Nonnull final Method method, @Nullable final Object returnValue)
	{
		if (!method.isAnnotationPresent(Nonnull.class))
		{
			return;
		}

		if (returnValue == null)
		{
			throw new NullPointerException("Null return value for method: " + method.toGenericString());
		}
	}
}
