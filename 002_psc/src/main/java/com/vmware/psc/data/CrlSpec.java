/*
 * Data transfer object for certificate revocation checking by CRL: a flag to use the CRL location
 * given in the certificate, and an override URL.
 */
package com.vmware.psc.data;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.jsondoc.core.annotation.ApiObject;
import org.jsondoc.core.annotation.ApiObjectField;

@ApiObject(
	name = "CrlPolicy",
	description = "Standardized representation of CAC revocation using CRL policy.",
	group = "Data Transfer Objects"
)

@Immutable
public class CrlSpec
{
	@ApiObjectField(
		description = "Whether or not use CRL Url from certificate."
		)
	@Nullable
	public boolean useInCertCRL;

	/**
	 * May be null. An unset useInCertCRL reads false, being primitive.
	 */
	@ApiObjectField(
		description = "Override of in-cert CRL distribution points. Only applied when userCertCRL is false."
		)
	@Nullable
	public String crlUrl;

}
