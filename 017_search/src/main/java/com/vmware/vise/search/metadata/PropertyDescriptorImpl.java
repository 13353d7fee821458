/*
 * Builds search property descriptors with final fields, either from an XML metadata element read
 * through a ChildNodeIndex or from a provider and property name. The name-based factory fills in
 * default query expressions and then passes the result to PropertyDescriptorUtils, which picks a
 * transformer by the name's suffix. A "._length" name gets count()-wrapped expressions with an int
 * type, a "@reference" name gets local:toReference(...)-wrapped expressions, and any other
 * differing name gets a plain copy under that name. Query expressions are tagged with a context
 * type; defaults carry bounded, current and none entries, and both transformers expand a lone
 * CONTEXT_NONE expression into bounded and current ones.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.metadata.Units;
import com.vmware.vise.search.QueryContextType;
import com.vmware.vise.search.QueryExprInfo;
import com.vmware.vise.search.impl.NamespaceUtils;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.search.model.ModelUtils;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Immutable implementation for {@link PropertyDescriptor}.
 */
final class PropertyDescriptorImpl implements PropertyDescriptor {

   /**
    * Passed as the second argument of the ChildNodeIndex getters; OPTIONAL is true and REQUIRED is
    * false, and the names mark whether the child element may be missing.
    */
   private static boolean OPTIONAL = true;
   private static boolean REQUIRED = false;
   /**
    * Only this exact, case-sensitive text in the "cardinality" child makes a descriptor
    * multi-valued; any other value or a missing child gives false.
    */
   private static final String CARDINALITY_MANY = "many";

   /**
    * Shared zero-length alias array given to every descriptor built without XML, so those
    * descriptors never return null from getAliases.
    */
   private static final String[] EMPTY_STRING_ARRAY = new String[0];

   /** Name of the property, may contain internal meta information (e.g. _length) */
   private final String _name;

   /** Array of property aliases */
   private final String[] _aliases;

   /** Title of the property suitable for display in UI */
   private final String _title;

   /** Type provider name */
   private final String _provider;

   /** Type name or null if property supports multiple types*/
   private final String _type;

   /** XPath expression describing the navigation from the {@link ResultElement} to the value of the property
    *  or null if the property supports multiple paths.
    */
   private final String _path;

   /**
    * Parsed from the "unit" child by upper-casing it and calling Units.valueOf; null when the
    * child is absent and always null for factory-built and transformer-built descriptors.
    */
   private final Units _unit;

   /**
    * Parsed like the unit, from the "displayForm" child; null when absent.
    */
   private final Units _displayForm;

   /**
    * Reset to false by both suffix transformers; only a plain name-change copy keeps the source
    * value.
    */
   private final boolean _isMultiCardinality;

   /** Flag indicating whether the property is computed */
   private final boolean _isComputed;

   /**
    * Copied unchanged from the source descriptor by every transformer in this file.
    */
   private final boolean _isUnsupportedPropertySortable;

   /** {@link Set} of string keys for each resource model this {@link PropertyDescriptor} depends on*/
   private final Set<String> _dependencyResourceModels;
   /**
    * Filled by MetadataUtil from the XML; factory and suffix transformers use an empty map, while
    * a name-change copy shares the source map.
    */
   private final Map<String, String> _tags;
   /**
    * XML-declared expressions when present, otherwise the three generated defaults; transformers
    * replace this list with wrapped copies.
    */
   private final List<QueryExprInfo> _queryExpressions;

   /**
    * One Restriction per element child of every "restriction" node; an empty immutable list when
    * there are none.
    */
   private final List<Restriction> _possibleValues;

   /**
    * Read from the element's "status" attribute, not from a child element like the other fields.
    */
   private final String _status;

   /**
    * Kept as a raw string and carried over unchanged by every transformer.
    */
   private final String _inapplicableOperators;

   /**
    * Resource model that this property corresponds to
    * (obtained by property's {@link #_name}).
    */
   private final String _providerResourceModel;

   /**
    * Read from an optional child element and carried over unchanged by every transformer.
    */
   private final String _providerResourceModelCanonicalName;


   /**
    * Simple name of the property like 'name'.
    */
   final private String _simpleName;

   /**
    * Creates instance based on Element node.
    */
   public PropertyDescriptorImpl(Node node, ClassLoader loader) {

      // Validate.notNull throws IllegalArgumentException for a null node; the cast below also
      // requires the node to be an Element.
      Validate.notNull(node);

      // The index is built once and every field below is looked up in it by child element name.
      ChildNodeIndex nodeIndex = new ChildNodeIndex(node);
      _status = XMLUtil.getAttribute((Element)node, "status");
      // Path must be read before the name, because a missing "name" child falls back to this path
      // value.
      _path = nodeIndex.getStringValueFor("path", OPTIONAL);

      //if name missing, use path instead
      _name = nodeIndex.getStringValueFor("name", _path);
      // The simple name and the resource model below are both derived from _name, so _name has to
      // be assigned first.
      _simpleName = ModelUtils.getSimplePropertyName(_name);
      _aliases = getAliases(nodeIndex);

      _inapplicableOperators = nodeIndex.getStringValueFor("inapplicableOperators", OPTIONAL);
      _title = nodeIndex.getStringValueFor("title", OPTIONAL);
      _type = nodeIndex.getStringValueFor("type", OPTIONAL);
      _unit = getUnit(nodeIndex);
      _displayForm = getDisplayForm(nodeIndex);
      // Provider is the only string read with REQUIRED, matching the constructor path that rejects
      // a null provider.
      _provider = nodeIndex.getStringValueFor("provider", REQUIRED);
      _providerResourceModel = ModelUtils.getResourceModel(_name);
      _isMultiCardinality = getIsMultiCardinality(nodeIndex);
      _isComputed = nodeIndex.getBooleanValueFor("computed", OPTIONAL);
      _isUnsupportedPropertySortable = nodeIndex.getBooleanValueFor("unsupportedPropertySortable", OPTIONAL);
      _dependencyResourceModels = extractDependencyModels(nodeIndex, "dependencyModels");
      _tags = MetadataUtil.extractTags(nodeIndex);
      // Depends on _provider and _name already being set, since defaults are generated from them
      // when the XML declares no expressions.
      _queryExpressions = getQueryExpressions(nodeIndex, _provider, _name);
      _possibleValues = loadValueSpace(nodeIndex, loader);
      _providerResourceModelCanonicalName = nodeIndex.getStringValueFor("providerResourceModelCanonicalName", OPTIONAL);
   }

   /**
    * Creates instance without Node based constructor.
    */
   private PropertyDescriptorImpl(String name, String[] aliases,
                                  String provider, String title, String inapplicableOperators,
                                  String type, String path,
                                  Units unit, Units displayForm, boolean isMultiCardinality,
                                  boolean isComputed, boolean isUnsupportedPropertySortable, Set<String> dependencyResourceModels, Map<String, String> tags,
                                  List<QueryExprInfo> queryExpressions,
                                  List<Restriction> possibleValues,
                                  String status,
                                  String providerResourceModelCanonicalName) {
      // Only provider and name are checked; every other argument, including path, unit and the
      // collections, may be null or is stored by reference without copying.
      ValidationUtil.paramsNotNull(provider);
      ValidationUtil.paramsNotNull(name);

      _name = name;
      _simpleName = ModelUtils.getSimplePropertyName(_name);
      _aliases = aliases;
      _provider = provider;
      _providerResourceModel = ModelUtils.getResourceModel(_name);
      _title = title;
      _inapplicableOperators = inapplicableOperators;
      _type = type;
      _path = path;
      _unit = unit;
      _displayForm = displayForm;
      _isMultiCardinality = isMultiCardinality;
      _isComputed = isComputed;
      _isUnsupportedPropertySortable = isUnsupportedPropertySortable;
      _dependencyResourceModels = dependencyResourceModels;
      _tags = tags;
      _queryExpressions = queryExpressions;
      _possibleValues = possibleValues;
      _status = status;
      _providerResourceModelCanonicalName = providerResourceModelCanonicalName;
   }

   /**
    * Creates a descriptor with title "<name>", no aliases, path, unit or display form, not
    * multi-valued and not computed; a null expression list is replaced by the three defaults built
    * from provider and name.
    */
   static PropertyDescriptor createPropertyDescriptor(String provider, String name, String type,
                                                      List<QueryExprInfo> queryExpressions, String inapplicableOperators, String status,
                                                      String providerResourceModelCanonicalName) {
      ValidationUtil.paramsNotNull(provider);
      ValidationUtil.paramsNotNull(name);

      if (queryExpressions == null) {
         queryExpressions = createDefaultQueryExpressionsFromProviderAndName(provider, name);
      }
      // For example a name "summary" gives the title "<summary>".
      String title = "<" + name + ">";
      Map<String, String> tags = Collections.emptyMap();
      List<Restriction> possibleValues = Collections.emptyList();

      PropertyDescriptorImpl propDescriptor = new PropertyDescriptorImpl(name, EMPTY_STRING_ARRAY, provider, title,
            inapplicableOperators,
            type, null,
            null, null, false,
            false, false, Collections.<String>emptySet(), tags,
            queryExpressions,
            possibleValues,
            status,
            providerResourceModelCanonicalName);

      // The descriptor already carries this name, so the name-change branch is skipped and it is
      // returned as is unless the name ends in "._length" or "@reference"; then its default
      // expressions, built from the stripped path, are wrapped again, e.g. "disks._length" yields
      // count() around the expressions for "disks".
      return PropertyDescriptorUtils
            .transformPropertyDescriptorByNameMetadata(propDescriptor, provider, name);


   }

   @Override
   public String getTitle() {
      return _title;
   }

   @Override
   public String getName() {
      return _name;
   }

   @Override
   public String[] getAliases() {
      // Returns the stored array itself, not a copy.
      return _aliases;
   }

   @Override
   public String getProvider() {
      return _provider;
   }

   @Override
   public String getType() {
      return _type;
   }

   @Override
   public String getPath() {
      return _path;
   }

   @Override
   public Units getUnit() {
      return _unit;
   }

   @Override
   public Units getDisplayForm() {
      return _displayForm;
   }

   @Override
   public boolean isMultiCardinality() {
      return _isMultiCardinality;
   }

   @Override
   public Set<String> getDependencyResourceModels() {
      // Unmodifiable when parsed from XML; otherwise whatever set the caller supplied.
      return _dependencyResourceModels;
   }

   @Override
   public boolean isComputed() {
      return _isComputed;
   }

   @Override
   public boolean isUnsupportedPropertySortable() {
      return _isUnsupportedPropertySortable;
   }

   @Override
   public Map<String, String> getTags() {
      return _tags;
   }

   @Override
   public List<QueryExprInfo> getQueryExpressions() {
      return _queryExpressions;
   }

   @Override public String getStatus() {
      return _status;
   }

   @Override
   public List<Restriction> getValueSpace() {
      return _possibleValues;
   }

   @Override
   public String getInapplicableOperators() {
      return _inapplicableOperators;
   }

   @Override
   public String getProviderResourceModel() {
      return _providerResourceModel;
   }

   @Override
   public String getProviderResourceModelCanonicalName() {
      return _providerResourceModelCanonicalName;
   }

   @Override
   public String getSimpleName() {
      return _simpleName;
   }

   /**
    * Collects the text of each "alias" child in the order the index yields them; no alias children
    * give an empty array.
    */
   private String[] getAliases(ChildNodeIndex nodeIndex) {
      assert nodeIndex != null;
      Collection<Node> aliasNodes = nodeIndex.getNodes("alias");
      // Sized from the collection so the loop fills every slot exactly once.
      String[] aliases = new String[aliasNodes.size()];

      int index = 0;
      for (Node node : aliasNodes) {
         aliases[index] = XMLUtil.getTagValue((Element)node);
         index++;
      }
      return aliases;
   }

   /**
    * StringUtils.split treats each of newline, space and comma as a separator and drops empty
    * tokens, so "a, b\nc,a" gives {a, b, c}; the HashSet removes the duplicate and the result is
    * unmodifiable, or empty when the child is missing.
    */
   private Set<String> extractDependencyModels(ChildNodeIndex nodeIndex, String modelsName) {
      Set<String> modelKeys;

      String modelKeysString = nodeIndex.getStringValueFor(modelsName, OPTIONAL);
      if (modelKeysString != null) {
         String[] modelKeysArray = StringUtils.split(modelKeysString, "\n ,");
         modelKeys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(modelKeysArray)));
      } else {
         modelKeys = Collections.emptySet();
      }

      return modelKeys;
   }

   private boolean getIsMultiCardinality(ChildNodeIndex nodeIndex) {
      assert nodeIndex != null;
      // Calling equals on the constant keeps a missing cardinality child (null) from throwing; it
      // simply yields false.
      return CARDINALITY_MANY.equals(nodeIndex.getStringValueFor("cardinality", OPTIONAL)) ? true : false;
   }

   private Units getUnit(ChildNodeIndex nodeIndex) {
      String unitType = nodeIndex.getStringValueFor("unit", OPTIONAL);
      // Upper-casing with Locale.ENGLISH keeps letters like 'i' from changing under other default
      // locales; text that names no Units constant makes valueOf throw IllegalArgumentException.
      return unitType == null ? null : Units.valueOf(unitType.toUpperCase(Locale.ENGLISH));
   }

   private Units getDisplayForm(ChildNodeIndex nodeIndex) {
      String displayFormType = nodeIndex.getStringValueFor("displayForm", OPTIONAL);
      return displayFormType == null ? null
            : Units.valueOf(displayFormType.toUpperCase(Locale.ENGLISH));
   }

   /**
    * Any expressions declared in the XML win, and the three generated defaults are used only when
    * that list is empty.
    */
   private List<QueryExprInfo> getQueryExpressions(ChildNodeIndex nodeIndex, String provider,
                                                   String propertyName) {
      List<QueryExprInfo> exprs = MetadataUtil.extractQueryExpressions(nodeIndex);
      if (!exprs.isEmpty()) {
         return exprs;
      }

      return createDefaultQueryExpressionsFromProviderAndName(provider, propertyName);
   }

   /**
    * Strips meta suffixes from the simple property name, builds one path expression in the
    * provider's namespace, and returns it in three contexts in the order bounded, current, none;
    * only the bounded one is prefixed with a qualified target id for the name's resource model.
    */
   private static List<QueryExprInfo> createDefaultQueryExpressionsFromProviderAndName(String provider, String name) {
      String simplePropName = ModelUtils.getSimplePropertyName(name);

      String resourceModel = ModelUtils.getResourceModel(name);
      String resolvedNamespace = NamespaceUtils.getNamespace(provider);
      String basicExpression = MetadataUtil.getQueryExprForPropertyPath(
            PropertyDescriptorUtils.stripOffMetaInfoFromPropName(simplePropName), resolvedNamespace);

      List<QueryExprInfo> exprs = new ArrayList<QueryExprInfo>();
      QueryExprInfo boundedExpr = new QueryExprInfo();
      boundedExpr.expression = XQueryUtils.addQualifiedTargetIdFor(resourceModel, "target", basicExpression);
      boundedExpr.queryType = QueryContextType.CONTEXT_BOUNDED;

      QueryExprInfo currentExpr = new QueryExprInfo();
      currentExpr.expression = basicExpression;
      currentExpr.queryType = QueryContextType.CONTEXT_CURRENT;

      QueryExprInfo noneExpr = new QueryExprInfo();
      noneExpr.expression = basicExpression;
      noneExpr.queryType = QueryContextType.CONTEXT_NONE;

      exprs.add(boundedExpr);
      exprs.add(currentExpr);
      exprs.add(noneExpr);

      return exprs;
   }

   /**
    * Each element child of every "restriction" node becomes a Restriction whose type is its
    * upper-cased element name, so an element name that is no RestrictionType constant makes
    * valueOf throw.
    */
   private List<Restriction> loadValueSpace(ChildNodeIndex nodeIndex, ClassLoader classLoader) {

      Collection<Node> restrictions = nodeIndex.getNodes("restriction");
      if (restrictions.isEmpty()) {
         return Collections.emptyList();
      }

      List<Restriction> possibleValues = new ArrayList<Restriction>();
      for (Node restriction : restrictions) {
         NodeList childNodes = restriction.getChildNodes();
         for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            // only element nodes
            if (Node.ELEMENT_NODE == childNode.getNodeType()) {
               Restriction.RestrictionType restrictionType = Restriction.RestrictionType.valueOf(
                     childNode.getNodeName().toUpperCase(Locale.ENGLISH));
               String value = getValue(childNode);
               String label = getLabel(childNode, classLoader);
               possibleValues.add(new Restriction(restrictionType, value, label));
            }
         }
      }
      return possibleValues;
   }

   private String getValue(Node valueNode) {
      assert valueNode != null;
      // The "value" attribute is required: getNamedItem returns null when it is missing, and
      // calling getTextContent on that throws NullPointerException.
      return valueNode.getAttributes().getNamedItem("value").getTextContent();
   }

   private String getLabel(Node valueNode, ClassLoader loader) {
      assert valueNode != null;

      // Unlike the value, the label attribute is optional and yields null when absent.
      Node labelNode = valueNode.getAttributes().getNamedItem("label");
      String label = labelNode != null ? labelNode.getTextContent() : null;
      return label;
   }

   /**
    * Turns a descriptor into one for its "._length" variant, whose value is a count of the
    * underlying property.
    */
   private static class PropertyDescriptorLengthTransformer {

      /**
       * Rejects names without the suffix; the new descriptor is int-typed, computed,
       * single-valued, has no path, unit, aliases, tags or restrictions, and keeps the source's
       * operators, sortability, dependencies, status and canonical name.
       */
      static PropertyDescriptorImpl transform(
            PropertyDescriptor propDescriptor,
            String provider, String name) {

         if (!name.endsWith("._length")) {
            throw new IllegalArgumentException("Property name doesn't have suffix: ._length");
         }

         // we need to wrap original expressions with 'count()'
         List<QueryExprInfo> queryExprInfos = createLengthWrappedQueryExpressions(
               propDescriptor.getQueryExpressions());

         Map<String, String> tags = Collections.emptyMap();
         List<Restriction> restrictions = Collections.emptyList();

         PropertyDescriptorImpl newPropertyDescriptor = new PropertyDescriptorImpl(name,
               EMPTY_STRING_ARRAY,
               provider,
               "<" + name + ">",
               propDescriptor.getInapplicableOperators(),
               TypeRefUtils.INT_TYPEREF.getName(),
               null,
               null,
               null,
               false,
               true, // computed
               propDescriptor.isUnsupportedPropertySortable(),
               propDescriptor.getDependencyResourceModels(),
               tags,
               queryExprInfos,
               restrictions,
               propDescriptor.getStatus(),
               propDescriptor.getProviderResourceModelCanonicalName());

         return newPropertyDescriptor;
      }

      /**
       * A lone CONTEXT_NONE expression is expanded into bounded and current entries and the none
       * entry is dropped; any other list keeps each context and just wraps its expression, e.g.
       * [NONE "a/b"] gives [BOUNDED count(target-qualified a/b), CURRENT count(a/b)].
       */
      private static List<QueryExprInfo> createLengthWrappedQueryExpressions(
            List<QueryExprInfo> queryExprInfos) {

         List<QueryExprInfo> wrapedExprs = new ArrayList<QueryExprInfo>();

         if (queryExprInfos.size() == 1 &&
             queryExprInfos.get(0).queryType == QueryContextType.CONTEXT_NONE) {
            // if there is only one context none
            // generate CONTEXT_BOUNDED and CONTEXT_CURRENT
            QueryExprInfo queryExprInfo = queryExprInfos.get(0);
            // Whitespace is stripped before the path is qualified against "target", so the bounded
            // and current forms start from the same text.
            String contextBoundedExpr = XQueryUtils.toQualifiedXPath("target",
                     StringUtil.stripExcessWhitespace(queryExprInfo.expression));
            wrapedExprs.add(createQueryExprInfo(QueryContextType.CONTEXT_BOUNDED,
                  "count(" + contextBoundedExpr + ")"));

            String currentExpr = (StringUtil.stripExcessWhitespace(queryExprInfo.expression));
            wrapedExprs.add(createQueryExprInfo(QueryContextType.CONTEXT_CURRENT,
                  "count("+ currentExpr + ")"));
         } else {
            for (QueryExprInfo queryExprInfo : queryExprInfos) {
               String trimmedExpression = StringUtil.stripExcessWhitespace(queryExprInfo.expression);
               wrapedExprs.add(createQueryExprInfo(queryExprInfo.queryType,
                     "count(" + trimmedExpression + ")"));
            }
         }

         return wrapedExprs;

      }
   }

   private static class PropertyDescriptorReferenceTransformer {

      static PropertyDescriptorImpl transform(
            PropertyDescriptor propDescriptor,
            String provider, String name) {

         // Only names with this exact suffix are accepted; the dispatcher below checks the suffix
         // first, so this throw is reached only by direct calls.
         if (!name.endsWith("@reference")) {
            throw new IllegalArgumentException("Property name doesn't have suffix: @reference");
         }

         // we need to wrap original expressions with 'local:toReference()'
         List<QueryExprInfo> queryExprInfos = createReferenceWrappedQueryExpressions(
               propDescriptor.getQueryExpressions(), name);

         Map<String, String> tags = Collections.emptyMap();
         List<Restriction> restrictions = Collections.emptyList();

         PropertyDescriptorImpl newPropertyDescriptor = new PropertyDescriptorImpl(name,
               EMPTY_STRING_ARRAY,
               provider,
               "<" + name + ">",
               propDescriptor.getInapplicableOperators(),
               propDescriptor.getType(),
               null,
               null,
               null,
               false,
               true, // computed
               propDescriptor.isUnsupportedPropertySortable(),
               propDescriptor.getDependencyResourceModels(),
               tags,
               queryExprInfos,
               restrictions,
               propDescriptor.getStatus(),
               propDescriptor.getProviderResourceModelCanonicalName());

         return newPropertyDescriptor;
      }

      /**
       * Follows the same expansion rule as the length wrapper, but passes the full property name,
       * suffix included, as a quoted second argument: current expression "x" for "host@reference"
       * becomes local:toReference(x, "host@reference").
       */
      private static List<QueryExprInfo> createReferenceWrappedQueryExpressions(
            List<QueryExprInfo> queryExprInfos, String propName) {

         List<QueryExprInfo> revisedQueryExprInfos = new ArrayList<QueryExprInfo>();

         if (queryExprInfos.size() == 1 &&
               queryExprInfos.get(0).queryType == QueryContextType.CONTEXT_NONE) {
            // if there is only one context none
            // generate CONTEXT_BOUNDED and CONTEXT_CURRENT
            QueryExprInfo queryExprInfo = queryExprInfos.get(0);
            String contextBoundedExpr = XQueryUtils.toQualifiedXPath("target",
                  StringUtil.stripExcessWhitespace(queryExprInfo.expression));
            revisedQueryExprInfos.add(createQueryExprInfo(QueryContextType.CONTEXT_BOUNDED,
                  "local:toReference(" + contextBoundedExpr + ", \"" + propName + "\")"));

            String currentExpr = (StringUtil.stripExcessWhitespace(queryExprInfo.expression));
            revisedQueryExprInfos.add(createQueryExprInfo(QueryContextType.CONTEXT_CURRENT,
                  "local:toReference(" + currentExpr + ", \"" + propName + "\")"));
         } else {
            for (QueryExprInfo queryExprInfo : queryExprInfos) {
               String trimmedExpression = StringUtil.stripExcessWhitespace(queryExprInfo.expression);
               revisedQueryExprInfos.add(createQueryExprInfo(queryExprInfo.queryType,
                     "local:toReference(" + trimmedExpression + ", \"" + propName + "\")"));
            }
         }

         return revisedQueryExprInfos;

      }
   }

   /**
    * Shared by both transformers to build one context-tagged expression.
    */
   private static QueryExprInfo createQueryExprInfo(QueryContextType queryType, String expression) {
      QueryExprInfo queryExprInfo = new QueryExprInfo();
      queryExprInfo.queryType = queryType;
      queryExprInfo.expression = expression;
      return queryExprInfo;
   }


   /**
    * Dispatches descriptors to the matching transformer and strips meta information from property
    * names.
    */
   static class PropertyDescriptorUtils {
      /**
       * Creates new {@link PropertyDescriptor} from provided one
       * considering some name metadata.
       * For example for the property name "name._length" we need to create new,
       * PropertyDescriptor with count() wrapped expressions.
       */
      static PropertyDescriptor transformPropertyDescriptorByNameMetadata(
            PropertyDescriptor propDescriptor,
            String provider, String name) {

         ValidationUtil.paramsNotNull(propDescriptor);
         ValidationUtil.stringsNotNullOrEmpty(name);

         // A null provider falls back to the source descriptor's provider, so the result always
         // has one.
         if (provider == null) {
            provider = propDescriptor.getProvider();
         }

         // The "._length" test runs first, so a name ending in "._length" goes to the length
         // transformer even if it contains "@reference" earlier.
         if (name.endsWith("._length")) {
            return PropertyDescriptorLengthTransformer.transform(propDescriptor, provider, name);
         } else if (name.endsWith("@reference")) {
            return PropertyDescriptorReferenceTransformer.transform(propDescriptor, provider, name);
         } else if (!name.equals(propDescriptor.getName())) {
            return createPropDescriptorWithNameChange(propDescriptor, provider, name);
         }

         return propDescriptor;
      }

      /**
       * Copies every setting except aliases (emptied), path (null) and title (rebuilt as
       * "<name>"); tags, expressions and value space are shared by reference with the source.
       */
      private static PropertyDescriptorImpl createPropDescriptorWithNameChange(
            PropertyDescriptor propDescriptor, String provider, String name) {

         PropertyDescriptorImpl newPropDescriptor = new PropertyDescriptorImpl(
               name,
               EMPTY_STRING_ARRAY,
               provider,
               "<" + name + ">",
               propDescriptor.getInapplicableOperators(),
               propDescriptor.getType(),
               null,
               propDescriptor.getUnit(),
               propDescriptor.getDisplayForm(),
               propDescriptor.isMultiCardinality(),
               propDescriptor.isComputed(),
               propDescriptor.isUnsupportedPropertySortable(),
               propDescriptor.getDependencyResourceModels(),
               propDescriptor.getTags(),
               propDescriptor.getQueryExpressions(),
               propDescriptor.getValueSpace(),
               propDescriptor.getStatus(),
               propDescriptor.getProviderResourceModelCanonicalName()
         );
         return newPropDescriptor;
      }

      static String stripOffMetaInfoFromPropName(String fullPropName) {
         String propName = fullPropName;

         if (propName.endsWith("._length")) {
            // The last dot is the one in "._length", since "_length" itself has none, so only the
            // suffix is cut.
            propName = propName.substring(0, propName.lastIndexOf("."));
         }
         if(propName.endsWith("@reference")) {
            propName = propName.substring(0, propName.lastIndexOf("@"));
         }

         if (propName.contains("@type")) {
            propName = getPropertyPathFromPredicatedProperty(propName);
         }

         return propName;
      }

      private static String getPropertyPathFromPredicatedProperty(String predicatedProperty) {
         ValidationUtil.paramsNotNull(predicatedProperty);

         // The lazy pattern removes each bracketed segment up to its first closing bracket, so
         // "a[x]b[y]" splits into "a" and "b" and joins to "ab".
         String[] tokens = predicatedProperty.split("\\[.*?\\]");
         String realPropertyPath = "";
         for (int i = 0; i < tokens.length; i++) {
            realPropertyPath += tokens[i];
         }
         return realPropertyPath;
      }
   }

}
