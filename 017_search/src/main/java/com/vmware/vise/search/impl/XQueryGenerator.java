package com.vmware.vise.search.impl;

import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.search.CompositeConstraint;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.FacetSpec;
import com.vmware.vise.search.ObjectIdentityConstraint;
import com.vmware.vise.search.PropertySpec;
import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.RelationalConstraint;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.SimplePropertyConstraint;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.RelationDescriptor;
import com.vmware.vise.search.util.QueryGenerator;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.search.xquery.render.RendererFactory;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a query from model-independent form (a core query description as laid out in a
 * {@link QuerySpec QuerySpec} and {@link ResponseSpec ResponseSpec})
 * to an XQuery expression.
 */
final class XQueryGenerator implements QueryGenerator {

	private static final Logger _logger = LoggerFactory.getLogger(XQueryGenerator.class);
	/**
	 * Formats to a declaration that binds the prefix "query" to the URI "query". FINAL_RETURN's
	 * first argument is also "query", so the result element and its serviceUuid attribute depend
	 * on this exact binding.
	 */
	private static final String QUERY_NAMESPACE_DECL = String.format(
			"declare namespace %1$s=\"%1$s\";\n", "query");

	/** Static namespace declarations that are independent of the service being queried. */
	private static final String STATIC_NAMESPACE_DECLS =
		 "import module namespace tagging = 'urn:vmware:queryservice:tagging' at '/builtin-functions/tagging';\n" +
		 "declare namespace qs=\"urn:vmware:queryservice\";\n" +
		 QUERY_NAMESPACE_DECL +
		 "declare default element namespace \"urn:vim25\";\n" +
		 "declare namespace vapi=\"urn:vim25\";\n" +
		 "declare namespace xlink=\"http://www.w3.org/1999/xlink\";\n" +
		 "declare option xhive:fts-analyzer-class \"com.vmware.vim.query.server.store.impl.CaseInsensitiveWhitespaceAnalyzer\";";

	/**
	 * If this literal is the value bound to the local variable {@code $facets},
	 * then the query will not include any facets.
	 */
	private static final String EMPTY_FACET_SET = "let $facets := ()";

	/**
	 * Placeholders: 1 is a prefix that also serves as its own namespace URI, 2 the root element
	 * name, 3 the attribute name, 4 a second prefix, and 5 the URI for both that prefix and the
	 * default namespace. The expression reads $itemCount, $items, $facets and $resultSorted, so
	 * the preceding clauses must bind all four.
	 */
	private static final String FINAL_RETURN =
		 "return <%1$s:%2$s xmlns:qs=\"urn:vmware:queryservice\" xmlns:%1$s=\"%1$s\" xmlns:%4$s=\"%5$s\" xmlns=\"%5$s\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" %1$s:%3$s=\"{local:serviceUuid()}\">{$itemCount,$items,$facets,$resultSorted}</%1$s:%2$s>";

	/**
	 * The "return" expression of the XQuery expression.
	 */
	private static String FORMATTED_RETURN_CLAUSE = String.format(FINAL_RETURN,
			"query",
			"result",
			"serviceUuid",
			"vapi",
			"urn:vim25");

	/**
	 * Prefix prepended to a namespace name to form its namespace URI.
	 */
	private static final String NAMESPACE_PREFIX = "urn:";

	private final MetadataDirectory _metadataDirectory;
	private final TypeRefDirectory _typeRefDirectory;
	private final RendererFactory _rendererFactory;

	/**
	 * Requires all arguments to be not {@code null}
	 */
	public XQueryGenerator(TypeRefDirectory typeRefDirectory,
			MetadataDirectory metadataDirectory, RendererFactory rendererFactory) {
		ValidationUtil.paramsNotNull(typeRefDirectory, metadataDirectory, rendererFactory);
		_metadataDirectory = metadataDirectory;
		_typeRefDirectory = typeRefDirectory;
		_rendererFactory = rendererFactory;
	}

	/**
	 * Converts the query from model-independent form to an XQuery expression.
	 */
    @Override
	public String generate(QuerySpec querySpec, ResponseSpec responseSpec) {
		ValidationUtil.paramsNotNull(querySpec, responseSpec);
		String coreQuery = generateCoreSelectionQuery(querySpec, responseSpec);

		// Start with an empty "$facets" query variable
		String facetVar = EMPTY_FACET_SET;
		// The $facets binding comes first, then the core query, then the return clause. Reordering
		// would leave the return clause referring to variables not yet bound.
		String selectReturn = facetVar +
				"\n" +
				coreQuery +
				"\n\n" +
				FORMATTED_RETURN_CLAUSE;

		// The body is derived from selectReturn, and in the output it is placed before
		// selectReturn.
		String body = XQueryUtils.functionDefinitionsIfApplicable(
				_metadataDirectory, selectReturn);

		// Type and property names from both the constraint tree and the response spec are
		// gathered, so every prefix used in the query gets a declaration. The set collapses
		// duplicates.
		Set<String> qTypeNames = new HashSet<String>();
		qTypeNames.addAll(getTypes(querySpec.constraint));
		qTypeNames.addAll(getQueryElements(responseSpec));

		// Create namespace declarations using the given qualified type names
		String namespaces = generateNamespaceDeclarations(getNamespaces(qTypeNames));

		StringBuilder buf = new StringBuilder();
		// The name is emitted as an XQuery comment and is left out when null or empty.
		if (!StringUtil.isNullOrEmpty(querySpec.name)) {
			buf.append("(: Query name: ")
			   .append(querySpec.name.replace("(:", "( :").replace(":)", ": )"))
			   .append(" :)\n");
		}

		// XQuery requires prolog declarations before function definitions and the query body, so
		// this order must hold.
		buf.append(namespaces)
		   .append(STATIC_NAMESPACE_DECLS)
		   .append("\n")
		   .append(body)
		   .append("\n")
		   .append(selectReturn);

		return buf.toString();
	}

	/**
	 * Generates the constraints and returns expression for a snippet of XQuery
	 * that operates on the given core query elements.
	 */
	private String generateCoreSelectionQuery(QuerySpec querySpec, ResponseSpec responseSpec) {
		assert querySpec != null;
		assert responseSpec != null;

		ConstraintTreeExprBuilder builder = new ConstraintTreeExprBuilder(
				querySpec.constraint,
				_typeRefDirectory,
				_metadataDirectory,
				_rendererFactory);
		String constraintExpr = builder.toExprString();

		String facetQueryExpr = toFacetClause(responseSpec);

		String returnExpr = _rendererFactory.newReturnClauseGenerator(querySpec).generate(responseSpec);

		StringBuilder bldr = new StringBuilder();
		// The constraint expression, facet clause and return expression are joined in this order,
		// separated by newlines.
		bldr.append(constraintExpr)
			.append("\n")
			.append(facetQueryExpr)
			.append("\n")
			.append("\n")
			.append(returnExpr);

		return bldr.toString();
	}

	private String toFacetClause(ResponseSpec responseSpec) {
		assert responseSpec != null;
		// A new generator is created on each call, so no facet state carries over between queries.
		FacetExprGenerator facetExprGenerator =
			new FacetExprGenerator(_metadataDirectory, _rendererFactory);
		String facetQueryExpr = facetExprGenerator.generateQueryExprForFacetSpecs(responseSpec.facets);
		return facetQueryExpr;
	}

	/**
	 * @return the namespaces extracted from the given qualified names, excluding {@code null}.
	 */
	private static Set<String> getNamespaces(Set<String> qTypeNames) {
		assert qTypeNames != null;

		Set<String> namespaces = new HashSet<String>(qTypeNames.size());
		for (String qTypeName : qTypeNames) {
			String namespace = NamespaceUtils.getNamespace(qTypeName);
			// Unqualified names yield no namespace and are dropped. This keeps the no-null
			// precondition of generateNamespaceDeclarations.
			if (namespace != null) {
				namespaces.add(namespace);
			}
		}

		return namespaces;
	}

	/**
	 * Creates an xhive namespace declaration for each namespace in the given set.
	 *
	 * @param namespaces not {@code null} and can't contain {@code null}
	 * @return a string containing concatenated xhive namespace declarations
	 */
	private static String generateNamespaceDeclarations(Set<String> namespaces) {
		assert namespaces != null;
		assert !namespaces.contains(null) : "nothing should be null <namespaces>: " + namespaces;

		StringBuffer sb = new StringBuffer();
		for (String namespace : namespaces) {
			// A colon in the name is only logged. The declaration is still emitted below.
			if (namespace.contains(":")) {
				_logger.error("namespaces containing colons not yet supported: " + namespace);
			}

			String namespaceDecl = "declare namespace " + namespace + "=";
			// Prefixes already declared in STATIC_NAMESPACE_DECLS, such as qs, query, vapi and
			// xlink, are skipped, because XQuery rejects a prefix declared twice. For example,
			// "foo" becomes: declare namespace foo="urn:foo";
			if (!STATIC_NAMESPACE_DECLS.contains(namespaceDecl)) {
				String namespaceUri = NAMESPACE_PREFIX + namespace;
				sb.append(String.format("%1$s\"%2$s\";\n", namespaceDecl, namespaceUri));
			}
		}
		return sb.toString();
	}

	/**
	 * @return the type and property names referenced by the properties to retrieve
	 *         and the facets of the given response specification.
	 */
	private Set<String> getQueryElements(ResponseSpec response) {
		// A null response contributes no names.
		if (response == null) {
			return Collections.emptySet();
		}

		Set<String> queryElements = new HashSet<String>();

		// Get query-related elements from properties to retrieve
		final PropertySpec[] propSpecs = response.propertiesToRetrieve;
		if (propSpecs != null) {
			for (PropertySpec propertySpec : propSpecs) {
				harvestQueryElements(propertySpec, queryElements);
			}
		}

		// Add query-related elements from facet specs
		final FacetSpec[] facetSpecs = response.facets;
		if (facetSpecs != null) {
			for (FacetSpec facetSpec : facetSpecs) {
				// A null propSpec is ignored in harvestQueryElements.
				harvestQueryElements(facetSpec.propSpec, queryElements);
			}
		}

		return queryElements;
	}

	private void harvestQueryElements(PropertySpec propSpec, Set<String> queryElements) {
		assert queryElements != null;
		if (propSpec == null) {
			return;
		}

		// Add provider type
		String providerType = propSpec.providerType;
		if (providerType != null) {
			queryElements.add(providerType);
		}

		// Add provider property
		String providerProp = propSpec.relationship;
		if (providerProp != null) {
			queryElements.add(providerProp);
		}

		// Add properties
		String[] propNames = propSpec.properties;
		// The provider type and relationship have already been added at this point, even when
		// there are no property names.
		if (propNames == null) {
			return;
		}
		for (String propName : propNames) {
			if (propName == null) {
				continue;
			}

			// The value type of each property is added too, so the namespaces of value types also
			// get declared.
			String valueType = _metadataDirectory
					.getPropertyDescriptor(propName, providerType).getType();
			queryElements.add(valueType);   // Add value type

			queryElements.add(propName);    // Add property itself
		}
	}

	private Set<String> getTypes(Constraint constraint) {
		assert constraint != null;
		Set<String> types = new HashSet<String>();
		// These checks are independent, not else-if. A constraint that matches several types
		// contributes from each branch. The search target is always added.
		if (constraint instanceof ObjectIdentityConstraint) {
			final ObjectIdentityConstraint objectIdentityConstraint = (ObjectIdentityConstraint) constraint;
			String type = QueryUtil.getReferenceType(objectIdentityConstraint.getTarget());
			types.add(type);
		}
		if (constraint instanceof CompositeConstraint) {
			types.addAll(getNestedTypes((CompositeConstraint) constraint));
		}
		if (constraint instanceof RelationalConstraint) {
			types.addAll(getNestedTypes((RelationalConstraint) constraint));
		}
		if (constraint instanceof SimplePropertyConstraint) {
			types.add(((SimplePropertyConstraint) constraint).getProperty());
		}

		types.add(constraint.getSearchTarget());

		return types;
	}

	private Set<String> getNestedTypes(CompositeConstraint compositeConstraint) {
		assert compositeConstraint != null;
		Set<String> types = new HashSet<String>();
		// Recursion covers every nested constraint. Each nested constraint must be non-null,
		// because getTypes asserts it.
		for (Constraint nestedConstraint : compositeConstraint.getNestedConstraints()) {
			types.addAll(getTypes(nestedConstraint));
		}
		return types;
	}

	private Set<String> getNestedTypes(RelationalConstraint relationalConstraint) {
		assert relationalConstraint != null;
		Set<String> types = new HashSet<String>();
		// Adds the source and target types of the relation, plus the types of the nested
		// constraint.
		RelationDescriptor relationshipDescriptor = MetadataUtil
				.getRelationFromSpec(_metadataDirectory,
						relationalConstraint.getRelationSpec());
		types.add(MetadataUtil.getSourceType(relationshipDescriptor, _metadataDirectory));
		types.add(MetadataUtil.getTargetType(relationshipDescriptor, _metadataDirectory));
		types.addAll(getTypes(relationalConstraint.getNestedConstraint()));
		return types;
	}

}
