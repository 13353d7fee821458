package com.vmware.psc.data;

import com.vmware.psc.util.ValidationUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.jsondoc.core.annotation.ApiObject;
import org.jsondoc.core.annotation.ApiObjectField;

@ApiObject(
	name = "RestApiErrorObject",
	description = "Base-class for REST API error results.",
	group = "ErrorObjects"
	)
@Immutable
public class RestApiErrorObject
{
	/**
	 * The URL request that caused the error.
	 */
	@ApiObjectField(
		description = "The URL request that caused this error.",
		required = true
	)
	@Nullable private final String requestedUrl;

	/**
	 * A localized error message that describes the problem.
	 */
	@ApiObjectField(
		description = "A localized description of the error.",
		required = true
	)
	@Nonnull private final String localizedMessage;

	/**
	 * A localized description of how the user can resolve the problem to get a
	 * different result.
	 */
	@ApiObjectField(
		description = "A localized resolution for the error.",
		required = false
		)
	@Nullable
	private final String localizedResolution;

	public RestApiErrorObject(
		@Nullable final String requestedUrl,
		@Nonnull final String localizedMessage,
		@Nullable final String localizedResolution
		)
	{
		// Only the message is null-checked; URL and resolution may be null.
		ValidationUtil.paramsNotNull(localizedMessage);
		this.requestedUrl = requestedUrl;
		this.localizedMessage = localizedMessage;
		this.localizedResolution = localizedResolution;
	}

	@Nullable
	public String getRequestedUrl()
	{
		return requestedUrl;
	}

	@Nonnull
	public String getLocalizedMessage()
	{
		return localizedMessage;
	}

	@Nullable
	public String getLocalizedResolution()
	{
		return localizedResolution;
	}
}
