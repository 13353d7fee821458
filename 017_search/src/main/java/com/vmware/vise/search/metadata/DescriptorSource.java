package com.vmware.vise.search.metadata;

import java.util.List;

/**
 * Represents a source the descriptors to be added into the directories used at runtime.
 */
public interface DescriptorSource {

	/**
	 * @return a {@code non-null} identifier String meant to distinguish this object. In general, it
	 * must not rely on the instance's location in memory.
	 */
	String getId();

	/**
	 * Retrieves the property descriptors defined in this source.
	 */
	List<PropertyDescriptor> getProperties();

	/**
	 * Retrieves the type descriptors defined in this source.
	 */
	List<TypeDescriptor> getTypes();

	/**
	 * Retrieves the relationship descriptors defined in this source.
	 */
	List<RelationDescriptor> getTypeRelationships();

	/**
	 * Retrieves the local function descriptors defined in this source.
	 */
	List<FunctionDescriptor> getLocalFunctions();

	/**
	 * @return the classloader that should be used for resource resolving
	 */
	ClassLoader getResourceClassLoader();

	/**
	 * @return the file name of the resource bundle that should be used for the localization of
	 *         static strings, e.g. descriptor labels
	 */
	String getResourceBundleName();
}
