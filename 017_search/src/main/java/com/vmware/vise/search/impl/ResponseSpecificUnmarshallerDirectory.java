package com.vmware.vise.search.impl;

import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.search.JaxbPropertyUnmarshaller;
import com.vmware.vise.search.PropertyUnmarshaller;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.vapi.Vmodl2PropertyUnmarshaller;
import com.vmware.vise.util.Directory;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProvider;

/**
 * Provider of QS result values unmarshallers.
 */
final class ResponseSpecificUnmarshallerDirectory {

	/**
	 * This single shared instance is the fallback for namespaces that have no registered
	 * unmarshaller.
	 */
	private static final PropertyUnmarshaller DEFAULT_UNMARSHALLER = JaxbPropertyUnmarshaller.newPrimitiveInstance();

	private final Directory<PropertyUnmarshaller> _unmarshallerDirectory;
	private final CustomPropertyUnmarshaller _customPropertyUnmarshaller;
	private final Unmarshaller _vmodlUnmarshaller;
	private final ResourceModelTypeProvider _resourceModelTypeProvider;
	private final GenerationNumberPropertyUnmarshaller _generationNumberUnmarshaller;

	/**
	 * Creates a new instance.
	 *
	 * @param unmarshallers
	 *            {@link PropertyUnmarshaller} directory model
	 * @param vmodlUmarshaller
	 *            unmarshaller for properties with type belonging to VMODL and vim25 SDK.
	 * @param resourceModelTypeProvider
	 *            type provider for the VMODL2 unmarshaller
	 */
	ResponseSpecificUnmarshallerDirectory(
			Directory<PropertyUnmarshaller> unmarshallers, Unmarshaller vmodlUmarshaller,
			ResourceModelTypeProvider resourceModelTypeProvider) {
		// resourceModelTypeProvider is not validated. It is used only when the VMODL2 path is
		// requested.
		ValidationUtil.paramsNotNull(unmarshallers, vmodlUmarshaller);

		_unmarshallerDirectory = unmarshallers;
		_vmodlUnmarshaller = vmodlUmarshaller;

		_resourceModelTypeProvider = resourceModelTypeProvider;
		_customPropertyUnmarshaller = new CustomPropertyUnmarshaller();
		_generationNumberUnmarshaller = new GenerationNumberPropertyUnmarshaller();
	}

	/**
	 * Finds a subordinate unmarshaller based on property type and namespace.
	 *
	 * @param target
	 *            the target of the property
	 * @param pd
	 *            the {@link PropertyDescriptor} to find an unmarshaller for
	 * @param useV2Unmarshaller
	 *            whether the VMODL2 unmarshaller should be used
	 * @param forceCustomUnmarshaller
	 *            whether the custom property unmarshaller should be used
	 * @return the corresponding unmarshaller
	 */
	PropertyUnmarshaller getPropertyUnmarshaller(
			Object target, PropertyDescriptor pd, boolean useV2Unmarshaller,
			boolean forceCustomUnmarshaller) {
		ValidationUtil.paramsNotNull(pd);

		PropertyUnmarshaller result;

		// The order of these checks decides precedence. The generation-number type wins over
		// computed or forced custom, which wins over VMODL2, then VMODL or vim25, then the
		// namespace lookup.
		if (IdentifiableGenerationNumber[].class
				.getCanonicalName().equals(pd.getType())) {
			result = _generationNumberUnmarshaller;
		} else if (pd.isComputed() || forceCustomUnmarshaller) {
			result = _customPropertyUnmarshaller;
		} else if (useV2Unmarshaller) {
			// The VMODL2 and VMODL unmarshallers are created anew on each call, while the
			// generation-number and custom unmarshallers are shared instances.
			result = new Vmodl2PropertyUnmarshaller(_resourceModelTypeProvider);
		} else {
			// first check for VMODL and vim25 types
			String namespace = MetadataUtil.getNamespace(pd);
			// A target whose reference URN is VMODL uses the VMODL unmarshaller whatever the
			// property's namespace is.
			if (isVmodlType(target) || namespace.equals("vim25")) {
				result = new VmodlPropertyUnmarshaller(_vmodlUnmarshaller);
			} else {
				result = _unmarshallerDirectory.get(namespace);

				// no more specific unmarshaller exists for this namespace
				if (result == null) {
					result = DEFAULT_UNMARSHALLER;
				}
			}
		}

		return result;
	}

	/**
	 * Convenience method to determine whether the specified target has a URN
	 * that belongs to VMODL
	 */
	private static boolean isVmodlType(Object target) {
		if (target == null) {
			return false;
		}

		String urn = QueryUtil.getReferenceUid(target);
		// Returns false for a null target or a null URN. Otherwise only URNs with the "urn:vmomi"
		// prefix count.
		return urn != null && urn.startsWith("urn:vmomi");
	}
}
