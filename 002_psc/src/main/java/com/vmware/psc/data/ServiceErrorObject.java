/*
 * Error body for a failed service call, adding the name of the failing service to the base URL,
 * message and resolution.
 */
package com.vmware.psc.data;

import com.vmware.psc.util.ValidationUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.jsondoc.core.annotation.ApiObject;
import org.jsondoc.core.annotation.ApiObjectField;

@ApiObject(
	name = "ServiceErrorObject",
	description = "Contains a description of a service-error.",
	group = "ErrorObjects"
)
@Immutable
public final class ServiceErrorObject extends RestApiErrorObject
{
	@ApiObjectField(
		description = "The name of the service that failed.",
		required = true
	)
	@Nonnull private final String serviceName;

	public ServiceErrorObject(
		@Nonnull final String serviceName,
		@Nullable final String requestedUrl,
		@Nonnull final String localizedMessage,
		@Nullable final String localizedResolution
		)
	{
		// The base constructor runs first, so its message check comes before the service name
		// check. Only serviceName and localizedMessage are required; the URL and resolution may be
		// null.
		super(requestedUrl, localizedMessage, localizedResolution);
		ValidationUtil.paramsNotNull(serviceName);
		this.serviceName = serviceName;
	}

	@Nonnull
	public String getServiceName()
	{
		return this.serviceName;
	}
}
