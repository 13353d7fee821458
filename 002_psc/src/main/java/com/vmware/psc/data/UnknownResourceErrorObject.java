/*
 * Error body for a request to a resource that does not exist; it adds no fields and passes the
 * URL, message and resolution straight to the base class.
 */
package com.vmware.psc.data;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.jsondoc.core.annotation.ApiObject;

/**
 * Represents an error response when an unknown or non-existing resource
 * is requested.
 */
@ApiObject(
	name = "UnknownResourceErrorObject",
	description = "An error response when an unknown/non-existing resource is requested.",
	group = "ErrorObjects"
)
@Immutable
public final class UnknownResourceErrorObject extends RestApiErrorObject
{
	/**
	 * The URL is marked Nonnull here, though the base constructor puts only the message through
	 * its null check.
	 */
	public UnknownResourceErrorObject(
		@Nonnull final String requestedUrl, @Nonnull final String localizedMessage, @Nullable final
		String localizedResolution
	)
	{
		super(requestedUrl, localizedMessage, localizedResolution);

	}
}
