/*
 * Request body for adding a root certificate: a PEM-style certificate and its private key, each
 * required to be non-empty and to match a pattern under Bean Validation.
 */
package com.vmware.psc.data;

import javax.annotation.Nonnull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotEmpty;
import org.jsondoc.core.annotation.ApiObject;
import org.jsondoc.core.annotation.ApiObjectField;

@ApiObject(
	name = "AddRootCertificateContext",
	description = "Contains data needed to add a root certificate.",
	group = "Data Transfer Objects"
)
public final class AddRootCertificateContext
{
	/**
	 * The whole value must match the exact BEGIN CERTIFICATE line, a newline, base64 characters
	 * and newlines, a newline, the END line and one trailing newline; a missing final newline
	 * fails.
	 */
	@ApiObjectField(
		description = "A string representation of the certificate to be added.",
		required = true
		)
	@Nonnull
	@Pattern(regexp = "-----BEGIN CERTIFICATE-----\\n[a-zA-Z0-9\\+\\n\\/\\=]+\\n-----END CERTIFICATE-----\\n")
	@NotEmpty
	public String certChain;

	/**
	 * Looser than the certificate pattern: any uppercase words before KEY in the markers, optional
	 * newlines around the body, and any number of trailing newlines.
	 */
	@ApiObjectField(
		description = "The private key associated with the certificate, as a string.",
		required = true
		)
	@Nonnull
	@Pattern(regexp = "-----BEGIN[A-Z ]*KEY-----(\\n)?[a-zA-Z0-9\\+\\n\\/\\=]+(\\n)?-----END[A-Z ]*KEY-----(\\n)*")
	@NotEmpty
	public String privateKey;
}
