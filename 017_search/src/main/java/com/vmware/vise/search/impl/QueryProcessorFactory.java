package com.vmware.vise.search.impl;

import com.vmware.vise.search.ConstraintFactory;
import com.vmware.vise.search.metadata.CodeFlavor;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.util.QueryGenerator;
import com.vmware.vise.search.xquery.render.RendererFactory;
import com.vmware.vise.util.Version;

/**
 * Provides the query transformers, generators and result set processors
 * matching a query service version.
 */
public final class QueryProcessorFactory {

	/**
	 * Service versions ordered at or above 6.0 by Version get the VMODL2 flavor; for example "6.0"
	 * and "6.5" do, while "5.5" falls back to the legacy flavor.
	 */
	private static final Version QS_VERSION_VMODL2_SUPPORT = new Version("6.0");

	private final SearchServiceExtensionRegistryInternal _extensionRegistry;
	private final ConstraintFactory _constraintFactory;
	private final QueryGenerator _legacyGenerator;
	private final QueryGenerator _contemporaryGenerator;
	private final QueryTransformer _legacyTransformer;
	private final QueryTransformer _contemporaryTransformer;

	/**
	 * Creates a new instance using the specified registry
	 *
	 * @param registry
	 *            the extension registry
	 * @param constraintFactory
	 *            the factory used by the constraint transformers
	 */
	public QueryProcessorFactory(
			SearchServiceExtensionRegistryInternal registry,
			ConstraintFactory constraintFactory) {
		// Both fields must be assigned before the flavor helpers below run, because those helpers
		// read the registry and the constraint factory.
		_extensionRegistry = registry;
		_constraintFactory = constraintFactory;

		// The transformers and generators are built once per flavor and shared, so
		// createTransformer and createGenerator return the same instance on every call for a given
		// flavor.
		_legacyTransformer = createTransformerForFlavor(CodeFlavor.LEGACY);
		_contemporaryTransformer = createTransformerForFlavor(
				CodeFlavor.VMODL2_SUPPORT);
		_legacyGenerator = createGeneratorForFlavor(CodeFlavor.LEGACY);
		_contemporaryGenerator = createGeneratorForFlavor(
				CodeFlavor.VMODL2_SUPPORT);
	}

	/**
	 * Returns the {@link QueryTransformer} instance for the specified service
	 * version.
	 *
	 * @param version
	 *            the service version, or {@code null} for the latest.
	 * @return the matching transformer
	 */
	public QueryTransformer createTransformer(String version) {
		QueryTransformer result;

		// A null version means the latest service and always maps to the VMODL2 flavor. This rule
		// is repeated in createGenerator and createResultSetProcessor, and the three must stay in
		// step.
		if (version == null || serviceVersionSupportsVmodl2(version)) {
			result = _contemporaryTransformer;
		} else {
			result = _legacyTransformer;
		}

		return result;
	}

	/**
	 * Returns the {@link QueryGenerator} instance for the specified service
	 * version.
	 *
	 * @param version
	 *            the service version, or {@code null} for the latest.
	 * @return the matching generator
	 */
	public QueryGenerator createGenerator(String version) {
		QueryGenerator result;

		if (version == null || serviceVersionSupportsVmodl2(version)) {
			result = _contemporaryGenerator;
		} else {
			result = _legacyGenerator;
		}

		return result;
	}

	/**
	 * Creates a new {@link ResultSetProcessor} to be used for processing a
	 * {@link QueryServiceResult} into a {@link ResultSet}.
	 *
	 * @param version
	 *            the QS version.
	 * @param unmarshallers
	 *            the unmarshallers for the service, if any
	 * @param query
	 *            the query being processed
	 *
	 * @return a {@code ResultSetProcessor} instance
	 */
	public ResultSetProcessor createResultSetProcessor(String version,
			ResponseSpecificUnmarshallerDirectory unmarshallers,
			QueryRequest query) {
		CodeFlavor codeFlavor;
		if (version == null || serviceVersionSupportsVmodl2(version)) {
			codeFlavor = CodeFlavor.VMODL2_SUPPORT;
		} else {
			codeFlavor = CodeFlavor.LEGACY;
		}

		// Unlike the transformers and generators, a new processor is built on every call because
		// it is bound to the given query and unmarshallers.
		MetadataDirectory metadataDirectory = _extensionRegistry
				.getMetadataDirectory(codeFlavor);

		return new ResultSetProcessor(metadataDirectory, unmarshallers, query);
	}

	private QueryTransformer createTransformerForFlavor(CodeFlavor codeFlavor) {
		MetadataDirectory metadataDirectory = _extensionRegistry
				.getMetadataDirectory(codeFlavor);

		QueryTransformer transformer = new QueryTransformer();
		// Only the VMODL2 flavor gets the Vmodl2ConstraintTransformer. Both flavors get the
		// search-property and optimize transformers.
		if (codeFlavor == CodeFlavor.VMODL2_SUPPORT) {
			transformer.registerConstraintTransformer(
					new Vmodl2ConstraintTransformer(_constraintFactory));
		}
		transformer.registerConstraintTransformer(
				new SearchPropertyConstraintTransformer(metadataDirectory,
						_constraintFactory));
		transformer.registerConstraintTransformer(
				new OptimizeConstraintTransformer(_constraintFactory));

		return transformer;
	}

	private QueryGenerator createGeneratorForFlavor(CodeFlavor codeFlavor) {
		// The type-ref directory does not depend on the flavor. Only the metadata directory is
		// looked up per flavor.
		TypeRefDirectory typeRefDirectory = _extensionRegistry
				.getTypeRefDirectory();
		MetadataDirectory metadataDirectory = _extensionRegistry
				.getMetadataDirectory(codeFlavor);

		RendererFactory rendererFactory = new RendererFactory(typeRefDirectory,
				metadataDirectory, codeFlavor);
		return new XQueryGenerator(typeRefDirectory, metadataDirectory,
				rendererFactory);
	}

	private static boolean serviceVersionSupportsVmodl2(String serviceVersion) {

		// Returns true when 6.0 compares less than or equal to the given version, which means the
		// service version is at or above 6.0.
		return QS_VERSION_VMODL2_SUPPORT
				.compareTo(new Version(serviceVersion)) <= 0;
	}
}
