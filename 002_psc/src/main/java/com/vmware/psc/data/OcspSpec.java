/*
 * Data transfer object for revocation checking by OCSP: whether OCSP is on, whether CRL is the
 * fallback when OCSP fails, and an OCSP URL.
 */
package com.vmware.psc.data;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.jsondoc.core.annotation.ApiObject;
import org.jsondoc.core.annotation.ApiObjectField;

@ApiObject(
	name = "OcspPolicy",
	description = "Standardized representation of CAC revocation using OCSP policy.",
	group = "Data Transfer Objects"
)

@Immutable
public class OcspSpec
{
	/**
	 * Both flags are primitive booleans, so they read false when not set.
	 */
	@ApiObjectField(
		description = "Whether OCSP is enabled."
		)
	@Nullable
	public boolean ocspEnabled;

	@ApiObjectField(
		description = "Whether to use CRL as FailOver if OCSP failed."
		)
	@Nullable
	public boolean useCRLAsFailOver;

	@ApiObjectField(
		description = "OCSP Url."
		)
	@Nullable
	public String ocspUrl;

}
