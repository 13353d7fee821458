package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.search.SearchServiceExtensionRegistry;
import com.vmware.vise.search.metadata.DescriptorSource;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.PeerVcConnectionError;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PropertyCollectorDataAdapter implements DataProviderAdapter, PropertyProviderAdapter {

   private static final Logger _logger = LoggerFactory.getLogger(PropertyCollectorDataAdapter.class);
   /**
    * Must match the separator in the keys of the replace and unsupported relation files, and the
    * ';' searched for in replacePropertyName.
    */
   private static final char TYPE_SEPERATOR = ';';

   /*
    * Batch size for intializing and continuing retrieval of contents from PC.
    */
   private static final int BATCH_SIZE = 250;

   // Force a batching using maxObjects of RetrieveOptions
   private static final PropertyCollector.RetrieveOptions RETRIEVE_OPTIONS = new PropertyCollector.RetrieveOptions();
   static {
      // maxObjects is an upper bound per batch; the server may return fewer and gives a token for
      // the rest. Example: 600 objects come back in at least three pages, such as 250, 250 and
      // 100. This shared instance is only read after this block.
      RETRIEVE_OPTIONS.maxObjects = BATCH_SIZE;
   }

   private static final String PROPERTY_PATH_TYPE = "[@type='";

   private static final String NAME_PROPERTY = "name";
   private static final String CONFIG_NAME_PROPERTY = "config.name";

   public static final String STATUS_UNSUPPORTED = "unsupported";
   public static final String TAG_UNSUPPORTED_VERSION = "unsupportedVersion";

   private final DataServiceExtensionRegistry _extensionRegistry;

   private final List<TypeInfo> _adapterTypes;
   private final List<TypeInfo> _providerProperties;

   private final Map<String, TypeInfo> _typeByTypeName;
   private final Map<String, List<String>> _unsupportedPropertiesByType;

   /*
    * An adapter may have to replace some 'unsupported' properties by 'newer'
    * ones. This map is used to list properties to be replaced and is populated
    * from a properties file available on the classpath during initialization.
    */
   private final Map<String, String> _replaceProperties;
   /**
    * Maps each substituted property back to its "type;property" key, the inverse of
    * _replaceProperties.
    */
   private final Map<String, String> _replacePropertiesInverse;
   /**
    * Maps "ownerType;relation" to the relation path traversed instead.
    */
   private final Map<String, String> _replaceRelations;
   /**
    * Keys are "ownerType;relation"; only their presence matters.
    */
   private final Map<String, String> _unsupportedRelations;

   /*
    * Relation paths of a (nested) relational constraint together with the
    * owner type of each relation and the target type.
    */
   static class RelationInfo {
      /**
       * relations and relationOwnerType are index-aligned, with the innermost relation first.
       */
      String[] relations;
      String[] relationOwnerType;
      String targetType;
   }

   /**
    * Creates the adapter from the metadata and the optional unsupported and
    * replace definitions found on the classpath.
    * @param registry the DataServiceExtensionRegistry to register with
    * @param searchRegistry the SearchServiceExtensionRegistry being injected
    * @param metadataPath classpath location of the search metadata file
    * @param unsupportedPropsPath unsupported properties path
    * @param replacePropsPath replace properties path
    * @param replaceRelationsPath replace relations path
    * @param unsupportedRelationsPath unsupported relation properties path
    */
   public PropertyCollectorDataAdapter(DataServiceExtensionRegistry registry,
         SearchServiceExtensionRegistry searchRegistry, String metadataPath,
         String unsupportedPropsPath, String replacePropsPath, String replaceRelationsPath,
         String unsupportedRelationsPath) {
      ValidationUtil.paramsNotNull(registry, searchRegistry, metadataPath);

      _extensionRegistry = registry;

      final ClassLoader loader = PropertyCollectorDataAdapter.class
            .getClassLoader();

      Document metadata = null;
      try {
         // A missing or unreadable metadata file makes construction fail, and so does a broken
         // unsupported properties file. The replace and relation files only fall back to empty
         // maps.
         metadata = XMLUtil.loadXmlFile(loader
               .getResourceAsStream(metadataPath));
      } catch (Exception e) {
         _logger.error("Error loading search-metadata.xml file, location: {}",
               metadataPath, e);
         // If not able to load the core component of the adapter, throw
         // exception
         throw new IllegalStateException(
               "Could not load search-metadata.xml file.");
      }
      // Load DescriptorSource from metadata
      DescriptorSource descriptor = MetadataUtil
            .getDescriptorSource(null, metadata, loader);

      // All types that supports Search.
      List<TypeInfo> adapterTypes = Utils.getAdapterTypes(descriptor.getTypes());
      _adapterTypes = Collections.unmodifiableList(adapterTypes);

      // All types that supports Property retrieval from server.
      List<TypeInfo> providerTypes = Utils.getProviderTypes(descriptor.getProperties());
      _providerProperties = Collections.unmodifiableList(providerTypes);

      _typeByTypeName = Collections
            .unmodifiableMap(initializeTypes(adapterTypes, providerTypes));

      Map<String, List<String>> unsupportedPropertiesByType =
            initializeUnsupportedTypes(unsupportedPropsPath, loader);
      // Replacing the value of an existing key is not a structural change, so this does not break
      // the iteration. For the empty map returned when no file is given, the loop never writes to
      // it.
      for (String typeName : unsupportedPropertiesByType.keySet()) {
         unsupportedPropertiesByType.put(typeName, Collections
               .unmodifiableList(unsupportedPropertiesByType.get(typeName)));
      }
      _unsupportedPropertiesByType = Collections
            .unmodifiableMap(unsupportedPropertiesByType);

      Map<String, String> replaceProperties =
              populateFromPropertiesFile(replacePropsPath);
      _replaceProperties = Collections.unmodifiableMap(replaceProperties);
      Map<String, String> replacePropertiesInverse =
              new HashMap<String, String>();
      CollectionUtil.populateInverseMap(replaceProperties,
              replacePropertiesInverse);
      _replacePropertiesInverse =
              Collections.unmodifiableMap(replacePropertiesInverse);

      _replaceRelations = Collections.unmodifiableMap(populateFromPropertiesFile(replaceRelationsPath));
      _unsupportedRelations = Collections.unmodifiableMap(populateFromPropertiesFile(unsupportedRelationsPath));
   }

   /**
    * Registers this adapter with the extension registry.
    */
   public void initialize() {
      ValidationUtil.paramsNotNull();

      // Register adapter for ManagedObjectReference in the "urn:vmomi" namespace
      _extensionRegistry.registerObjectRefTypeAdapter(new MorRefTypeAdapter(),
            ManagedObjectReference.class, "urn:vmomi");

      // so we get the search constraints to handle
      List<String> supportedTypes = new ArrayList<String>(_typeByTypeName.size());
      // Only adapter types receive search constraints; provider-only types are registered for
      // property retrieval below.
      for(TypeInfo t : _adapterTypes) {
         supportedTypes.add(t.type);
      }

      _extensionRegistry.registerDataAdapter(this,
            supportedTypes.toArray(new String[0]));

      // Also register for property retrieval
      _extensionRegistry.registerDataAdapter(this,
              _providerProperties.toArray(new TypeInfo[0]));
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public Response getData(RequestSpec spec) {
      ValidationUtil.paramsNotNull(spec);

      QuerySpec[] specs = spec.querySpec;
      ResultSet[] results = new ResultSet[specs.length];
      // There is one result per query spec, in the same order. An entry is null where this adapter
      // cannot handle the constraint.
      for (int i = 0; i < specs.length; i++) {
         QuerySpec qspec = specs[i];
         ResultSet result = processQuery(qspec);
         results[i] = result;
      }

      Response res = new Response();
      res.resultSet = results;
      return res;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propRequest) {
      ValidationUtil.paramsNotNull(propRequest);

      Object[] objects = propRequest.objects;
      PropertySpec[] propSpecs = propRequest.properties;

      ResultSet result = null;
      try {
         result = getResultSet(objects, propSpecs);
      } catch (Exception e) {
         _logger.error("Error getting propertySet from PropertyCollector", e);
         result = new ResultSet();
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   static private Map<String, TypeInfo> initializeTypes(
         List<TypeInfo> adapterTypes, List<TypeInfo> providerTypes) {
      assert adapterTypes != null;
      assert providerTypes != null;
      Map<String, TypeInfo> typeByTypeName = new HashMap<String, TypeInfo>();
      for (TypeInfo t : adapterTypes) {
         TypeInfo replacedType = typeByTypeName.put(t.type, t);
         if (replacedType != null) {
            _logger.warn("Overriding type definition for " + t.type);
         }
      }
      // Provider types are added last, so they win over an adapter type of the same name; the
      // override is only logged.
      for (TypeInfo t : providerTypes) {
         TypeInfo replacedType = typeByTypeName.put(t.type, t);
         if (replacedType != null) {
            _logger.warn("Overriding type definition for " + t.type);
         }
      }
      return typeByTypeName;
   }

   /**
    * Reads unspPropPath file and returns map of unsupported property
    * paths by VMODL type names
    *
    * @param unspPropPath
    *           unsupported props file path
    * @param loader
    *           loader that provides the input stream for the file
    * @return map of unsupported property paths by type names if a path is
    *         given else return an empty map
    */
   static private Map<String, List<String>> initializeUnsupportedTypes(
         String unspPropPath,
         ClassLoader loader) {

      if (StringUtil.isNullOrEmpty(unspPropPath)) {
         return Collections.emptyMap();
      }

      Document doc = null;
      try {
         doc = XMLUtil.loadXmlFile(loader.getResourceAsStream(unspPropPath));
      } catch (Exception e) {
         _logger.error("Error loading file with unsupported types at: "
               + unspPropPath,
               e);
         throw new IllegalStateException("Could not load unsupported-properties.xml file.");
      }

      Map<String, List<String>> retMap = new HashMap<String, List<String>>();

      // Load DescriptorSource from unspPropPath
      DescriptorSource descriptorSource = MetadataUtil
            .getDescriptorSource(unspPropPath, doc, loader);
      List<PropertyDescriptor> propDescriptors = (List<PropertyDescriptor>) (List) descriptorSource
            .getProperties();
      for (PropertyDescriptor nxtPropDesc : propDescriptors) {
         // We are interested only in the unsupported property
         if (!nxtPropDesc.getStatus().equals(STATUS_UNSUPPORTED)) {
            continue;
         }
         String providerType = nxtPropDesc.getProvider();
         String propertyName = nxtPropDesc.getName();
         String version = nxtPropDesc.getTags().get(
               TAG_UNSUPPORTED_VERSION);
         registerUnsupportedProperty(retMap, version, providerType,
               propertyName);
      }

      return retMap;
   }

   /**
    * Register the property under the type defined by providerType in
    * unsupportedPropertiesMap. Use 'wsdlName' as a type and if 'version' is
    * defined, combine it with 'wsdlName', otherwise use 'wsdlName' as a key.
    *
    * @param unsupportedPropertiesMap unsupported properties map
    * @param version service version used for unsupported property
    * @param providerType property provider type
    * @param propertyName property name to register
    */
   static private void registerUnsupportedProperty(
         Map<String, List<String>> unsupportedPropertiesMap, String version,
         String providerType, String propertyName) {
      VmodlType type =
            VmodlTypeMap.Factory.getTypeMap().getVmodlType(providerType);
      // Providers that name a type unknown to the VMODL type map are ignored.
      if (type == null) {
         /*
          * Unknown type, nothing to register.
          */
         return;
      }
      String typeName = type.getWsdlName();
      String key;
      if (StringUtil.isNullOrEmpty(version)) {
         key = typeName;
      } else {
         // There is no separator between the type name and the version; isUnsupported builds its
         // lookup key the same way.
         key = typeName + version;
      }

      List<String> typeList = unsupportedPropertiesMap.get(key);
      if (typeList == null) {
         typeList = new ArrayList<String>();
         unsupportedPropertiesMap.put(key, typeList);
      }

      typeList.add(propertyName);
   }

   private boolean isUnsupported(String version, String typeName, String propertyPath) {
      List<String> combined = new ArrayList<String>();

      // Version-specific entries are keyed by the type name followed directly by the service
      // version. Entries without a version apply to every version, and both lists are checked
      // together.
      List<String> versionUnsupportedPaths = _unsupportedPropertiesByType.get(typeName + version);
      List<String> allVersionUnsupportedPaths = _unsupportedPropertiesByType.get(typeName);
      if(versionUnsupportedPaths != null) {
         combined.addAll(versionUnsupportedPaths);
      }
      if (allVersionUnsupportedPaths != null) {
         combined.addAll(allVersionUnsupportedPaths);
      }

      if (combined.isEmpty()) {
         return false;
      }

      // Matching is by path prefix on a segment boundary. Example: with "config" unsupported,
      // "config", "config.name" and "config[0]" are unsupported, while "configIssue" is not.
      for (String p : combined) {
         if (propertyPath.startsWith(p)) {
            // nested property of an unsupported property is still unsupported
            if (propertyPath.length() > p.length()) {
               char nextC = propertyPath.charAt(p.length());
               if (nextC != '.' && nextC != '[') {
                  continue;
               }
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Gets the vmodl version of the service.
    *
    * @param service
    * @return the vmodl version of the service or null if not available
    */
   private VmodlVersion getVmodlVersion(VcService service) {
      if (!(service instanceof VcServiceImpl)) {
         // no VmodlVersion available
         return null;
      }
      VcServiceImpl serviceImpl = (VcServiceImpl)service;
      VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      Class<?> vmodlVersionClass = serviceImpl.getVmodlVersion();
      if (vmodlVersionClass == null) {
         return null;
      }
      return versionMap.getVersion(vmodlVersionClass);
   }

   private ResultSet processQuery(QuerySpec query) {
      ResourceSpec resSpec = query.resourceSpec;
      if (resSpec == null) {
         return null;
      }

      Constraint c = resSpec.constraint;
      // Constraints of any other kind yield null, meaning this adapter gives no result for the
      // query.
      if ((c instanceof RelationalConstraint) || (c instanceof ObjectIdentityConstraint)
              || (c instanceof CompositeConstraint)) {
         /*
          * This is a compatible constraint with which we can continue...
          */
      } else {
         /*
          * This is not a compatible constraint...
          */
         return null;
      }

      Object[] procObjs = null;
      RelationInfo[] relationInfos = null;

      if (c instanceof RelationalConstraint) {
         RelationalConstraint rc = (RelationalConstraint) c;
         RelationInfo relInfo = constructRelationInfo(rc);
         _logger.debug("Processing RelationalConstraint, relation is " + relInfo.relations
                 + " and target type is " + relInfo.targetType);
         relationInfos = new RelationInfo[]{relInfo};
         procObjs = com.vmware.vise.data.query.impl.Utils.getEnumeratedObjects(rc);
      } else if (isCompatibleCompositeConstraint(c)) {
         CompositeConstraint cc = (CompositeConstraint) c;
         relationInfos = new RelationInfo[cc.nestedConstraints.length];
         Set<Object> objectSet = new HashSet<Object>();
         for (int i = 0; i < cc.nestedConstraints.length; i++) {
            RelationalConstraint nestedRC = (RelationalConstraint) cc.nestedConstraints[i];
            RelationInfo relInfo = constructRelationInfo(nestedRC);
            _logger.debug("Processing RelationalConstraint, relation is " + relInfo.relations
               + " and target type is " + relInfo.targetType);
            relationInfos[i] = relInfo;
            Object[] objs =
                  com.vmware.vise.data.query.impl.Utils.getEnumeratedObjects(nestedRC);
            // The set removes objects named by more than one nested constraint, relying on their
            // equals. Each remaining object is then paired with every relation info, so n objects
            // and m relations give up to n times m filter specs.
            Collections.addAll(objectSet, objs);
         }
         // If no nested constraint names any object, procObjs stays null and the query yields
         // null.
         if (!objectSet.isEmpty()) {
            procObjs = objectSet.toArray();
         }
      } else {
         procObjs = com.vmware.vise.data.query.impl.Utils.getEnumeratedObjects(query);
      }

      PropertySpec[] pspecs = null;
      if (resSpec.propertySpecs != null) {
         pspecs = resSpec.propertySpecs;
      }

      ResultSet result = null;
      try {
         result = getResultSet(procObjs, pspecs, relationInfos);
      } catch (Exception e) {
         _logger.error("Error getting data from PropertyCollector for QS: "
               + query.name, e);
         result = new ResultSet();
         result.error = MixedUtil.getMethodFault(e);
      }

      // The error result built above also carries the query name.
      if (result != null) {
         result.queryName = query.name;
      }

      // Sorting comes before paging, so each page is cut from the sorted order.
      ResultUtil.sortResult(result, query.resultSpec);
      ResultUtil.pageResult(result, query.resultSpec);

      _logger.debug("Processed query spec " + query.name);

      return result;
   }

   private boolean isCompatibleCompositeConstraint(Constraint c) {
      if (!(c instanceof CompositeConstraint)) {
         return false;
      }
      CompositeConstraint cc = (CompositeConstraint) c;
      if (!isCompositeRelationalConstraint(cc)) {
         _logger.debug("PropertyCollectorDataAdapter was supplied with a composite constraint"
                       + " it could not handle");
         return false;
      }
      if (!cc.conjoiner.equals(Conjoiner.OR)) {
         _logger.debug("PropertyCollectorDataAdapter was supplied with a composite "
                       + "constraint with a conjoiner it could not handle");
         return false;
      }
      return true;
   }

   /**
    * Returns the result set from the PC based on the input props request.
    *
    * @param objs
    *           an array of {@link ManagedObjectReference}
    * @param propSpecs
    *           an array of {@link PropertySpec}
    * @return ResultSet
    * @throws Exception
    */
   private ResultSet getResultSet(Object[] objs, PropertySpec[] propSpecs)
         throws Exception {
      ResultSet rs = getResultSet(objs, propSpecs, null);

      if (rs != null) {
         // Property requests do not report a match count.
         rs.totalMatchedObjectCount = 0;
      }

      return rs;
   }

   /**
    * Returns the result set from the PC based on the input props request and
    * relation info.
    *
    * @param objs
    *           an array of {@link ManagedObjectReference}
    * @param propSpecs
    *           an array of {@link PropertySpec}
    * @param relationInfos
    *           relation info used for querying nested relations (can be null).
    * @return ResultSet
    * @throws Exception
    */
   private ResultSet getResultSet(Object[] objs, PropertySpec[] propSpecs, RelationInfo[] relationInfos)
         throws Exception {
      MixedUtil.throwIfSessionNotAuthenticated();

      // Null, not an empty set, is returned when there are no objects or no property specs.
      if (objs == null || objs.length == 0 ||
         propSpecs == null || propSpecs.length == 0) {
         return null;
      }

      ResultSet result = new ResultSet();
      // List of ResultItem object returned by this method.
      List<ResultItem> resultItemsList = new ArrayList<ResultItem>();
      // List of error objects if any during any call to the PropertyCollector.
      List<Exception> errorsList = new ArrayList<Exception>();

      // objByGuid contains all ManagedObjectReference instances,
      // according to the guids (String) they are pointing to.
      HashMap<String, ArrayList<ManagedObjectReference>> objByGuid =
            createObjectMapByServerGuid(objs);
      // Request property contents for each VC server guid
      Iterator<String> iter = objByGuid.keySet().iterator();
      while (iter.hasNext()) {
         // Each server is handled separately: a failure for one guid is recorded, and the other
         // servers still return items.
         String vcGuid = iter.next();

         try {
            PropertyCollector collector = createPropertyCollectorStub(vcGuid);

            // Accumulate all FilterSpecs.
            List<PropertyCollector.FilterSpec> fSpecs = new ArrayList<PropertyCollector.FilterSpec>();

            ArrayList<ManagedObjectReference> listManagedObjectReferences =
                  objByGuid.get(vcGuid);
            for (ManagedObjectReference nextObj : listManagedObjectReferences) {
               if (relationInfos != null) {
                  // Handling of MO with relations.
                  for (RelationInfo relInfo : relationInfos) {
                     PropertyCollector.FilterSpec spec = createFilterSpec(nextObj, propSpecs, relInfo, relInfo.targetType);
                     if (spec != null) {
                        fSpecs.add(spec);
                     }
                  }
               } else {
                  fSpecs.add(createFilterSpec(nextObj, propSpecs, null, null));
               }
            }

            // If at least one FilterSpec has been generated,
            // send the information to the PropertyCollector.
            if (!ArrayUtil.isNullOrEmpty(fSpecs)) {
               List<ResultItem> resultItems = tryToRetrieveContentsAndReloginIfNotAuthenticated(
                     collector,
                     fSpecs.toArray(new PropertyCollector.FilterSpec[fSpecs.size()]),
                     errorsList, propSpecs, vcGuid);
               // Accumulate all items.
               for (ResultItem resultItem : resultItems) {
                  resultItemsList.add(resultItem);
               }
            }
         } catch (InvalidProperty exc) {
            // This may indicate some error in adapter definition
            _logger.error("Invalid Property " + exc.getName(), exc);
            errorsList.add(MixedUtil.getMethodFault(exc));
         } catch(NotAuthenticatedError exc) {
            _logger.info("Not authenticated to PC. Probably due to concurrent logout.");
            errorsList.add(MixedUtil.getMethodFault(exc));
         } catch(ManagedObjectNotFound exc) {
            // The object might have been removed from the VC
            _logger.debug("Property collector unable to find object", exc);
         } catch (Exception exc) {
            String clientId = SessionUtil.getHashedClientId();
            String sessionId = SessionUtil.getHashedSessionId();
            _logger.error(String.format("Error when fetching data from PC for clientId %1s for session %2s", clientId, sessionId), exc);
            errorsList.add(MixedUtil.getMethodFault(exc));
         }
      }

      // Create the ResultSet object.
      if (errorsList.size() > 0) {
         result.error = new CompositeException(errorsList);
      }
      result.items = resultItemsList.toArray(new ResultItem[0]);
      // Counts the items actually returned. The two-argument overload resets this to 0 for plain
      // property requests.
      result.totalMatchedObjectCount = result.items.length;

      return result;
   }

   /**
    * Objects of unregistered reference types are dropped silently here. If all of them are
    * dropped, the caller returns an empty result set rather than null.
    */
   private HashMap<String,ArrayList<ManagedObjectReference>> createObjectMapByServerGuid(Object[] objs) {
      HashMap<String, ArrayList<ManagedObjectReference>> result =
            new HashMap<String, ArrayList<ManagedObjectReference>>();
      ArrayList<ManagedObjectReference> nextList = null;
      for (Object nextObj : objs) {
         if (isObjectSupported(nextObj)) {
            // Objects that pass the type check are assumed to be ManagedObjectReference instances.
            String guid = ((ManagedObjectReference) nextObj)
                  .getServerGuid();
            nextList = result.get(guid);
            if (nextList == null) {
               nextList = new ArrayList<ManagedObjectReference>();
               result.put(guid, nextList);
            }
            nextList.add((ManagedObjectReference) nextObj);
         }
      }
      return result;
   }

   private PropertyCollector createPropertyCollectorStub(String guid) throws Exception {
      VcService service = VimSessionUtil.getService(guid);
      if (service == null) {
         String endPointUrl = guid;
         ServiceDirectory.ServiceEndpoint serviceEndPoint = VcServiceUtil.getServiceEndpoint(guid);
         if (serviceEndPoint != null) {
            endPointUrl = serviceEndPoint.getUrl();
         } else {
            _logger.warn("Service endpoint is null for: " + guid);
         }
         // Thrown when there is no session for the server, and recorded by getResultSet as an
         // error for this guid only. The endpoint URL is used when known, otherwise the guid.
         throw new PeerVcConnectionError(endPointUrl, null);
      }

      final PropertyCollector pc = (PropertyCollector)ManagedObjectUtil.getManagedObject(service.getServiceInstanceContent().propertyCollector);
      assert pc != null;

      PropertyCollector result = (PropertyCollector) Proxy.newProxyInstance(
            PropertyCollector.class.getClassLoader(),
            new Class[] {PropertyCollector.class},
            new InvocationHandler() {
               @Override
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  // This check runs before every forwarded call, including each
                  // continueRetrievePropertiesEx page, so an interrupted request stops between
                  // batches. isInterrupted does not clear the flag, so later calls on this thread
                  // fail too.
                  if (Thread.currentThread().isInterrupted()) {
                     throw new CancellationException(String.format("Call to %s was cancelled.",
                           PropertyCollectorDataAdapter.class.getSimpleName()));
                  }
                  try {
                     return method.invoke(pc, args);
                  } catch (InvocationTargetException e) {
                     // Rethrowing the cause keeps the original fault type, so the catch clauses
                     // for InvalidProperty, ManagedObjectNotFound and NotAuthenticated in callers
                     // still match. Without this, checked faults would reach the caller wrapped by
                     // the proxy.
                     throw e.getCause();
                  }
               }
            });
      _logger.debug("PropertyCollector stub created.");
      return result;
   }

   /**
    * Create a FilterSpec containing an ObjectSpec and a PropertySpec
    *
    * @param obj
    *           ManagedObjectReference
    * @param propSpecs
    *           {@link PropertySpec}
    * @param relInfo
    *           relation info required for querying nested relations (can be
    *           null).
    * @param targetEntityType
    * @return FilterSpec or null if a relation is unsupported
    */
   private PropertyCollector.FilterSpec createFilterSpec(ManagedObjectReference obj, PropertySpec[] propSpecs,
                                       RelationInfo relInfo, String targetEntityType) {

      PropertyCollector.FilterSpec fs = new PropertyCollector.FilterSpec();

      _logger.debug("Creating filter spec for object "
            + ManagedObjectUtil.morefToString(obj));

      // Build ObjectSpec.
      PropertyCollector.ObjectSpec[] objSpecs = createObjectSpec(obj, relInfo);
      if (objSpecs == null) {
         return null;
      }
      fs.objectSet = objSpecs;

      // Build PropertySpec
      PropertyCollector.PropertySpec propSpec = createPropertySpec(obj, propSpecs, relInfo != null ? relInfo.relations[0] : null,
                                                 targetEntityType);
      fs.propSet = new PropertyCollector.PropertySpec[] { propSpec };
      // A deleted or unknown object is then reported per object in the results, instead of failing
      // the call for every object in the batch.
      fs.setReportMissingObjectsInResults(true);

      return fs;
   }

   /**
    * Create ObjectSpec, to query specific properties for some ManagedObject.
    *
    * @param obj
    *           ManagedObjectReference
    * @param relInfo
    *           relation info for nested relations (can be null)
    * @return ObjectSpec or null if a relation is unsupported
    */
   private PropertyCollector.ObjectSpec[] createObjectSpec(ManagedObjectReference obj, RelationInfo relInfo) {
      PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec();

      objSpec.obj = obj;

      // relations always has at least one entry, because constructRelationInfo adds the
      // constraint's own relation. An empty first relation means no traversal.
      if (relInfo == null || StringUtil.isNullOrEmpty(relInfo.relations[0])) {
         // simple, we have just one object
         return new PropertyCollector.ObjectSpec[] { objSpec };
      }

      // there are nested relations to be queried additionally
      PropertyCollector.TraversalSpec[] traversalSpecs = new PropertyCollector.TraversalSpec[relInfo.relations.length];

      // Traversal i starts from objects of relationOwnerType[i] and follows relations[i]. The last
      // owner type entry, the outermost target, is not used here.
      for (int i = 0; i < relInfo.relations.length; i++) {
         String relation = relInfo.relations[i];
         String ownerType = relInfo.relationOwnerType[i] != null ? relInfo.relationOwnerType[i] : obj.getType();
         String ownerAndRelationCombo = ownerType + TYPE_SEPERATOR + relation;
         // An unsupported relation drops the whole filter spec for this object and relation info.
         // The object then contributes nothing for it, and no error is recorded.
         if (_unsupportedRelations.containsKey(ownerAndRelationCombo)) {
            return null;
         }

         if (_replaceRelations.containsKey(ownerAndRelationCombo)) {
            String origRelation = relation;
            relation = _replaceRelations.get(ownerAndRelationCombo);
            _logger.info(String.format("Relation %1s replaced by %2s"
                    + " using the replace relations properties map", origRelation, relation));
         }
         // Use the object's type as the relation's type if we weren't able to get it any other way
         traversalSpecs[i] = buildTraversalSpec(ownerType, relation);
      }

      // Only the related objects are wanted, not the object the traversal starts from.
      objSpec.skip = Boolean.TRUE;
      // link together all traversal specs
      for (int i = 0; i < relInfo.relations.length; i++) {
         PropertyCollector.TraversalSpec nextTrSpec = traversalSpecs[i];
         if (i == 0) {
            // top level Traversal Spec is the one linked to ObjectSpec
            objSpec.selectSet = new PropertyCollector.SelectionSpec[] { nextTrSpec };
         } else {
            traversalSpecs[i-1].selectSet = new PropertyCollector.SelectionSpec[] { nextTrSpec };
         }
      }

      return new PropertyCollector.ObjectSpec[] {objSpec};
   }

   /**
    * Creates a TraversalSpec object
    * @param entityType entity type used in the relation
    * @param relation relation path
    * @return TraversalSpec
    */
   private PropertyCollector.TraversalSpec buildTraversalSpec(String entityType, String relation) {
      PropertyCollector.TraversalSpec tSpec = new PropertyCollector.TraversalSpec();
      VmodlType vmodlType =
            VmodlTypeMap.Factory.getTypeMap().getVmodlType(entityType);
      tSpec.type = new TypeNameImpl(vmodlType);
      tSpec.path = relation;
      return tSpec;
   }

   /**
    * Create PropertySpec, to query specific properties for some
    * {@link ManagedObjectReference}.
    *
    * @param obj
    *           {@link ManagedObjectReference}
    * @param specs
    *           {@link PropertySpec}
    * @return {@link com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec}
    */
   private PropertyCollector.PropertySpec createPropertySpec(ManagedObjectReference obj, PropertySpec[] specs,
                                           String linkToMORs, String linkedToMOREntityType) {
      PropertyCollector.PropertySpec propSpec = new PropertyCollector.PropertySpec();
      ArrayList<String> pathSet = new ArrayList<String>();
      String type = obj.getType();
      if (!StringUtil.isNullOrEmpty(linkToMORs) && !StringUtil.isNullOrEmpty(linkedToMOREntityType)) {
         type = linkedToMOREntityType;
      }

      // loading of Management Object Types relies on type Map
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);

      propSpec.type = new TypeNameImpl(vmodlType);


      // getting the serviceVersion for isPropertySuppported
      String serverGuid = obj.getServerGuid();

      // This and the check below are caught by getResultSet and become an error for this server's
      // whole batch.
      if (serverGuid == null) {
         throw new IllegalStateException("moRef without a guid: " + obj);
      }

      // we need the following service information
      VcService serviceInstance = VimSessionUtil.getService(serverGuid);

      if (serviceInstance == null) {
         throw new IllegalStateException("Can't find service for guid " + serverGuid);
      }

      String serviceVersion = serviceInstance.getServiceVersion();
      VmodlVersion vmodlVersion = getVmodlVersion(serviceInstance);

      for (PropertySpec spec : specs) {
         String[] props = computePropertiesToRetrieve(serviceVersion, vmodlVersion, type, vmodlType, spec);
         // Add PropertyPath(String array) to PathSet(ArrayList<String>)
         for (String path : props) {
            // The support check runs on the "_length" and "@reference" forms; only afterwards are
            // they turned into paths the collector understands. Example: "disks._length" becomes
            // "disks.length", and "parent@reference" becomes "parent".
            path = replaceSuffixIfAny(path, "._length", ".length");
            path = replaceSuffixIfAny(path, "@reference", ""); // strip the @reference suffix
            pathSet.add(path);
         }
      }

      _logger.debug("The following properties are requested for object "
            + ManagedObjectUtil.morefToString(obj) + ": " + pathSet.toString());

      // add paths to PathSet(String array) to PropertySpec
      String[] pathSetArray = pathSet.toArray(new String[0]);
      propSpec.setPathSet(pathSetArray);
      return propSpec;
   }

   private static String replaceSuffixIfAny(String name, String oldSuffix, String newSuffix) {
      if (name.endsWith(oldSuffix)) {
         name = name.replace(oldSuffix, newSuffix);
      }
      return name;
   }

   private Boolean isObjectSupported(Object o) {
      String type = QueryUtil.getReferenceType(o);
      return (_typeByTypeName.get(type) != null);
   }

   private String[] computePropertiesToRetrieve(String version,
                                                VmodlVersion vmodlVersion,
                                                String type,
                                                VmodlType vmodlType,
                                                PropertySpec spec) {

      List<String> filteredPropList = new ArrayList<String>();
      // Check if object type is supported.
      TypeInfo typeInfo = _typeByTypeName.get(type);
      // Objects of unregistered types get no paths at all.
      if (typeInfo == null) {
         return new String[0];
      }

      // Check if propSpec type is same as targetType. Not
      // checking for ancestor relation here.
      if (spec.type != null && !spec.type.equals("*")
              && !spec.type.equals(type)) {
         _logger.debug("pSpec is of type " + spec.type + " and type is "
                 + type);
         return new String[0];
      }

      // Compute the desired property list
      for (String p : spec.propertyNames) {
         // Keys in the replace file have the form "type;property", joined with TYPE_SEPERATOR.
         String ownerAndPropertyNameCombo = type + TYPE_SEPERATOR + p;
         if (_replaceProperties.containsKey(ownerAndPropertyNameCombo)) {
            String origProp = p;
            p = _replaceProperties.get(ownerAndPropertyNameCombo);
            _logger.info(String.format("Property %1s replaced by %2s"
                    + " using the replace properties map", origProp, p));
            // Setting the type on the caller's spec is what lets replacePropertyName map the
            // returned name back. That method only matches specs whose type equals the object's
            // type, so a spec with a null type would never match. This changes the request object,
            // and the change stays in place for later objects and queries that use the same spec.
            if (spec.type == null) {
               spec.type = type;
            }
         }

         Boolean isPropSupported = isPropertySuppported(version, vmodlVersion, p, vmodlType);
         if (isPropSupported) {
            filteredPropList.add(p);
         }
      }

      return filteredPropList.toArray(new String[0]);
   }

   private VmodlField getProperty(VmodlType vmodlObject, String path) {
      if (vmodlObject instanceof ManagedObjectType) {
         return ((ManagedObjectType) vmodlObject).getManagedProperty(path);
      } else if (vmodlObject instanceof DataObjectType) {
         return ((DataObjectType) vmodlObject).getProperty(path);
      } else {
         return null;
      }
   }

   /**
    * Class to hold parsed property path information.
    *
    */
   class PropertyPathInfo {
      private String _propName;
      private String _childPath;
      private String _childType;

      /**
       * Parses the property path and extracts information.
       *
       * @param path Property path
       */
      void parsePath(String path) {
         // The path is split at the first dot only. Example: "d[@type='X'].e" gives property "d",
         // child type "X" and child path "e".
         int pos = path.indexOf('.');
         _propName = path;
         if (pos >= 0) {
            _propName = path.substring(0, pos);
            _childPath = path.substring(pos + 1);
         }
         //extract type from datum[@type='datumName'] and set type and datum name
         pos = _propName.indexOf("[");
         if (pos >= 0) {
            String datumName = _propName;
            _propName = datumName.substring(0, pos);
            pos = datumName.indexOf(PROPERTY_PATH_TYPE);
            if (pos >= 0) {
               int typeEnd = datumName.indexOf("']", pos);
               _childType =
                  datumName.substring(pos + PROPERTY_PATH_TYPE.length(), typeEnd);
            }
         }
      }

      /**
       * @return Property name.
       */
      String getPropertyName() {
         return _propName;
      }

      /**
       * @return Property path after parse.
       */
      String getChildPath() {
         return _childPath;
      }

      /**
       * Returns the VMODL type of the property if available in the property path
       * or null.
       */
      VmodlType getExplicitChildVmodlType() {
         VmodlType result = null;
         if (_childType != null) {
            result = VmodlTypeMap.Factory.getTypeMap().getVmodlType(_childType);
         }
         return result;
      }
   }

   private Boolean isPropertySuppported(String version,
                                        VmodlVersion vmodlVersion,
                                        String propName,
                                        VmodlType vmodlType) {

      // property paths with an explicit [@type='...'] are not supported
      if (propName.contains(PROPERTY_PATH_TYPE)) {
         return false;
      }

      // the length and reference pseudo-properties are always supported
      if ("_length".equals(propName)) {
         return true;
      }
      if ("@reference".equals(propName)) {
         return true;
      }

      // check if property itself is supported
      if (isUnsupported(version, vmodlType.getWsdlName(), propName)) {
         return false;
      }

      // Check if property itself is available
      PropertyPathInfo prop = new PropertyPathInfo();
      prop.parsePath(propName);
      String propWithoutPath = prop.getPropertyName();
      VmodlField propertyField = getProperty(vmodlType, propWithoutPath);
      if (propertyField == null) {
         return false;
      }

      // Check if property itself is compatible with the version used
      if (vmodlVersion != null && !vmodlVersion.isCompatible(propertyField.getVersion())) {
         return false;
      }

      // Additionally check if value of Property is supported.
      // If there is a further value path then check if the value path
      // is supported, for this, first get the value object.
      if (prop.getChildPath() != null) {
         VmodlType targetVmodlObject = prop.getExplicitChildVmodlType();
         // get type of nested object, if not explicitly given in the
         // property path
         if (targetVmodlObject == null) {
            targetVmodlObject = propertyField.isLink()
               ? propertyField.getLinkType()
               : propertyField.getType();
         }
         if (targetVmodlObject != null) {
            // Recurses on the remaining path against the field's type, so each segment is checked
            // for existence, version and unsupported entries on its own type. Example: "a.b"
            // checks "a" on the object's type, then "b" on the type of a.
            return isPropertySuppported(
                  version,
                  vmodlVersion,
                  prop.getChildPath(),
                  targetVmodlObject);
         }
      }

      return true;
   }

   /**
    * Will try to retrieve contents from the given PropertyCollector using the
    * given filters. If the call reports a NotAuthenticated error, a relogin is
    * attempted: <br/>
    * 1. If the relogin attempt throws, the errors of the first call are added
    *    to the errors list and the first results are returned. <br/>
    * 2. If the connection is established afterwards, the contents are
    *    retrieved again and the errors of that second call are added. <br/>
    * 3. Otherwise the errors of the first call are added.
    *
    * @param collector property collector to be used
    * @param filters filter for the property values
    * @param errors the errors list to collect exceptions
    * @param propertySpecs the array of property specs (used for replacing property names)
    * @param serverGuid - vc guid to get the service
    * @return <code>items</code> the list of results retrieved
    * @throws Exception
    */
   private List<ResultItem> tryToRetrieveContentsAndReloginIfNotAuthenticated(
         PropertyCollector collector,
         PropertyCollector.FilterSpec[] filters,
         List<Exception> errors,
         PropertySpec[] propertySpecs,
         String serverGuid) throws Exception {
      assert (errors != null);

      List<ResultItem> items = null;

      // First-call errors are kept apart so they can be dropped when the retry runs, with the
      // retry's own errors reported instead.
      List<Exception> callErrors = new LinkedList<Exception>();
      items = retrieveContents(collector, filters, callErrors, propertySpecs);

      Exception firstAuthenticationError = null;
      for (Exception e : callErrors) {
         // callErrors only holds faults reported per property in missingSet. A NotAuthenticated
         // thrown by the call itself propagates out of retrieveContents and is not retried here.
         if (e instanceof NotAuthenticated) {
            firstAuthenticationError = e;
            break;
         }
      }

      // no authentication errors
      if (firstAuthenticationError == null) {
         errors.addAll(callErrors);
         return items;
      }

      // Failing here ends the batch for this server; getResultSet records the exception.
      VcService service = VimSessionUtil.getService(serverGuid);
      if (service == null) {
         throw new IllegalStateException ("Can't find service for guid " + serverGuid);
      }

      _logger.warn("A PropertyCollector call for VcService " +
            service.getServiceUrl() + " failed", firstAuthenticationError);

      try {
         _logger.info("Will try to relogin");
         // use getFilter to try to reestablish login session
         collector.getFilter();
         _logger.info("Relogin successful");
      } catch (Exception e) {
         _logger.error("Error occurred while trying to relogin", e);
         errors.addAll(callErrors);
         return items;
      }

      if (Boolean.TRUE.equals(service.getConnectionInfo().getConnectionState())) {
         _logger.info("Relogin successful");
         // The items of the first call are discarded and replaced by the retry's items, and the
         // retry's errors go straight into the caller's list.
         items = retrieveContents(collector, filters, errors, propertySpecs);
      } else {
         _logger.error("Failed to relogin");
         errors.addAll(callErrors);
      }

      return items;
   }

   /**
    * This method returns the results retrieved using RetrievePropertiesEx call.
    *
    * @param collector
    *           the property collector instance
    * @param specs
    *           list of specs used to obtain the data from VC
    * @param errors
    *           the error list
    * @return List of final results
    * @throws Exception
    */
   private List<ResultItem> retrieveContents(PropertyCollector collector,
         PropertyCollector.FilterSpec[] specs,
         List<Exception> errors,
         PropertySpec[] propertySpecs) throws Exception {

      _logger.debug("retrieveContents start.");
      ArrayList<ResultItem> resultItemList = new ArrayList<ResultItem>();
      PropertyCollector.RetrieveResult prvResults;


      ExecutionProfiler profiler = SessionUtil.getExecutionProfiler();
      Object handle = profiler.startTimer(
            "PropertyCollector " + collector.toString());
      try {
         prvResults = collector.retrievePropertiesEx(specs, RETRIEVE_OPTIONS);
      } catch (Exception e) {
         String specsStr = filterSpecsToString(specs);
         _logger.error(PropertyCollector.class.getSimpleName() + " invocation failed: "
               + e.getMessage() + "\nFilterSpec:\n" + specsStr);
         throw e;
      } finally {
         profiler.stopTimer(handle);
      }


      // A null result means no object matched; it is not an error.
      if (prvResults == null) {
         // This is normal, it's ok to have no matches
         _logger.debug("No matching objects found");
         return resultItemList;
      }

      // extracting the results obtained from the PC
      resultItemList.addAll(toResultItems(prvResults, errors, propertySpecs));
      // Follows the token until the last page. A failing continuation call propagates, and the
      // pages collected so far are discarded.
      while (prvResults.token != null) {
         prvResults = collector.continueRetrievePropertiesEx(prvResults.token);
         // No result found for continueRetrievePropertiesEx call
         if (prvResults == null) {
            return resultItemList;
         }
         resultItemList.addAll(toResultItems(prvResults, errors, propertySpecs));
      }

      _logger.debug("retrieveContents completed successfully.");
      return resultItemList;
   }

   private String filterSpecsToString(PropertyCollector.FilterSpec[] specs) {
      if (specs == null) {
         return null;
      }
      if (specs.length == 0) {
         return "[]";
      }
      StringBuilder sb = new StringBuilder(200);
      try {
         int specsCount = specs.length;
         for (int i = 0; i < specsCount; i++) {
            if (i > 0) {
               sb.append('\n');
            }
            sb.append('[').append(i).append("]\n");
            sb.append(specs[i].toString());
         }
      } catch (Exception e) {
         // A failing toString must not replace the exception that is being logged.
         _logger.error("Failed to generate a string representation of " +
               specs.getClass().getName(), e);
         return "???";
      }

      return sb.toString();
   }

   /**
    * This method processes a RetrieveResult object containing batch
    * contents(fetched results).
    *
    * @param result
    *           Current Batch of retrieved result
    * @param errors
    *           List to process the exceptions received in the batch
    *           processing.
    * @return List of rows fetched
    */
   private List<ResultItem> toResultItems(PropertyCollector.RetrieveResult result,
                                          List<Exception> errors,
                                          PropertySpec[] propertySpecs) {

      if (result == null) {
         return new ArrayList<ResultItem>(0);
      }

      // Batch result contains a list of ObjectContent i.e. one element per
      // Managed Object.
      List<ResultItem> resultItemList = new ArrayList<ResultItem>();

      for (PropertyCollector.ObjectContent objectContent : result.objects) {
         ResultItem nextResultItem = createResultItem(objectContent, errors, propertySpecs);
         if (nextResultItem != null) {
            resultItemList.add(nextResultItem);
         }
      }

      return resultItemList;
   }

   private ResultItem createResultItem(PropertyCollector.ObjectContent objectContent, List<Exception> errors,
                                       PropertySpec[] propertySpecs) {
      ResultItem result = null;
      final ManagedObjectReference obj = objectContent.getObj();
      final String logId = ManagedObjectUtil.morefToString(obj);
      final PropertyCollector.MissingProperty[] missingSet = objectContent.missingSet;
      if (missingSet != null) {
         for (PropertyCollector.MissingProperty missing : missingSet) {
            if (missing.fault != null) {
               _logger.error("Property '" + missing.path + "' missing for object " + logId, missing.fault);
               errors.add(missing.fault);
            } else {
               _logger.error("Property '" + missing.path + "' missing for object " + logId);
            }
         }
      }
      result = new ResultItem();
      result.resourceObject = obj;
      final DynamicProperty[] props = objectContent.getPropSet();
      if(props != null) {
         PropertyValue[] values = new PropertyValue[props.length];
         for (int j = 0; j < props.length; j++) {
            final DynamicProperty property = props[j];
            PropertyValue value = new PropertyValue();
            value.resourceObject = obj;
            value.propertyName = property.getName();
            // This must run before the suffix rewrite, because the inverse replace map is keyed by
            // the server-side names.
            value.propertyName = replacePropertyName(value.propertyName, obj, propertySpecs);
            // Reverses the rewrite done when the request was built, so callers see the names they
            // asked for: "disks.length" comes back as "disks._length". A server path that itself
            // ends in ".length" is renamed the same way.
            value.propertyName = replaceSuffixIfAny(value.propertyName, ".length", "._length");
            value.propertyName = replaceSuffixIfAny(value.propertyName, "@reference", "@reference");
            // Uses the final, mapped-back name, so a replaced property that maps back to "name" is
            // unescaped as well.
            value.value = unescapeValueForPropName(value.propertyName, property.getVal(), obj);
            values[j] = value;
         }
         result.properties = values;
      }
      return result;
   }

   private String replacePropertyName(String propertyName, Object obj, PropertySpec[] propertySpecs) {
      // The inverse map goes from the substituted property to its "type;property" key. Example:
      // with the entry "T;old=new", the query asked for "new", and a returned "new" is renamed
      // back to "old". This happens only if some spec of the object's type listed "old"; otherwise
      // the server name is kept.
      if (!_replacePropertiesInverse.containsKey(propertyName)) {
         return propertyName;
      }
      // corresponding map value has the form <TYPE_NAME>;<PROPERTY_NAME>
      String typeAndPropertyCombo = _replacePropertiesInverse.get(propertyName);
      String myPropertyName = typeAndPropertyCombo.substring(typeAndPropertyCombo.indexOf(';') + 1);

      String myType = QueryUtil.getReferenceType(obj);

      for (PropertySpec nextSpec : propertySpecs) {
         if (myType.equals(nextSpec.type)) {
            for (String nextSpecPropName : nextSpec.propertyNames) {
               if (myPropertyName.equals(nextSpecPropName)) {
                  return myPropertyName;
               }
            }
         }
      }
      return propertyName;
   }

   /**
    * Helper method to populate a map for types and properties that need to be replaced
    * in the PC query. <br/>
    * The properties should be provided in a format compatible with the Java properties file.
    * See {@link Properties#load(InputStream)}. The keys have the form
    * <code>&lt;myVmodlTypeName&gt;;&lt;myVmodlPropertyName&gt;</code>.
    * @param filepath classpath location of the file, resolved by the class loader of this class.
    * @return a map of key-value pairs representing the properties file entries.
    */
   private static Map<String, String> populateFromPropertiesFile(String filepath) {
      if (StringUtil.isNullOrEmpty(filepath)) {
         return Collections.emptyMap();
      }
      ClassLoader loader = PropertyCollectorDataAdapter.class.getClassLoader();
      InputStream is = loader.getResourceAsStream(filepath);
      // When the resource is missing, Properties.load(null) throws and the catch returns an empty
      // map. A missing file is therefore not fatal.
      if (is != null) {
         _logger.debug("Replace file: " + filepath + "loaded correctly as an input stream.");
      }
      Properties replaceProperties = new Properties();
      try {
         replaceProperties.load(is);
      } catch (Exception e) {
         _logger.error("Error when loading replace file:" + filepath, e);
         // Error during load, do not return replace properties to avoid
         // partially but wrongly populated properties
         return Collections.emptyMap();
      } finally {
         if (is != null) {
            StreamUtil.close(is);
         }
      }
      Map<String, String> properties = new HashMap<String, String>();
      Enumeration<?> propertyKeys = replaceProperties.propertyNames();
      while (propertyKeys .hasMoreElements()) {
         String key = (String)propertyKeys .nextElement();
         properties.put(key, replaceProperties.getProperty(key));
      }
      return properties;
   }

   /**
    * Constructs a relation info object containing all nested relations.
    * @param rc the relational constraint
    * @return the relation info
    */
   private RelationInfo constructRelationInfo(RelationalConstraint rc) {
      List<String> relations = new ArrayList<String>();
      List<String> vmodlParent = new ArrayList<String>();
      constructRelationInfoRec(rc, relations, vmodlParent);
      RelationInfo relInfo = new RelationInfo();
      relInfo.relations = relations.toArray(new String[0]);
      relInfo.relationOwnerType = vmodlParent.toArray(new String[0]);
      relInfo.targetType = rc.targetType;
      return relInfo;
   }

   private void constructRelationInfoRec(Constraint c,
           List<String> relations, List<String> vmodlParent) {
      if (c == null) {
         return;
      }

      if (c instanceof ObjectIdentityConstraint) {
         vmodlParent.add(c.targetType);
         return;
      }

      if (c instanceof RelationalConstraint) {
         RelationalConstraint rc = (RelationalConstraint)c;
         // top-level/nested first
         constructRelationInfoRec(
               rc.constraintOnRelatedObject, relations, vmodlParent);
         relations.add(rc.relation);
         vmodlParent.add(c.targetType);
         return;
      }

      if (c instanceof CompositeConstraint) {
         CompositeConstraint compositeConstraint = (CompositeConstraint) c;
         if (compositeConstraint.nestedConstraints != null &&
               compositeConstraint.nestedConstraints.length == 1 &&
               compositeConstraint.nestedConstraints[0] instanceof ObjectIdentityConstraint) {
            vmodlParent.add(compositeConstraint.nestedConstraints[0].targetType);
            return;
         }
      }
      // Constraints of any other kind add nothing to either list.
      _logger.info("Contraint apart from ObjectIdentityConstraint, "
              + "RelationalConstraintand Composite contraint with just one ObjectIdentityConstraint encountered while handling nested relational contraints");
   }

   private boolean isCompositeRelationalConstraint(CompositeConstraint c) {
      // An empty composite is rejected, and every nested constraint must be relational.
      if (c == null || c.nestedConstraints == null || c.nestedConstraints.length == 0) {
         return false;
      }
      for (Constraint nestedC : c.nestedConstraints) {
         if (!(nestedC instanceof RelationalConstraint)) {
            return false;
         }
      }
      return true;
   }

  /**
   * Unescapes the name of a managed entity if the property is its name.
   *
   * @param propertyName the name of the property
   * @param value the raw property value
   * @param obj the managed object reference
   * @returns the unescaped property value
   */
  private static Object unescapeValueForPropName(String propertyName, Object value, ManagedObjectReference obj) {
     // Entity names may contain escaped special characters
     Object ret = value;
     Class<?> clazz = ManagedObjectUtil.getType(obj);
     Class<?> entityClazz = ManagedEntity.class;
     // Only managed entities have their name values unescaped, and only when the value is a
     // String.
     if (entityClazz.isAssignableFrom(clazz)) {
        if (!(value instanceof String)) {
           return ret;
        }
        if (NAME_PROPERTY.equals(propertyName) || CONFIG_NAME_PROPERTY.equals(propertyName)) {
           ret = MixedUtil.unescapeVimEntityNameSpecialChars((String)value);
        }
     }
     return ret;
  }

}
// End of class PropertyCollectorDataAdapter
