/*
 * Data transfer object for a logon banner: title and content text, either of which may be null,
 * plus two primitive flags that read false when unset.
 */
package com.vmware.psc.data;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.jsondoc.core.annotation.ApiObject;
import org.jsondoc.core.annotation.ApiObjectField;

@ApiObject(
	name = "LogonBannerSpec",
	description = "Standardized representation of Login banner data.",
	group = "Data Transfer Objects"
)

@Immutable
public class LogonBannerSpec
{
	@ApiObjectField
	@Nullable
	public String title;

	@ApiObjectField
	@Nullable
	public String content;

	@ApiObjectField
	@Nullable
	public boolean status;

	@ApiObjectField
	@Nullable
	public boolean checkBoxFlag;

}
