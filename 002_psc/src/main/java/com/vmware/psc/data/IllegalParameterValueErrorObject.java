/*
 * Error body for a request rejected over illegal parameter values. To the base message it adds two
 * maps keyed by parameter name, one holding the rejected value and one the error message. The
 * constructor copies both maps into new HashMaps wrapped as unmodifiable, so later changes to the
 * caller's maps do not show here and the getters' results cannot be changed.
 */
package com.vmware.psc.data;

import com.vmware.psc.util.ValidationUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.jsondoc.core.annotation.ApiObject;
import org.jsondoc.core.annotation.ApiObjectField;

/**
 * Describes an error resulting from one or more illegal parameter values.
 */
@ApiObject(
	name = "IllegalParameterValueErrorObject",
	description = "Describes an error resulting from one or more llegal parameter values.",
	group = "ErrorObjects"
)
@Immutable
public final class IllegalParameterValueErrorObject extends RestApiErrorObject
{
	@ApiObjectField(
		description = "Each illegal value by the name of the parameter.",
		required = true
	)
	@Nonnull private final Map<String, Object> illegalParameterValueByName;

	@ApiObjectField(
		description = "Error message by the name of the parameter.",
		required = true
	)
	@Nonnull
	private final Map<String, String> errorMessageByParameterName;

	public IllegalParameterValueErrorObject(
		@Nonnull final Map<String, Object> illegalParameterValueByName,
		@Nonnull final Map<String, String> errorMessageByParameterName,
	    @Nonnull final String requestedUrl,
	    @Nonnull final String localizedMessage,
	    @Nullable final String localizedResolution
	)
	{
		// The base constructor runs first, as Java requires, before the two maps are checked.
		super(requestedUrl, localizedMessage, localizedResolution);
		ValidationUtil.paramsNotNull(illegalParameterValueByName, errorMessageByParameterName);

		// The copy is shallow: keys and values are shared with the caller and only the map
		// structure is new. Any ordering the caller's map had is dropped by the HashMap.
		this.illegalParameterValueByName =
			Collections.unmodifiableMap(new HashMap<String, Object>(illegalParameterValueByName));
		this.errorMessageByParameterName =
			Collections.unmodifiableMap(new HashMap<String, String>(errorMessageByParameterName));
	}


	/**
	 * Each illegal parameter value by the name of its parameter.
	 */
	@Nonnull
	public Map<String, Object> getIllegalParameterValueByName()
	{
		// Returns the same unmodifiable view on each call; put or remove on it throws
		// UnsupportedOperationException.
		return this.illegalParameterValueByName;
	}

	/**
	 * The error message so that we know why an invalid parameter value must not have
	 * been valid.
	 */
	@Nonnull
	public Map<String, String> getErrorMessageByParameterName()
	{
		return errorMessageByParameterName;
	}
}
