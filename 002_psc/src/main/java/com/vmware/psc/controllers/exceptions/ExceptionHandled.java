package com.vmware.psc.controllers.exceptions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the system should check for uncaught runtime exceptions
 * and then handle them correctly. Controller methods that either throw
 * RuntimeException-derived types or which invoke code that could throw
 * these exceptions must be annotated with this annotation.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
@Documented
public @interface ExceptionHandled
{
	/**
	 * The Java resource-bundle key for retrieving a localized message
	 * for the error. If the exception is handled correctly then the
	 * message is returned to the client.
	 */
	String localizableErrorMessageKey();

	/**
	 * The Java resource-bundle key for retrieving a localized message
	 * for how to resolve the error.
	 */
	String localizableResolutionKey() default "";
}
