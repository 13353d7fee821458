/*
 * Data transfer object with three flags saying whether smart-card certificate, password and
 * Windows-session authentication are enabled.
 */
package com.vmware.psc.data;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.jsondoc.core.annotation.ApiObject;
import org.jsondoc.core.annotation.ApiObjectField;

@ApiObject(
	name = "AuthenticationPolicySpec",
	description = "Standardized representation of Authentication Policy.",
	group = "Data Transfer Objects"
)

@Immutable
public class AuthenticationPolicySpec
{
	/**
	 * The fields are primitive booleans, so a value left unset reads as false.
	 */
	@ApiObjectField(
		description = "Whether or not use smart card certificate for authentication."
		)
	@Nullable
	public boolean certAuthEnabled;

	@ApiObjectField(
		description = "Whether or not use password for authentication."
		)
	@Nullable
	public boolean passwordAuthnEnabled;

	@ApiObjectField(
		description = "Whether or not use Windows session for authentication."
		)
	@Nullable
	public boolean windowsAuthEnabled;

}
