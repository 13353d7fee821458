/*
 * Expands property specs aimed at all types into one spec for each searchable type in the metadata
 * directory. An all-properties marker is replaced by the names of that type's property
 * descriptors. Specs that share a provider type and relationship are then merged into one spec
 * holding the union of their property names. Null or empty input, or a directory with no
 * searchable types, is returned as is. Any other input is reported as transformed even if the
 * output matches it. Output order follows HashMap iteration, and property order within a spec
 * follows a HashSet, so neither keeps the input order.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.PropertySpec;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.metadata.TypeDescriptor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.transform.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link Transformer} of PropertySpecs to search-specific format.
 */
final class SearchPropertiesSpecTransformer
		implements Transformer<PropertySpec[]> {
	private final MetadataDirectory _metadataDirectory;

	/**
	 * Creates a new {@code SearchPropertiesSpecTransformer}
	 *
	 * @param metadataDirectory
	 *            the metadata directory, from which search-provider metadata
	 *            will be retrieved. Must not be {@code null}.
	 */
	SearchPropertiesSpecTransformer(MetadataDirectory metadataDirectory) {

		ValidationUtil.paramsNotNull(metadataDirectory);

		_metadataDirectory = metadataDirectory;
	}

	@Override
	public Result<PropertySpec[]> transform(final PropertySpec[] input) {

		if (ArrayUtil.isNullOrEmpty(input)) {
			// If the PropertySpec array is null or empty, there is nothing to
			// transform.
			return new Result<PropertySpec[]>(input);
		}
		Collection<TypeDescriptor> types = MetadataUtil
				.getSearchableTypes(_metadataDirectory);
		// Without searchable types, an all-types spec has nothing to expand into, so the input is
		// passed through.
		if (types.isEmpty()) {
			return new Result<PropertySpec[]>(input);
		}

		PropertySpec[] transformed = convertPropertySpecs(input, types);

		// The flag is true whenever conversion ran, because merging and reordering can change the
		// array even when no spec was expanded.
		return new Result<PropertySpec[]>(transformed, true);
	}

	private PropertySpec newPropertySpec(String providerType, String relationship, String[] properties) {
		PropertySpec propertySpec = new PropertySpec();
		propertySpec.providerType = providerType;
		propertySpec.relationship = relationship;
		propertySpec.properties = properties;
		return propertySpec;
	}

	private PropertySpec[] convertPropertySpecs(PropertySpec[] input,
			Collection<TypeDescriptor> types) {

		// Specs are grouped by the pair (providerType, relationship), and each group becomes one
		// merged output spec.
		Map<Pair<String, String>, List<PropertySpec>> propertySpecs = new HashMap<Pair<String, String>, List<PropertySpec>>();
		for (PropertySpec ps : input) {
			// Expanded specs carry a null relationship whatever the input's relationship was, so
			// they merge with explicit specs for the same type that have no relationship.
			if (SearchUtil.representsAllTypes(ps.providerType)) {
				addAllPropertySpec(propertySpecs,
						convertPropertySpec(ps, types));
			} else {
				addPropertySpec(propertySpecs, ps);
			}
		}

		List<PropertySpec> propertySpecsList = mergePropertySpecs(propertySpecs);

		PropertySpec[] propertySpecsArr = new PropertySpec[propertySpecsList
				.size()];

		return propertySpecsList.toArray(propertySpecsArr);
	}

	private List<PropertySpec> mergePropertySpecs(
			Map<Pair<String, String>, List<PropertySpec>> propertySpecs) {
		List<PropertySpec> propertySpecsList = new ArrayList<PropertySpec>(
				propertySpecs.keySet().size());
		for (Pair<String, String> pair : propertySpecs.keySet()) {
			List<PropertySpec> pSpecs = propertySpecs.get(pair);
			PropertySpec propertySpec = mergeProperties(pair.first, pair.second, pSpecs);
			if (propertySpec != null) {
				propertySpecsList.add(propertySpec);
			}
		}

		return propertySpecsList;
	}

	private PropertySpec mergeProperties(String typeName, String relation,
			List<PropertySpec> propertySpecs) {

		if (ArrayUtil.isNullOrEmpty(propertySpecs)) {
			return null;
		}
		// Duplicate names collapse. For example, ["name", "id"] and ["id"] under the same key
		// become one spec holding {name, id}, in set order.
		Set<String> properties = getProperties(propertySpecs);
		return newPropertySpec(typeName, relation, properties.toArray(new String[properties.size()]));
	}

	private Set<String> getProperties(List<PropertySpec> propertySpecs) {

		Set<String> properties = new HashSet<String>();
		for (PropertySpec ps : propertySpecs) {
			for (String p : ps.properties) {
				properties.add(p);
			}
		}

		return properties;
	}

	private PropertySpec[] convertPropertySpec(PropertySpec input,
			Collection<TypeDescriptor> types) {

		// Produces one spec per searchable type, in the collection's iteration order.
		PropertySpec[] result = new PropertySpec[types.size()];
		int i = 0;
		for (TypeDescriptor td : types) {
			PropertySpec ps = getPropertySpec(td, input.properties);
			result[i++] = ps;
		}

		return result;
	}

	private PropertySpec getPropertySpec(TypeDescriptor td,
			String[] properties) {

		List<String> finalProperties = new ArrayList<String>();
		for (String property : properties) {
			// The all-properties marker expands to every descriptor name of this type. Other names
			// are kept verbatim, so duplicates can appear here until the merge step removes them.
			if (SearchUtil.representsAllProperties(property)) {
				List<PropertyDescriptor> propertyDescriptors = _metadataDirectory
						.getPropertyDescriptors(td.getType());
				List<String> propertyNames = getPropertiesFromPropertyDescriptors(propertyDescriptors);
				finalProperties.addAll(propertyNames);
			} else {
				finalProperties.add(property);
			}
		}

		String[] props = finalProperties
				.toArray(new String[finalProperties.size()]);
		// The relationship is left null, so the expanded spec is keyed as (type, null) when
		// merged.
		return newPropertySpec(td.getType(), null, props);
	}

	private static List<String> getPropertiesFromPropertyDescriptors(
			List<PropertyDescriptor> propertyDescriptors) {

		List<String> propertyNames = new ArrayList<String>(
				propertyDescriptors.size());
		for (PropertyDescriptor desc : propertyDescriptors) {
			propertyNames.add(desc.getName());
		}

		return propertyNames;
	}

	private static void addPropertySpec(
			Map<Pair<String, String>, List<PropertySpec>> propertySpecsMap,
			PropertySpec ps) {

		// Specs with the same provider type and relationship share one list, and a null
		// relationship is its own key.
		Pair<String, String> pair = new Pair<String, String>(ps.providerType, ps.relationship);
		List<PropertySpec> propertySpecs = propertySpecsMap.get(pair);
		if (propertySpecs == null) {
			propertySpecs = new ArrayList<PropertySpec>();
			propertySpecsMap.put(pair, propertySpecs);
		}

		propertySpecs.add(ps);
	}

	private static void addAllPropertySpec(
			Map<Pair<String, String>, List<PropertySpec>> propertySpecs,
			PropertySpec[] transformedPropertySpecs) {

		for (PropertySpec ps : transformedPropertySpecs) {
			addPropertySpec(propertySpecs, ps);
		}
	}
}
