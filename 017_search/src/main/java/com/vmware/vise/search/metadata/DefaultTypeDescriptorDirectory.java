/*
 * VMODL2 type directory that returns the stored descriptor for a qualified type name, or builds a
 * new one when none is stored.
 */
package com.vmware.vise.search.metadata;

public final class DefaultTypeDescriptorDirectory extends TypeDescriptorDirectoryBase {

	@Override
	public TypeDescriptor getTypeDescriptor(String qTypeName) {
		TypeDescriptor typeDesc = getDescriptorByKey(qTypeName, true);
		if (typeDesc == null) {
			typeDesc = createNewTypeDescriptor(qTypeName, CodeFlavor.VMODL2_SUPPORT);
		}
		return typeDesc;
	}
}
