package com.vmware.vise.reporting.service.data;

import java.util.Map;

/**
 * Represents the requirements of classes for storing arbitrary meta data.
 *
 */
public interface MetaDataHolder {
	/**
	 * Well-known keys for get() and getParams(). Their values live in the object's params map.
	 */
	String OWNER = "Owner";
	String TAGS = "Tags";
	String CREATION_DATE = "CreationDate";
	String OBJECT_TYPE = "ObjectType";
	String OBJECT_NAME = "ObjectName";
	String USER_NAME = "UserName";
	String REPORT_URI = "ReportUri";
	/**
	 * Its value is expected to be a Properties.
	 */
	String LOCALIZED_RESOURCE = "LocalizedResource";

	/**
	 * Returns the value for the specific meta property.
	 */
	Object get(String propName);

	/**
	 * Returns all registered meta tags with the object
	 */
	Map<String, Object> getParams();
}
