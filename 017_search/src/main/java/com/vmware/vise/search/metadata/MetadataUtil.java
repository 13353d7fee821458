package com.vmware.vise.search.metadata;

import com.vmware.vise.search.PropertyInfo;
import com.vmware.vise.search.QueryContextType;
import com.vmware.vise.search.QueryExprInfo;
import com.vmware.vise.search.RelationSpec;
import com.vmware.vise.search.impl.NamespaceUtils;
import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.search.util.Resources;
import com.vmware.vise.util.Predicate;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains utility methods for resolving metadata information like
 * scoping description and querying information.
 */
public final class MetadataUtil {

   private static final Logger _logger = LoggerFactory
         .getLogger(MetadataUtil.class);

   /**
    * These are relative XPath expressions, evaluated against the document element by loadMetadata.
    */
   static final String TYPE_DOC_NODE =
         "./TypeDescriptor";
   static final String PROPERTY_DOC_NODE =
         "./PropertyDescriptor";
   static final String RELATIONSHIP_DOC_NODE =
         "./RelationDescriptor";
   static final String FUNCTION_DOC_NODE =
         "./definition";

   /**
    * This attribute is read via XMLUtil.getParentAttribute in extractQueryExpressions; when found,
    * every expression is scoped to it.
    */
   private static final String PRODUCT_ATTRIBUE = "productId";

   private static final String RESOURCE_BUNDLE_NAME = "Search";

   private static final String METADATA_RES_NAMESPACE = "/metadata";

   /**
    * Each name is loaded as an XML resource under METADATA_RES_NAMESPACE, and this order is the
    * merge order.
    */
   private static final String[] EMBEDDED_METADATA_SOURCES = {
      "types",
      "properties",
      "relationships",
      "functions"
   };

   /**
    * This bundle is used for each embedded source and for their merged source.
    */
   private static final String EMBEDDED_RESOURCE_BUNDLE_NAME = "SearchInternal";

   /**
    * The property status value indicating a given property should be ignored
    * as it is not supported.
    */
   public static final String STATUS_UNSUPPORTED = "unsupported";

   /**
    * This type is excluded from getSearchableTypes, as is the root type reference.
    */
   public static final String MANAGED_ENTITY = "ManagedEntity";
   /**
    * getSearchableTypes requires a pre-defined descriptor for this property name.
    */
   public static final String PROPERTY_NAME = "name";

   // Property names containing any of these keys are treated as unsupported.
   private static final String[] UNSUPPORTED_PROPERTY_KEYS =
   { "@info", "_content", "@propertyInfo", "@typeInfo" };

   /**
    * Get the query expression from the provided {@code Descriptor}
    * @param metadata {@code Descriptor} definition must not be {@code null}.
    * @return normalized simple expression (if any) or {@code null}.
    */
   public static String getQueryExpression(Descriptor metadata) {

      ValidationUtil.paramsNotNull(new Object[]{metadata});

      return getQueryExpression(metadata, QueryContextType.CONTEXT_NONE);
   }

   /**
    * Get a specific query expression based on context parameter from the
    * provided {@code Descriptor}
    *
    * @param metadata {@code Descriptor} definition. Must Not be {@code null}
    *
    * @param context {@code QueryContextType} not be {@code null}
    *
    * @return normalized simple expression (if any) or {@code null}.
    */
   public static String getQueryExpression(Descriptor metadata, QueryContextType context) {

      ValidationUtil.paramsNotNull(new Object[]{metadata, context});

      // An exact context match wins over CONTEXT_NONE even when it is listed later. With no match
      // of either kind, including an empty list, the result is null.
      List<QueryExprInfo> infoList = metadata.getQueryExpressions();
      for (QueryExprInfo queryExprInfo : infoList) {

         if (context.equals(queryExprInfo.queryType)) {
            return StringUtil.stripExcessWhitespace(queryExprInfo.expression);
         }
      }

      // none CONTEXT_* -> default
      for (QueryExprInfo queryExprInfo : infoList) {
         if (QueryContextType.CONTEXT_NONE.equals(queryExprInfo.queryType)) {
            return StringUtil.stripExcessWhitespace(
                  queryExprInfo.expression);
         }
      }

      return null;
   }

   /**
    * Determine if supported or not, based on status and property name.
    * @param metadata The {@code Descriptor} define the property.
    * @return true if supported; otherwise false.
    */
   public static boolean isSupported(Descriptor metadata) {

      ValidationUtil.paramsNotNull(new Object[]{metadata});

      // The status check applies to every descriptor kind; the name check below applies only to
      // property descriptors.
      if (STATUS_UNSUPPORTED.equals(metadata.getStatus())) {
         return false;
      }

      if (metadata instanceof PropertyDescriptor) {

         final String name = ((PropertyDescriptor)metadata).getName();

         for (final String key : UNSUPPORTED_PROPERTY_KEYS) {

            // This is a substring match, so a name such as "config@info" is rejected; a null name
            // passes.
            if (name != null && name.contains(key)) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Resolve the relation descriptor for the provided relation spec.
    * @param md The {@code MetadataDirectory} to use.
    * @param relationInfo The {@code RelationSpec} define the relation.
    *
    * @return The relation descriptor for the given relation spec, or its
    * inverse if the spec is inverse.
    *
    */
   public static RelationDescriptor getRelationFromSpec(
         MetadataDirectory md,
         RelationSpec relationInfo) {

      // There are no null checks here, so md and relationInfo must not be null.
      PropertyDescriptor propDesc =
            md.getPropertyDescriptor(relationInfo.getRelation(),
                  relationInfo.getSourceType());

      RelationDescriptor relation = md.getRelationDescriptor(propDesc);

      // The inverse is looked up by the forward relation's inverse id, so the forward relation
      // must resolve even for inverse specs; a null one throws NullPointerException here.
      if(relationInfo.isInverse() == true) {
         relation = md.getRelationDescriptor(relation.getInverseId());
      }

      return relation;
   }

   /**
    * Resolve the property descriptor from relation descriptor.
    * @param rd The {@code RelationDescriptor} define the relation. Must
    * not be {@code null}
    * @param pdd {@code PropertyDescriptorDirectory} Must not be {@code null}
    *
    * @return The property descriptor for the given relation.
    *
    */
   public static PropertyDescriptor getProperty(RelationDescriptor rd,
         PropertyDescriptorDirectory pdd) {

      ValidationUtil.paramsNotNull(new Object[]{rd, pdd});

      final String sourceType = rd.getSourceType();

      return (pdd.getPropertyDescriptor(
            rd.getPropertyName(), sourceType));
   }

   /**
    * Get relation source type from RelationDescriptor
    * @param rd The RelationDescriptor. Must not be {@code null}
    * @param pdd The PropertyDescriptorDirectory. Must not be {@code null}
    *
    * @return source type of relation
    */
   public static String getSourceType(RelationDescriptor rd,
         PropertyDescriptorDirectory pdd) {
      ValidationUtil.paramsNotNull(new Object[]{rd, pdd});
      // This returns the property's provider, not rd.getSourceType(). A property missing from pdd
      // throws NullPointerException.
      return getProperty(rd, pdd).getProvider();
   }

   /**
    * Get target type from RelationDescriptor
    * @param rd The RelationDescriptor. Must not be {@code null}
    * @param md The metadata directory. Must not be {@code null}.
    *
    * @return target type of relation
    */
   public static String getTargetType(RelationDescriptor rd, MetadataDirectory md) {
      ValidationUtil.paramsNotNull(new Object[]{rd, md});
      final String propType = MetadataUtil.getProperty(rd, md).getType();
      // When the property declares no type, the target is the source type of the inverse relation.
      return ((propType != null) ? propType : md.getRelationDescriptor(
            rd.getInverseId()).getSourceType());
   }

   /**
    * Get namespace of the property
    * @param pd The property descriptor. Must not be {@code null}
    *
    * @return namespace of the property
    */
   public static String getNamespace(PropertyInfo pd) {
      ValidationUtil.paramsNotNull(new Object[]{pd});

      final String type = pd.getType();

      // The precedence is a qualified type, then a qualified name, then the provider. The provider
      // is used even when it contains no ':'.
      if (type != null
            && type.indexOf(':') != -1) {

         return NamespaceUtils.getNamespace(type);
      }

      final String name = pd.getName();

      if (name != null && name.indexOf(':') != -1) {

         return NamespaceUtils.getNamespace(name);
      }

      return NamespaceUtils.getNamespace(pd.getProvider());
   }

   /**
    * Returns the info of whether or not the given keyword property has multi
    * cardinality.
    * @param rd RelationDescriptor must not be {@code null}.
    * @param md MetaDataDirectory must not be {@code null}.
    * @return True if the Cardinality is multi, false otherwise.
    */
   public static boolean isMultiCardinality(RelationDescriptor rd, MetadataDirectory md) {
      ValidationUtil.paramsNotNull(new Object[]{rd, md});
      return getProperty(rd, md).isMultiCardinality();
   }

   /**
    * Computes metadata directories per flavour for given type reference
    * directory
    *
    * @param typeRefDirectory The TypeRefDirectory. Must not be {@code null}
    *
    * @return Map of MetaDataDirectory per flavour
    */
   public static Map<CodeFlavor, MetadataDirectory> newMetadataDirectory(
         TypeRefDirectory typeRefDirectory) {

      ValidationUtil.paramsNotNull(new Object[]{typeRefDirectory});

      final Map<CodeFlavor, DirectoryContainer> containers =
            DirectoryContainer.Factory.createContainersPerFlavour(typeRefDirectory);

      final Map<CodeFlavor, MetadataDirectory> directories =
            new EnumMap<CodeFlavor, MetadataDirectory>(CodeFlavor.class);

      // Every CodeFlavor gets a directory; a flavour missing from containers is given a null
      // container.
      for (CodeFlavor flavour : CodeFlavor.values()) {

         directories.put(
               flavour,
               new MetadataDirectoryImpl(typeRefDirectory, containers.get(flavour)));
      }

      return directories;
   }

   /**
    * Loads and returns a new {@code DescriptorSource} instance from
    * the provided XML {@code Document} containing descriptors.
    *
    * @param identifier An identifier for the resulting
    * {@code DescriptorSource} object.
    *
    * @param source The XML {@code Document} containing the descriptors
    * definitions.
    *
    * @param loader The {@code ClassLoader} used to load localizable
    * resources.
    *
    * @return A {@code DescriptorSource} with the found descriptors with all
    * descriptors localized by the provided {@code ClassLoader}.
    */
   public static DescriptorSource getDescriptorSource(String identifier,
         Document source, ClassLoader loader) {
      return getDescriptorSource(identifier, source, loader, null);
   }

   /**
    * Loads and returns a new {@code DescriptorSource} instance from
    * the provided XML {@code Document} containing descriptors.
    *
    * @param identifier An identifier for the resulting
    * {@code DescriptorSource} object.
    *
    * @param source The XML {@code Document} containing the descriptors
    * definitions.
    *
    * @param loader The {@code ClassLoader} used to load localizable
    * resources.
    *
    * @param bundle The name of the base name of the {@code ResourceBundle}
    * used to load localizable resources. If {@code null} will use the default
    * bundle name in the {@code ResourceUtil}.
    *
    * @return A {@code DescriptorSource} with the found descriptors with all
    * descriptors localized by the provided {@code ClassLoader}.
    */
   public static DescriptorSource getDescriptorSource(String identifier,
         Document source, ClassLoader loader, String bundle) {

      ValidationUtil.paramsNotNull(new Object[] {source});

      // Types and properties are built with the loader for localization. Relations and functions
      // use the Node-only constructor and never see the loader.
      final List<TypeDescriptor> types =
            loadMetadata(
                  source,
                  TYPE_DOC_NODE,
                  TypeDescriptorImpl.class,
                  loader);

      final List<PropertyDescriptor> props =
            loadMetadata(
                  source,
                  PROPERTY_DOC_NODE,
                  PropertyDescriptorImpl.class,
                  loader);

      final List<RelationDescriptor> rels =
            loadMetadata(source, RELATIONSHIP_DOC_NODE,
                  RelationDescriptorImpl.class);

      final List<FunctionDescriptor> funcs =
            loadMetadata(source, FUNCTION_DOC_NODE,
                  FunctionDescriptorImpl.class);

      // identifier, loader and bundle are not validated; a null bundle means the ResourceUtil
      // default.
      return new DescriptorSourceImpl(identifier, types, props, rels, funcs,
            loader, bundle);
   }

   /**
    * Creates and returns a new {@code DescriptorSource} instance that
    * loads the descriptors embedded in the jar library
    *
    * @param identifier An identifier for the resulting
    * {@code DescriptorSource} object.
    *
    * @return A new {@code DescriptorSource} instance with the
    * embedded descriptors and localized using the search bundle
    * {@code ResourceBundle}.
    */
   public static DescriptorSource getEmbeddedDescriptorSource(
         final String identifier) {

      final List<DescriptorSource> sources =
            new ArrayList<DescriptorSource>(
                  EMBEDDED_METADATA_SOURCES.length);

      // All embedded sources share this class's loader, which the same-loader check in
      // getMergedDescriptorSource requires.
      final ClassLoader loader = MetadataUtil.class.getClassLoader();

      for (String sourceName : EMBEDDED_METADATA_SOURCES) {

         _logger.debug("Start processing embedded metadata from: {}",
               sourceName);

         Document res = loadXmlResources(sourceName);

         DescriptorSource source = getDescriptorSource(
               sourceName,
               res,
               loader,
               EMBEDDED_RESOURCE_BUNDLE_NAME);

         sources.add(source);

         _logger.debug("The embedded metadata have been processed from: {}",
               sourceName);
      }

      // The merged content follows the order of EMBEDDED_METADATA_SOURCES.
      return getMergedDescriptorSource(
            identifier,
            sources, EMBEDDED_RESOURCE_BUNDLE_NAME);
   }

   /**
    * Creates and returns a new {@code DescriptorSource} instance that loads
    * the metadata from XML resources loaded as Java resources using the
    * {@link #loadXmlResources(String)} method
    *
    * @param metadataId The identifier of the resulting
    * {@code DescriptorSource} object. Must not be {@code null}.
    *
    * @return A new {@code DescriptorSource} instance loaded from the XML
    * descriptors.
    */
   static DescriptorSource loadSearchBundleMetadata(String metadataId) {

      final ClassLoader loader = MetadataUtil.class.getClassLoader();
      Document metadoc = loadXmlResources(metadataId);

      // This passes a null bundle, so the ResourceUtil default bundle name applies.
      return getDescriptorSource(metadataId, metadoc, loader);
   }

   /**
    * Extracts from the {@code parent} node the values stored under the
    * child <code>tags</code> node if any and converts them into a
    * {@code Map}.
    *
    * @param parent The {@code ChildNodeIndex} containing the children
    * {@code Node}s information to process.
    *
    * @return The {@code Map} containing the node tag names and values.
    * The map could be empty if the parent node contains no <code>tags</code>
    * node child.
    */
   static Map<String, String> extractTags(ChildNodeIndex parent) {
      assert parent != null;

      final Collection<Node> tagsNodes = parent.getNodes("tags");

      if (tagsNodes.isEmpty()) {
         return Collections.emptyMap();
      }

      final Map<String, String> result = new HashMap<String, String>();

      for (final Node tagsNode : tagsNodes) {

         final NodeList nodes = tagsNode.getChildNodes();

         for (int index = 0; index < nodes.getLength(); index++) {

            final Node node = nodes.item(index);

            // Only element children count; text and comments between them are skipped.
            if (Node.ELEMENT_NODE == node.getNodeType()) {

               final String tagName = node.getNodeName();
               final String tagValue = node.getTextContent();

               // A tag name repeated within or across tags nodes keeps the last value. The value
               // is the full text content, including that of nested elements.
               result.put(tagName, tagValue);
            }
         }
      }

      return Collections.unmodifiableMap(result);
   }

   /**
    * This wraps expression as a single CONTEXT_NONE entry in an immutable list; the QueryExprInfo
    * inside remains mutable.
    */
   static List<QueryExprInfo> getDefaultQueryInfo(String expression) {
      ValidationUtil.paramsNotNull(new Object[]{expression});
      QueryExprInfo queryExprInfo = new QueryExprInfo();
      queryExprInfo.expression = expression;
      queryExprInfo.queryType = QueryContextType.CONTEXT_NONE;
      return Collections.singletonList(queryExprInfo);
   }
   /**
    * Extracts the query expressions from the provided {@code ChildNodeIndex}.
    *
    * @param parent The {@code ChildNodeIndex} to extract the query
    * information from.
    *
    * @return The {@code List} with all extracted query expressions. May
    * return an empty {@code List} if no query expression definitions were
    * found.
    */
   static List<QueryExprInfo> extractQueryExpressions(
         ChildNodeIndex parent) {
      assert parent != null;
      final Collection<Node> queryNodes = parent.getNodes("expr");

      if (queryNodes.isEmpty()) {
         return Collections.emptyList();
      }
      QueryContextType queryCtxType = null;
      String queryExprStr = null;

      QueryExprInfo queryExprInfo = null;
      List<QueryExprInfo> queryExprInfoList =
            new ArrayList<QueryExprInfo>(queryNodes.size());

      // This is read once for all expr nodes. When present, each expression is scoped to it by
      // getScopedQueryExpr.
      final String productId = XMLUtil.getParentAttribute(parent.getRootNode(), PRODUCT_ATTRIBUE);
      for (final Node exprNode : queryNodes) {
         // This is reset for each node, so a missing or unrecognised context attribute gives
         // CONTEXT_NONE. Values are matched case-sensitively.
         queryCtxType = QueryContextType.CONTEXT_NONE;
         // Nodes returned for "expr" must be elements, or this cast throws ClassCastException.
         final Element element = (Element)exprNode;
         Attr attr = element.getAttributeNode("context");
         if (attr != null) {
            String invCtx = attr.getValue();
            if (invCtx.equals("current")) {
               queryCtxType = QueryContextType.CONTEXT_CURRENT;
            } else if (invCtx.equals("bounded")) {
               queryCtxType = QueryContextType.CONTEXT_BOUNDED;
            }
         }
         queryExprStr = exprNode.getTextContent();

         if (productId != null) {
            queryExprStr = getScopedQueryExpr(queryExprStr, productId);
         }

         queryExprInfo = new QueryExprInfo();
         queryExprInfo.queryType = queryCtxType;
         queryExprInfo.expression = queryExprStr;

         queryExprInfoList.add(queryExprInfo);
      }

      return Collections.unmodifiableList(queryExprInfoList);
   }

   /**
    * Resolves the localized resource bundle version of the entry provided
    * as the {@code originText} parameter using the default resource
    * bundle {@link #RESOURCE_BUNDLE_NAME} allocated for Search
    * descriptors.
    *
    * @param originText The key corresponding to the 'default' locale
    * value to be resolved. Must not be {@code null} or empty.
    *
    * @param loader A {@code ClassLoader} used to load Java resources.
    * If {@code null} will return the the provided {@code originText}.
    *
    * @return The localized text for the provided {@code originText} or
    * if none was found the {@code originText} itself.
    */
   static String getLocalizedString(String originText, ClassLoader loader) {
      return getLocalizedString(originText, loader, RESOURCE_BUNDLE_NAME);
   }

   /**
    * Resolves the localized resource bundle version of the entry provided
    * as the {@code originText} parameter using the provided resource
    * bundle.
    *
    * @param originText The key corresponding to the 'default' locale
    * value to be resolved. Must not be {@code null} or empty.
    *
    * @param loader A {@code ClassLoader} used to load Java resources.
    * If {@code null} will return the the provided {@code originText}.
    *
    * @param bundle The name of the base name of the {@code ResourceBundle}
    * used to load localizable resources. If {@code null} will use the default
    * bundle name in the {@code ResourceUtil}.
    *
    * @return The localized text for the provided {@code originText} or
    * if none was found the {@code originText} itself.
    */
   static String getLocalizedString(
         String originText, ClassLoader loader, String bundle) {

      // A null key yields null rather than an exception. A null loader skips the bundle lookup,
      // and a missing entry falls back to originText.
      if (originText == null) {
         return null;
      }

      if (loader == null) {
         return originText;
      }

      final String result =
            ResourceUtil.getString(bundle, originText, loader);

      return (result != null) ? result : originText;
   }

   /**
    * Resolves the localized resource bundle version of the entry provided
    * as the {@code originText} parameter using the default resource
    * bundle {@link #RESOURCE_BUNDLE_NAME} allocated for Search
    * descriptors.
    *
    * @param originText The key corresponding to the 'default' locale
    * value to be resolved. Must not be {@code null} or empty.
    * @param args Array of objects used with a resource bundle to render
    * localized strings from format patterns.
    * @param loader A {@code ClassLoader} used to load Java resources.
    * If {@code null} will return the the provided {@code originText}.
    *
    * @return The localized text for the provided {@code originText} or
    * if none was found the {@code originText} itself.
    */
   static String getLocalizedString(String originText, String[] args, ClassLoader loader) {
      return getLocalizedString(originText, args, loader, RESOURCE_BUNDLE_NAME);
   }

   /**
    * Resolves the localized resource bundle version of the entry provided
    * as the {@code originText} parameter using the provided resource
    * bundle.
    *
    * @param originText The key corresponding to the 'default' locale
    * value to be resolved. Must not be {@code null} or empty.
    *
    * @param args Array of objects used with a resource bundle to render
    * localized strings from format patterns.
    *
    * @param loader A {@code ClassLoader} used to load Java resources.
    * If {@code null} will return the the provided {@code originText}.
    *
    * @param bundle The name of the base name of the {@code ResourceBundle}
    * used to load localizable resources. If {@code null} will use the default
    * bundle name in the {@code ResourceUtil}.
    *
    * @return The localized text for the provided {@code originText} or
    * if none was found the {@code originText} itself.
    */
   static String getLocalizedString(
         String originText, String[] args, ClassLoader loader, String bundle) {

      // These are the same fallbacks as the three-argument overload, with args applied by
      // ResourceUtil when an entry is found.
      if (originText == null) {
         return null;
      }

      if (loader == null) {
         return originText;
      }

      final String result =
            ResourceUtil.getString(bundle, originText, args, loader);

      return (result != null) ? result : originText;
   }

   /**
    * Reflectively loads metadata documents found in the specified {@code XPath}
    * as the {@code expression} parameter using the provided {@code Document}.
    * The {@code implClass} parameter define the implementation class for
    * the new objects found, that should be created.
    * The provided {@code ClassLoader} is used to load localized resources.
    *
    * @param source The {@code Document} instance to read the descriptions from.
    * Must not be {@code null}.
    *
    * @param expression The {@code XPath} expression for the node sources.
    * Must not be {@code null}.
    *
    * @param implClass The {@code Class} implementation for the element
    * descriptions. Must not be {@code null}.
    *
    * @param loader The {@code ClassLoader} used to load localized resources.
    * Clients can provide a {@code null} value if this function is not
    * of interest.
    *
    * @return An immutable {@code List} with instances found for the provided
    * {@code Document} and {@code XPath} values. The resulting list may be
    * empty when no element descriptions were found.
    */
   static <T> List<T> loadMetadata(Document source, String expression,
         Class<? extends T> implClass, ClassLoader loader) {

      ValidationUtil.paramsNotNull(new Object[] {
         source,
         expression,
         implClass
      });

      final NodeList nodeList =
            XMLUtil.selectNodes(source.getDocumentElement(), expression);

      final List<T> result = new ArrayList<T>(nodeList.getLength());

      // Implementations must have a public (Node, ClassLoader) constructor. Without one, the error
      // is logged and an empty list is returned whatever the document holds.
      final Constructor<? extends T> constructor =
            getConstructor(implClass, Node.class, ClassLoader.class);

      if (constructor == null) {
         return Collections.emptyList();
      }

      final int length = nodeList.getLength();
      for (int idx = 0; idx < length; idx++) {
         final Node item = nodeList.item(idx);
         // A node whose constructor throws adds null, so the returned list can hold null entries.
         result.add(getElement(constructor, item, loader));
      }
      return Collections.unmodifiableList(result);
   }

   /**
    * Reflectively loads metadata documents found in the specified {@code XPath}
    * as the {@code expression} parameter using the provided {@code Document}.
    * The {@code implClass} parameter define the implementation class for
    * the new objects found, that should be created.
    *
    * @param source The {@code Document} instance to read the descriptions from.
    * Must not be {@code null}.
    *
    * @param expression The {@code XPath} expression for the node sources.
    * Must not be {@code null}.
    *
    * @param implClass The {@code Class} implementation for the element
    * descriptions. Must not be {@code null}.
    *
    * @return An immutable {@code List} with instances found for the provided
    * {@code Document} and {@code XPath} values. The resulting list may be
    * empty when no element descriptions were found.
    */
   static <T> List<T> loadMetadata(Document source, String expression,
         Class<? extends T> implClass) {

      ValidationUtil.paramsNotNull(
            new Object[] {source, expression, implClass});

      final NodeList nodeList =
            XMLUtil.selectNodes(source.getDocumentElement(), expression);

      final List<T> result =
            new ArrayList<T>(nodeList.getLength());

      // This needs a public constructor taking only a Node; otherwise an empty list is returned.
      final Constructor<? extends T> constructor =
            getConstructor(implClass, Node.class);

      if (constructor == null) {
         return Collections.emptyList();
      }

      final int length = nodeList.getLength();
      for (int idx = 0; idx < length; idx++) {
         final Node item = nodeList.item(idx);
         result.add(getElement(constructor, item));
      }

      return Collections.unmodifiableList(result);
   }

   /**
    * Converts the provided property path into a query expression. When a
    * namespace is known, every path segment is prefixed with it, and the
    * '.' separators are replaced by '/'. A namespace qualified
    * {@code queryPart} without any '.' is returned unchanged; a namespace
    * qualified path containing '.' uses its own namespace instead of the
    * provided one.
    *
    * @param queryPart The property path to convert. Must not be {@code null}.
    * @param namespace The namespace to prefix the path segments with.
    * Maybe {@code null}.
    *
    * @return The resulting query expression.
    */
   static String getQueryExprForPropertyPath(String queryPart,
         final String namespace) {
      ValidationUtil.paramsNotNull(new Object[]{queryPart});
      String ns = namespace;
      final char nsSeparator = ':';
      // A qualified name without '.' is returned as is, with no '/' replacement. A qualified path
      // instead takes its own namespace, and its prefix is removed before the segments are
      // prefixed.
      if (queryPart.indexOf(nsSeparator) != -1) {
         if (queryPart.indexOf('.') == -1) {
            return queryPart;
         } else {
            ns = NamespaceUtils.getNamespace(queryPart);
            queryPart = NamespaceUtils.getSimpleName(queryPart);
         }
      }

      String result = queryPart;

      if (ns != null) {
         // Each run of characters other than '.' and '/' is one segment. With ns "vim", "a.b"
         // becomes "vim:a.vim:b", and the final replace then gives "vim:a/vim:b".
         final String pattern = "([^./]+)";
         // ns goes into the replacement text, so a '$' or '\' in it takes its Matcher meaning.
         final String replacement = String.format("%1$s:$1", ns);

         Pattern p = Pattern.compile(pattern);
         Matcher m = p.matcher(queryPart);
         result = m.replaceAll(replacement);
      }

      // This runs even when ns is null, so "a.b" with no namespace becomes "a/b".
      return result.replace('.', '/');
   }

   /**
    * Creates a new {@code DescriptorSource} instance containing the result
    * of merging all the descriptors from all the provided
    * set of {@link DescriptorSource descriptor sources} instances.
    *
    * @param newSourceName The new and unique name of this aggregation of
    * descriptor sources. Must not be {@code null} or empty {@code String}.
    *
    * @param sources The list of {@link DescriptorSource} to merge together.
    * Clients should provide non {@code null} non empty list. The provided
    * {@link DescriptorSource descriptor sources} must not be {@code null}.
    *
    * @param bundle The base name of the {@code ResourceBundle} for the
    * merged source.
    *
    * @return The merged {@code DescriptorSource}.
    */
   private static DescriptorSource getMergedDescriptorSource(
         String newSourceName,
         Collection<DescriptorSource> sources,
         String bundle) {

      // These checks run only with assertions enabled.
      assert !StringUtil.isNullOrEmpty(newSourceName);
      assert sources != null;
      assert !sources.contains(null);

      final List<TypeDescriptor> types =
            new ArrayList<TypeDescriptor>();

      final List<PropertyDescriptor> properties =
            new ArrayList<PropertyDescriptor>();

      final List<RelationDescriptor> relations =
            new ArrayList<RelationDescriptor>();

      final List<FunctionDescriptor> functions =
            new ArrayList<FunctionDescriptor>();

      ClassLoader loader = null;
      for (DescriptorSource source : sources) {
         types.addAll(source.getTypes());
         properties.addAll(source.getProperties());
         relations.addAll(source.getTypeRelationships());
         functions.addAll(source.getLocalFunctions());

         ClassLoader current = source.getResourceClassLoader();

         // A source without a resource loader counts as using this class's loader, so it can merge
         // with sources that use that loader.
         if (current == null) {
            current = MetadataUtil.class.getClassLoader();
         }

         //If there are more than one classloaders,
         //than better not allow them to be merged
         if (loader != null && !loader.equals(current)) {
            throw new IllegalArgumentException(
                  "The descriptor sources that must be merged must have "
                        + "one and the same ClassLoader.");
         }

         loader = current;
      }

      // This is reached only when sources is empty.
      if (loader == null) {
         loader = MetadataUtil.class.getClassLoader();
      }

      return new DescriptorSourceImpl(newSourceName, types, properties, relations,
            functions, loader, bundle);
   }

   private static Document loadXmlResources(final String resourceName) {
      assert resourceName != null;

      // The resource is resolved relative to the Resources class under METADATA_RES_NAMESPACE,
      // whatever loader the caller uses.
      return Resources.loadXmlResource(
            Resources.class,
            METADATA_RES_NAMESPACE,
            resourceName);
   }

   /**
    * Scopes the provided {@code queryPart} to the provided
    * {@code productId}: every '//' found at the start of the expression or
    * after whitespace, ',' or '(' is prefixed with a
    * {@code local:product('productId')} call.
    *
    * @param queryPart The query part to be updated. Must not be {@code null}.
    * @param productId The product id to scope the query part with. Must not
    * be {@code null}.
    *
    * @return The updated query part.
    */
   private static String getScopedQueryExpr(final String queryPart,
         final String productId) {
      assert queryPart != null;
      assert productId != null;

      // Only a '//' at the start or after whitespace, ',' or '(' is scoped, so a '//' inside a
      // longer path such as "a//b" is left alone. With productId p1, "count(//A), //B" becomes
      // "count(local:product('p1')//A), local:product('p1')//B".
      final String pattern = "(^|\\s|,|\\()//";
      // productId is placed in the replacement text, so any '$' or '\' in it takes its Matcher
      // group or escape meaning.
      final String replacement = String.format("$1local:product('%1$s')//",
            productId);
      Pattern regex = Pattern.compile(pattern);
      Matcher matcher = regex.matcher(queryPart);
      return matcher.replaceAll(replacement);
   }

   private static <T> Constructor<? extends T> getConstructor(
         final Class<T> implClass, final Class<?>... parameterTypes) {
      assert implClass != null;
      try {
         // Class.getConstructor finds public constructors only.
         return implClass.getConstructor(parameterTypes);
      } catch (NoSuchMethodException ex) {
         _logger.error("Constructor not found for implClass" + implClass.getName());
         return null;
      }
   }

   private static <T> T getElement(final Constructor<? extends T> constructor,
         final Object... objects) {
      assert constructor != null;
      try {
         // Any failure, including an exception thrown inside the constructor, is logged and gives
         // null.
         return constructor.newInstance(objects);
      } catch (Exception ex) {
         _logger.error("Error while reflectively calling constructor", ex);
         return null;
      }
   }

   /**
    * Get searchable types.
    * @param metadataDirectory The metadata directory to retrieve type
    * descriptors
    *
    * @return a collection of typeDescriptors where each descriptor is searchable
    * (NOT unsupported, has predefined property name and has tags per search
    * configuration)
    */
   public static Collection<TypeDescriptor> getSearchableTypes(
         final MetadataDirectory metadataDirectory) {
      ValidationUtil.paramsNotNull(new Object[] {metadataDirectory});

      return CollectionUtil.filter(metadataDirectory.getAllTypeDescriptors(),
            new Predicate<TypeDescriptor>() {
               @Override
               public boolean evaluate(final TypeDescriptor typeDescriptor) {
                  // The root type and ManagedEntity are excluded before the other checks.
                  if (typeDescriptor.getType().equals(
                        TypeRefUtils.ROOT_TYPEREF.getName())) {
                     return false;
                  }
                  if (typeDescriptor.getType().equals(MetadataUtil.MANAGED_ENTITY)) {
                     return false;
                  }
                  if (MetadataUtil.isSupported(typeDescriptor) == false) {
                     return false;
                  }

                  if (metadataDirectory.hasPreDefinedDescriptor(
                        typeDescriptor.getType(),
                        MetadataUtil.PROPERTY_NAME) == false) {
                     return false;
                  }

                  Map<String, String> tags = typeDescriptor.getTags();

                  if (tags == null) {
                     return false;
                  }

                  // The searchable tag must be exactly "true", so "TRUE" or "yes" is rejected. A
                  // missing tag map or an empty value also excludes the type.
                  String sVal = tags.get(PropertyDescriptorOption.SEARCHABLE
                        .toString());

                  if (StringUtil.isNullOrEmpty(sVal) == true) {
                     return false;
                  }

                  return sVal.equals(Boolean.TRUE.toString());
               }
            });
   }

   /**
    * Creates an array of relation path based on relation string provided in hops.
    * The names of the relations are separated with semicolon ';'
    *
    * @param m The {@code MetadataDirectory} to use with this
    * processing. Must not be {@code null}.
    * @param providerType The source type of the relation.
    * @param hops The list of hops seperated by ';'
    * @return The relation path.
    */
   public static RelationDescriptor[] getRelationshipHops(
         final MetadataDirectory m, String providerType, String hops) {
      assert hops != null;
      assert providerType != null;
      final List<RelationDescriptor> result = new ArrayList<RelationDescriptor>();

      // StringUtils.split drops empty tokens, so "a;;b" gives two hops and an empty hops string
      // gives an empty array.
      final String[] relArray = StringUtils.split(hops, ";");
      // Each hop is resolved on the previous hop's target type, and the first hop on
      // providerType.
      String currentType = providerType;
      for (String r : relArray) {
         final PropertyDescriptor relProp = m.getPropertyDescriptor(r, currentType);
         final RelationDescriptor relDes = m.getRelationDescriptor(relProp);
         currentType = MetadataUtil.getTargetType(relDes, m);
         result.add(relDes);
      }
      return result.toArray(new RelationDescriptor[0]);
   }

   /**
    * Checks if all of an array of relation is supported.
    *
    * @param relationDescriptorArray of relatiaon descriptors.
    * @return Boolean:  True if all of the relation is supported.
    *        False otherwise.
    */
   public static boolean isRelationshipSupported(RelationDescriptor[] relationDescriptorArray) {
      assert relationDescriptorArray != null;
      // An empty array returns true.
      for (RelationDescriptor relationDescriptor : relationDescriptorArray) {
         if (!MetadataUtil.isSupported(relationDescriptor)) {
            return false;
         }
      }
      return true;
   }
}
