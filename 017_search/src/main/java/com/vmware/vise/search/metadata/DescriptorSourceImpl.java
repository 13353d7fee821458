/*
 * Fixed holder that returns the id, descriptor lists, class loader and bundle name it was built
 * with. DirectoryContainer.addSource reads the four lists and pairs them with a localizer made
 * from the class loader and bundle name.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.util.ValidationUtil;

import java.util.List;

/**
 * Simple {@link DescriptorSource} holding the given descriptor lists, class loader and
 * resource bundle name.
 */
final class DescriptorSourceImpl implements DescriptorSource {

	private final String _id;
	private final List<TypeDescriptor> _types;
	private final List<PropertyDescriptor> _properties;
	private final List<RelationDescriptor> _relationships;
	private final List<FunctionDescriptor> _functions;
	private final ClassLoader _resourceClassLoader;
	private final String _resourceBundleName;

	DescriptorSourceImpl(String id, List<TypeDescriptor> types, List<PropertyDescriptor> properties,
			List<RelationDescriptor> relationships, List<FunctionDescriptor> functions,
			ClassLoader resourceClassLoader, String resourceBundleName) {

		// Only the four lists are checked; the id, class loader and bundle name may be null, even
		// though the interface expects a non-null id. The lists are kept by reference, so later
		// changes made by the caller show through the getters.
		ValidationUtil.paramsNotNull(types, properties, relationships, functions);
		_id = id;
		_types = types;
		_properties = properties;
		_relationships = relationships;
		_functions = functions;
		_resourceClassLoader = resourceClassLoader;
		_resourceBundleName = resourceBundleName;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public List<TypeDescriptor> getTypes() {
		return _types;
	}

	@Override
	public List<PropertyDescriptor> getProperties() {
		return _properties;
	}

	@Override
	public List<RelationDescriptor> getTypeRelationships() {
		return _relationships;
	}

	@Override
	public List<FunctionDescriptor> getLocalFunctions() {
		return _functions;
	}

	@Override
	public ClassLoader getResourceClassLoader() {
		// Used with the bundle name to build the SearchServiceMessageLocalizer that resolves this
		// source's labels.
		return _resourceClassLoader;
	}

	@Override
	public String getResourceBundleName() {
		return _resourceBundleName;
	}
}
