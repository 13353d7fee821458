/*
 * Request body naming the certificate to revoke. It must be non-empty and match, as a whole
 * string, the same pattern used for adding a root certificate: exact BEGIN and END CERTIFICATE
 * lines around a base64 body, plus one trailing newline.
 */
package com.vmware.psc.data;

import javax.annotation.Nonnull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotEmpty;
import org.jsondoc.core.annotation.ApiObject;
import org.jsondoc.core.annotation.ApiObjectField;

@ApiObject(
	name = "RevokeCertificateContext",
	description = "Contains data needed to revoke a certificate.",
	group = "Data Transfer Objects"
)
public final class RevokeCertificateContext
{
	@ApiObjectField(
		description = "A string representation of the certificate to be revoked.",
		required = true
		)
	@Nonnull
	@NotEmpty
	@Pattern(regexp = "-----BEGIN CERTIFICATE-----\\n[a-zA-Z0-9\\+\\n\\/\\=]+\\n-----END CERTIFICATE-----\\n")
	public String certificate;
}
