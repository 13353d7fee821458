/*
 * Relation directory for the VMODL2 flavor. It looks descriptors up by key or by property
 * descriptor, and builds one on demand when a property has no stored relation. At construction it
 * copies the internal relationship keys read by ConfigSettings into a set.
 */
package com.vmware.vise.search.metadata;

import java.util.HashSet;
import java.util.Set;

public final class DefaultRelationDescriptorDirectory extends RelationDescriptorDirectoryBase {

	private final Set<String> _internalRelationships = new HashSet<String>();

	public DefaultRelationDescriptorDirectory(TypeDescriptorDirectory typeDirectory,
			PropertyDescriptorDirectory propertyDirectory) {
		super(typeDirectory, propertyDirectory);
		for (String relation : ConfigSettings.getInternalRelationships()) {
			_internalRelationships.add(relation);
		}
	}

	@Override
	public RelationDescriptor getRelationDescriptor(String key) {
		// A null key returns null without touching the store.
		if (key == null) {
			return null;
		}

		return getDescriptorByKey(key, true);
	}

	@Override
	public RelationDescriptor getRelationDescriptor(PropertyDescriptor propertyDescriptor) {
		RelationDescriptor relDesc = getDescriptorByKey(propertyDescriptor, true);
		if (relDesc == null) {
			// The fallback always builds with the VMODL2 flavor, whatever the caller's context.
			relDesc = createRelationshipDescriptor(CodeFlavor.VMODL2_SUPPORT, propertyDescriptor);
		}
		return relDesc;
	}
}
