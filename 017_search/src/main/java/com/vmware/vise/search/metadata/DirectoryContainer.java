/*
 * Groups the type, property, relation and function directories for one code flavor. It also holds
 * four store-access objects: addSource writes into them and clear empties them. The Factory builds
 * a writable VMODL2 container whose lookup and store targets are the same objects. It also builds
 * a read-only legacy container whose lookup directories are built over the VMODL2 ones. Both
 * containers use one shared property directory and one shared function directory.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * This class organizes the directory instances in a way they can be indirectly retrieved per
 * {@link CodeFlavor}.
 */
public final class DirectoryContainer {

	/**
	 * The getters return these directories for lookups in this container's flavor.
	 */
	private final TypeDescriptorDirectory _typeDirectory;
	private final PropertyDescriptorDirectory _propertyDirectory;
	private final RelationDescriptorDirectory _relationDirectory;
	private final FunctionDescriptorDirectory _functionDirectory;

	/**
	 * Write and clear targets; in the legacy container these are the VMODL2 directories, not the
	 * legacy lookup directories above.
	 */
	private final DescriptorDirectoryStoreAccess<TypeDescriptor> _typeDirectoryAccess;
	private final DescriptorDirectoryStoreAccess<PropertyDescriptor> _propertyDirectoryAccess;
	private final DescriptorDirectoryStoreAccess<RelationDescriptor> _relationDirectoryAccess;
	private final DescriptorDirectoryStoreAccess<FunctionDescriptor> _functionDirectoryAccess;
	/**
	 * Checked only by addSource; clear ignores it.
	 */
	private final boolean _readOnly;

	private DirectoryContainer(TypeDescriptorDirectory typeDirectory,
			PropertyDescriptorDirectory propertyDirectory,
			RelationDescriptorDirectory relationDirectory,
			FunctionDescriptorDirectory functionDirectory,
			DescriptorDirectoryStoreAccess<TypeDescriptor> typeDirectoryAccess,
			DescriptorDirectoryStoreAccess<PropertyDescriptor> propertyDirectoryAccess,
			DescriptorDirectoryStoreAccess<RelationDescriptor> relationDirectoryAccess,
			DescriptorDirectoryStoreAccess<FunctionDescriptor> functionDirectoryAccess,
			boolean readOnly) {

		_typeDirectory = typeDirectory;
		_propertyDirectory = propertyDirectory;
		_relationDirectory = relationDirectory;
		_functionDirectory = functionDirectory;

		_typeDirectoryAccess = typeDirectoryAccess;
		_propertyDirectoryAccess = propertyDirectoryAccess;
		_relationDirectoryAccess = relationDirectoryAccess;
		_functionDirectoryAccess = functionDirectoryAccess;

		_readOnly = readOnly;
	}

	/**
	 * Each source gets its own localizer, so its descriptors resolve strings from that source's
	 * class loader and bundle.
	 */
	private static MessageLocalizer createMsgLocalizerFor(final DescriptorSource source) {
		final ClassLoader classLoader = source.getResourceClassLoader();

		return new SearchServiceMessageLocalizer(classLoader, source.getResourceBundleName());
	}

	/**
	 * Populates this container with the descriptors from the given source
	 */
	public void addSource(DescriptorSource source) {
		// The flag is checked before the argument, so a read-only container throws
		// UnsupportedOperationException even when the source is null.
		if (_readOnly) {
			throw new UnsupportedOperationException("Read-only directory");
		}
		Validate.notNull(source, "source");
		// One localizer is paired with every descriptor this source adds, across all four
		// directories.
		final MessageLocalizer msgLoc = createMsgLocalizerFor(source);
		_typeDirectoryAccess.addAll(source.getTypes(), msgLoc);
		_propertyDirectoryAccess.addAll(source.getProperties(), msgLoc);
		_relationDirectoryAccess.addAll(source.getTypeRelationships(), msgLoc);
		_functionDirectoryAccess.addAll(source.getLocalFunctions(), msgLoc);
	}

	/**
	 * Because the flag is not checked here, clearing the legacy container empties the VMODL2 and
	 * shared stores that the VMODL2 container also uses.
	 */
	public void clear() {
		_typeDirectoryAccess.clearAll();
		_propertyDirectoryAccess.clearAll();
		_relationDirectoryAccess.clearAll();
		_functionDirectoryAccess.clearAll();
	}

	public TypeDescriptorDirectory getTypeDirectory() {
		return _typeDirectory;
	}

	public PropertyDescriptorDirectory getPropertyDirectory() {
		return _propertyDirectory;
	}

	public RelationDescriptorDirectory getRelationDirectory() {
		return _relationDirectory;
	}

	public FunctionDescriptorDirectory getFunctionDirectory() {
		return _functionDirectory;
	}

	public static final class Factory {

		/**
		 * Creates one container per {@link CodeFlavor} enumerations' value.
		 * @param typeRefDirectory the type reference directory used by the property directory
		 * @return a map containing each container
		 */
		public static Map<CodeFlavor, DirectoryContainer> createContainersPerFlavour(
				TypeRefDirectory typeRefDirectory) {

			// Legacy objects are built over VMODL2 ones. The legacy type directory wraps the
			// VMODL2 type directory. The legacy relation directory takes the VMODL2 relations, the
			// legacy types and the shared properties.
			final DefaultTypeDescriptorDirectory vmodlTypeDirectory = new DefaultTypeDescriptorDirectory();
			final LegacyTypeDescriptorDirectory legacyTypeDirectory = new LegacyTypeDescriptorDirectory(
					vmodlTypeDirectory);
			final PropertyDescriptorDirectoryImpl sharedPropertyDirectory = new PropertyDescriptorDirectoryImpl(
					typeRefDirectory);
			final DefaultRelationDescriptorDirectory vmodlRelationDirectory = new DefaultRelationDescriptorDirectory(
					vmodlTypeDirectory, sharedPropertyDirectory);
			final LegacyRelationDescriptorDirectory legacyRelationDirectory = new LegacyRelationDescriptorDirectory(
					vmodlRelationDirectory, legacyTypeDirectory, sharedPropertyDirectory);
			final FunctionDescriptorDirectoryImpl sharedFunctionDirectory = new FunctionDescriptorDirectoryImpl();

			// Both loads run before the containers are built. The legacy overrides go straight
			// into the legacy type directory, not through addSource.
			registerBuiltInProperties(sharedPropertyDirectory);
			registerLegacyVcOverrides(legacyTypeDirectory);

			// VMODL2 container: lookups and additions use the same writable directory objects.
			final DirectoryContainer vmodlDirectories = new DirectoryContainer(
					vmodlTypeDirectory, // types
					sharedPropertyDirectory, // properties
					vmodlRelationDirectory, // relationshipsDirectory
					sharedFunctionDirectory, // functions
					vmodlTypeDirectory, // types
					sharedPropertyDirectory, // properties
					vmodlRelationDirectory, // relationshipsDirectory
					sharedFunctionDirectory, // functions
					false);

			// Legacy container, read-only: its store-access slots point to the VMODL2 and shared
			// directories.
			final DirectoryContainer legacyDirectories = new DirectoryContainer(
					legacyTypeDirectory, // types
					sharedPropertyDirectory, // properties - shared with vmodl2 directories
					legacyRelationDirectory, // relationshipsDirectory
					sharedFunctionDirectory, // functions - shared with vmodl2 directories
					vmodlTypeDirectory, // types - shared with vmodl2 directories
					sharedPropertyDirectory, // properties - shared with vmodl2 directories
					vmodlRelationDirectory, // relationshipsDirectory - shared with vmodl2 directories
					sharedFunctionDirectory, // functions - shared with vmodl2 directories
					true);

			// Only LEGACY and VMODL2_SUPPORT are put in this map, so get returns null for any
			// flavor without an entry.
			Map<CodeFlavor, DirectoryContainer> directories = new EnumMap<CodeFlavor, DirectoryContainer>(
					CodeFlavor.class);

			directories.put(CodeFlavor.LEGACY, legacyDirectories);
			directories.put(CodeFlavor.VMODL2_SUPPORT, vmodlDirectories);

			return directories;
		}

		/**
		 * Registers the built-in properties in the given property directory.
		 */
		private static void registerBuiltInProperties(PropertyDescriptorDirectoryImpl propDir) {

			// Built-in properties are registered through addBuiltin, not addAll, with a localizer
			// made from their own source.
			DescriptorSource builtInPropertiesSource = MetadataUtil
					.loadSearchBundleMetadata("builtin-properties");

			propDir.addBuiltin(builtInPropertiesSource.getProperties(),
					createMsgLocalizerFor(builtInPropertiesSource));
		}

		/**
		 * Registers the legacy VC type overrides in the given type descriptor directory.
		 */
		private static void registerLegacyVcOverrides(TypeDescriptorDirectoryBase legacyTypeDirectory) {
			// The overrides are added only to the legacy type directory; the VMODL2 type directory
			// does not receive them.
			final DescriptorSource vcOverridesSource = MetadataUtil
					.loadSearchBundleMetadata("legacy-vc-overrides");

			legacyTypeDirectory.addAll(vcOverridesSource.getTypes(),
					createMsgLocalizerFor(vcOverridesSource));
		}
	}
}
